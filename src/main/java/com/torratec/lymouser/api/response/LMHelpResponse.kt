/*
 * Wraps the shared base response with a data list of help entries, each holding one LMQuestion
 * under the JSON key question.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.models.LMQuestion
import java.io.Serializable

class LMHelpResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: List<LMHelp>? = null


    class LMHelp : Serializable {
        @SerializedName("question")
        @Expose
        var question: LMQuestion? = null
    }

}
