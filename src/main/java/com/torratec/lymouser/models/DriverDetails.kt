/*
 * Driver profile with names, contact and proof numbers, ratings, an LMCar vehicle and a request
 * status. It extends LMBaseModel, so it is Serializable. Unlike the other fields, rating and
 * overallRating are non-null and start at 0.0.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DriverDetails : LMBaseModel() {
    var id:String?=null
    var fName:String?=null
    var driverId:String?=null
    var lName:String?=null
    var image:String?=null
    var email:String?=null
    var smsNumber:String?=null
    var name:String?=null
    @SerializedName("mobileVoice")
    @Expose
    var mobileVoice:String?=null

    @SerializedName("allowRating")
    @Expose
    var allowRating:Boolean?=true

    @SerializedName("proofNumber")
    @Expose
    var proofNumber:String?=null

    @SerializedName("avsNumber")
    @Expose
    var avsNumber:String?=null

    @SerializedName("vtcNumber")
    @Expose
    var vtcNumber:String?=null

    var maskedNumber:String?=null
    var mobile:String?=null

    @SerializedName("mobileVoiceCountryCode")
    @Expose
    var mobileVoiceCountryCode:String?=null
    var status:Int?=null
    var rating:Double=0.0
    var overallRating:Double=0.0

    var vehicle: LMCar?=null

    var requestStatus:String?=null

}
