/*
 * Fare and currency as nullable strings, on top of LMBaseModel.
 */
package com.torratec.lymouser.models

class LMCost : LMBaseModel() {
    var fare: String? = null
    var currency: String? = null
}
