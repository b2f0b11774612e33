/*
 * Reads a ParcelWriter frame back into the parcelable that kind names: 13 FlagParcel, 14
 * PendingIntentParcel, 15 CodeFlagParcel. Fields it does not know are skipped by their size.
 */
package app.creator;

import app.parcel.CodeFlagParcel;
import app.parcel.FlagParcel;
import app.parcel.PendingIntentParcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds one of three parcelables according to kind: 13 a FlagParcel, 14 a PendingIntentParcel,
 * and any other kind a CodeFlagParcel.
 */
public final class ParcelCreatorFactory<T> implements Parcelable.Creator<T> {
    private final int kind;

    public ParcelCreatorFactory(int kind) {
        this.kind = kind;
    }

    /**
     * A header whose high 16 bits are all ones keeps the size in the next int, which is read here.
     * Otherwise the high bits are the size, so 0x00040002 gives 4.
     */
    private static int readSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T createFromParcel(Parcel parcel) {
        // Only the frame's size is used, not its field number. The size int, if present, is read
        // before the position is taken, so end is measured from the start of the content.
        int end = readSize(parcel, parcel.readInt());
        end += parcel.dataPosition();
        // Defaults for fields the frame lacks: code 0, flag false and no PendingIntent.
        int code = 0;
        boolean flag = false;
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int size = readSize(parcel, header);
            // The end of the field is fixed before its value is read, so the jump at the bottom of
            // the loop skips unknown fields and any bytes the value leaves unread.
            int next = parcel.dataPosition() + size;
            int field = header & 0xFFFF;
            if (kind == 14 && field == 1) {
                pendingIntent = PendingIntent.CREATOR.createFromParcel(parcel);
            } else if (field == 1 || field == 2) {
                // For kind 13, field 1 is the flag and field 2 the code; other kinds swap them. So
                // a kind-13 frame with field 2 = 11 and field 1 = 1 gives code 11 and flag true.
                int value = parcel.readInt();
                if ((field == 1) == (kind == 13)) {
                    flag = value != 0;
                } else {
                    code = value;
                }
            }
            parcel.setDataPosition(next);
        }
        if (kind == 13) {
            return (T) new FlagParcel(code, flag);
        }
        if (kind == 14) {
            return (T) new PendingIntentParcel(pendingIntent);
        }
        return (T) new CodeFlagParcel(code, flag);
    }

    /**
     * Each kind gets an array of its own class, so the unchecked cast gives callers an array of
     * the real type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        if (kind == 13) {
            return (T[]) new FlagParcel[size];
        }
        if (kind == 14) {
            return (T[]) new PendingIntentParcel[size];
        }
        return (T[]) new CodeFlagParcel[size];
    }
}
