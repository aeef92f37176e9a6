package com.wn.wnbase.managers.paihuo.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps2d.model.LatLng;

/**
 * A person's position on a help request map, titled with the person's name ("me" for the user).
 * Handed to the map screen in an Intent.
 */
public class WNMarker implements Parcelable {

    private final LatLng latLng;
    private final String title;

    public WNMarker(LatLng latLng, String title) {
        this.latLng = latLng;
        this.title = title;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** The name of the person the marker stands for. */
    public String getApplicant() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latLng.latitude);
        out.writeDouble(latLng.longitude);
        out.writeString(title);
    }

    public static final Creator<WNMarker> CREATOR = new Creator<WNMarker>() {
        @Override
        public WNMarker createFromParcel(Parcel in) {
            double latitude = in.readDouble();
            double longitude = in.readDouble();
            return new WNMarker(new LatLng(latitude, longitude), in.readString());
        }

        @Override
        public WNMarker[] newArray(int size) {
            return new WNMarker[size];
        }
    };
}
