/*
 * Reads length-prefixed objects from a Parcel. validateObjectHeader checks the id and returns the
 * object's end position. Each field reader takes a header int the caller has already read and
 * leaves the position at that field's end. ensureAtEnd then confirms that the reads finished
 * exactly at the object's end.
 */
package app.midi;

import android.os.IBinder;
import android.os.Parcel;

import java.util.function.Function;

/** Reads objects written as a header (id in the low 16 bits, size in the high 16 or, at 0xFFFF, in the next int) and fields laid out the same way. */
public class ParcelReader {
    public static final int OBJECT_ID = 0x4F45;

    /**
     * A negative size, or one reaching past the parcel's data, is rejected; e.g. header 0x00084F45
     * gives size 8 without reading another int.
     */
    static int size(Parcel p, int header) {
        int s = header >>> 16;
        if (s == 0xFFFF) s = p.readInt();
        if (s < 0 || p.dataPosition() + s > p.dataSize())
            throw new IllegalArgumentException("Size " + s + " overruns the parcel at " + p.dataPosition());
        return s;
    }

    public static int validateObjectHeader(Parcel p) {
        int h = p.readInt();
        if ((h & 0xFFFF) != OBJECT_ID)
            throw new IllegalArgumentException("Bad object header " + Integer.toHexString(h));
        int s = size(p, h);
        return p.dataPosition() + s;
    }

    private static <T> T field(Parcel p, int header, Function<Parcel, T> read) {
        int s = size(p, header), pos = p.dataPosition();
        // A zero size yields null without reading; the position is then set to the field end, so a
        // reader that consumed more or fewer bytes cannot shift later fields.
        T v = s == 0 ? null : read.apply(p);
        p.setDataPosition(pos + s);
        return v;
    }

    public static String createString(Parcel p, int header) {
        return field(p, header, Parcel::readString);
    }

    public static IBinder readIBinder(Parcel p, int header) {
        return field(p, header, Parcel::readStrongBinder);
    }

    public static boolean readBoolean(Parcel p, int header) {
        Integer v = field(p, header, Parcel::readInt);
        return v != null && v != 0;
    }

    public static void skipUnknownField(Parcel p, int header) {
        field(p, header, x -> null);
    }

    public static void ensureAtEnd(Parcel p, int end) {
        if (p.dataPosition() != end)
            throw new IllegalArgumentException("Read stopped at " + p.dataPosition() + ", object ends at " + end);
    }
}
