package com.torratec.lymouser.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.torratec.lymouser.api.response.group.Page;

import java.io.Serializable;

/**
 * Common envelope of every backend reply: {"statusCode", "message", "page"}. Written in Java so
 * that callers may use both property syntax (statusCode) and getter calls (getStatusCode()).
 * Subclasses add their own "data" and must not redeclare these JSON names.
 */
public class LMBaseResponse implements Serializable {
    /**
     * 10000 ok, 20000 failure, 30000 session ended, 40000 no trip, 50000 payment pending,
     * 90000 request already exists (see LMAPIConstants). Null when the key is absent.
     */
    @Expose
    @SerializedName("statusCode")
    private Integer statusCode;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * Paging info; only list replies (fetchTrips) send it.
     */
    @Expose
    @SerializedName("page")
    private Page page;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
