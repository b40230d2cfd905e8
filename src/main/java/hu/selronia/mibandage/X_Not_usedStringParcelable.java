/*
 * Parcelable holder for a single string. writeToParcel writes it, and CREATOR rebuilds it with the
 * Parcel constructor, which reads it back in the same order. toString returns the raw value, which
 * may be null.
 */
package hu.selronia.mibandage;

import android.os.Parcel;
import android.os.Parcelable;

public class X_Not_usedStringParcelable implements Parcelable {

    public static final Creator<X_Not_usedStringParcelable> CREATOR = new Creator() {
        @Override
        public X_Not_usedStringParcelable createFromParcel(Parcel in) {
            return new X_Not_usedStringParcelable(in);
        }

        @Override
        public X_Not_usedStringParcelable[] newArray(int size) {
            return new X_Not_usedStringParcelable[size];
        }
    };
    private final String mData;

    public X_Not_usedStringParcelable(Parcel in) {
        mData = in.readString();
    }

    public X_Not_usedStringParcelable(String data) {
        mData = data;
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, so no flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        return mData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mData);
    }

}
