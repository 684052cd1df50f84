/*
 * Sends one nullable id, keyed by its field name.
 */
package com.torratec.lymouser.api.request.node

import com.torratec.lymouser.api.request.LMBaseRequest

class LMUserOnlineRequest : LMBaseRequest(){


    var id:String? = null
}
