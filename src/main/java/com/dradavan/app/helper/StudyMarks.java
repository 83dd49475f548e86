/*
 * Tracks which pages of each tractate are marked as studied, kept as one string per tractate in
 * PreferencesStore under the key plus "13". Characters 0 to 2 hold the marked count as three
 * decimal digits. Each following character stands for one page, starting at page 2, as '1' for
 * marked or '0' for not, and a trailing 'a' shows the stored count can be read directly. setMark
 * and toggleDaf write the string, while isMarked and countStudied only read it; a missing string
 * reads as nothing marked.
 */
package com.dradavan.app.helper;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.model.DafItem;

public class StudyMarks {

    public static class PageRecord {

        public PageRecord(PreferencesStore prefStore, DafItem daf) {
        }
    }


    public static boolean toggleDaf(PreferencesStore prefStore, String key, int pageNum) {
        boolean marked = !isMarked(prefStore, key, pageNum);
        setMark(prefStore, key, pageNum, marked);
        return marked;
    }

    /**
     * With the trailing 'a', the three leading digits are read as the count, e.g. a string
     * starting "012" gives 12. Without it, the '1' characters from index 3 onward are counted.
     */
    private static int readCount(CharSequence pageData) {
        if (pageData.charAt(pageData.length() - 1) != 'a') {
            return countMarks(pageData);
        } else {
            return (Character.digit(pageData.charAt(0), 10) * 100)
                    + (Character.digit(pageData.charAt(1), 10) * 10)
                    + Character.digit(pageData.charAt(2), 10);
        }
    }

    private static int countMarks(CharSequence pageData) {
        int counter = 0;
        int countBase = 3;
        for (int i = countBase, strlen = pageData.length(); i < strlen; i++) {
            char item = pageData.charAt(i);
            if (item == '1')
                counter++;
        }
        return counter;
    }

    /**
     * Page n sits at index n + 1 (n - 2 for the page offset, plus 3 for the count prefix). pageNum
     * must lie in 2..page count for the index to fall inside the string.
     */
    public static boolean isMarked(PreferencesStore prefStore, String key, int pageNum) {
        String pagePrefKey = key + "13";
        pageNum -= 2;
        pageNum += 3;
        String pageData = prefStore.getString(pagePrefKey, null);
        if (pageData == null)
            return false;

        return pageData.charAt(pageNum) == '1';
    }

    public static int countStudied(PreferencesStore prefStore, String key) {
        String pagePrefKey = key + "13";
        String pageData = prefStore.getString(pagePrefKey, null);
        if (pageData == null) {
            return 0;
        } else {
            return readCount(pageData);
        }
    }

    public static void setMark(PreferencesStore prefStore, String key, int pageNum, boolean marked) {
        String pagePrefKey = key + "13";
        // Pages start at 2; the first three characters hold the marked count.
        pageNum -= 2;
        pageNum += 3;

        StringBuilder strBuilder;
        // An absent string with marked false returns without writing, so unmarking never creates
        // storage. Otherwise the new string gets pageCount + 2 zeros (three count digits plus one
        // per page from 2 to pageCount), then the 'a' marker.
        if (!prefStore.hasKey(pagePrefKey)) {
            if (!marked)
                return;
            int pageCount = DafYomiCalendar.getPageCount(key);
            int initSize = pageCount + 3 - 1;
            strBuilder = new StringBuilder(initSize);
            for (int i = 0; i < initSize; i++)
                strBuilder.append('0');
            strBuilder.append('a');
        } else {
            String pageDataStr = prefStore.getString(pagePrefKey, null);
            // When the page is already in the requested state, returning here keeps the stored
            // count from drifting on repeated calls.
            if ((pageDataStr.charAt(pageNum) == '1') == marked)
                return;
            strBuilder = new StringBuilder(pageDataStr);
        }

        // The count is read before the page character changes, then moved by one.
        int current = readCount(strBuilder);
        strBuilder.setCharAt(pageNum, marked ? '1' : '0');
        if (marked)
            current += 1;
        else
            current -= 1;

        writeCount(strBuilder, current);
        // The marker makes the next readCount use the digits rather than rescan.
        if (strBuilder.charAt(strBuilder.length() - 1) != 'a')
            strBuilder.append('a');

        prefStore.putString(pagePrefKey, strBuilder.toString());
    }

    /**
     * Splits the count into hundreds, tens and units, e.g. 137 gives '1', '3', '7'. The largest
     * tractate has 175 page slots, so three digits always suffice.
     */
    private static void writeCount(StringBuilder pageDataStr, int count) {
        int c1 = count / 100;
        int count2 = count - (c1 * 100);
        int c2 = count2 / 10;
        int c3 = count2 - (c2 * 10);
        pageDataStr.setCharAt(0, Character.forDigit(c1, 10));
        pageDataStr.setCharAt(1, Character.forDigit(c2, 10));
        pageDataStr.setCharAt(2, Character.forDigit(c3, 10));
    }
}
