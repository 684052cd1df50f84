package com.torratec.lymouser.activity.home.search

import android.os.CountDownTimer
import android.view.View
import com.torratec.lymouser.api.response.LMBaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMSearchCheapestBestCars {

    /**
     * Both outcomes are ignored; the call's result is not used.
     */
    class ReleaseDriversCallback : Callback<LMBaseResponse?> {
        override fun onResponse(
            call: Call<LMBaseResponse?>,
            response: Response<LMBaseResponse?>
        ) {
        }

        override fun onFailure(call: Call<LMBaseResponse?>, t: Throwable) {
        }
    }

     /**
      * Shared listener that consumes clicks without acting on them.
      */
     object ClickNoOpListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // No operation is performed.
        }
    }

     /**
      * With a zero duration, start() goes straight to onFinish without ticking.
      */
     inner class TimerForRetryTheSearch : CountDownTimer(0L, 0L) {
       override fun onTick(millisUntilFinished: Long) {
        }

        /**
         * Reruns the nearby-driver search with the stored request, then cancels the selection
         * timer.
         */
        override fun onFinish() {
            val searchActivity = this@LMSearchCheapestBestCars
            searchActivity.getNearByBestCheapestCars(searchActivity.nearDriverRequest, true)
            this@LMSearchCheapestBestCars.cancelSelectionTimer()
        }
    }




}
