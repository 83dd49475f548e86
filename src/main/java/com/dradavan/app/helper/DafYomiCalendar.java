/*
 * Maps tractate keys to display names, image folders, page counts and last pages, and walks a
 * fixed cycle of 37 tractates. findDafForDate turns a calendar date into a day position within
 * 2711 days. It then walks the tractates array in order, using getPageCount to size each
 * tractate's span. nextDaf and prevDaf step through page ids made of a number plus 'a' or 'b';
 * nextDaf is bounded by getPageCount and getLastPage. buildImageUrl and buildLinkPath format paths
 * from a key and a page. All methods are static and share only the read-only tractates order.
 */
package com.dradavan.app.helper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class DafYomiCalendar {

    // Tractates in cycle order.
    private static final String tractates[] = {
            "berachos",
            "shabbos",
            "eruvin",
            "pesachim",
            "shekalim",
            "yoma",
            "sukkah",
            "beitzah",
            "rosh_hashanah",
            "taanis",
            "megilah",
            "moed_katan",
            "chagigah",
            "yevamos",
            "kesubos",
            "nedarim",
            "nazir",
            "sotah",
            "gittin",
            "kidushin",
            "bava_kama",
            "bava_metzia",
            "bava_basra",
            "sanhedrin",
            "makkos",
            "shevuos",
            "avodah_zarah",
            "horayos",
            "zevachim",
            "menachos",
            "chulin",
            "bechoros",
            "erchin",
            "temurah",
            "kreisus",
            "meilah",
            "nidah",
    };

    /**
     * Builds root + "/" + folder + padded page + ".jpg". The folder from getFolderName has spaces
     * encoded as %20 and apostrophes as %27, and the page id is left-padded with zeros to four
     * characters. For example, key "taanis" with page "12b" gives root +
     * "/10_Ta%27anis/TANS012b.jpg". A null key makes the string switch in getFolderName throw
     * NullPointerException.
     */
    public static String buildImageUrl(String root, String key, String pageNum) {
        StringBuilder urlBuilder = new StringBuilder(root);
        urlBuilder.append('/');
        String dirName = getFolderName(key);
        if (dirName != null)
            dirName = dirName.replaceAll(" ", "%20").replaceAll("'", "%27");
        urlBuilder.append(dirName);
        // Page ids of four or more characters get no padding, because pad is then zero or
        // negative.
        for (int j = 0, pad = 4 - pageNum.length(); j < pad; j++)
            urlBuilder.append('0');
        urlBuilder.append(pageNum);
        urlBuilder.append(".jpg");
        return urlBuilder.toString();
    }

    /**
     * Joins "2", the course id and the page id with slashes, e.g. "2/berachos/12a".
     */
    public static String buildLinkPath(String courseId, String pageId) {
        return new StringBuilder("2").append('/').append(courseId).append('/').append(pageId).toString();
    }

    // Maps a date onto the 2711-day cycle and returns "tractate/page".
    public static String findDafForDate(Calendar calendar) {
        // Only a GregorianCalendar is accepted; any other Calendar subclass, or null, fails the
        // instanceof test and raises IllegalArgumentException with no message.
        if (!(calendar instanceof GregorianCalendar))
            throw new IllegalArgumentException();

        // Whole days between the local date and a fixed midnight. Because of Math.abs, dates on
        // either side of that instant give a non-negative count.
        long localMillis = calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        // The zone offset added to localMillis makes the day boundary local midnight rather than
        // UTC. toDays truncates, so every time within one local day gives the same count.
        long changeCycleDays = TimeUnit.MILLISECONDS.toDays(Math.abs(localMillis - 172800000000L));
        // pageNum is a 1-based day position in 1..2711. The page counts minus one, summed over all
        // 37 tractates, come to exactly 2711, so every position falls inside some tractate and
        // target is set before the loop ends.
        int pageNum = (int) ((changeCycleDays % 2711) + 1);
        String target = null;
        int lower = 0;
        for (String tract : tractates) {
            // A tractate's pages start at 2, so it covers getPageCount - 1 consecutive positions.
            // higher is the last position it covers, counted on from the running offset lower.
            int higher = lower + getPageCount(tract) - 1;

            // Worked case, position 64: berachos covers 1..63, so lower becomes 63. Shabbos then
            // covers 64..219, and position 64 yields "shabbos/2".
            if (pageNum > higher)
                lower = higher;
            else {
                // The result carries a page number with no side letter, from 2 up to the
                // tractate's page count; position 1 gives "berachos/2" and position 2711 gives
                // "nidah/73".
                target = new StringBuilder(tract).append('/').append(pageNum - lower + 1).toString();
                break;
            }
        }
        return target;
    }

    /**
     * Returns the human-readable label for a key, whose spelling can differ from the key (e.g.
     * "sukkah" gives "Succah"). A key not in the list gives null, and a null key throws
     * NullPointerException from the string switch.
     */
    public static String getDisplayName(String key) {
        String data;
        switch (key) {
            case "berachos":
                data = "Berachos";
                break;
            case "shabbos":
                data = "Shabbos";
                break;
            case "eruvin":
                data = "Eruvin";
                break;
            case "pesachim":
                data = "Pesachim";
                break;
            case "shekalim":
                data = "Shekalim";
                break;
            case "yoma":
                data = "Yoma";
                break;
            case "sukkah":
                data = "Succah";
                break;
            case "beitzah":
                data = "Beitzah";
                break;
            case "rosh_hashanah":
                data = "Rosh Hashanah";
                break;
            case "taanis":
                data = "Taanis";
                break;
            case "megilah":
                data = "Megilah";
                break;
            case "moed_katan":
                data = "Moed Katan";
                break;
            case "chagigah":
                data = "Chagigah";
                break;
            case "yevamos":
                data = "Yevamos";
                break;
            case "kesubos":
                data = "Kesuvos";
                break;
            case "nedarim":
                data = "Nedarim";
                break;
            case "nazir":
                data = "Nazir";
                break;
            case "sotah":
                data = "Sotah";
                break;
            case "gittin":
                data = "Gittin";
                break;
            case "kidushin":
                data = "Kiddushin";
                break;
            case "bava_kama":
                data = "Bava Kamma";
                break;
            case "bava_metzia":
                data = "Bava Metzia";
                break;
            case "bava_basra":
                data = "Bava Basra";
                break;
            case "sanhedrin":
                data = "Sanhedrin";
                break;
            case "makkos":
                data = "Makos";
                break;
            case "shevuos":
                data = "Shevuos";
                break;
            case "avodah_zarah":
                data = "Avodah Zorah";
                break;
            case "horayos":
                data = "Horayos";
                break;
            case "zevachim":
                data = "Zevachim";
                break;
            case "menachos":
                data = "Menachos";
                break;
            case "chulin":
                data = "Chulin";
                break;
            case "bechoros":
                data = "Bechoros";
                break;
            case "erchin":
                data = "Erchin";
                break;
            case "temurah":
                data = "Temura";
                break;
            case "kreisus":
                data = "Krisus";
                break;
            case "meilah":
                data = "Meilah";
                break;
            case "nidah":
                data = "Niddah";
                break;
            default:
                data = null;
        }
        return data;
    }

    /**
     * Returns "NN_Folder/CODE": a directory numbered in cycle order, then a four-letter file
     * prefix that buildImageUrl joins directly to the padded page id. Some folder names contain
     * spaces or apostrophes, which buildImageUrl encodes. Unknown keys give null.
     */
    public static String getFolderName(String key) {
        String data;
        switch (key) {
            case "berachos":
                data = "01_Berachos/BRCS";
                break;
            case "shabbos":
                data = "02_Shabbos/SHBS";
                break;
            case "eruvin":
                data = "03_Eruvin/ERUV";
                break;
            case "pesachim":
                data = "04_Pesachim/PSCM";
                break;
            case "shekalim":
                data = "05_Shekalim/SHKL";
                break;
            case "yoma":
                data = "06_Yoma/YOMA";
                break;
            case "sukkah":
                data = "07_Sukah/SUKA";
                break;
            case "beitzah":
                data = "08_Beitzah/BEIT";
                break;
            case "rosh_hashanah":
                data = "09_Rosh Hashanah/ROSH";
                break;
            case "taanis":
                data = "10_Ta'anis/TANS";
                break;
            case "megilah":
                data = "11_Megilah/MGLA";
                break;
            case "moed_katan":
                data = "12_Moed Katan/MOED";
                break;
            case "chagigah":
                data = "13_Chagigah/CHAG";
                break;
            case "yevamos":
                data = "14_Yevamos/YVMS";
                break;
            case "kesubos":
                data = "15_Kesuvos/KSBS";
                break;
            case "nedarim":
                data = "16_Nedarim/NDRM";
                break;
            case "nazir":
                data = "17_Nazir/NZIR";
                break;
            case "sotah":
                data = "18_Sotah/SOTA";
                break;
            case "gittin":
                data = "19_Gitin/GITN";
                break;
            case "kidushin":
                data = "20_Kidushin/KDSN";
                break;
            case "bava_kama":
                data = "21_Bava Kama/BKAM";
                break;
            case "bava_metzia":
                data = "22_Bava Metzia/BMET";
                break;
            case "bava_basra":
                data = "23_Bava Basra/BBAS";
                break;
            case "sanhedrin":
                data = "24_Sanhedrin/SDRN";
                break;
            case "makkos":
                data = "25_Makos/MKOS";
                break;
            case "shevuos":
                data = "26_Shevuos/SHVS";
                break;
            case "avodah_zarah":
                data = "27_Avodah Zarah/AVDZ";
                break;
            case "horayos":
                data = "28_Horayos/HORI";
                break;
            case "zevachim":
                data = "29_Zevachim/ZVCM";
                break;
            case "menachos":
                data = "30_Menachos/MNCS";
                break;
            case "chulin":
                data = "31_Chulin/CHLN";
                break;
            case "bechoros":
                data = "32_Bechoros/BCRS";
                break;
            case "erchin":
                data = "33_Erchin/ERCN";
                break;
            case "temurah":
                data = "34_Temurah/TMRH";
                break;
            case "kreisus":
                data = "35_Kreisus/KRSS";
                break;
            case "meilah":
                data = "36_Me'ilah etc/MEIL";
                break;
            case "nidah":
                data = "37_Nidah/NIDA";
                break;
            default:
                data = null;
        }
        return data;
    }

    /**
     * Returns the highest page number of each tractate. findDafForDate uses it to size each span,
     * isPastEnd uses it as the bound for nextDaf, and StudyMarks uses it to size its strings.
     * Unknown keys give 0. Two pairs share a case label and so share a count: bava_kama with
     * bava_metzia (119), and erchin with temurah (34).
     */
    public static int getPageCount(String key) {
        int result;
        switch (key) {
            case "berachos":
                result = 64;
                break;
            case "shabbos":
                result = 157;
                break;
            case "eruvin":
                result = 105;
                break;
            case "pesachim":
                result = 121;
                break;
            case "shekalim":
                result = 22;
                break;
            case "yoma":
                result = 88;
                break;
            case "sukkah":
                result = 56;
                break;
            case "beitzah":
                result = 40;
                break;
            case "rosh_hashanah":
                result = 35;
                break;
            case "taanis":
                result = 31;
                break;
            case "megilah":
                result = 32;
                break;
            case "moed_katan":
                result = 29;
                break;
            case "chagigah":
                result = 27;
                break;
            case "yevamos":
                result = 122;
                break;
            case "kesubos":
                result = 112;
                break;
            case "nedarim":
                result = 91;
                break;
            case "nazir":
                result = 66;
                break;
            case "sotah":
                result = 49;
                break;
            case "gittin":
                result = 90;
                break;
            case "kidushin":
                result = 82;
                break;
            case "bava_kama":
            case "bava_metzia":
                result = 119;
                break;
            case "bava_basra":
                result = 176;
                break;
            case "sanhedrin":
                result = 113;
                break;
            case "makkos":
                result = 24;
                break;
            case "shevuos":
                result = 49;
                break;
            case "avodah_zarah":
                result = 76;
                break;
            case "horayos":
                result = 14;
                break;
            case "zevachim":
                result = 120;
                break;
            case "menachos":
                result = 110;
                break;
            case "chulin":
                result = 142;
                break;
            case "bechoros":
                result = 61;
                break;
            case "erchin":
            case "temurah":
                result = 34;
                break;
            case "kreisus":
                result = 28;
                break;
            case "meilah":
                result = 37;
                break;
            case "nidah":
                result = 73;
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * Returns the final page id with its side, matching getPageCount's number. isPastEnd reads
     * only whether it ends in 'b', to decide whether side b of the last page exists. Unknown keys
     * give null.
     */
    public static String getLastPage(String key) {
        String data;
        switch (key) {
            case "berachos":
                data = "64a";
                break;
            case "shabbos":
                data = "157b";
                break;
            case "eruvin":
                data = "105a";
                break;
            case "pesachim":
                data = "121b";
                break;
            case "shekalim":
                data = "22b";
                break;
            case "yoma":
                data = "88a";
                break;
            case "sukkah":
                data = "56b";
                break;
            case "beitzah":
                data = "40b";
                break;
            case "rosh_hashanah":
                data = "35a";
                break;
            case "taanis":
                data = "31a";
                break;
            case "megilah":
                data = "32a";
                break;
            case "moed_katan":
                data = "29a";
                break;
            case "chagigah":
                data = "27a";
                break;
            case "yevamos":
                data = "122b";
                break;
            case "kesubos":
                data = "112b";
                break;
            case "nedarim":
                data = "91b";
                break;
            case "nazir":
                data = "66b";
                break;
            case "sotah":
                data = "49b";
                break;
            case "gittin":
                data = "90b";
                break;
            case "kidushin":
                data = "82b";
                break;
            case "bava_kama":
                data = "119b";
                break;
            case "bava_metzia":
                data = "119a";
                break;
            case "bava_basra":
                data = "176b";
                break;
            case "sanhedrin":
                data = "113b";
                break;
            case "makkos":
                data = "24b";
                break;
            case "shevuos":
                data = "49b";
                break;
            case "avodah_zarah":
                data = "76b";
                break;
            case "horayos":
                data = "14a";
                break;
            case "zevachim":
                data = "120b";
                break;
            case "menachos":
                data = "110a";
                break;
            case "chulin":
                data = "142a";
                break;
            case "bechoros":
                data = "61a";
                break;
            case "erchin":
            case "temurah":
                data = "34a";
                break;
            case "kreisus":
                data = "28b";
                break;
            case "meilah":
                data = "37b";
                break;
            case "nidah":
                data = "73a";
                break;
            default:
                data = null;
        }
        return data;
    }

    /**
     * Steps forward one side: "12a" becomes "12b" and "12b" becomes "13a". The id must be an
     * integer followed by one side letter, or parseInt throws NumberFormatException. Returns null
     * once the step leaves the tractate; in berachos, whose last page is "64a", "64a" gives null.
     */
    public static String nextDaf(String courseId, String pageId) {
        boolean sideB = pageId.endsWith("b");
        int pageNum = Integer.parseInt(pageId.substring(0, pageId.length() - 1));
        if (sideB) {
            pageNum++;
            sideB = false;
        } else
            sideB = true;

        if (isPastEnd(courseId, pageNum, sideB))
            return null;

        return formatPage(pageNum, sideB);
    }

    /**
     * Linear search for the key; the step after the last entry ("nidah") wraps to "berachos". An
     * unknown or null key returns null, since equals never matches.
     */
    public static String nextTractate(String key) {
        int index = -1;
        for (int i = 0, len = tractates.length; i < len; i++)
            if (tractates[i].equals(key)) {
                index = i;
                break;
            }
        if (index <= -1)
            return null;

        int tracLen = tractates.length;
        int nextIdx = (index == (tracLen - 1)) ? 0 : index + 1;
        return tractates[nextIdx];
    }

    /**
     * Steps back one side: "12b" gives "12a" and "12a" gives "11b". The sideA flag is passed to
     * formatPage as its side-b argument, which is what turns an 'a' input into a 'b' on the
     * previous number.
     */
    public static String prevDaf(String courseId, String pageId) {
        boolean sideA = !pageId.endsWith("b");
        int pageNum = Integer.parseInt(pageId.substring(0, pageId.length() - 1));
        if (sideA)
            pageNum--;
        else
            sideA = false;

        // Page 2 is the first page, so "2a" (which drops to 1) returns null while "2b" still
        // returns "2a". There is no upper-bound check here.
        if (pageNum < 2)
            return null;

        return formatPage(pageNum, sideA);
    }

    /**
     * True when the page number exceeds the count, or equals it on side b while the last page ends
     * in 'a'. An unknown course id has a count of 0, so any positive page is past its end.
     */
    private static boolean isPastEnd(String courseId, int pageNum, boolean sideB) {
        int pageCount = getPageCount(courseId);
        if (pageNum > pageCount)
            return true;
        else if (pageNum == pageCount) {
            boolean lastB = getLastPage(courseId).endsWith("b");
            if (sideB && !lastB)
                return true;
        }
        return false;
    }

    /**
     * Appends 'b' or 'a' to the number, e.g. (13, false) gives "13a".
     */
    private static String formatPage(int pageNum, boolean sideB) {
        return new StringBuilder().append(pageNum).append((sideB) ? 'b' : 'a').toString();
    }
}
