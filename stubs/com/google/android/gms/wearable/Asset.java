/* Stand-in for the Wear data layer (Play services): a binary attachment of a data item. */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Assets compare by identity here, unlike the library's Asset, whose equals and hashCode compare
 * bytes, digest, descriptor and uri.
 */
public final class Asset implements Parcelable {
    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in.createByteArray(), in.readString(),
                    in.readParcelable(ParcelFileDescriptor.class.getClassLoader(), ParcelFileDescriptor.class),
                    in.readParcelable(Uri.class.getClassLoader(), Uri.class));
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    /**
     * The bytes, set only on an asset that has not been stored yet.
     */
    public final byte[] data;
    /**
     * The digest (hex SHA-1 of the bytes), set once the asset is stored.
     */
    private final String digest;
    public final ParcelFileDescriptor fd;
    public final Uri uri;

    /**
     * Takes any mix of fields unchecked, unlike the library's createFrom factories, which each set
     * one and reject null.
     */
    public Asset(byte[] data, String digest, ParcelFileDescriptor fd, Uri uri) {
        this.data = data;
        this.digest = digest;
        this.fd = fd;
        this.uri = uri;
    }

    public String getDigest() {
        return digest;
    }

    @Override
    public int describeContents() {
        return fd != null ? Parcelable.CONTENTS_FILE_DESCRIPTOR : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
        dest.writeString(digest);
        dest.writeParcelable(fd, flags);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public String toString() {
        return "Asset[digest=" + (digest != null ? digest : "none") + "]";
    }
}
