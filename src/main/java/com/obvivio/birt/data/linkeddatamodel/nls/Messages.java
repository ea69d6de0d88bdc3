package com.obvivio.birt.data.linkeddatamodel.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message texts of LinkedDataModelException, keyed by error code (Messages.properties beside
 * this class).
 */
public class Messages
{
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( Messages.class.getName( ) );

	private Messages( )
	{
	}

	/**
	 * The text of the given code with its arguments filled in; a missing argument prints as
	 * empty. Never throws: it runs while an exception is being built.
	 */
	public static String getFormattedString( int key, Object[] args )
	{
		String text;
		try
		{
			text = RESOURCE_BUNDLE.getString( String.valueOf( key ) );
		}
		catch ( MissingResourceException e )
		{
			return "Error " + key;
		}
		MessageFormat format = new MessageFormat( text );
		int count = format.getFormats( ).length;
		Object[] filled = new Object[count];
		for ( int i = 0; i < count; i++ )
		{
			filled[i] = args != null && i < args.length && args[i] != null ? args[i] : "";
		}
		try
		{
			return format.format( filled );
		}
		catch ( IllegalArgumentException e )
		{
			return text;
		}
	}
}
