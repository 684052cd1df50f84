/*
 * A Retrofit callback for requests returning LMBaseResponse that ignores both the response and any
 * failure, discarding the request's outcome.
 */
package com.torratec.lymouser.activity.home.search

import com.torratec.lymouser.api.response.LMBaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReleaseDriversCallback() : Callback<LMBaseResponse> {
    override fun onResponse(call: Call<LMBaseResponse?>, response: Response<LMBaseResponse?>) {}

    override fun onFailure(call: Call<LMBaseResponse?>, t: Throwable) {}
}
