/*
 * Writes framed fields into a Parcel. Each header is an int: the field number in its low 16 bits and
 * the size in its high 16 bits, or 0xFFFF there and the size in the int that follows. A frame's
 * header always takes the second form, with its length filled in when the frame is finished.
 */
package app.serialization;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelWriter {
    private ParcelWriter() {}

    /** Opens a frame with the given id and returns where its content starts. */
    public static int beginHeader(int id, Parcel parcel) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void writeHeader(Parcel parcel, int field, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | field);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | field);
        }
    }

    /** Writes the value in a frame of its own; a null value writes nothing. */
    public static void writeParcelable(Parcel parcel, int field, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginHeader(field, parcel);
        value.writeToParcel(parcel, flags);
        finishHeader(start, parcel);
    }

    /** Fills in the length of the frame whose content starts at start. */
    public static void finishHeader(int start, Parcel parcel) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
