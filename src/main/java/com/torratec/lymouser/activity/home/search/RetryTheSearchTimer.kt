package com.torratec.lymouser.activity.home.search

import android.os.CountDownTimer

/**
 * With a zero duration it finishes as soon as it is started. Each start repeats the nearby-car
 * search once.
 */
internal class RetryTheSearchTimer protected constructor() : CountDownTimer(0, 0) {
    var searchActivity: LMSearchCheapestBestCars? = null

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        // searchActivity must be assigned before start(), or this throws. The search is re-issued
        // before the selection timer is cancelled.
        searchActivity!!.getNearByBestCheapestCars(searchActivity!!.nearDriverRequest, true)
        searchActivity!!.cancelSelectionTimer()
    }
}
