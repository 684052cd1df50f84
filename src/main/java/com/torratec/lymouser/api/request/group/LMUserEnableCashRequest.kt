/*
 * Toggles cash use per account type, and its JSON keys come from the field names.
 */
package com.torratec.lymouser.api.request.group

import com.torratec.lymouser.api.request.LMBaseRequest

class LMUserEnableCashRequest :LMBaseRequest() {



    var isUserEnableCash:Int? = null
    var accountType: Int? = null

}
