/*
 * A single static, app-wide list of integers, empty until filled.
 */
package app.midi;

import java.util.ArrayList;

public class VendorIdStore {
    public static ArrayList<Integer> vendorIds = new ArrayList<>();
}
