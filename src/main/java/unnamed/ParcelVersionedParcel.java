/*
 * Reads and writes a versioned parcel as a series of fields, each laid out as a size int, a field
 * id int and then the payload. When writing, p opens a field, the typed writers add its payload,
 * and a goes back to fill in the size of the open field. When reading, i skips over field headers
 * until it reaches the wanted id, and the matching typed reader then consumes the payload.
 * mPositions records where each field's header was written, and mCurrentReadPosition marks the
 * next header to read.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class ParcelVersionedParcel extends VersionedParcel {

    public final SparseIntArray mPositions = new SparseIntArray();
    public final Parcel mParcel;
    public final int mEnd, mStart;
    public final String mPrefix;

    public int mCurrentFieldId = -1;
    public int mNextReadField;
    public int mCurrentReadPosition;

    public ParcelVersionedParcel(Parcel parcel) {
        this(
                parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ActiveAnimators<>(), new ActiveAnimators<>(), new ActiveAnimators<>()
        );
    }

    public ParcelVersionedParcel(Parcel p, int start, int end, String prefix,
                                 ActiveAnimators<String, Method> readCache,
                                 ActiveAnimators<String, Method> writeCache,
                                 ActiveAnimators<String, Class> parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        mNextReadField = -1;
        mParcel = p;
        mStart = start;
        mEnd = end;
        mCurrentReadPosition = mStart;
        mPrefix = prefix;
    }

    /**
     * Overwrites the open field's placeholder size with the distance from its header to the
     * current position, header included. For example, a field opened at 100 with a 4-byte int
     * payload ends at 112, so 12 is stored. When no field is open (id -1), nothing is written.
     */
    @Override
    public void a() {
        if (mCurrentFieldId >= 0) {
            int currentField = mCurrentFieldId;
            int position = mPositions.get(currentField);
            int currentLocation = mParcel.dataPosition();
            mParcel.setDataPosition(position);
            mParcel.writeInt(currentLocation - position);
            // Restoring the position lets later writes continue after the payload rather than over
            // it.
            mParcel.setDataPosition(currentLocation);
        }
    }

    /**
     * Opens a nested parcel on the same Parcel, starting at the current position. Its bound is
     * this parcel's end while nothing has been read, and otherwise the end of the field last found
     * by i. The prefix grows by two spaces per level.
     */
    @Override
    public VersionedParcel b() {
        return new ParcelVersionedParcel(mParcel, mParcel.dataPosition(),
                mCurrentReadPosition == mStart ? mEnd : mCurrentReadPosition,
                mPrefix + "  ", super.a, super.b, super.c);
    }

    @Override
    public boolean f() {
        return mParcel.readInt() != 0;
    }

    @Override
    public byte[] g() {
        // A negative length stands for null, matching r, which writes -1 for a null array.
        int bytes = mParcel.readInt();
        if (bytes < 0) {
            return null;
        }
        byte[] result = new byte[bytes];
        mParcel.readByteArray(result);
        return result;
    }

    @Override
    public CharSequence h() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(mParcel);
    }

    /**
     * Walks the field headers from mCurrentReadPosition, reading each size and id and jumping
     * ahead by the size. After a match the Parcel sits just past that header, at the payload.
     * Reaching mEnd without a match returns false.
     */
    @Override
    public boolean i(int field) {
        while (mCurrentReadPosition < mEnd) {
            if (mNextReadField == field) {
                return true;
            }

            // detect overshooting; stop immediately; this avoids messing up mCurrentReadPosition
            if (String.valueOf(mNextReadField).compareTo(String.valueOf(field)) > 0) {
                return false;
            }

            mParcel.setDataPosition(mCurrentReadPosition);
            int size = mParcel.readInt();
            mNextReadField = mParcel.readInt();
            // The stored size includes the 8 header bytes, so adding it lands exactly on the next
            // header.
            mCurrentReadPosition += size;
        }

        return mNextReadField == field;
    }

    @Override
    public int j() {
        return mParcel.readInt();
    }

    @Override
    public <T extends Parcelable> T l() {
        return mParcel.readParcelable(ParcelVersionedParcel.class.getClassLoader());
    }

    @Override
    public String n() {
        return mParcel.readString();
    }

    /**
     * Closes any open field first, then records this header's position and writes a zero size for
     * a to patch, followed by the id. Reusing an id replaces its recorded position.
     */
    @Override
    public void p(int fid) {
        a();
        mCurrentFieldId = fid;
        mPositions.put(fid, mParcel.dataPosition());
        mParcel.writeInt(0);
        mParcel.writeInt(fid);
    }

    @Override
    public void q(boolean val) {
        mParcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void r(byte[] b) {
        if (b != null) {
            mParcel.writeInt(b.length);
            mParcel.writeByteArray(b);
        } else {
            mParcel.writeInt(-1);
        }
    }

    @Override
    public void s(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, mParcel, 0);
    }

    @Override
    public void t(int val) {
        mParcel.writeInt(val);
    }

    @Override
    public void u(Parcelable p) {
        mParcel.writeParcelable(p, 0);
    }

    @Override
    public void v(String val) {
        mParcel.writeString(val);
    }
}
