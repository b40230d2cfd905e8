/*
 * Carries one string through an Android Parcel: writeToParcel writes it and the CREATOR rebuilds
 * an instance by reading it back, so both sides must keep the same single-string layout.
 */
package hu.selronia.mibandage;

import android.os.Parcel;
import android.os.Parcelable;

public class StringParcelable implements Parcelable {
    public static final Parcelable.Creator <StringParcelable> CREATOR = new Parcelable.Creator() {

        private static StringParcelable create(Parcel parcel) {
            return new StringParcelable(parcel);
        }

        private static StringParcelable[] createArray(int size) {
            return new StringParcelable[size];
        }

        @Override
        public final Object createFromParcel(Parcel parcel) {
            return create(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            return createArray(size);
        }
    };
    private final String value;

    /**
     * Reads exactly one string, matching what writeToParcel wrote; a null that was written comes
     * back as null.
     */
    public StringParcelable(Parcel parcel) {
        this.value = parcel.readString();
    }

    public StringParcelable(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are flattened into the parcel.
        return 0;
    }

    @Override
    public String toString() {
        // Returns the wrapped string itself, which may be null.
        return this.value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.value);
    }
}
