package com.torratec.lymouser.api.response.eta;

import com.google.gson.annotations.SerializedName;

/**
 * Latitude and longitude of a HERE waypoint. Boxed so that a missing key stays null.
 */
public class OriginalPosition {
    @SerializedName("latitude")
    public Double latitude;
    @SerializedName("longitude")
    public Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
