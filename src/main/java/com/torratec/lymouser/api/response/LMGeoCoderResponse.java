/*
 * Gson model of a Google Geocoding reply, filled from the JSON by Gson through the @SerializedName
 * keys, which map Google's snake_case names onto camelCase fields. The reply holds a status and a
 * list of Result; each Result carries its address text, its AddressComponent parts and a Geometry
 * whose GeoLocation gives the coordinates. Every nested class is static and Serializable, so Gson
 * can build it without an outer instance and the whole tree can travel in a Bundle or Intent. Keys
 * missing from the JSON leave their fields null, and JSON keys not modelled here are skipped.
 */
package com.torratec.lymouser.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Google Geocoding reply (maps/api/geocode/json), by address or by latlng. Only results[0] is
 * used; it is turned into an LMLocation by LMUtils.getLocationFromGeoCoder. Written in Java
 * because callers use both results and getResults().
 */
public class LMGeoCoderResponse implements Serializable {

    /**
     * "OK", "ZERO_RESULTS", ...
     */
    @Expose
    @SerializedName("status")
    private String status;

    /**
     * Null when the key is missing and empty when Google finds nothing, so check status and size
     * before reading the first element.
     */
    @Expose
    @SerializedName("results")
    private List<Result> results;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    /**
     * One match; Gson fills only the five keys declared below and ignores the rest of Google's
     * result object.
     */
    public static class Result implements Serializable {
        @Expose
        @SerializedName("formatted_address")
        private String formattedAddress;

        /**
         * Pick a component by what its types list contains, not by its position in this list.
         */
        @Expose
        @SerializedName("address_components")
        private List<AddressComponent> addressComponents;

        @Expose
        @SerializedName("geometry")
        private Geometry geometry;

        @Expose
        @SerializedName("place_id")
        private String placeId;

        /**
         * Kinds of the whole match, for example "street_address"; distinct from the types of each
         * component.
         */
        @Expose
        @SerializedName("types")
        private List<String> types;

        public String getFormattedAddress() {
            return formattedAddress;
        }

        public void setFormattedAddress(String formattedAddress) {
            this.formattedAddress = formattedAddress;
        }

        public List<AddressComponent> getAddressComponents() {
            return addressComponents;
        }

        public void setAddressComponents(List<AddressComponent> addressComponents) {
            this.addressComponents = addressComponents;
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public void setGeometry(Geometry geometry) {
            this.geometry = geometry;
        }

        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public List<String> getTypes() {
            return types;
        }

        public void setTypes(List<String> types) {
            this.types = types;
        }
    }

    /**
     * One part of an address, given both in full (longName) and abbreviated (shortName).
     */
    public static class AddressComponent implements Serializable {
        @Expose
        @SerializedName("long_name")
        private String longName;

        @Expose
        @SerializedName("short_name")
        private String shortName;

        /**
         * For example "locality", "country", "route", "street_number".
         */
        @Expose
        @SerializedName("types")
        private List<String> types;

        public String getLongName() {
            return longName;
        }

        public void setLongName(String longName) {
            this.longName = longName;
        }

        public String getShortName() {
            return shortName;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

        public List<String> getTypes() {
            return types;
        }

        public void setTypes(List<String> types) {
            this.types = types;
        }
    }

    /**
     * Only the point location is modelled; other geometry keys in the JSON are dropped.
     */
    public static class Geometry implements Serializable {
        @Expose
        @SerializedName("location")
        private GeoLocation location;

        public GeoLocation getLocation() {
            return location;
        }

        public void setLocation(GeoLocation location) {
            this.location = location;
        }
    }

    /**
     * lat and lng are boxed, so a missing value stays null, and unboxing it into a double throws
     * NullPointerException.
     */
    public static class GeoLocation implements Serializable {
        @Expose
        @SerializedName("lat")
        private Double lat;

        @Expose
        @SerializedName("lng")
        private Double lng;

        public Double getLat() {
            return lat;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        public Double getLng() {
            return lng;
        }

        public void setLng(Double lng) {
            this.lng = lng;
        }
    }
}
