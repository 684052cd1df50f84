/*
 * Serializable saved address with a numeric id defaulting to 0, a name, location text and optional
 * coordinates.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMAddressModel   : Serializable {

    var id: Int =0
    var name:String?=null
    var location:String?=null
    var latitude:Double?=null
    var longitude:Double?=null


}
