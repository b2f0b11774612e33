/*
 * The base of the app's parcelables: none of them holds a file descriptor.
 */
package app.parcelable;

import android.os.Parcelable;

public abstract class BaseParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
