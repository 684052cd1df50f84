/*
 * Wraps the app's asynchronous location lookups: trip ETAs from the node client, plus reverse
 * geocoding, forward geocoding and place search from the HERE clients built by LMRetrofitClient.
 * Each method builds its own Retrofit call, enqueues it and reports the result through one of the
 * three optional listeners passed to the constructor. A listener left null means that kind of
 * result is silently dropped. The three ETA methods differ only in the route they send, and all of
 * them feed UpdateEtaListener.updateEta. Reverse geocoding and place search keep their last call
 * in a field, so a newer request cancels the older one.
 */
package com.torratec.lymouser.utils

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.booking.LMTripEtaRequest
import com.torratec.lymouser.api.response.booking.LMTripEtaResponse
import com.torratec.lymouser.api.response.eta.Summary
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse
import com.torratec.lymouser.api.response.hereplace.LMPlaceGeocodeResponse
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context is held for the object's lifetime and is used to build clients, read the current
 * zone id and show toasts.
 */
class LMEtaEtdUpdate(
    val context: Context,
    val updateListener: UpdateEtaListener? = null,
    val updateLocationListener: UpdateLocationListener? = null,
    val updatePlaceListener: UpdatePlaceListener? = null
) {
    /**
     * Held so a new reverse-geocode request can cancel the one still in flight. A cancelled
     * Retrofit call still reaches onFailure, where it is ignored so a superseded request does
     * not produce onError.
     */
    private var geocodeCall: Call<LMPlaceGeocodeResponse>? = null
    /**
     * Same cancellation scheme as geocodeCall, applied to the place search in getPlacesFromHere.
     */
    private var placesCall: Call<LMHerePlaceResponse>?=null

    /**
     * Asks the backend for the ETA from the driver's current position to the trip's drop-off. The
     * request route copies only dropOff from routeInfo and uses a fresh LMLocation with the
     * driver's coordinates as pickup, so routeInfo itself is not modified.
     */
    fun getEtaFromLocation(routeInfo: LMRouteInfo,driverLocation: LMLocation) {

        val request = LMTripEtaRequest()
        request.routeInfo = LMRouteInfo().also {
            it.dropOff = routeInfo.dropOff
            it.pickUp = LMLocation().also { pickUp ->
                pickUp.latitude = driverLocation.latitude
                pickUp.longitude = driverLocation.longitude
            }

        }
        // The zone id is read from preferences at call time, so a zone change between calls is
        // picked up.
        request.zoneId = LMPreference.getCurrentZoneId(context)
        LMRetrofitClient.createNodeClient(context)
            .getTripEta(request).enqueue(object : Callback<LMTripEtaResponse> {
                override fun onResponse(
                    call: Call<LMTripEtaResponse>,
                    response: Response<LMTripEtaResponse>
                ){
                    // A result is reported only when the body parsed and its status code equals
                    // 10000. Any other code, a null body or an HTTP error produces no callback at
                    // all.
                    response.body()?.let {
                        if (it.statusCode?.toInt() == 10000){
                            val summary = Summary()
                            // Duration and distance are copied into the Summary as Longs. If data
                            // or either field is null, the matching Summary field stays null
                            // instead of failing.
                            summary.trafficTime = it.data?.durationSeconds?.toLong()
                            summary.distance = it.data?.distanceMeters?.toLong()
                            updateListener?.updateEta(summary)

                        }
                    }
                }

                override fun onFailure(call: Call<LMTripEtaResponse>, t: Throwable) {

                }

            })
    }

    /**
     * Same request as getEtaFromLocation, but routeInfo.pickUp becomes the request's dropOff, so
     * the ETA covers the driver's trip to the pickup point.
     */
    fun getEtaPickupFromLocation(routeInfo: LMRouteInfo,driverLocation: LMLocation) {

        val request = LMTripEtaRequest()
        request.routeInfo = LMRouteInfo().also {
            it.dropOff = routeInfo.pickUp
            it.pickUp = LMLocation().also { pickUp ->
                pickUp.latitude = driverLocation.latitude
                pickUp.longitude = driverLocation.longitude
            }

        }
        request.zoneId = LMPreference.getCurrentZoneId(context)
        LMRetrofitClient.createNodeClient(context)
            .getTripEta(request).enqueue(object : Callback<LMTripEtaResponse> {
                override fun onResponse(
                    call: Call<LMTripEtaResponse>,
                    response: Response<LMTripEtaResponse>
                ){
                    response.body()?.let {
                        if (it.statusCode?.toInt() == 10000){
                            val summary = Summary()
                            summary.trafficTime = it.data?.durationSeconds?.toLong()
                            summary.distance = it.data?.distanceMeters?.toLong()
                            updateListener?.updateEta(summary)

                        }
                    }
                }

                override fun onFailure(call: Call<LMTripEtaResponse>, t: Throwable) {

                }

            })
    }


    /**
     * Reverse-geocodes a map point, joining the coordinates as "lat,lng"; for example,
     * LatLng(12.5, 77.25) gives "12.5,77.25".
     */
    fun getGeoCoderAddressFromHere(center: LatLng){
        val reverseGeo = "${center.latitude},${center.longitude}"
        // Cancelling first means only the newest point's answer is delivered; the superseded call
        // ends in onFailure and is ignored there.
        geocodeCall?.cancel()
        geocodeCall =  LMRetrofitClient.createHereGeoCodeRevClient(context)
            .getHereLocationFromLatLng(reverseGeo)
        geocodeCall?.enqueue(object : Callback<LMPlaceGeocodeResponse>{
            override fun onResponse(call: Call<LMPlaceGeocodeResponse>, response: Response<LMPlaceGeocodeResponse>) {
                response.body()?.let {
                    // The first item is taken as the match. A null body, null items or an empty
                    // list all report null to the listener.
                    it.items?.let { items ->
                        if (items.isNotEmpty()){
                            val item = items[0]
                            updateLocationListener?.updateLocation(LMUtils.getLocationFromGeoCoderHere(item))
                        }
                        else{
                            updateLocationListener?.updateLocation(null)
                        }
                    } ?: updateLocationListener?.updateLocation(null)

                } ?: updateLocationListener?.updateLocation(null)
            }

            override fun onFailure(call: Call<LMPlaceGeocodeResponse>, t: Throwable) {
                if (call.isCanceled) return
                updateLocationListener?.onError()
            }


        })
    }

    /**
     * Forward-geocodes a free-text address without cancelling earlier calls, so overlapping
     * requests can each deliver a result, in any order.
     */
    fun getLocationFromAddress(name: String? = null,address: String?){
        LMRetrofitClient.createHereGeoCodeClient(context)
            .getHereLocationFromAddress(address).enqueue(object : Callback<LMPlaceGeocodeResponse>{
                override fun onResponse(call: Call<LMPlaceGeocodeResponse>, response: Response<LMPlaceGeocodeResponse>) {
                    response.body()?.let {
                        it.items?.let { items ->
                            if (items.isNotEmpty()){
                                val item = items[0]
                                val location = LMUtils.getLocationFromGeoCoderHere(item)
                                // The location is tagged with type 2, and a non-null name replaces
                                // the one from the geocoder. A null or empty item list sends no
                                // callback.
                                location.type = 2
                                name?.let { value ->
                                    location.name = value
                                }
                                updateLocationListener?.updateLocation(location)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<LMPlaceGeocodeResponse>, t: Throwable) {
                    // Failures are shown to the user as a toast of the exception message instead
                    // of going to updateLocationListener.onError.
                    LMUtils.showToastOnTop(context,t.localizedMessage, 1)
                }

            })
    }

    fun getPlacesFromHere(input: String,currentLocation: LMLocation?){
        placesCall?.cancel()
        // Without a current location the proximity string sent is empty; otherwise it has the same
        // "lat,lng" form as the reverse-geocode query.
        val latLng = currentLocation?.let { "${it.latitude},${it.longitude}" }?:""
        placesCall =  LMRetrofitClient.createHerePlaceClient(context).getHerePlaces(latLng ,input)

        placesCall!!.enqueue(object : Callback<LMHerePlaceResponse>{
            override fun onResponse(
                call: Call<LMHerePlaceResponse>,
                response: Response<LMHerePlaceResponse>
            ) {
                // A null body reports an empty list, but a body whose results are null passes null
                // through, so listeners see both cases.
                response.body()?.let {
                    updatePlaceListener?.updatePlace(it.results)
                } ?: apply {
                    updatePlaceListener?.updatePlace(arrayListOf())
                }
            }

            override fun onFailure(call: Call<LMHerePlaceResponse>, t: Throwable) {
                // A call cancelled by a newer search is ignored; only other failures reach
                // onError.
                if (call.isCanceled) return
                updatePlaceListener?.onError()
            }
        })
    }

    /**
     * Fed by all three ETA methods; trafficTime and distance in the Summary may be null.
     */
    interface UpdateEtaListener{
        fun updateEta(summary: Summary)
    }
    /**
     * updateLocation receives null when reverse geocoding finds nothing. onError is called only
     * from getGeoCoderAddressFromHere, and only for failures that are not cancellations.
     */
    interface UpdateLocationListener{
        fun updateLocation(location:LMLocation?)

        fun onError()
    }
    /**
     * updatePlace may receive an empty list or null, depending on how the response failed to carry
     * results. onError fires only for failures that are not cancellations.
     */
    interface UpdatePlaceListener{
        fun updatePlace(results: List<LMHerePlaceResponse.HerePlaceResult>?)
        fun onError()
    }


    /**
     * Sends routeInfo unchanged, so the ETA covers its own pickup to drop-off rather than starting
     * from the driver. The response is handled exactly like the other two ETA calls.
     */
    fun getRouteFromHereApi(routeInfo: LMRouteInfo) {

        val request = LMTripEtaRequest()
        request.routeInfo = routeInfo
        request.zoneId = LMPreference.getCurrentZoneId(context)
        LMRetrofitClient.createNodeClient(context)
            .getTripEta(request).enqueue(object : Callback<LMTripEtaResponse> {
                override fun onResponse(
                    call: Call<LMTripEtaResponse>,
                    response: Response<LMTripEtaResponse>
                ){
                    response.body()?.let {
                        if (it.statusCode?.toInt() == 10000){
                            val summary = Summary()
                            summary.trafficTime = it.data?.durationSeconds?.toLong()
                            summary.distance = it.data?.distanceMeters?.toLong()
                            updateListener?.updateEta(summary)
                        }
                    }
                }

                override fun onFailure(call: Call<LMTripEtaResponse>, t: Throwable) {

                }

            })
    }
    
}
