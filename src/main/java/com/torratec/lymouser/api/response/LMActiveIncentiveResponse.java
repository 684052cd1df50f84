package com.torratec.lymouser.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of GET user/active/incentives: {"data": {"hasIncentive", "incentive": {...}}}.
 * Written in Java because callers use both data and getData().
 */
public class LMActiveIncentiveResponse extends LMBaseResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data implements Serializable {
        /**
         * Absent reads as false.
         */
        @Expose
        @SerializedName("hasIncentive")
        private boolean hasIncentive;

        /**
         * The incentive applied to the next booking; null when there is none.
         */
        @Expose
        @SerializedName("incentive")
        private Incentive incentive;

        public boolean getHasIncentive() {
            return hasIncentive;
        }

        public void setHasIncentive(boolean hasIncentive) {
            this.hasIncentive = hasIncentive;
        }

        public Incentive getIncentive() {
            return incentive;
        }

        public void setIncentive(Incentive incentive) {
            this.incentive = incentive;
        }
    }

    public static class Incentive implements Serializable {
        /**
         * Sent back as riderIncentiveId when the request is built.
         */
        @Expose
        @SerializedName("id")
        private String id;

        /**
         * Kept as text; only shown next to the currency.
         */
        @Expose
        @SerializedName("maximumIncentiveAmount")
        private String maximumIncentiveAmount;

        @Expose
        @SerializedName("currency")
        private String currency;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMaximumIncentiveAmount() {
            return maximumIncentiveAmount;
        }

        public void setMaximumIncentiveAmount(String maximumIncentiveAmount) {
            this.maximumIncentiveAmount = maximumIncentiveAmount;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }
    }
}
