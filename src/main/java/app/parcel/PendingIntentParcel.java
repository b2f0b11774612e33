/*
 * Wraps one PendingIntent and writes it into a Parcel as field 1 of a ParcelWriter frame, and
 * CREATOR supplies the reading side.
 */
package app.parcel;

import app.serialization.ParcelWriter;

import app.parcelable.BaseParcelable;
import app.creator.ParcelCreatorFactory;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable containing a PendingIntent
 */
public final class PendingIntentParcel extends BaseParcelable {
    public static final Parcelable.Creator<PendingIntentParcel> CREATOR = new ParcelCreatorFactory(14);
    /**
     * The PendingIntent
     */
    public final PendingIntent pendingIntent;

    /**
     * Constructor
     *
     * @param pendingIntent The PendingIntent
     */
    public PendingIntentParcel(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Opening the frame first lets finishHeader, given start, close it around whatever the
        // PendingIntent writes.
        int start = ParcelWriter.beginHeader(20293, dest);

        // The caller's flags pass through unchanged to the nested write.
        ParcelWriter.writeParcelable(dest, 1, this.pendingIntent, flags);

        ParcelWriter.finishHeader(start, dest);
    }
}
