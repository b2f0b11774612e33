/*
 * Writes an int and a boolean into a Parcel as numbered fields inside a frame that ParcelWriter
 * opens and closes, and CREATOR rebuilds instances.
 */
package app.parcel;

import app.serialization.ParcelWriter;

import app.parcelable.BaseParcelable;
import app.creator.ParcelCreatorFactory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable containing an int and a boolean
 */
public final class FlagParcel extends BaseParcelable {
    public static final Parcelable.Creator<FlagParcel> CREATOR = new ParcelCreatorFactory(13);
    /**
     * The boolean
     */
    public final boolean flag;
    /**
     * The int
     */
    public final int code;

    /**
     * Constructor
     *
     * @param code The int
     * @param flag The boolean
     */
    public FlagParcel(int code, boolean flag) {
        this.flag = flag;
        this.code = code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The returned position must reach finishHeader once every field is written.
        int start = ParcelWriter.beginHeader(20293, dest);

        ParcelWriter.writeHeader(dest, 1, 4);
        // Field 1 holds the boolean as int 1 or 0, so true and false each take four bytes.
        dest.writeInt(this.flag ? 1 : 0);

        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(this.code);

        ParcelWriter.finishHeader(start, dest);
    }
}
