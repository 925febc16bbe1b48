package app.midi;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern INT = Pattern.compile("-?\\d+");
    private static NumberFormat numberFormat;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String join(List<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) sb.append(i > 0 ? separator : "").append(items.get(i));
        return sb.toString();
    }

    /** Splits on the literal separator; an empty string gives no parts. */
    public static ArrayList<String> split(String s, String separator) {
        ArrayList<String> parts = new ArrayList<>();
        int from = 0, at;
        if (s.isEmpty()) return parts;
        while ((at = s.indexOf(separator, from)) >= 0) {
            parts.add(s.substring(from, at));
            from = at + separator.length();
        }
        parts.add(s.substring(from));
        return parts;
    }

    /** What follows the first separator, or the whole text when there is none. */
    public static String removePrefix(String s, String separator) {
        int at = s.indexOf(separator);
        return at < 0 ? s : s.substring(at + separator.length());
    }

    public static String substringAfter(String s, String marker) {
        int at = s.indexOf(marker);
        return at < 0 ? "" : s.substring(at + marker.length());
    }

    public static int parseInt(String s, String separator) {
        return Integer.parseInt(removePrefix(s, separator).trim());
    }

    public static int parseIndex(String s, String separator) {
        return Integer.parseInt(s.substring(0, s.indexOf(separator)).trim());
    }

    public static boolean parseBoolean(String s, String separator) {
        return Boolean.parseBoolean(removePrefix(s, separator).trim());
    }

    public static ArrayList<Integer> parseFlags(String s) {
        ArrayList<Integer> flags = new ArrayList<>();
        Matcher m = INT.matcher(s);
        while (m.find()) flags.add(Integer.parseInt(m.group()));
        return flags;
    }

    /** The first whole number in the text, e.g. 10 in "cyclic (each 10 seconds)"; 0 when there is none. */
    public static int extractInt(String s) {
        Matcher m = INT.matcher(s);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    /** The first label that is the value or starts with it followed by a space, e.g. "50 (default)" for "50". */
    public static int findIndex(List<String> labels, String value) {
        for (int i = 0; i < labels.size(); i++)
            if (labels.get(i).trim().equals(value) || labels.get(i).startsWith(value + " ")) return i;
        return -1;
    }

    public static ArrayList<String> buildRange(int from, int to, int step, String suffix) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = from; i <= to; i += step) list.add(i + suffix);
        return list;
    }

    public static void initNumberFormat() {
        numberFormat = NumberFormat.getIntegerInstance();
    }

    public static String formatNumber(long n) {
        if (numberFormat == null) initNumberFormat();
        return numberFormat.format(n);
    }

    public static void prefixAll(List<String> items, String prefix) {
        for (int i = 0; i < items.size(); i++) items.set(i, prefix + " " + items.get(i));
    }

    /** Removes the path from the favourites; callers add it again at the front where wanted. */
    public static void removeFavourite(List<String> favourites, String path) {
        while (favourites.remove(path)) ;
    }

    /** Puts the text at the front of the list, once. */
    public static void addUnique(List<String> list, String s) {
        list.remove(s);
        list.add(0, s);
    }
}
