/*
 * Holds one waypoint parsed by Gson from an ETA response. Each public field is bound by its
 * @SerializedName annotation to the JSON key of the same text, so renaming a Java field leaves the
 * mapping intact. The getters and setters only read and assign those fields, without checks. The
 * fields stay public, so callers can also bypass the accessors.
 */
package com.torratec.lymouser.api.response.eta;

import com.google.gson.annotations.SerializedName;

public class Waypoint {
    @SerializedName("label")
    public String label;
    @SerializedName("linkId")
    public String linkId;
    /**
     * Nested object parsed into its own MappedPosition type; it stays null when the key is absent
     * from the JSON.
     */
    @SerializedName("mappedPosition")
    public MappedPosition mappedPosition;
    @SerializedName("mappedRoadName")
    public String mappedRoadName;
    @SerializedName("originalPosition")
    public OriginalPosition originalPosition;
    /**
     * Boxed Long rather than long, so a response without this key leaves null instead of zero;
     * callers that unbox it must check for null first.
     */
    @SerializedName("shapeIndex")
    public Long shapeIndex;
    @SerializedName("sideOfStreet")
    public String sideOfStreet;
    @SerializedName("source")
    public String source;
    /**
     * Boxed Double, so it is likewise null when the key is missing.
     */
    @SerializedName("spot")
    public Double spot;
    @SerializedName("type")
    public String type;

    public String getLabel() {
        return label;
    }

    public String getLinkId() {
        return linkId;
    }

    public MappedPosition getMappedPosition() {
        return mappedPosition;
    }

    public String getMappedRoadName() {
        return mappedRoadName;
    }

    public OriginalPosition getOriginalPosition() {
        return originalPosition;
    }

    public Long getShapeIndex() {
        return shapeIndex;
    }

    public String getSideOfStreet() {
        return sideOfStreet;
    }

    public String getSource() {
        return source;
    }

    public Double getSpot() {
        return spot;
    }

    public String getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public void setMappedPosition(MappedPosition mappedPosition) {
        this.mappedPosition = mappedPosition;
    }

    public void setMappedRoadName(String mappedRoadName) {
        this.mappedRoadName = mappedRoadName;
    }

    public void setOriginalPosition(OriginalPosition originalPosition) {
        this.originalPosition = originalPosition;
    }

    public void setShapeIndex(Long shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    public void setSideOfStreet(String sideOfStreet) {
        this.sideOfStreet = sideOfStreet;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSpot(Double spot) {
        this.spot = spot;
    }

    public void setType(String type) {
        this.type = type;
    }
}
