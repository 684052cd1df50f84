package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One entry of the help tree: a question with either sub-questions or an answer.
 */
class LMQuestion : Serializable {
    @SerializedName("id")
    @Expose
    var id: String? = null

    @SerializedName("question")
    @Expose
    var question: String? = null

    @SerializedName("answer")
    @Expose
    var answer: String? = null

    /**
     * Gson builds an ArrayList, which callers put in a Bundle as such.
     */
    @SerializedName("subQuestion")
    @Expose
    var subQuestion: List<LMQuestion>? = null
}
