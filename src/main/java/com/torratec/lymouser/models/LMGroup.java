package com.torratec.lymouser.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An account the rider can book with: personal, family, business or group. Parsed from the
 * account lists and stored in LMPreference as the active account (Gson JSON).
 *
 * Written in Java because callers use both property syntax and getX().
 */
public class LMGroup implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Account type: 1 personal, 2 family, 3 business, 4 group.
     */
    @Expose
    @SerializedName("type")
    private Integer type;

    /**
     * 1 cash, 2 card.
     */
    @Expose
    @SerializedName("paymentType")
    private Integer paymentType;

    /**
     * Card the account pays with.
     */
    @Expose
    @SerializedName("paymentMethodId")
    private String paymentMethodId;

    /**
     * The rider's own choice inside the account: 1 cash, 2 pay by admin.
     */
    @Expose
    @SerializedName("prefPaymentMode")
    private Integer prefPaymentMode;

    /**
     * The card behind paymentMethodId; null for cash.
     */
    @Expose
    @SerializedName("paymentMethod")
    private PaymentMethod paymentMethod;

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

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Integer paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public Integer getPrefPaymentMode() {
        return prefPaymentMode;
    }

    public void setPrefPaymentMode(Integer prefPaymentMode) {
        this.prefPaymentMode = prefPaymentMode;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * A stored card, as in the getPaymentMethods list.
     */
    public static class PaymentMethod implements Serializable {
        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("providerReference")
        private String providerReference;

        @Expose
        @SerializedName("responseData")
        private LMCard responseData;

        /**
         * True when the card has expired.
         */
        @Expose
        @SerializedName("expiryStatus")
        private Boolean expiryStatus;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getProviderReference() {
            return providerReference;
        }

        public void setProviderReference(String providerReference) {
            this.providerReference = providerReference;
        }

        public LMCard getResponseData() {
            return responseData;
        }

        public void setResponseData(LMCard responseData) {
            this.responseData = responseData;
        }

        public Boolean getExpiryStatus() {
            return expiryStatus;
        }

        public void setExpiryStatus(Boolean expiryStatus) {
            this.expiryStatus = expiryStatus;
        }
    }

    /**
     * How an account pays, handed to the payment-method screen under "payment".
     */
    public static class Payment implements Serializable {
        private String groupId;

        private Integer accountType;

        /**
         * 1 cash, 2 card.
         */
        private Integer paymentType;

        private String paymentMethodId;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public Integer getAccountType() {
            return accountType;
        }

        public void setAccountType(Integer accountType) {
            this.accountType = accountType;
        }

        public Integer getPaymentType() {
            return paymentType;
        }

        public void setPaymentType(Integer paymentType) {
            this.paymentType = paymentType;
        }

        public String getPaymentMethodId() {
            return paymentMethodId;
        }

        public void setPaymentMethodId(String paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
        }
    }
}
