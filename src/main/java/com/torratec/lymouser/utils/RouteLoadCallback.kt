/*
 * Once the map has loaded, draws markers for a route's pickup, drop-off and each via, and collects
 * those points into bounds stored on the home map. Every marker is appended to homeMap.routeMarker
 * so clearMarker can later remove it. The drop-off and via markers are inflated layouts showing
 * that stop's ETA, turned into images through homeMap.viewToBitmap. The camera then fits the
 * stored bounds through either polyLineUtil or fitRouteCamera, depending on the polyline count.
 */
package com.torratec.lymouser.utils

import android.view.LayoutInflater
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView

/**
 * @RouteLoadCallback
 * Adds the route markers and fits the camera once the map has loaded.
 */
class RouteLoadCallback(
    private val googleMap: GoogleMap,
    private val homeMap: LMHomeMap,
    private val routeInfo: LMRouteInfo,
    private val routePolyLines: ArrayList<LatLng>?,
    private val isZoomOut: Boolean
) : GoogleMap.OnMapLoadedCallback{

    /**
     * Registered with setOnMapLoadedCallback by LMHomeMap.zoomToCurrentLocation(routInfo, ...).
     */
    override fun onMapLoaded() {
        val boundsBuilder = LatLngBounds.Builder()
        var point: LatLng?
        val pickup = routeInfo.pickUp
        val dropoff = routeInfo.dropOff

        // Only latitudes are null-checked; if either endpoint is missing, no marker is drawn and
        // the camera is left alone.
        if (dropoff != null && pickup != null && pickup.latitude != null && dropoff.latitude != null) {

            // build bounds
            point = LatLng(pickup.latitude!!, pickup.longitude!!)
            boundsBuilder.include(point)
            point = LatLng(dropoff.latitude!!, dropoff.longitude!!)
            boundsBuilder.include(point)
            val viaList = routeInfo.vias
            if (viaList != null) {
                // Every via goes into the bounds, matching the markers below.
                for (i in viaList.indices) {
                    boundsBuilder.include(
                        LatLng(viaList[i].latitude!!, viaList[i].longitude!!)
                    )
                }
            }


            // Draw pin
            val pin = LatLng(pickup.latitude!!, pickup.longitude!!)
            // The pickup is already in the builder, and including it again leaves the bounds
            // unchanged.
            boundsBuilder.include(pin)
            val pinMarkerMarker: Marker = googleMap.addMarker(
                MarkerOptions()
                    .position(pin)
                    .icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.pickup_map_pin)
                    )
            )
            // This list is not emptied here, so markers from earlier loads stay in it until
            // clearMarker runs.
            homeMap.routeMarker.add(pinMarkerMarker)

            // drop-off point
            val dropOffLatLong = LatLng(dropoff.latitude!!, dropoff.longitude!!)
            boundsBuilder.include(dropOffLatLong)

            // add Markers
            val latLongMarker = LayoutInflater.from(homeMap.context).inflate(R.layout.info_window_drop_off, null)
            val tvETA: LMGothamRoundedBoldTextView = latLongMarker.findViewById(R.id.etaDestination)
            tvETA.text = dropoff.eta
            // A freshly inflated view has a measured height of 0, so viewToBitmap measures it with
            // WRAP_CONTENT before drawing.
            val dropMarker: Marker = googleMap.addMarker(
                MarkerOptions()
                    .position(dropOffLatLong)
                    .icon(BitmapDescriptorFactory.fromBitmap(homeMap.viewToBitmap(latLongMarker)))
            )
            homeMap.routeMarker.add(dropMarker)

            // draw via if available
            val vias = routeInfo.vias
            if (vias != null) {
                // The destructuring takes only the index from each IndexedValue.
                for ((j) in vias.withIndex()) { // holds the vias
                    val latLongMarkerVias = LayoutInflater.from(homeMap.context).inflate(R.layout.info_window_vias, null)
                    val etaVia: LMGothamRoundedBoldTextView = latLongMarkerVias.findViewById(R.id.etaVia)
                    etaVia.text = vias[j].eta
                    val latLongVias = LatLng(vias[j].latitude!!, vias[j].longitude!!)
                    val markerVias: Marker = googleMap.addMarker(
                        MarkerOptions()
                            .position(latLongVias)
                            .icon(BitmapDescriptorFactory.fromBitmap(homeMap.viewToBitmap(latLongMarkerVias)))
                    )
                    homeMap.routeMarker.add(markerVias)
                }
            }


            // Must be set before the camera step, because both moveToBoundsFromHome and
            // fitRouteCamera read homeMap.bounds.
            homeMap.bounds = boundsBuilder.build()
            if (routePolyLines != null) {
                if (routePolyLines.isNotEmpty()) {
                    // For example, 30 points go to polyLineUtil, while 120 go to fitRouteCamera.
                    // With isZoomOut set, fitRouteCamera centres at zoom 10 when pickup to
                    // drop-off is under 5000 m. An empty, non-null list moves no camera at all.
                    if (routePolyLines.size <= 50) {
                        homeMap.polyLineUtil!!.moveToBoundsFromHome(
                            homeMap.context,
                            homeMap.bounds!!,
                            googleMap
                        )
                    } else {
                        homeMap.fitRouteCamera(true, isZoomOut, routeInfo)
                    }
                }
            } else {
                // With no polyline list, the camera is fitted directly from the marker bounds.
                homeMap.fitRouteCamera(true, isZoomOut, routeInfo)
            }
        }
    }
}
