package com.torratec.lymouser.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.addressfetch.LMAddressResultReceiver
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo

/**
 * @LMHomeMap
 * Contains the view and helpers to deal with home map.
 */
class LMHomeMap(
    /** The current instance of the home activity. */
    private val homeActivity: LMHomeActivity
) : GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraMoveStartedListener, GeoQueryEventListener,
    LMAddressResultReceiver.Receiver {

    /**
     * Set only by setMap. fitRouteCamera, animateToBoundAfterSearch and the marker views inflated
     * in RouteLoadCallback read it, so they rely on setMap having run first.
     */
    var context: Context? = null
    var googleMap: GoogleMap? = null

    /** The bounds of the route polylines. */
    var bounds: LatLngBounds? = null
    private var mapUtils: LMMapUtils? = null

    /** The instance to query around a geofire reference. */
    private var geoFire: GeoFire? = null

    /** Geo query reference to take the markers from. */
    private var geoQuery: GeoQuery? = null
    private var addressReceiver: LMAddressResultReceiver? = null
    private var mapOverlay: RelativeLayout? = null
    var polyLineUtil: PolyLineUtil? = null
    var mapUpdateListener: MapUpdateListener? = null
    /**
     * RouteLoadCallback fills this with the pickup, drop-off and via markers, and clearMarker
     * removes them from the map.
     */
    var routeMarker: ArrayList<Marker> = arrayListOf()
    /**
     * Both pin views are looked up at construction, so the activity's layout must already be set
     * when this object is created.
     */
    var markerBounceAnimation: MarkerBounceAnimation? = MarkerBounceAnimation(
        homeActivity.findViewById<ImageView>(R.id.locationCenterPin),
        homeActivity.findViewById<ImageView>(R.id.locationCenterShadow)
    )
    /**
     * Centres the query on the current camera target with a radius of 10.0, in kilometres as
     * GeoFire uses. geoFire must be set first, which initGeoFire does just before calling this.
     */
    private fun startGeoQuery() {
        if (googleMap != null && googleMap?.cameraPosition != null && googleMap?.cameraPosition?.target != null) {
            geoQuery = geoFire!!.queryAtLocation(
                GeoLocation(
                    googleMap?.cameraPosition?.target!!.latitude,
                    googleMap?.cameraPosition?.target!!.longitude
                ), 10.0
            )
        }
        geoQuery!!.addGeoQueryEventListener(this)
    }

    /** Method to start polyline animation. */
    fun animateRout(routePolyLines: ArrayList<LatLng>){
        googleMap?.let { polyLineUtil!!.animateRoute(it, routePolyLines) }
    }

    /** Method to fit the cordinates to display properly on the map. */
    fun animateToBoundAfterSearch(locationMap: HashMap<Int, LMLocation>) {
        var totalPoints = 0
        val builder = LatLngBounds.Builder()

        for (location in locationMap) {
            if (location.value.latitude != null && location.value.longitude != null) { // location the value of the map
                val point =
                    LatLng(
                        location.value.latitude!!,
                        location.value.longitude!!
                    )
                totalPoints++
                builder.include(point)
            }
        }
        // The camera is left alone unless at least two entries have both coordinates; entries
        // missing either are not counted.
        if (totalPoints <= 1) {
            return
        }
        val mBounds = builder.build()
        // The pin's height is used as the camera padding.
        val bitmap: Bitmap =
            BitmapFactory.decodeResource(context?.resources, R.drawable.pickup_map_pin)
        val height: Int = bitmap.height
        // The padding is in pixels. Using the pin height keeps a pin at the edge of the bounds
        // inside the visible area.
        val cu =
            CameraUpdateFactory.newLatLngBounds(mBounds, height)
        googleMap?.animateCamera(cu)
    }

    private fun hideLocationButton(view: View) {
        val toolbar = view.findViewById<View>(Integer.parseInt("1"))

        // The location button is a sibling of the view with id 1.
        val _position = toolbar.parent as View
        val mapButton = _position.findViewById<View>(Integer.parseInt("2"))

        // Hide the location button.
        mapButton.visibility = View.GONE

    }

    /** Removes alll the markers from map. */
    fun clearMarker() {
        for (marker in routeMarker) {
            marker.remove()
        }
    }

    /** Clear the trip route. */
    fun clearPolyLine() {
        if (polyLineUtil != null) {
            polyLineUtil!!.clearPolyLine()
            clearMarker()
        }
    }

    /** Returns the map's current camera center pointer. */
    val location: LatLng
        get() = googleMap!!.cameraPosition.target

    override fun onCameraIdle() {
        // While a route is being drawn, the listener is not told and the geo query keeps its old
        // centre. This stops camera moves that fit the route from moving the car search.
        if (googleMap!!.cameraPosition.target != null && !homeActivity.isRoutDrawing()) {
            mapUpdateListener!!.onCameraIdle(googleMap!!.cameraPosition.target)
            geoQuery?.setCenter(
                GeoLocation(
                    googleMap!!.cameraPosition.target.latitude,
                    googleMap!!.cameraPosition.target.longitude
                )
            )
        }
        // These run on every idle, whether or not a route is drawing. mapOverlay must already be
        // set by setMap.
        mapUtils?.onCameraIdle()
        mapOverlay!!.visibility = View.GONE
        markerBounceAnimation?.onCameraIdle()
    }

    override fun onCameraMove() {
    }

    override fun onCameraMoveStarted(i: Int) {
        markerBounceAnimation?.onCameraMoveStarted(i)
    }

    /** Interface to listen for the map camera becoming idle. */
    interface MapUpdateListener {
        /**
         * Called when the camera view on the map stops moving.
         * @param center The center position of the map.
         */
        fun onCameraIdle(center: LatLng)
    }

    override fun onMapClick(arg0: LatLng?) {
        //Use or modify click location coordinates.
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

    }

    override fun onGeoQueryError(error: DatabaseError?) {
        LMLog.log("", "")
    }

    override fun onGeoQueryReady() {
        LMLog.log("", "")
    }

    override fun onKeyEntered(key: String?, location: GeoLocation?) {
        // Throws if location or key is null.
        val latLng = LatLng(location!!.latitude, location.longitude)
        val carMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_map)
        // check if limo is currently in map.
        if (homeActivity.limoMarkers!!.containsKey(key)) {
            if (homeActivity.limoMarkers!![key] != null) { // We remove the limo marker.
                homeActivity.limoMarkers!![key]!!.remove()
            }
            homeActivity.limoMarkers!!.remove(key)
        }
        if (homeActivity.limoCarMotions!!.containsKey(key)) { // Destroy any motion.
            homeActivity.limoCarMotions!![key]!!.destroy()
            homeActivity.limoCarMotions!!.remove(key)
        }

        val carMarker: Marker = googleMap!!.addMarker(
            MarkerOptions().position(latLng).icon(carMarkerIcon)
        )
        homeActivity.limoMarkers!![key!!] = carMarker
        homeActivity.limoCarMotions!![key] = CarMotion(
            carMarker
        ) // Add the key to the motion holder.
    }

    override fun onKeyExited(key: String?) {
        LMLog.log("LMHomeMap", "key: " + key)
        if (homeActivity.limoCarMotions!!.containsKey(key)) {
            homeActivity.limoCarMotions!![key]!!.destroy()
            homeActivity.limoCarMotions!!.remove(key)
        }

        // Remove the marker from the map
        if (homeActivity.limoMarkers!!.containsKey(key)) {
            val carMarker: Marker? = homeActivity.limoMarkers!![key]
            if (carMarker != null) {
                carMarker.remove()
            }
        }
    }

    override fun onKeyMoved(key: String?, location: GeoLocation?) {
        LMLog.log("LMHomeMap", "onKeyMoved: " + location)
        // Update's the location of the limo
        val marker: Marker? = homeActivity.limoMarkers!![key]
        val motion = homeActivity.limoCarMotions!![key]
        val lmLocation = LMLocation()
        lmLocation.latitude = location?.latitude
        lmLocation.longitude = location?.longitude
        // Moves are dropped, not queued, when the key has no marker or motion yet or the activity
        // is not running. The next move supplies a fresh position.
        if ((marker != null && motion != null)) {
            if (homeActivity.isRunning()) {
                motion.updateLocation(lmLocation)
            }
        }
    }

    /** Moves the camera to a specified location at the provided zoom level. */
    fun resetMapZoom(location: Location?) {
        if (location != null) {
            val latLng = LatLng(location.latitude, location.longitude)
            // Jumps without animation. A null location leaves the camera where it is.
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, M_ZOOM))
        }
    }

    /**Sets the google map with specific context and view positions.*/
    @SuppressLint("MissingPermission")
    fun setMap(
        context: Context,
        map: GoogleMap,
        lmMapUtils: LMMapUtils,
        mapOverlay: RelativeLayout,
        mapView: View?
    ) {
        polyLineUtil = PolyLineUtil()
        this.googleMap = map
        // This needs the location permission at runtime. The lint check is suppressed, so the
        // caller must hold the permission before setMap, or the map throws SecurityException.
        this.googleMap!!.isMyLocationEnabled = true
        this.context = context
        this.mapUtils = lmMapUtils
        this.mapOverlay = mapOverlay
        map.setOnCameraIdleListener(this)
        map.setOnMapClickListener(this)
        map.setOnCameraMoveListener(this)
        map.setOnCameraMoveStartedListener(this)
        map.mapType = GoogleMap.MAP_TYPE_NORMAL
        // Handler() binds to the looper of the calling thread, so setMap must run on a thread that
        // has a looper.
        addressReceiver = LMAddressResultReceiver(Handler())
        addressReceiver!!.setReceiver(this)


        // initialize entire geofire
        initGeoFire()
        if (mapView != null) {
            hideLocationButton(mapView)
        }
    }

    /** Provides padding for the Google map view for the specified top and bottom positions. */
    fun setMapPadding(top: Int, bottom: Int){
        // The padding is applied on a later turn of the calling thread's looper, not immediately.
        Handler().post {
            googleMap!!.setPadding(0, top, 0, bottom)
        }
    }

    /**Registers the map update listener.*/
    fun setMapupdateListener(mapUpdateListener: MapUpdateListener) {
        this.mapUpdateListener = mapUpdateListener
    }

    /** Sets the radius of the geo query that looks for limos around the map center.
     * @param radius The radius around which limo availability is being checked.
    **/
    fun setRadius(radius: Double) {
        if (geoQuery != null)
            // The radius is in kilometres, as in startGeoQuery.
            geoQuery!!.radius = radius
        if (googleMap != null && googleMap!!.projection != null && googleMap!!.projection.visibleRegion != null && googleMap!!.projection.visibleRegion.latLngBounds != null) {
            val center: LatLng = googleMap!!.projection.visibleRegion.latLngBounds.center
        }
    }

    /** Fits the camera to the searched locations, or else zooms to the given location. */
    fun zoomToCurrentLocation(
        location: Location?,
        searchedLocations: ArrayList<LMLocation>?,
        needToAnimate: Boolean
    ) {
        val startLocation: LMLocation?
        val endLocation: LMLocation?
        if (searchedLocations != null && searchedLocations.isNotEmpty()) {
            startLocation = searchedLocations[0]
            endLocation = searchedLocations[searchedLocations.size - 1]
            // A latitude of exactly 0.0 counts as unset. A list whose first or last entry has that
            // latitude falls through to the single-location zoom.
            if (startLocation != null && endLocation != null && startLocation.latitude != null && endLocation.latitude != null && startLocation.latitude != 0.0 && endLocation.latitude != 0.0) {
                val builder = LatLngBounds.Builder()
                val pointStart = LatLng(startLocation.latitude!!, startLocation.longitude!!)
                builder.include(pointStart)
                val pointEnd = LatLng(endLocation.latitude!!, endLocation.longitude!!)
                builder.include(pointEnd)

                // The endpoints are already included, so this adds only the points between them.
                // With 5 entries, indices 1 to 3 are added.
                if (searchedLocations.size > 2) {
                    for (i in 1 until searchedLocations.size - 1) {
                        val point =
                            LatLng(searchedLocations[i].latitude!!, searchedLocations[i].longitude!!)
                        builder.include(point)
                    }
                }
                val mBounds = builder.build()

                googleMap?.let { googleMap  ->
                    if (needToAnimate) {
                        // 250 is the padding in pixels around the bounds.
                        googleMap.animateCamera(
                            CameraUpdateFactory
                                .newLatLngBounds(mBounds, 250)
                        )
                    } else {
                        googleMap.moveCamera(
                            CameraUpdateFactory
                                .newLatLngBounds(mBounds, 250)
                        )
                    }
                }
                return
            }
        }
        // Just move the camera to current location if there are no limos or dest
        if (location != null) {
            val latLng = LatLng(location.latitude, location.longitude)
            // If googleMap is not set yet, nothing moves.
            googleMap?.let { googleMap  ->
                val zoom: Float = M_ZOOM
                if (needToAnimate) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
                }
            }
        }

    }

    /** Intializes the geofire */
    fun initGeoFire() {
        // Every key is queried from the "_geofire" child of the default Firebase database root.
        geoFire = GeoFire(
            FirebaseDatabase.getInstance().reference.child("_geofire")
        ) // GeoFire class initialize with its Firebase reference
        startGeoQuery() // provides data near the location
    }

    /** Method to move or animate the camera for the route.*/
    fun fitRouteCamera(animate: Boolean, zoomSmallRoutes: Boolean, rideInfo: LMRouteInfo?) {
        // Does nothing until setMap has supplied the map. context must also be set, or the next
        // line throws.
        if (googleMap != null) {
            val resources: Resources =
                context!!.getResources()
            val scale: Float = resources.getDisplayMetrics().density
            // Converts 50 dp to pixels, rounding to nearest. At density 2.0 this is 100 + 0.5 =
            // 100.5, which becomes 100 px.
            val padding =
                (50 * scale + 0.5f).toInt() // convert dps, since google maps API uses pixels
            val distance: Float = LMUtils.meterDistanceBetweenPoints(
                rideInfo?.pickUp?.latitude,
                rideInfo?.pickUp?.longitude,
                rideInfo?.dropOff?.latitude,
                rideInfo?.dropOff?.longitude
            )

            // If route is very small zoom at the center of the route
            if (zoomSmallRoutes && distance < 5000) {
                // When pickup and drop-off are under 5000 m apart, the camera centres on the route
                // bounds at a fixed zoom of 10 instead of fitting them. bounds must already be
                // set, which RouteLoadCallback does before calling this.
                val cameraPos = bounds!!.center
                if (animate) {
                    googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPos, 10f))
                } else {
                    googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPos, 10f))
                }
            } else {
                if (animate) {
                    googleMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
                } else {
                    googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
                }
            }
        }
    }

    /** Returns a given view as a Bitmap Image */
    fun viewToBitmap(view: View): Bitmap {
        val returnedBitmap: Bitmap
        // An inflated view that was never attached has a measured height of 0. It is therefore
        // measured and laid out at the origin before drawing. Bitmap.createBitmap throws if either
        // size is 0 or less.
        if (view.measuredHeight <= 0) { // if it is not measured yet
            view.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            returnedBitmap = Bitmap.createBitmap(
                view.measuredWidth,
                view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(returnedBitmap)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.draw(canvas)
        } else { // if it is created
            // A measured view is sized from its layout params, which must then hold explicit
            // positive sizes. MATCH_PARENT and WRAP_CONTENT are negative constants.
            returnedBitmap = Bitmap.createBitmap(
                view.getLayoutParams().width,
                view.getLayoutParams().height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(returnedBitmap)
            view.layout(view.left, view.top, view.right, view.bottom)
            view.draw(canvas)
        }

        return returnedBitmap
    }

    /** Fits the camera to the searched locations, or else zooms to the given location. */
    fun zoomToCurrentLocation(
        location: LMLocation?,
        searchedLocations: ArrayList<LMLocation>?,
        needToAnimate: Boolean
    ){
        val startLocation: LMLocation?
        val endLocation: LMLocation?
        if (searchedLocations != null && searchedLocations.isNotEmpty()) {
            startLocation = searchedLocations[0]
            endLocation = searchedLocations[searchedLocations.size - 1]
            if (startLocation != null && endLocation != null && startLocation.latitude != null && endLocation.latitude != null && startLocation.latitude != 0.0 && endLocation.latitude != 0.0
            ) {
                val builder = LatLngBounds.Builder()
                val pointStart = LatLng(startLocation.latitude!!, startLocation.longitude!!)
                builder.include(pointStart)
                val pointEnd = LatLng(endLocation.latitude!!, endLocation.longitude!!)
                builder.include(pointEnd)

                if (searchedLocations.size > 2) {
                    for (i in 1 until searchedLocations.size - 1) {
                        val point =
                            LatLng(searchedLocations[i].latitude!!, searchedLocations[i].longitude!!)
                        builder.include(point)
                    }
                }
                val mBounds = builder.build()
                // googleMap must be set here, while the Location overload skips the move when it
                // is null.
                if (needToAnimate) {
                    googleMap!!.animateCamera(
                        CameraUpdateFactory
                            .newLatLngBounds(mBounds, 250)
                    )
                } else {
                    googleMap!!.moveCamera(
                        CameraUpdateFactory
                            .newLatLngBounds(mBounds, 250)
                    )
                }

                return
            }
        }
        // Just move the camera to current location if there are no limos or dest
        if (location != null) {
            // Both coordinates must be non-null, or this throws.
            val latLng = LatLng(location.latitude!!, location.longitude!!)
            val zoom: Float = M_ZOOM
            if (needToAnimate) {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
            } else {
                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
            }
        }
    }

    /** Method to move the camera to a location and zoom.*/
    fun zoomToCurrentLocation(location: Location) {
        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(location.latitude, location.longitude),
            M_ZOOM))
    }

    /** Method to add route markers on map.*/
    fun zoomToCurrentLocation(routInfo: LMRouteInfo,
                              routePolyLines: ArrayList<LatLng>? = null,
                              isZoomOut: Boolean = false) {
        // The markers and camera fit wait for the map's load callback, because newLatLngBounds
        // needs a map that has been laid out. Setting a new callback replaces any earlier one
        // still pending.
        googleMap?.let { map ->
            map.setOnMapLoadedCallback(
                RouteLoadCallback(
                    map,
                    this,
                    routInfo,
                    routePolyLines,
                    isZoomOut
                )
            )
        }
    }

    companion object {
        /**
         * The zoom used for every single-location camera move.
         */
        private const val M_ZOOM = 17.2f
    }
}
