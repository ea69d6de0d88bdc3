/*
 * Decides whether a link between two data sets is N-to-one, one-to-N or N-to-M by comparing the
 * distinct codes of its two join columns. The side with more leaf rows is taken as the many side.
 * The other side must be a leaf column with no repeated code, and every distinct value of the many
 * side must equal one of its values; otherwise the link is N2M. Each result is logged with the
 * time the check took.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.Arrays;
import java.util.logging.Logger;

public class N21JoinUtil {
    private static Logger logger = Logger.getLogger(N21JoinUtil.class.getName());

    public static N21Joiner.LinkRelation getLinkRelation(ILink link) throws LinkedDataModelException {
        long start = System.currentTimeMillis();
        IColumnMeta left = link.getLeft();
        IColumnMeta right = link.getRight();
        try {
            boolean leftIsN = true;
            int[] N = null;
            int[] one = null;
            int leftSize = left.getDataSet().getLeafSize();
            int rightSize = right.getDataSet().getLeafSize();
            // Example: 10 leaf rows on the left and 3 on the right make the right side the one
            // side, and equal sizes make the left side the one side. A node column on the one side
            // gives N2M at once.
            if (leftSize > rightSize) {
                if (right.getPosition() < right.getDataSet().leafColumnStartingPosition())
                    return returnAndLog(start, N21Joiner.LinkRelation.N2M, link);
                N = left.getDataSet().getColumnData(left);
                one = right.getDataSet().getColumnData(right);
            } else {
                leftIsN = false;
                if (left.getPosition() < left.getDataSet().leafColumnStartingPosition())
                    return returnAndLog(start, N21Joiner.LinkRelation.N2M, link);
                N = right.getDataSet().getColumnData(right);
                one = left.getDataSet().getColumnData(left);
            }
            // Dictionaries are fetched left then right, and swapped when the left is the one side,
            // so NDict decodes N and oneDict decodes one.
            IColumnDictionary NDict = left.getDataSet().getColumnDictionary(left);
            IColumnDictionary oneDict = right.getDataSet().getColumnDictionary(right);
            if (!leftIsN) {
                IColumnDictionary temp = NDict;
                NDict = oneDict;
                oneDict = temp;
            }
            // A one side with repeated codes gets shorter when trimmed, for example {4, 2, 4}
            // becomes {2, 4}, and that gives N2M. More distinct N codes than one codes also gives
            // N2M.
            int[] temp = trimToSortedUnique(one);
            if (temp.length != one.length)
                return returnAndLog(start, N21Joiner.LinkRelation.N2M, link);
            one = temp;
            N = trimToSortedUnique(N);
            if (N.length > one.length)
                return returnAndLog(start, N21Joiner.LinkRelation.N2M, link);
            int oneOffset = 0;
            int NOffset = 0;
            // oneOffset only moves forward and stays on a match, so the next N value is compared
            // from there. A one value greater than the current N value, or running out of one
            // values, gives N2M.
            for (NOffset = 0; NOffset < N.length; NOffset++) {
                boolean find = false;
                for (; oneOffset < one.length; oneOffset++) {
                    int compare = CompareUtil.compareObject(NDict.getValue(N[NOffset]), oneDict.getValue(one[oneOffset]));
                    if (compare == 0) {
                        find = true;
                        break;
                    }
                    if (compare <= 0)
                        break;
                }
                if (!find)
                    return returnAndLog(start, N21Joiner.LinkRelation.N2M, link);
            }
            return returnAndLog(start, leftIsN ? N21Joiner.LinkRelation.N2One : N21Joiner.LinkRelation.One2N, link);
        } catch (ClassCastException e) {
            throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.NotCompatibleJoinType, left.getName(),
                    right.getName());
        }
    }

    /**
     * Returns a sorted copy with duplicates removed. Arrays of length 0 or 1 come back as the same
     * instance, so the length check above treats them as unique.
     */
    private static int[] trimToSortedUnique(int[] source) {
        if (source.length <= 1)
            return source;
        int[] base = new int[source.length];
        System.arraycopy(source, 0, base, 0, source.length);
        Arrays.sort(base);
        ArrayFeeder newResult = new ArrayFeeder();
        newResult.add(base[0]);
        for (int i = 1; i < base.length; i++) {
            if (base[i] != base[i - 1])
                newResult.add(base[i]);
        }
        return newResult.get();
    }

    private static N21Joiner.LinkRelation returnAndLog(long startTime, N21Joiner.LinkRelation toBeReturned,
            ILink link) {
        logger.info("Detect Link Relation of [ " + link.toString() + " ] uses "
                + (System.currentTimeMillis() - startTime) + " with relation:" + toBeReturned);
        return toBeReturned;
    }

    private static boolean sizeVeryClose(int leftSize, int rightSize) {
        if (leftSize < 100000 && rightSize < 100000)
            return false;
        else if (leftSize == 0 || rightSize == 0)
            return true;
        else {
            int delta = leftSize - rightSize;
            double ratio = 0;
            if (delta < 0)
                ratio = rightSize / leftSize;
            else
                ratio = leftSize / rightSize;
            if (ratio < 1000)
                return true;
            else
                return false;
        }
    }
}
