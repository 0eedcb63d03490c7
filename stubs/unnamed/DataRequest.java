/* Stand-in for the Wear data layer (Play services): a request to put a data item. */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.Asset;

public final class DataRequest implements Parcelable {
    public static final Parcelable.Creator<DataRequest> CREATOR = new Parcelable.Creator<DataRequest>() {
        @Override
        public DataRequest createFromParcel(Parcel in) {
            return new DataRequest(in.readParcelable(Uri.class.getClassLoader(), Uri.class),
                    in.readBundle(Asset.class.getClassLoader()), in.createByteArray(), in.readLong());
        }

        @Override
        public DataRequest[] newArray(int size) {
            return new DataRequest[size];
        }
    };

    public final Uri uri;
    /**
     * Assets keyed by their index in the DataMap: "0", "1", ...
     */
    public final Bundle assets;
    public byte[] data;
    /**
     * Milliseconds the layer may wait before sending the item; 0 sends it at once.
     */
    public long deadline;

    public DataRequest(Uri uri, Bundle assets, byte[] data, long deadline) {
        this.uri = uri;
        this.assets = assets;
        this.data = data;
        this.deadline = deadline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeBundle(assets);
        dest.writeByteArray(data);
        dest.writeLong(deadline);
    }
}
