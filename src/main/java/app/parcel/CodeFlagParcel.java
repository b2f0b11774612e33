/*
 * Writes an int and then a boolean into a Parcel as fields 1 and 2 of a ParcelWriter frame, each
 * announced by a header before its value.
 */
package app.parcel;

import app.serialization.ParcelWriter;

import app.parcelable.BaseParcelable;
import app.creator.ParcelCreatorFactory;

import android.os.Parcel;
import android.os.Parcelable;

public final class CodeFlagParcel extends BaseParcelable {
    public static final Parcelable.Creator<CodeFlagParcel> CREATOR = new ParcelCreatorFactory(15);
    public final int code;
    public final boolean flag;

    public CodeFlagParcel(int code, boolean flag) {
        this.code = code;
        this.flag = flag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginHeader(20293, dest);

        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.code);

        ParcelWriter.writeHeader(dest, 2, 4);
        // The boolean goes out as int 1 or 0, so a reader must take field 2 as the flag.
        dest.writeInt(this.flag ? 1 : 0);

        ParcelWriter.finishHeader(start, dest);
    }
}
