/*
 * Checks that a message is its code's text with the arguments filled in, and that missing
 * arguments print as empty.
 */
package com.obvivio.birt.data.linkeddatamodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkedDataModelExceptionTest
{
	@Test
	public void messageCarriesItsArguments( )
	{
		// The first argument is beyond the int range yet prints whole, with no grouping
		// separators.
		LinkedDataModelException e = new LinkedDataModelException( LinkedDataModelException.ErrorCode.DataModelTooLarge,
				12345678901L,
				1000L );
		assertEquals( "The data model size 12345678901 exceeds the limit of 1000.",
				e.getMessage( ) );
		assertEquals( LinkedDataModelException.ErrorCode.DataModelTooLarge,
				e.getExceptionErrorCode( ) );
	}

	@Test
	public void missingArgumentsPrintEmpty( )
	{
		// Only one of two arguments is given, so the second prints empty, leaving two spaces.
		assertEquals( "Incorrect number of arguments: 2 expected,  given.",
				new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectNumberOfArgument,
						2 ).getMessage( ) );
		// The RuntimeException fills no argument, so the name prints empty.
		assertEquals( "The subquery  does not exist.",
				new LinkedDataModelException( LinkedDataModelException.ErrorCode.SubqueryInExist,
						new RuntimeException( ) ).getMessage( ) );
	}
}
