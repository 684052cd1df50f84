package com.torratec.lymouser.models;

import java.io.Serializable;

/**
 * One row of a payment-method list: either a stored card or the cash option, with the id of the
 * payment method it stands for (null for cash). Built on the device, never parsed from JSON.
 *
 * Written in Java because callers use both property syntax and setX()/getX(), and name the
 * selection flag both isSelected and selected.
 */
public class LMPaymentData implements Serializable {

    private LMCard card;

    private LMCash cash;

    private String paymentMethodId;

    private boolean selected;

    public LMCard getCard() {
        return card;
    }

    public void setCard(LMCard card) {
        this.card = card;
    }

    public LMCash getCash() {
        return cash;
    }

    public void setCash(LMCash cash) {
        this.cash = cash;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Same flag as isSelected(), for callers that write "selected".
     */
    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
