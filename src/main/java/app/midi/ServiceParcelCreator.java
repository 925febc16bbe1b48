/*
 * Rebuilds a zzm from a parcel laid out as an object header followed by tagged fields.
 * createFromParcel reads an int header for each field, picks the field by id, and hands the header
 * to the matching ParcelReader call. Unknown ids are skipped, so parcels carrying extra fields
 * still load. newArray only sizes a typed array for the Parcelable machinery.
 */
package app.midi;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.zzm;

/**
 * A Parcelable.Creator implementation for zzm parcels.
 */
public final class ServiceParcelCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel in)
	{
		// These defaults stand for any field the parcel leaves out: a null name, a null binder and
		// false for the embedded flag.
		String name = null;
		IBinder service = null;
		boolean isEmbedded = false;

		int end = ParcelReader.validateObjectHeader(in);
		// The loop is bounded by the end offset taken from the object header, not by the parcel's
		// total size.
		while (in.dataPosition() < end) {
			int header = in.readInt();
			// the lower 16 bits of the header hold the field id
			switch (65535 & header) {
				case 1:
					name = ParcelReader.createString(in, header);
					break;
				case 2:
					service = ParcelReader.readIBinder(in, header);
					break;
				case 3:
					isEmbedded = ParcelReader.readBoolean(in, header);
					break;
				default:
					ParcelReader.skipUnknownField(in, header);
					break;
			}
		}
		ParcelReader.ensureAtEnd(in, end);
		return new zzm(name, service, isEmbedded);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new zzm[size];
	}
}
