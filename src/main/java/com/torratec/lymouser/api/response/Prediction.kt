/*
 * Holds one place-autocomplete prediction parsed by Gson: the full description, ids, highlight
 * ranges and the split into main and secondary text. The inner classes only carry nested JSON
 * objects, and nothing here checks ranges against the text.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Prediction {
    @Expose
    @SerializedName("description")
    var description: String? = null
    /**
     * Filled from the top-level main_text key, separately from structuredFormatting.mainText, so
     * the two can differ or one can be null.
     */
    @Expose
    @SerializedName("main_text")
    var main_text: String? = null
    @Expose
    @SerializedName("id")
    var id: String? = null
    /**
     * Each entry marks a range of description; read as a range, offset 5 with length 3 spans
     * indices 5, 6 and 7.
     */
    @SerializedName("matched_substrings")
    @Expose
    var matchedSubstrings: List<Prediction.MatchedSubstring>? =
        null
    @Expose
    @SerializedName("place_id")
    var placeId: String? = null
    @Expose
    @SerializedName("reference")
    var reference: String? = null
    @SerializedName("structured_formatting")
    @Expose
    var structuredFormatting: Prediction.StructuredFormatting? =
        null
    @SerializedName("terms")
    @Expose
    var terms: List<Prediction.Term>? = null
    @SerializedName("types")
    @Expose
    var types: List<String>? = null

    /**
     * One piece of the description; offset is a plain Int defaulting to 0, so a missing key and a
     * real offset of 0 look the same.
     */
    inner class Term {

        @SerializedName("offset")
        @Expose
        var offset: Int = 0
        @SerializedName("value")
        @Expose
        var value: String? = null

    }

    inner class StructuredFormatting {

        @SerializedName("main_text")
        @Expose
        var mainText: String? = null
        @SerializedName("main_text_matched_substrings")
        @Expose
        var mainTextMatchedSubstrings: List<Prediction.MainTextMatchedSubstring>? =
            null
        @SerializedName("secondary_text")
        @Expose
        var secondaryText: String? = null

    }

    inner class MatchedSubstring {

        @SerializedName("length")
        @Expose
        var length: Int = 0
        @SerializedName("offset")
        @Expose
        var offset: Int = 0

    }

    /**
     * Same shape as MatchedSubstring but a distinct type, so a list of one cannot be assigned to
     * the other.
     */
    inner class MainTextMatchedSubstring {

        @SerializedName("length")
        @Expose
        var length: Int = 0
        @SerializedName("offset")
        @Expose
        var offset: Int = 0

    }
}
