/*
 * Converts between string lists and arrays; toList returns a new ArrayList that can grow, unlike
 * the fixed-size Arrays.asList view.
 */
package app.midi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtil {

    public static String[] toArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public static ArrayList<String> toList(String[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
