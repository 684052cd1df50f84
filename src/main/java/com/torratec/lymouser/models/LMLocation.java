package com.torratec.lymouser.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A place on the map: pick-up, drop-off, via point, favourite or a driver position. Sent to the
 * backend inside routeInfo, stored in Firebase and passed in Intent extras.
 *
 * Written in Java so that Kotlin callers see platform types: some pass eta or address straight to
 * non-null parameters, others null-check them first. pin and markerIcon are drawable ids used on
 * the device only.
 */
public class LMLocation implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("city")
    private String city;

    /**
     * ISO country code, e.g. "CH".
     */
    @Expose
    @SerializedName("countryCode")
    private String countryCode;

    @Expose
    @SerializedName("latitude")
    private Double latitude;

    @Expose
    @SerializedName("longitude")
    private Double longitude;

    /**
     * Minutes to this point, kept as text ("--" while unknown).
     */
    @Expose
    @SerializedName("eta")
    private String eta;

    /**
     * Kind of place: 1 home, 2 work, others for favourites, stops and search results.
     */
    @Expose
    @SerializedName("type")
    private Integer type;

    /**
     * Airport terminal or exit name, shown when the place has no name.
     */
    @Expose
    @SerializedName("terminalName")
    private String terminalName;

    /**
     * Drawable shown in lists for this place.
     */
    private Integer pin;

    /**
     * Drawable used for the map marker.
     */
    private Integer markerIcon;

    private boolean isPickup;

    private boolean isDropOff;

    private boolean isShowInfoWindow;

    /**
     * Texts drawn in the marker's info window, one per text view.
     */
    private List<InfoWindowItem> infoWindowItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public Integer getPin() {
        return pin;
    }

    public void setPin(Integer pin) {
        this.pin = pin;
    }

    public Integer getMarkerIcon() {
        return markerIcon;
    }

    public void setMarkerIcon(Integer markerIcon) {
        this.markerIcon = markerIcon;
    }

    public boolean isPickup() {
        return isPickup;
    }

    public void setPickup(boolean pickup) {
        isPickup = pickup;
    }

    public boolean isDropOff() {
        return isDropOff;
    }

    public void setDropOff(boolean dropOff) {
        isDropOff = dropOff;
    }

    public boolean isShowInfoWindow() {
        return isShowInfoWindow;
    }

    public void setShowInfoWindow(boolean showInfoWindow) {
        isShowInfoWindow = showInfoWindow;
    }

    public List<InfoWindowItem> getInfoWindowItems() {
        return infoWindowItems;
    }

    public void setInfoWindowItems(List<InfoWindowItem> infoWindowItems) {
        this.infoWindowItems = infoWindowItems;
    }

    /**
     * One text of a marker info window: the id of the text view in the info-window layout and the
     * text to put in it.
     */
    public static class InfoWindowItem implements Serializable {
        private Integer textViewId;
        private String text;

        public InfoWindowItem() {
        }

        public InfoWindowItem(Integer textViewId, String text) {
            this.textViewId = textViewId;
            this.text = text;
        }

        public Integer getTextViewId() {
            return textViewId;
        }

        public void setTextViewId(Integer textViewId) {
            this.textViewId = textViewId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
