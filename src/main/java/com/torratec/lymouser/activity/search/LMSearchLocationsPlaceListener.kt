package com.torratec.lymouser.activity.search

import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse
import com.torratec.lymouser.utils.LMEtaEtdUpdate

// Shows HERE place results in the search activity's list, or an error toast when there are none.
class LMSearchLocationsPlaceListener : LMEtaEtdUpdate.UpdatePlaceListener {

    /**
     * Must be assigned before updatePlace runs, or the lateinit access throws.
     */
    lateinit var activity: LMSearchLocationsActivity

    override fun updatePlace(result: List<LMHerePlaceResponse.HerePlaceResult>?) {
        // A null result and an empty result both show the same error toast.
        if (result == null || result.isEmpty()) {
            activity.showToast(activity.resources.getString(R.string.error_api_message), 1)
        } else {
            activity.searchHereAdapter?.setArrData(result)
        }
    }

    override fun onError() {
    }
}
