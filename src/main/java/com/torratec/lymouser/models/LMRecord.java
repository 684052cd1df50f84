package com.torratec.lymouser.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An uploaded file (issue screenshot, toll receipt, profile picture). An empty LMRecord() stands
 * for the "add" tile in upload lists.
 *
 * Written in Java so that callers may hand id straight to a list of non-null ids as well as
 * null-check it.
 */
public class LMRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;

    /**
     * URL of the file.
     */
    @Expose
    @SerializedName("image")
    private String image;

    /**
     * Upload type, e.g. "technicalIssue".
     */
    @Expose
    @SerializedName("type")
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
