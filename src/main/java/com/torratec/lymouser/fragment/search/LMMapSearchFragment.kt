/*
 * A map screen for picking a location: whatever point sits under the fixed center marker when the
 * camera stops becomes the candidate, and its address is shown in the search field. onViewCreated
 * runs initView first, which creates selectedLocation and keeps the map hidden. Once the map is
 * ready, fetchCurrentLocation leads to initViews, which moves the camera and reveals the map. Each
 * camera stop copies the target into selectedLocation and reverse-geocodes it with LMEtaEtdUpdate
 * when LMPreference.isHere is set, otherwise with a Retrofit geocode call. confirm returns the
 * selection to the calling activity as the "SEARCH_LOCATION" extra.
 */
package com.torratec.lymouser.fragment.search

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fondesa.kpermissions.extension.listeners
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.torratec.lymouser.R
import com.torratec.lymouser.addressfetch.LMAddressResultReceiver
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.response.LMGeoCoderResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.location.LMLocationUpdateManager
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMEtaEtdUpdate
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.MarkerBounceAnimation
import kotlinx.android.synthetic.main.fragment_map_search.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMMapSearchFragment : LMBaseFragment(), GoogleMap.OnCameraIdleListener, LMAddressResultReceiver.Receiver, View.OnClickListener,
    GoogleMap.OnCameraMoveStartedListener {
    /**
     * Stays null until the getMapAsync callback in initView runs, so every map action waits for
     * that callback.
     */
    var googleMap: GoogleMap? = null
    private var addressResultReceiver: LMAddressResultReceiver? = null
    private var supportMapFragment: SupportMapFragment? = null
    private var markerAnimation: MarkerBounceAnimation? = null
    /**
     * Set by initViews and read only by the my-location button, which does nothing until a
     * location has arrived.
     */
    private var currentLocation: Location? = null

    /**
     * Created empty in initView, then updated in place with camera coordinates, or replaced by a
     * geocoder result; confirm sends it back.
     */
    internal var selectedLocation: LMLocation? = null
    private var addressOutput: String? = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setClickListeners()
    }

    /**
     * If permission is already granted, the location is applied at once; otherwise it is applied
     * only after the user accepts the request.
     */
    fun fetchCurrentLocation() {
        if (checkLocationPermissionGranted())
            applyUpdatedLocation()
        else {
            locationRequest.send()
            locationRequest.listeners {
                onAccepted { applyUpdatedLocation() }
                onDenied { }
                onPermanentlyDenied { }
                onShouldShowRationale { _, _ -> }
            }
        }
    }

    fun updateSearchText() {
        LMUtils.setValueToView(location_search, addressOutput)
    }

    /**
     * Takes the latest fix held by LMLocationUpdateManager instead of requesting a new one.
     */
    fun applyUpdatedLocation() {
        initViews(LMLocationUpdateManager.updatedLocation)
    }

    fun setClickListeners() {
        confirm.setOnClickListener(this)
        myLocation.setOnClickListener(this)
    }

    /**
     * Animates rather than jumps, and returns silently before the map is ready or before any
     * location is known.
     */
    fun moveCameraToCurrentLocation() {
        val location = currentLocation ?: return
        val map = googleMap ?: return

        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(location.latitude, location.longitude))
            .zoom(17.2f)
            .build()    // creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * The listener's location replaces selectedLocation whole, so its address is what the search
     * field shows.
     */
    fun resolveAddressFromHere(lng: LatLng) {

        LMEtaEtdUpdate(activityContext, updateLocationListener = object : LMEtaEtdUpdate.UpdateLocationListener {
            override fun updateLocation(location: LMLocation?) {
                selectedLocation = location
                addressOutput = selectedLocation?.address
                updateSearchText()
            }

            override fun onError() {

            }
        }).getGeoCoderAddressFromHere(lng)
    }

    /**
     * The coordinates are sent as one "lat,lng" string, for example LatLng(12.97, 77.59) becomes
     * "12.97,77.59". Only the first result is used. A null body or an empty list leaves the
     * previous selection and text unchanged.
     */
    fun resolveAddressFromGeocoder(latLng: LatLng) {
        LMRetrofitClient.createPlacesClient(activityContext).getGeoCodeFromLocation("${latLng.latitude},${latLng.longitude}", true, "YOUR_GOOGLE_API_KEY")
            .enqueue(object : Callback<LMGeoCoderResponse> {
                override fun onFailure(call: Call<LMGeoCoderResponse>, t: Throwable) {
                    LMUtils.showToastOnTop(activityContext, t.localizedMessage, 1)
                }

                override fun onResponse(call: Call<LMGeoCoderResponse>, response: Response<LMGeoCoderResponse>) {
                    val geoCoderResponse = response.body()
                    geoCoderResponse?.results?.let {
                        if (it.isNotEmpty()) {
                            selectedLocation = LMUtils.getLocationFromGeoCoder(geoCoderResponse.results!![0], latLng)
                            addressOutput = selectedLocation!!.address
                            updateSearchText()
                        }
                    }
                }

            })
    }

    /**
     * Finishes the host activity with RESULT_OK only when the selection has both an address and a
     * name; otherwise the tap has no effect.
     */
    internal fun confirm() {

        if (selectedLocation != null && selectedLocation!!.address != null && selectedLocation!!.name != null) {

            val intent = Intent()
            intent.putExtra("SEARCH_LOCATION", selectedLocation)
            activityContext.setResult(Activity.RESULT_OK, intent)
            activityContext.finish()
        }
    }

    @SuppressLint("MissingPermission")
    internal fun initView() {

        LMApplication.getInstance()?.tagScreenName("Search Map")

        markerAnimation = MarkerBounceAnimation(marker, locationCenterShadow)
        selectedLocation = LMLocation()
        // A no-argument Handler binds to the looper of the thread that runs onViewCreated, which
        // is the main thread.
        addressResultReceiver = LMAddressResultReceiver(Handler())
        addressResultReceiver!!.setReceiver(this)
        // The cast throws if the R.id.map child is not a SupportMapFragment.
        supportMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Hidden so the map's default camera is not shown before initViews centres it.
        supportMapFragment!!.view!!.visibility = View.INVISIBLE

        supportMapFragment!!.getMapAsync { map ->
            googleMap = map
            // Needs location permission at runtime; the lint check is suppressed at the method
            // level.
            googleMap!!.isMyLocationEnabled = true

            // Hide the map's built-in my-location button
            val mapView = supportMapFragment!!.view!!.findViewById<View>(Integer.parseInt("1")).parent as View
            val locationButton = mapView.findViewById<View>(Integer.parseInt("2"))
            locationButton.visibility = View.GONE
            // Registering both listeners inside the callback guarantees googleMap is set before
            // onCameraIdle dereferences it.
            googleMap!!.setOnCameraIdleListener(this@LMMapSearchFragment)
            googleMap!!.setOnCameraMoveStartedListener(this@LMMapSearchFragment)
            fetchCurrentLocation()
        }

        confirm.isClickable = false
    }

    /**
     * Once the map exists, the location must be non-null, because its coordinates are read with
     * !!.
     */
    internal fun initViews(location: Location?) {
        currentLocation = location

        if (googleMap != null) {

            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(location!!.latitude, location.longitude))
                .zoom(17.2f)
                .build()    // creates a CameraPosition from the builder
            // moveCamera jumps without animation, so the camera target can be read back on the
            // next line.
            googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

            val targetLocation = googleMap!!.cameraPosition.target

            if (supportMapFragment != null && supportMapFragment!!.view != null)
                supportMapFragment!!.view!!.visibility = View.VISIBLE

            // Init on center
            selectedLocation!!.latitude = targetLocation.latitude
            selectedLocation!!.longitude = targetLocation.longitude

            // Chooses the same geocoding back end that onCameraIdle chooses.
            if (LMPreference.isHere(activityContext)) {
                resolveAddressFromHere(targetLocation)
            } else {
                resolveAddressFromGeocoder(targetLocation)
            }
        }
    }

    /**
     * Called after each pan or zoom ends. The new center is resolved to an address, and then the
     * marker animation is told that movement has stopped.
     */
    override fun onCameraIdle() {
        val targetLocation = googleMap!!.cameraPosition.target

        if (targetLocation != null) {
            selectedLocation!!.latitude = targetLocation.latitude
            selectedLocation!!.longitude = targetLocation.longitude
            if (LMPreference.isHere(activityContext)) {
                resolveAddressFromHere(targetLocation)
            } else {
                resolveAddressFromGeocoder(targetLocation)
            }
        }

        if (markerAnimation != null)
            markerAnimation!!.onCameraIdle()
    }

    /**
     * The movement reason code is passed unchanged to the marker animation.
     */
    override fun onCameraMoveStarted(p0: Int) {
        if (markerAnimation != null)
            markerAnimation!!.onCameraMoveStarted(p0)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {}

    /**
     * Only confirm and myLocation register this listener, in setClickListeners.
     */
    override fun onClick(view: View) {

        when (view.id) {
            R.id.confirm -> confirm()
            R.id.myLocation -> moveCameraToCurrentLocation()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
