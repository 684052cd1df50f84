/*
 * Runs a Google Map for the trip screens. It sets the map up, places pickup, drop-off and via
 * markers, draws ETA layouts into marker icons, and moves the camera to fit a route or to center
 * on a location. setupMap hides the fragment's view and asks for the map. onMapReady then stores
 * the GoogleMap, installs the camera listeners, moves to a fixed start point, hands the map to the
 * InitMapDataListner and shows the fragment again after 500 ms. The shared routeMarkers list holds
 * the placed markers in a fixed order, and the update methods depend on that order when they
 * rewrite icons by index. setListener and setupMap must run before the map is ready, because
 * onMapReady and several helpers dereference listener and polyLineUtil with !!.
 */
package com.torratec.lymouser.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.book.LMTripActivity
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMMapUtils
import com.torratec.lymouser.utils.PolyLineUtil
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView

class LMBookRequestingMap(private val context: Context) :
    OnMapReadyCallback,
    OnCameraIdleListener,
    OnCameraMoveListener {
    /**
     * Null until onMapReady stores the ready GoogleMap. Many methods skip their work while it is
     * null; others assert it with !!.
     */
    var map: GoogleMap? = null
    /**
     * Created in setupMap. Methods that call it with !! fail if setupMap has not run, and
     * clearPolyLine does nothing until then.
     */
    private var polyLineUtil: PolyLineUtil? = null
    /**
     * Nothing in this class assigns it. The camera callbacks forward to it only when it is
     * non-null.
     */
    private var mapUtils: LMMapUtils? = null
    private var supportMapFragment: SupportMapFragment? = null
    var currentTripStatus = 0
    /**
     * Must be set through setListener before the map is ready. onMapReady and onCameraIdle call it
     * with !!.
     */
    private var listener: InitMapDataListner? = null
    /**
     * Markers in insertion order. The route builders put vias first (in via order), then the
     * pickup pin when one is added, and the drop-off marker last. updateMarkerInfo(routeInfo) and
     * changeMarkerIcon depend on the drop-off marker being the final entry.
     */
    private var routeMarkers = ArrayList<Marker>()
    /**
     * Starts at the same 17.2 used for the initial camera. onCameraIdle and the location zoom
     * methods overwrite it, and it is the zoom target whenever the camera is centered on a
     * location.
     */
    private var zoomLevel = 17.2f

    /**
     * Takes every tracked marker off the map first, then empties the list, so no marker stays
     * visible without an entry in the list.
     */
    fun clearRouteMarkers() {
        for (marker in routeMarkers) {
            marker.remove()
        }
        routeMarkers.clear()
    }

    /**
     * Hands the points to PolyLineUtil together with the map. Both setupMap and onMapReady must
     * have run first.
     */
    fun animateMarker(polyLines: ArrayList<LatLng>) {
        polyLineUtil!!.animateRoute(map!!, polyLines)
    }

    /**
     * Looks up a view by the first numeric id, steps up to its parent, and finds a second view
     * there by the other id. That second view is hidden with GONE, so it takes up no layout space.
     */
    fun hideLocationButton(mapView: View) {
        // Get the button view
        val locationButton: View =
            (mapView.findViewById<View>("1".toInt()).getParent() as View).findViewById("2".toInt())
        locationButton.visibility = View.GONE
    }

    /**
     * Swaps the icon of the last marker in routeMarkers, which is the drop-off marker after a
     * route build. On an empty list, index -1 throws; the catch below logs the error instead of
     * crashing.
     */
    fun changeMarkerIcon(icon: Int) {
        try {
            routeMarkers[routeMarkers.size - 1]
                .setIcon(
                    BitmapDescriptorFactory.fromResource(icon))
        } catch (e: java.lang.Exception) {
            LMLog.logError("LMHomeMapUtils", e.toString())
        }
    }

    /**
     * Clears the polyline and the route markers together. Both are skipped until setupMap has
     * created polyLineUtil.
     */
    fun clearPolyLine() {
        if (polyLineUtil != null) {
            polyLineUtil!!.clearPolyLine()
            clearRouteMarkers()
        }
    }

    /**
     * Records the zoom the user settled on, so later recentering keeps it, and reports it to the
     * listener. listener must already be set whenever the map exists.
     */
    override fun onCameraIdle() {
        if (map != null) {
            zoomLevel = map!!.cameraPosition.zoom
            listener!!.setZoomLevel(zoomLevel)
        }
        if (mapUtils != null) {
            mapUtils!!.onCameraIdle()
        }
    }

    override fun onCameraMove() {
        if (mapUtils != null) {
            mapUtils!!.onCameraMove()
        }
    }

    /**
     * Callback for the host. initData receives the ready map once, from onMapReady. setZoomLevel
     * receives the zoom each time the camera stops.
     */
    interface InitMapDataListner {
        fun initData(googleMap: GoogleMap)
        fun setZoomLevel(zoomLevel: Float)
    }

    /**
     * The my-location layer needs a location permission. Lint's check is suppressed here, so the
     * caller must hold the permission before the map becomes ready.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(mMap: GoogleMap?) {
        // Rotation gestures and the map toolbar are turned off before the map is stored and used.
        if (mMap != null) {
            LMLog.log("MAP", "&&&&&&MAP CREATED")
            (mMap.getUiSettings()).isRotateGesturesEnabled = false
            mMap.getUiSettings().isMapToolbarEnabled = false
            map = mMap
            // Turns on the my-location layer. removeMyLocationButton turns it off again.
            map!!.isMyLocationEnabled = true
            // Set listeners for camera events.
            map!!.setOnCameraMoveListener(this)
            map!!.setOnCameraIdleListener(this)
            // Jumps without animation to a fixed start point at zoom 17.2, the same value as the
            // zoomLevel default.
            map!!.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        11.258753, 75.780411
                    ), 17.2f
                )
            )
            // The listener gets the map only after the UI settings, camera listeners and start
            // position are applied.
            listener!!.initData(map!!)

            // setupMap made the view INVISIBLE. It is shown 500 ms later, and the runnable checks
            // the fragment and view again because either may be gone by then.
            if (supportMapFragment != null && supportMapFragment!!.view != null) {
                supportMapFragment!!.view!!.postDelayed({
                    if (supportMapFragment != null && supportMapFragment!!.view != null) {
                        supportMapFragment!!.view!!.visibility = View.VISIBLE
                    }
                }, 500)
            }

            // setupMap assigns supportMapFragment before calling getMapAsync, so the field is set
            // when the callback comes from that request.
            if (supportMapFragment!!.view != null) {
                hideLocationButton(supportMapFragment!!.view!!)
            }
        }
    }

    /**
     * Disables the my-location layer, which removes both its location dot and its button from the
     * map.
     */
    @SuppressLint("MissingPermission")
    fun removeMyLocationButton() {
        map!!.isMyLocationEnabled = false
    }

    fun setListener(listener: InitMapDataListner) {
        this.listener = listener
    }

    /**
     * Only the top and bottom change. Left and right stay at 0, so a bounds fit keeps clear of top
     * and bottom overlays.
     */
    fun setMapPadding(top: Int, bottom: Int) {
        if (map != null) {
            map!!.setPadding(0, top, 0, bottom)
        }
    }

    /**
     * Inserts the pickup pin at index 0, ahead of any markers already listed. pickUp's latitude
     * and longitude must be non-null, because both are asserted.
     */
    fun setPickUpLocation(routInfo: LMRouteInfo?) {
        if (map != null) {
            if (routInfo != null) {
                val pickup = routInfo.pickUp
                if (pickup != null) {
                    val pickUpPoint = LatLng(pickup.latitude!!, pickup.longitude!!)
                    routeMarkers.add(
                        0,
                        map!!.addMarker(
                            MarkerOptions().position(pickUpPoint)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_map_pin))
                        )
                    )
                }
            }
        }
    }

    /**
     * The fragment's view must already exist, since view!! is read here. The view stays invisible
     * until onMapReady shows it.
     */
    fun setupMap(supportMapFragment: SupportMapFragment) {
        polyLineUtil = PolyLineUtil()
        this.supportMapFragment = supportMapFragment
        this.supportMapFragment!!.view!!.visibility = View.INVISIBLE
        this.supportMapFragment!!.getMapAsync(this)
    }

    /**
     * Rebuilds the drop-off layout with a new minute count and makes it the icon of the marker at
     * key. Keys outside the list are ignored.
     */
    fun updateMarkerInfo(key: Int, time: Int) {
        if (routeMarkers.getOrNull(key) != null) {
            val inflater =
                LayoutInflater.from(context!!).inflate(R.layout.info_window_drop_off, null)
            val etaTextView = inflater.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
            etaTextView.setText("" + time)
            // Chooses the unit from the count: 5 gives "mins", while 1 or 0 gives "min".
            if (time > 1) inflater
                .findViewById<TextView>(R.id.minsText)
                .setText(context!!.resources.getString(R.string.mins))
            else
                inflater
                    .findViewById<TextView>(R.id.minsText)
                    .setText(context!!.resources.getString(R.string.min))
            val marker = routeMarkers[key]
            marker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    viewToBitmap(
                        inflater
                    )
                )
            )
        }
    }

    /**
     * Like updateMarkerInfo(key, time), but uses the pick-up layout and a text ETA. time must be
     * "--" (matched ignoring case) or an integer string, because anything else reaches
     * Integer.parseInt and throws.
     */
    fun updatePickUpMarkerInfo(key: Int, time: String) {
        if (routeMarkers.getOrNull(key) != null) {
            val inflater =
                LayoutInflater.from(context!!).inflate(R.layout.info_window_pick_up, null)
            // "--" stands for an unknown ETA and still gets the singular unit, so the number is
            // never parsed. For example, "3" shows "3 mins".
            if ("--".equals(time, true)) inflater.findViewById<TextView>(R.id.minsText)
                .setText(context.resources.getString(R.string.min))
            else if (Integer.parseInt(time) > 1) inflater
                .findViewById<TextView>(R.id.minsText)
                .setText(context.resources.getString(R.string.mins))
            else inflater
                .findViewById<TextView>(R.id.minsText)
                .setText(context.resources.getString(R.string.min))
            val etaTextView = inflater.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
            etaTextView.setText(time)
            val marker = routeMarkers[key]
            marker.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    viewToBitmap(
                        inflater
                    )
                )
            )
        }
    }

    /**
     * Fits the camera around the pickup and driver positions. At least one of them must be
     * non-null, since LatLngBounds.Builder.build throws when no point was included. A missing
     * coordinate falls back to 0.0.
     */
    fun zoomPickup(pickupLocation: LMLocation?, driverLocation: LMLocation?) {
        val builder = LatLngBounds.Builder()
        if (pickupLocation != null) {
            builder.include(
                LatLng(
                    pickupLocation.latitude ?: 0.0,
                    pickupLocation.longitude ?: 0.0
                )
            )
        }
        if (driverLocation != null) {
            builder.include(
                LatLng(
                    driverLocation.latitude ?: 0.0,
                    driverLocation.longitude ?: 0.0
                )
            )
        }
        // The padding is the decoded pin image's height plus 20. A pin at the bounds edge
        // therefore still fits, with a little room to spare.
        var padding = BitmapFactory.decodeResource(
            context!!.resources, R.drawable.pickup_map_pin
        )
            .height
        padding = padding + 20
        val bounds = builder.build()
        if (map != null) {
            map!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
        }
    }

    /**
     * Places the full route view, with bounds, a drop-off ETA marker, via markers and optionally a
     * pickup pin. The work waits for onMapLoaded, because newLatLngBounds without a size needs the
     * map view to be laid out. tripEta does not affect the result.
     */
    fun zoomToCurrentLocation(
        routeInfo: LMRouteInfo?,
        isPickUpView: Boolean,
        tripEta: Long = 0,
        isEtaUnknown: Boolean = false
    ) {
        if (map != null) {
            map!!.setOnMapLoadedCallback(object : OnMapLoadedCallback {
                override fun onMapLoaded() {
                    if (routeInfo != null) {
                        val builder = LatLngBounds.Builder()
                        val pickup = routeInfo.pickUp
                        val dropOff = routeInfo.dropOff
                        // A null or zero latitude on either end skips both the camera move and all
                        // markers. The ETA listener below is still started whenever routeInfo is
                        // non-null.
                        if (pickup != null && dropOff != null && (pickup.latitude != null) && (dropOff.latitude != null)) {
                            if (0.0 != pickup.latitude && 0.0 != dropOff.latitude) {
                                builder.include(LatLng(pickup.latitude!!, pickup.longitude!!))
                                builder.include(LatLng(dropOff.latitude!!, dropOff.longitude!!))
                                if (routeInfo.vias != null) {
                                    val vias = routeInfo.vias
                                    // Every via widens the bounds, so all via markers stay in
                                    // view.
                                    for (i in vias!!.indices) {
                                        builder.include(
                                            LatLng(
                                                vias[i].latitude!!,
                                                vias[i].longitude!!
                                            )
                                        )
                                    }
                                }
                                // A fixed 150-pixel padding keeps the markers at the edges inside
                                // the view.
                                val bounds = builder.build()
                                map!!.animateCamera(
                                    CameraUpdateFactory.newLatLngBounds(
                                        bounds,
                                        150
                                    )
                                )
                                val dropOffLocation =
                                    LatLng(dropOff.latitude!!, dropOff.longitude!!)
                                val dropOffView: View
                                var pickUpMarker: Marker
                                // In pickup view, no separate pin is added and the drop-off uses
                                // the pick-up layout. Otherwise, the pickup pin goes in at index 0
                                // and the drop-off uses the drop-off layout.
                                if (isPickUpView) {
                                    dropOffView = LayoutInflater.from(context)
                                        .inflate(R.layout.info_window_pick_up, null)
                                } else {
                                    val pickUpLocation = LatLng(pickup.latitude!!, pickup.longitude!!)
                                    pickUpMarker = map!!.addMarker(
                                        MarkerOptions().position(pickUpLocation)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_map_pin))
                                    )
                                    routeMarkers.add(0, pickUpMarker)
                                    dropOffView = LayoutInflater.from(context)
                                        .inflate(R.layout.info_window_drop_off, null)
                                }
                                // The ETA text comes straight from dropOff.eta. The unit is then
                                // chosen from its parsed value, so a non-null eta must be an
                                // integer string: "1" shows "1 min" and "12" shows "12 mins".
                                dropOffView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
                                    .setText(dropOff.eta)
                                if (dropOff.eta != null) {
                                    if (Integer.parseInt(dropOff.eta!!) > 1) dropOffView.findViewById<TextView>(
                                        R.id.minsText
                                    )
                                        .setText(context.resources.getString(R.string.mins))
                                    else dropOffView.findViewById<TextView>(R.id.minsText)
                                        .setText(
                                            context.resources
                                                .getString(R.string.min)
                                        )
                                } else {
                                    // Without an ETA, both the number and the unit are blanked.
                                    dropOffView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
                                        .setText("")
                                    dropOffView.findViewById<TextView>(R.id.minsText).setText("")
                                }
                                // When the ETA is unknown, "--" replaces both fields. This runs
                                // after the branches above, so it overrides them.
                                if (isEtaUnknown) {
                                    dropOffView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
                                        .setText("--")
                                    dropOffView.findViewById<TextView>(R.id.minsText).setText("--")
                                }
                                // The drop-off marker is stored in pickUpMarker, and that variable
                                // is what gets appended as the last entry below.
                                pickUpMarker = map!!.addMarker(
                                    MarkerOptions().position(dropOffLocation)
                                        .icon(BitmapDescriptorFactory.fromBitmap(viewToBitmap(dropOffView)))
                                )
                                // Each via gets a marker with its own ETA, inserted at index i so
                                // the vias take the front of the list in order. With two vias and
                                // no pickup view, the list grows [P] → [V0,P] → [V0,V1,P], and the
                                // append below makes it [V0,V1,P,D].
                                val vias = routeInfo.vias
                                if (vias != null) {
                                    for (i in vias.indices) {
                                        val waypointsView =
                                            LayoutInflater.from(context)
                                                .inflate(R.layout.info_window_vias, null)
                                        waypointsView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaVia)
                                            .setText(vias[i].eta)
                                        val viasLocation = LatLng(
                                            vias[i].latitude!!,
                                            vias[i].longitude!!
                                        )
                                        val dropMarkerWaypoints = map!!.addMarker(
                                            MarkerOptions().position(viasLocation)
                                                .icon(
                                                    BitmapDescriptorFactory.fromBitmap(
                                                        viewToBitmap(
                                                            waypointsView
                                                        )
                                                    )
                                                )
                                        )
                                        routeMarkers.add(i, dropMarkerWaypoints)
                                    }
                                }
                                // Adding at index size appends, which keeps the drop-off marker
                                // last.
                                routeMarkers.add(routeMarkers.size, pickUpMarker)
                            }
                        }
                        (context as LMTripActivity).setEtaListener()
                    }
                }
            })
        }
    }


    /**
     * Same marker layout as the route variant above. The bounds here cover pickup, the given
     * location and drop-off, with pin-height padding. Vias still get markers but do not widen the
     * bounds, and tripEta does not affect the result.
     */
    fun zoomToCurrentLocationNonPoly(
        routeInfo: LMRouteInfo?,
        isPickUpView: Boolean,
        location: LMLocation?,
        tripEta: Long = 0,
        isEtaUnknown: Boolean = false
    ) {
        if (map != null) {
            map!!.setOnMapLoadedCallback(object : OnMapLoadedCallback {
                override fun onMapLoaded() {
                    if (routeInfo != null) {
                        val builder = LatLngBounds.Builder()
                        val pickup = routeInfo.pickUp
                        val dropOff = routeInfo.dropOff
                        if (pickup != null && dropOff != null && (pickup.latitude != null) && (dropOff.latitude != null)) {
                            if (0.0 != pickup.latitude && 0.0 != dropOff.latitude) {
                                builder.include(LatLng(pickup.latitude!!, pickup.longitude!!))
                                // A null location, or a null coordinate on it, becomes 0.0 before
                                // it joins the bounds.
                                val curLatLng = LatLng(
                                    location?.latitude ?: 0.0,
                                    location?.longitude ?: 0.0
                                )
                                builder.include(
                                    LatLng(
                                        curLatLng.latitude,
                                        curLatLng.longitude
                                    )
                                )
                                builder.include(LatLng(dropOff.latitude!!, dropOff.longitude!!))

                                val bounds = builder.build()
                                // The pin image's height is the padding, so a pin at the edge of
                                // the bounds stays inside the view.
                                val padding = BitmapFactory.decodeResource(
                                    context!!.resources, R.drawable.pickup_map_pin
                                )
                                    .height
                                map!!.animateCamera(
                                    CameraUpdateFactory.newLatLngBounds(
                                        bounds,
                                        padding
                                    )
                                )
                                val dropOffLocation =
                                    LatLng(dropOff.latitude!!, dropOff.longitude!!)
                                val dropOffView: View
                                var pickUpMarker: Marker
                                if (isPickUpView) {
                                    dropOffView = LayoutInflater.from(context)
                                        .inflate(R.layout.info_window_pick_up, null)
                                } else {
                                    val pickUpLocation =
                                        LatLng(pickup.latitude!!, pickup.longitude!!)
                                    pickUpMarker = map!!.addMarker(
                                        MarkerOptions().position(pickUpLocation).icon(
                                            BitmapDescriptorFactory.fromResource(R.drawable.pickup_map_pin)
                                        )
                                    )
                                    routeMarkers.add(0, pickUpMarker)
                                    dropOffView = LayoutInflater.from(context)
                                        .inflate(R.layout.info_window_drop_off, null)
                                }
                                dropOffView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
                                    .setText(dropOff.eta)
                                if (dropOff.eta != null) {
                                    if (Integer.parseInt(dropOff.eta!!) > 1) {
                                        dropOffView.findViewById<TextView>(R.id.minsText)
                                            .setText(context!!.resources.getString(R.string.mins))
                                    } else {
                                        dropOffView.findViewById<TextView>(R.id.minsText)
                                            .setText(context!!.resources.getString(R.string.min))
                                    }
                                } else {
                                    dropOffView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
                                        .setText("")
                                    dropOffView.findViewById<TextView>(R.id.minsText).setText("")
                                }
                                if (isEtaUnknown) {
                                    dropOffView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
                                        .setText("--")
                                    dropOffView.findViewById<TextView>(R.id.minsText).setText("--")
                                }
                                // As in the route variant, the drop-off marker goes into
                                // pickUpMarker and is appended last after the vias are inserted at
                                // the front.
                                pickUpMarker = map!!.addMarker(
                                    MarkerOptions()
                                        .position(dropOffLocation)
                                        .icon(
                                            BitmapDescriptorFactory.fromBitmap(
                                                viewToBitmap(dropOffView)
                                            )
                                        )
                                )
                                val vias = routeInfo.vias
                                if (vias != null) {
                                    for (i in vias.indices) {
                                        val waypointsView: View = LayoutInflater.from(context)
                                            .inflate(R.layout.info_window_vias, null)
                                        val etaView =
                                            waypointsView.findViewById<LMGothamRoundedBoldTextView>(
                                                R.id.etaVia
                                            )
                                        etaView.setText(vias[i].eta)
                                        val viasLocation =
                                            LatLng(vias[i].latitude!!, vias[i].longitude!!)
                                        val dropMarkerWaypoints = map!!.addMarker(
                                            MarkerOptions()
                                                .position(viasLocation)
                                                .icon(
                                                    BitmapDescriptorFactory.fromBitmap(
                                                        viewToBitmap(waypointsView)
                                                    )
                                                )
                                        )
                                        routeMarkers.add(i, dropMarkerWaypoints)
                                    }
                                }
                                routeMarkers.add(routeMarkers.size, pickUpMarker)
                            }
                        }
                        (context as LMTripActivity?)!!.setEtaListener()
                    }
                }
            })
        }
    }



    /**
     * Fits pickup and drop-off, or just the one that exists, and does not wait for onMapLoaded.
     * The map view must therefore already be laid out when bounds are used. At least one endpoint
     * must exist, or build throws.
     */
    fun zoomToCurrentLocation(
        routInfo: LMRouteInfo?,
        isZoomOut: Boolean = false
    ) {
        if (routInfo != null) {
            val builder = LatLngBounds.Builder()
            if (routInfo.dropOff != null) {
                val dropOff = routInfo.dropOff
                builder.include(LatLng(dropOff!!.latitude ?: 0.0, dropOff.longitude ?: 0.0))
            }
            if (routInfo.pickUp != null) {
                val pickup = routInfo.pickUp
                builder.include(LatLng(pickup!!.latitude ?: 0.0, pickup.longitude ?: 0.0))
            }
            val density = context!!.resources.displayMetrics.density
            val padding = BitmapFactory.decodeResource(
                context.resources, R.drawable.pickup_map_pin
            )
                .height

            val bounds = builder.build()
            if (map != null) {
                // Zoom-out mode ignores the padding. It centers on the middle of the bounds at a
                // fixed zoom of 10.
                if (isZoomOut) {
                    var center: LatLng? = null
                    if (bounds != null) {
                        center = bounds.getCenter()
                    }
                    map!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            center!!, 10.0f
                        )
                    )
                } else map!!.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, padding)
                )
            }
        }
    }

    /**
     * Picks the camera behavior from the taxi flag and the trip status, with null values treated
     * as 0, and saves zoomLevel for centering. Non-taxi trips with a positive status frame the
     * route through zoomToRoute. Otherwise, a status of 0 or less centers on the device location.
     */
    fun zoomToCurrentLocationNonPoly(
        location: Location,
        zoomLevel: Float,
        currentTripStatus: Int?,
        isTaxi: Int?,
        routInfo: LMRouteInfo?,
        driverLocation: LMLocation?
    ) {
        var currentTripStatus: Int = currentTripStatus ?: 0
        val isTaxi: Int = isTaxi ?: 0
        this.zoomLevel = zoomLevel
        if (isTaxi == 0) {
            if (currentTripStatus > 0) {
                LMLog.logError("TripTest", "currentTripStatus: $currentTripStatus")
                if (routInfo != null) {
                    zoomToRoute(currentTripStatus, driverLocation, routInfo)
                }
            } else {
                if (map != null) {
                    // moveCamera jumps to the location at once, and the next call only animates
                    // the zoom to the saved level.
                    map!!.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(location!!.latitude, location.longitude)
                        )
                    )
                    map!!.animateCamera(CameraUpdateFactory.zoomTo(this.zoomLevel))
                }
            }
        } else {
            // Taxi trips with a positive status gather points for PolyLineUtil. The driver
            // position is used if known, otherwise the device location. For example, with status 3
            // and no driver, the list is [device, dropOff]; for any other positive status, pickUp
            // is the second point.
            if (currentTripStatus > 0) {
                val point = ArrayList<LatLng>()
                if (driverLocation != null) {
                    point.add(
                        LatLng(
                            driverLocation.latitude!!,
                            driverLocation.longitude!!
                        )
                    )
                } else point.add(LatLng(location!!.latitude, location.longitude))
                if (routInfo != null) {
                    if (currentTripStatus == 3) {
                        if (routInfo.dropOff != null) {
                            point.add(
                                LatLng(
                                    routInfo.dropOff!!.latitude!!, routInfo.dropOff!!
                                        .longitude!!
                                )
                            )
                        }
                    } else {
                        if (routInfo.pickUp != null) {
                            point.add(
                                LatLng(
                                    routInfo.pickUp!!.latitude!!, routInfo.pickUp!!
                                        .longitude!!
                                )
                            )
                        }
                    }
                }
                // Requires setupMap to have run, since polyLineUtil is asserted. The map may still
                // be null when passed.
                polyLineUtil!!.setTaxiBounds(context, point, map)
            } else {
                if (map != null) {
                    map!!.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(location!!.latitude, location.getLongitude())
                        )
                    )
                    map!!.animateCamera(CameraUpdateFactory.zoomTo(this.zoomLevel))
                }
            }
        }
    }


    /**
     * Draws a view into an ARGB_8888 bitmap for use as a marker icon. A freshly inflated view has
     * measuredHeight 0, so every layout inflated in this class takes the first branch: it is
     * measured, laid out at the origin at its measured size, and drawn. An already measured view
     * is drawn at its layout-params size and current bounds.
     */
    fun viewToBitmap(view: View): Bitmap {
        val bitmap: Bitmap
        if (view.measuredHeight <= 0) {
            view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            val c = Canvas(bitmap)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.draw(c)
        } else {
            bitmap = Bitmap.createBitmap(view.layoutParams.width, view.layoutParams.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.layout(view.left, view.top, view.right, view.bottom)
            view.draw(canvas)
        }
        return bitmap
    }


    /**
     * Refreshes the marker icons from new ETAs, following the routeMarkers order. The last marker
     * gets the drop-off layout, and each earlier index i gets the via layout only when vias[i]
     * exists. With [V0,V1,P,D] and two vias, index 2 (the pickup pin) is skipped.
     */
    fun updateMarkerInfo(routeInfo: LMRouteInfo) {
        if (routeMarkers.isNotEmpty()) {
            for (i in 0 until routeMarkers.size) {
                if (i == routeMarkers.size - 1) {
                    if (routeMarkers.getOrNull(routeMarkers.size - 1) != null) {
                        val inflater =
                            LayoutInflater.from(context!!)
                                .inflate(R.layout.info_window_drop_off, null)
                        val etaTextView =
                            inflater.findViewById<LMGothamRoundedBoldTextView>(R.id.etaDestination)
                        // The drop-off eta must be non-null and an integer string, or this throws.
                        // Via ETAs below are parsed leniently, and a non-numeric one shows "min".
                        if (Integer.parseInt(routeInfo.dropOff!!.eta!!) > 1) {
                            inflater
                                .findViewById<TextView>(R.id.minsText)
                                .setText(context.resources.getString(R.string.mins))
                        } else {
                            inflater
                                .findViewById<TextView>(R.id.minsText)
                                .setText(context.resources.getString(R.string.min))
                        }
                        etaTextView.text = routeInfo.dropOff!!.eta
                        val marker = routeMarkers[routeMarkers.size - 1]
                        marker.setIcon(
                            BitmapDescriptorFactory.fromBitmap(
                                viewToBitmap(inflater)
                            )
                        )
                    }
                } else {
                    if (routeMarkers.getOrNull(i) != null && routeInfo.vias?.getOrNull(i) != null) {
                        val waypointsView: View =
                            LayoutInflater.from(context!!).inflate(R.layout.info_window_vias, null)
                        if ((routeInfo.vias!![i].eta?.toIntOrNull() ?: 0) > 1) {
                            waypointsView.findViewById<TextView>(R.id.minsText)
                                .setText(context.resources.getString(R.string.mins))
                        } else {
                            waypointsView.findViewById<TextView>(R.id.minsText)
                                .setText(context.resources.getString(R.string.min))
                        }
                        waypointsView.findViewById<LMGothamRoundedBoldTextView>(R.id.etaVia)
                            .setText(
                                routeInfo.vias!![i].eta
                            )
                        val dropMarkerWaypoints = routeMarkers[i]
                        dropMarkerWaypoints.setIcon(
                            BitmapDescriptorFactory.fromBitmap(
                                viewToBitmap(
                                    waypointsView
                                )
                            )
                        )
                    }
                }
            }
        }
        // Logs the route info through the error log after every call, even when there are no
        // markers.
        LMLog.logError("updateMarkerInfo", routeInfo.toString())
    }


    /**
     * Non-taxi trips with a positive status delegate framing to PolyLineUtil.checkBounds. Taxi
     * trips with a positive status fit the device location and drop-off, whatever the status
     * value. A status of 0 or less centers on the location at the saved zoom.
     */
    fun zoomToCurrentLocation(
        location: Location,
        zoomLevel: Float,
        currentTripStatus: Int,
        isTaxi: Int?,
        routInfo: LMRouteInfo?
    ) {
        val isTaxi: Int = isTaxi ?: 0
        this.zoomLevel = zoomLevel
        if (isTaxi == 0) {
            if (currentTripStatus > 0) {
                polyLineUtil!!.checkBounds(context)
            } else {
                if (map != null) {
                    map!!.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(
                                location!!.latitude,
                                location.longitude
                            )
                        )
                    )
                    map!!.animateCamera(CameraUpdateFactory.zoomTo(this.zoomLevel))
                }
            }
        } else {
            if (currentTripStatus > 0) {
                val point = ArrayList<LatLng>()
                point.add(LatLng(location!!.latitude, location.longitude))
                if (routInfo != null) {
                    if (routInfo.dropOff != null) {
                        point.add(
                            LatLng(
                                routInfo.dropOff!!.latitude!!, routInfo.dropOff!!
                                    .longitude!!
                            )
                        )
                    }
                }
                polyLineUtil!!.setTaxiBounds(context, point, map)
            } else {
                if (map != null) {
                    map!!.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(location!!.latitude, location.longitude)
                        )
                    )
                    map!!.animateCamera(CameraUpdateFactory.zoomTo(this.zoomLevel))
                }
            }
        }
    }

    /**
     * Does nothing unless both the map and the driver location exist. Status 1 fits the driver and
     * pickup; any other status also includes drop-off. For example, status 2 with all three known
     * fits three points. Missing coordinates become 0.0.
     */
    fun zoomToRoute(tripStatus: Int, location: LMLocation?, info: LMRouteInfo) {
        if (map != null && location != null) {
            val builder = LatLngBounds.Builder()
            if (tripStatus == 1) {
                builder.include(
                    LatLng(
                        location.latitude ?: 0.0,
                        location.longitude ?: 0.0
                    )
                )
                if (info.pickUp != null) {
                    builder.include(
                        LatLng(
                            info.pickUp!!.latitude ?: 0.0,
                            info.pickUp!!.longitude ?: 0.0
                        )
                    )
                }
            } else {
                builder.include(
                    LatLng(
                        location.latitude ?: 0.0,
                        location.longitude ?: 0.0
                    )
                )
                if (info.pickUp != null) {
                    builder.include(
                        LatLng(
                            info.pickUp!!.latitude ?: 0.0,
                            info.pickUp!!.longitude ?: 0.0
                        )
                    )
                }
                if (info.dropOff != null) {
                    builder.include(
                        LatLng(
                            info.dropOff!!.latitude ?: 0.0,
                            info.dropOff!!.longitude ?: 0.0
                        )
                    )
                }
            }

            // The padding is the pin image's height, the same as the other bounds fits that use
            // the pin.
            val padding = BitmapFactory.decodeResource(
                context!!.resources,
                R.drawable.pickup_map_pin
            )
                .height

            map!!.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    padding
                )
            )
        }
    }


}
