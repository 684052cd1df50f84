/*
 * Lets the user build an ordered list of trip locations (pickup, destination and intermediate
 * stops) and hands it back to the caller when done. The list lives in pickUpDropOffLocationMap,
 * keyed by position; it arrives as the "SEARCH_LOCATION" extra, is edited through the location
 * adapter callbacks, place search, saved home/work entries, recents and child pickers, and goes
 * back as the same extra in searchDone. Placeholder entries ("add stop" / "add destination") are
 * recognised only by their address text. refreshLocationList re-applies pins, refreshes the
 * adapter, resizes the list and toggles the panels after each change. Saved home/work/recent
 * addresses are loaded from the server on create, and again after every successful add or edit.
 */
package com.torratec.lymouser.activity.search

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.favorite.LMFavoritesActivity
import com.torratec.lymouser.adapter.LMPlaceSearchAdapter
import com.torratec.lymouser.adapter.search.LMRecentLocationsAdapter
import com.torratec.lymouser.adapter.search.LMSearchLocationAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.address.LMAddAddressRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMPlacesResponse
import com.torratec.lymouser.api.response.Prediction
import com.torratec.lymouser.api.response.address.LMAddressResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMSavedAddressModel
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import kotlinx.android.synthetic.main.activity_lm_search_pick_drop.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for its own views and receives callbacks from the location,
 * place-search and recent-locations adapters, all routed into the one shared location map.
 */
class LMSearchPickUpDropOffActivity : LMBaseActivity(), View.OnClickListener,
    LMSearchLocationAdapter.LocationClickListener, LMPlaceSearchAdapter.OnFavoriteClickListener,
    LMPlaceSearchAdapter.OnItemClickListener, LMRecentLocationsAdapter.ItemClickListener {

    /**
     * Set by the home/work add and edit buttons just before launching the picker. onActivityResult
     * reads it under 1004 and 1007 to decide whether the result is saved or edited as "home" or
     * "work".
     */
    private var isHome: Boolean = false
    /**
     * Keyed by row position starting at 0. Writes at key size-1 (replace last) and size (append)
     * assume keys run from 0 with no gaps. Example: {0 pickup, 1 destination} has size 2, so the
     * last slot is 1 and an append goes to 2.
     */
    private var pickUpDropOffLocationMap: HashMap<Int, LMLocation>? = HashMap()
    private var currentLocation: LMLocation? = null
    private var locationAdapter: LMSearchLocationAdapter? = null
    private var searchAdapter: LMPlaceSearchAdapter? = null
    /**
     * Holds only the newest place-search call, so the next search can cancel it.
     */
    private var placesCall: Call<LMPlacesResponse>? = null
    /**
     * Reused for every address fetch; only its sessionId is refreshed before each send.
     */
    private var baseRequest: LMBaseRequest? = LMBaseRequest()
    private var recents: ArrayList<LMSavedAddressModel>? = null
    private var home: LMAddressResponse.Home? = null
    private var work: LMAddressResponse.Work? = null
    /**
     * Row that the location adapter asked to fill; read back when the 1005 result arrives.
     */
    private var addPosition: Int = 0
    /**
     * Stays 0 until the list is laid out with exactly 5 entries. Above 5 entries the list's height
     * is pinned to this value.
     */
    private var listMeasuredHeight: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lm_search_pick_drop)

        // Must run before setupLists, which loads the adapter from the map. Any
        // refreshLocationList call made here runs while locationAdapter is still null, so its
        // adapter update is skipped by ?. and setupLists shows the finished map instead.
        readIntentExtras()
        setupLists()
        setClickListeners()
        fetchSavedAddresses()

        LMApplication.instance?.tagScreenName("Search")
    }

    fun readIntentExtras() {
        // The extra is cast unchecked to HashMap<Int, LMLocation>; without it the map stays empty.
        if (intent.getSerializableExtra("SEARCH_LOCATION") != null) {
            pickUpDropOffLocationMap =
                intent.getSerializableExtra("SEARCH_LOCATION") as HashMap<Int, LMLocation>
            pickUpDropOffLocationMap?.let { map ->
                if (map.size != 2) {
                    refreshLocationList(map.size, true)
                } else {
                    val location = map[1]!!
                    if (!location.address.equals(resources.getString(R.string.add_destination), true))
                        refreshLocationList(map.size, true)
                }
            }
        }

        if (intent.getSerializableExtra("CURRENT_LOCATION") != null) {
            currentLocation = intent.getSerializableExtra("CURRENT_LOCATION") as LMLocation
        }

    }

    fun setupLists() {
        locationAdapter = LMSearchLocationAdapter(activityContext!!)
        // getPlaceList turns the keyed map into the list order the adapter shows.
        locationAdapter!!.setLocationList(LMUtils.getPlaceList(pickUpDropOffLocationMap!!))
        pickUpDropOffList.adapter = locationAdapter
        locationAdapter!!.setLocationClickListner(this)

        searchAdapter = LMPlaceSearchAdapter(null)
        searchAdapter!!.onItemClickListener = this
        val layoutManager = LinearLayoutManager(activityContext!!)
        layoutManager.orientation = RecyclerView.VERTICAL

        searchList.layoutManager = layoutManager
        searchList.adapter = searchAdapter
        searchAdapter!!.onFavoriteClickListener = this
        searchAdapter!!.onItemClickListener = this

        val layoutManager1 = LinearLayoutManager(this)
        layoutManager1.orientation = RecyclerView.VERTICAL
        recentSearchList!!.layoutManager = layoutManager1

        // With nested scrolling off, the recents list scrolls along with its parent instead of on
        // its own.
        ViewCompat.setNestedScrollingEnabled(recentSearchList, false)
        recentSearchList.addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(this, R.dimen.margin_medium)))
    }

    fun setClickListeners() {
        backButton.setOnClickListener(this)
        homeLocationLayout.setOnClickListener(this)
        workLocationLayout.setOnClickListener(this)
        searchDone.setOnClickListener(this)
        chooseFromFavLayout.setOnClickListener(this)
        editWorkLocation.setOnClickListener(this)
        editHomeLocation.setOnClickListener(this)
        addHomeLocation.setOnClickListener(this)
        addWorkLocation.setOnClickListener(this)
        chooseFromMapLayout.setOnClickListener(this)
    }


    fun fetchSavedAddresses() {
        // Needs a session id from LMPreference; the call shows the progress state until a callback
        // runs requestDidFinish.
        baseRequest!!.sessionId = LMPreference.getSessionId(activityContext!!)
        requestDidStart()
        LMRetrofitClient.create(activityContext!!).fetchAddress(baseRequest!!)
            .enqueue(object : Callback<LMAddressResponse> {
                override fun onFailure(call: Call<LMAddressResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(t.localizedMessage, Toast.LENGTH_LONG)
                }

                override fun onResponse(
                    call: Call<LMAddressResponse>,
                    response: Response<LMAddressResponse>
                ) {
                    requestDidFinish()
                    val responseBody = response.body()
                    if (responseBody != null) {
                        when {
                            // Status 10000 binds the addresses, 30000 shows the message and logs
                            // out, and any other status only shows the message. A missing body
                            // shows the generic API error.
                            10000 == responseBody.statusCode -> {
                                // The !! means a 10000 response without an address object throws
                                // here.
                                bindAddresses(responseBody.address!!)
                            }
                            30000 == responseBody.statusCode -> {
                                showToast(
                                    responseBody.message,
                                    Toast.LENGTH_LONG
                                )
                                logout()
                            }
                            else -> {
                                showToast(
                                    responseBody.message,
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                        when (responseBody.statusCode) {
                        }
                    } else {
                        showToast(
                            activityContext!!.resources.getString(R.string.error_api_message),
                            Toast.LENGTH_LONG
                        )
                    }
                }
            })

    }

    fun bindAddresses(address: LMAddressResponse.LMAddress) {
        // home and work are only assigned when present. A null entry switches the row to its "add"
        // prompt but leaves any earlier home/work value in the field.
        if (address.home != null) {
            home = address.home
            LMUtils.setValueToView(homeAddress, address.home!!.address)
            editHomeLocation!!.visibility = View.VISIBLE
            addHomeLocation!!.visibility = View.GONE
        } else {
            LMUtils.setValueToView(homeAddress, activityContext!!.resources.getString(R.string.add_home_location))
            addHomeLocation!!.visibility = View.VISIBLE
            editHomeLocation!!.visibility = View.GONE
        }

        if (address.work != null) {
            work = address.work
            LMUtils.setValueToView(workAddress, address.work!!.address)
            addWorkLocation!!.visibility = View.GONE
            editWorkLocation!!.visibility = View.VISIBLE
        } else {
            LMUtils.setValueToView(workAddress, activityContext!!.resources.getString(R.string.add_work_location))
            addWorkLocation!!.visibility = View.VISIBLE
            editWorkLocation!!.visibility = View.GONE
        }

        // The recents adapter is replaced only when the server sends a list; a null list keeps the
        // previous adapter.
        if (address.recents != null) {
            recents = address.recents
            val adapter1 = LMRecentLocationsAdapter(recents as ArrayList<LMSavedAddressModel>, this)
            recentSearchList!!.adapter = adapter1
            adapter1.setListener(this)
        }

        // Both panels are shown after every successful fetch, even if the location list had hidden
        // them.
        workHomeLayout.visibility = View.VISIBLE
        mapRecentListLayout.visibility = View.VISIBLE
    }

    fun openFavorites() {
        val intent = Intent(this, LMFavoritesActivity::class.java)
        intent.putExtra("FROM_SEARCH", true)
        intent.putExtra("CURRENT_LOCATION", currentLocation)
        // The picked favourite comes back under request code 1006 and fills the last slot of the
        // map.
        startActivityForResult(intent, 1006)
    }

    fun searchPlaces(searchWord: String) {
        val location = currentLocation
        // Results are biased toward the current location as "lat,lng"; with no known location an
        // empty string is sent.
        val s: String = if (location != null) {
            "${location.latitude},${location.longitude}"
        } else {
            ""
        }
        val service = LMRetrofitClient.createPlacesClient(activityContext!!)
        val call = service.getPlacesSortByLocation(
            searchWord,
            s,
            "YOUR_GOOGLE_MAPS_API_KEY",
            "YOUR_GOOGLE_MAPS_API_KEY",
            LMUserAuthPreference.getLanguageCode(activityContext!!)
        )

        // This request does not call requestDidStart or requestDidFinish. It cancels the one before.
        placesCall?.cancel()
        placesCall = call
        call.enqueue(object : Callback<LMPlacesResponse> {

            override fun onResponse(
                call: Call<LMPlacesResponse>,
                response: Response<LMPlacesResponse>
            ) {
                val responseBody = response.body()
                if (responseBody != null) {
                    // Results are only replaced when the status is "OK", case-insensitively. Any
                    // other status empties the list without a message.
                    if (responseBody.status.equals("OK", true)) {
                        // With status "OK" and null predictions, the adapter keeps its earlier
                        // results.
                        if (responseBody.predictions != null)
                            searchAdapter!!.setArrData(responseBody.predictions!!)
                    } else searchAdapter!!.setArrData(ArrayList())
                } else {
                    this@LMSearchPickUpDropOffActivity.showToast(
                        this@LMSearchPickUpDropOffActivity.resources.getString(
                            R.string.error_api_message
                        ), Toast.LENGTH_LONG
                    )
                }
            }

            override fun onFailure(call: Call<LMPlacesResponse>, t: Throwable) {
                // Canceling the previous search in searchPlaces triggers this callback; returning
                // early keeps superseded searches silent.
                if (call.isCanceled) return
                // Log error here since request failed
                LMLog.logError("data", "onFailure: ")
                LMUtils.showToastOnTop(this@LMSearchPickUpDropOffActivity, t.localizedMessage, Toast.LENGTH_LONG)
            }
        })
    }

    override fun onSearchStarted(searchWord: String) {
        // Typing hides the home/work and map/recents panels and shows results; clearing the text
        // brings them back and hides results without clearing the adapter.
        if (searchWord.isNotEmpty()) {
            workHomeLayout.visibility = View.GONE
            mapRecentListLayout.visibility = View.GONE
            searchList.visibility = View.VISIBLE
            searchPlaces(searchWord)
        } else {
            workHomeLayout.visibility = View.VISIBLE
            mapRecentListLayout.visibility = View.VISIBLE
            searchList.visibility = View.GONE
        }
    }

    /**
     * Does nothing until fetchSavedAddresses has loaded a home entry.
     */
    fun addHomeToMap() {
        if (home != null) {
            val searchHereLocation = LMLocation()
            searchHereLocation.name = activityContext!!.resources.getString(R.string.home)
            searchHereLocation.address = home!!.address
            searchHereLocation.longitude = home!!.longitude
            searchHereLocation.latitude = home!!.latitude
            searchHereLocation.pin = R.drawable.dropoff_icon_trip
            searchHereLocation.type = 2


            // Overwrites the last slot as a drop-off (type 2) and then appends a new "add stop"
            // placeholder. Example: {0 pickup, 1 "Add destination"} becomes {0 pickup, 1 Home, 2
            // "Add stop"}.
            pickUpDropOffLocationMap!![pickUpDropOffLocationMap!!.size - 1] = searchHereLocation
            refreshLocationList(pickUpDropOffLocationMap!!.size, true)
        }
    }

    fun addWorkToMap() {
        if (work != null) {
            val searchHereLocation = LMLocation()
            searchHereLocation.name = activityContext!!.resources.getString(R.string.work)
            searchHereLocation.address = work!!.address
            searchHereLocation.longitude = work!!.longitude
            searchHereLocation.latitude = work!!.latitude
            searchHereLocation.pin = R.drawable.dropoff_icon_trip
            searchHereLocation.type = 2

            // Same slot rule as addHomeToMap: the last entry is replaced and a placeholder
            // appended.
            pickUpDropOffLocationMap!![pickUpDropOffLocationMap!!.size - 1] = searchHereLocation
            refreshLocationList(pickUpDropOffLocationMap!!.size, true)
        }
    }

    override fun addNewLocation(position: Int) {
        // Kept so the 1005 result can be written back into the row that asked for it.
        addPosition = position
        val intent = Intent(activityContext!!, LMSearchLocationsActivity::class.java)
        intent.putExtra("HOME_DATA", home)
        intent.putExtra("WORK_DATA", work)
        intent.putExtra("RECENT_LIST", recents)
        intent.putExtra("CURRENT_LOCATION", currentLocation)

        startActivityForResult(intent, 1005)
    }

    /**
     * Writes two separate placeholder objects at position and position+1, overwriting whatever was
     * at those keys. Unlike refreshLocationList, it neither re-applies pins nor resizes the list.
     */
    override fun addStop(position: Int) {
        currentFocus?.let {
            LMUtils.hideSoftKeyboard(activityContext!!, it)
        }
        val stopLocation = LMLocation()
        stopLocation.latitude = null
        stopLocation.longitude = null
        stopLocation.name = activityContext!!.resources.getString(R.string.add_stop)
        stopLocation.address = activityContext!!.resources.getString(R.string.add_stop)
        stopLocation.city = null
        stopLocation.pin = R.drawable.add_stop_pin
        stopLocation.type = 3

        pickUpDropOffLocationMap!![position] = stopLocation


        val stopLocation1 = LMLocation()
        stopLocation1.latitude = null
        stopLocation1.longitude = null
        stopLocation1.name = activityContext!!.resources.getString(R.string.add_stop)
        stopLocation1.address = activityContext!!.resources.getString(R.string.add_stop)
        stopLocation1.city = null
        stopLocation1.pin = R.drawable.add_stop_pin
        stopLocation1.type = 3
        pickUpDropOffLocationMap!![position + 1] = stopLocation1
        locationAdapter?.setLocationList(LMUtils.getPlaceList(pickUpDropOffLocationMap!!))

        updateLayoutVisibility()
    }

    fun updateLayoutVisibility() {
        // More than 2 entries, placeholders included, swaps the home/work and recents panels for
        // the tip layout. Example: pickup plus destination (size 2) keeps the saved-address panels
        // visible.
        if (pickUpDropOffLocationMap!!.size > 2) {
            workHomeLayout.visibility = View.GONE
            recentSearchList.visibility = View.GONE
            didYouKnowLayout.visibility = View.VISIBLE
        } else {
            workHomeLayout.visibility = View.VISIBLE
            recentSearchList.visibility = View.VISIBLE
            didYouKnowLayout.visibility = View.GONE
        }
    }

    override fun deleteLocation(position: Int) {
        // Removing a key leaves a gap, so the map is passed through reArrangeMap and then has its
        // pins re-applied before anything indexes it by size.
        pickUpDropOffLocationMap!!.remove(position)
        pickUpDropOffLocationMap = LMUtils.reArrangeMap(pickUpDropOffLocationMap)
        pickUpDropOffLocationMap = LMUtils.getPinAddedMap(pickUpDropOffLocationMap, this)
        // Once only two entries remain, whatever sits at key 1 is relabelled as the "add
        // destination" placeholder with the drop-off pin.
        if (pickUpDropOffLocationMap!!.size == 2) {
            pickUpDropOffLocationMap!![1]!!.address = resources.getString(R.string.add_destination)
            pickUpDropOffLocationMap!![1]!!.name = resources.getString(R.string.add_destination)
            pickUpDropOffLocationMap!![1]!!.pin = R.drawable.dropoff_icon_trip
        }
        locationAdapter?.setLocationList(LMUtils.getPlaceList(pickUpDropOffLocationMap!!))
        updateLayoutVisibility()

        pickUpDropOffList.post(object : Runnable {
            override fun run() {
                // Only restores wrap-content height; a list still above 5 entries keeps the height
                // pinned by refreshLocationList.
                if (pickUpDropOffLocationMap!!.size <= 5) {
                    val params = pickUpDropOffList.layoutParams
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    pickUpDropOffList.layoutParams = params
                    pickUpDropOffList.requestLayout()
                }
            }
        })
    }

    /**
     * Same last-slot replace plus placeholder append as the map and favourite results.
     */
    fun setAddressData(selectedLocation: LMLocation) {
        pickUpDropOffLocationMap!![pickUpDropOffLocationMap!!.size - 1] = selectedLocation
        refreshLocationList(pickUpDropOffLocationMap!!.size, true)
    }

    fun openMapPicker() {

        val intent = Intent(activityContext!!, LMContainerActivity::class.java)
        intent.putExtra("FRAGMENT_ID", 5)
        intent.putExtra("FRAGMENT_NAME", resources.getString(R.string.choose_from_map))

        // Started through activityContext with code 1001; that result fills the last slot.
        activityContext!!.startActivityForResult(intent, 1001)

    }

    override fun onFavoriteClick(prediction: Prediction) {
        showFavoriteDialog(prediction.description)
    }

    override fun onItemClick(prediction: Prediction) {
        LMUtils.hideSoftKeyboard(this@LMSearchPickUpDropOffActivity, window.decorView)
        getLocationFromAddress(null, prediction.description!!, false)
    }

    override fun clickFavoriteAddress(address: LMSavedAddressModel) {
        // A favourite is resolved by its address text, falling back to its name when the address
        // is null.
        if (address.address != null)
            getLocationFromAddress(null, address.address!!, false)
        else
            getLocationFromAddress(null, address.name, false)
    }

    override fun likeRecent(address: LMSavedAddressModel) {
        // The order is the reverse of clickFavoriteAddress: the name is preferred and the address
        // used only when the name is null.
        if (address.name != null)
            showFavoriteDialog(address.name)
        else
            showFavoriteDialog(address.address)
    }

    /**
     * position is the key for the new placeholder and is normally the map size, so addStop=true
     * appends. Pins, adapter, list height and panel visibility are refreshed after every change
     * whether or not a placeholder is added.
     */
    fun refreshLocationList(position: Int, addStop: Boolean) {
        if (addStop) {
            val stopLocation = LMLocation()
            stopLocation.latitude = null
            stopLocation.longitude = null
            stopLocation.name = activityContext!!.resources.getString(R.string.add_stop)
            stopLocation.address = activityContext!!.resources.getString(R.string.add_stop)
            stopLocation.city = null
            stopLocation.pin = R.drawable.add_stop_pin
            stopLocation.type = 3
            pickUpDropOffLocationMap!![position] = stopLocation

        }

        // The map is replaced by getPinAddedMap's result, so later reads go through the new
        // reference.
        pickUpDropOffLocationMap = LMUtils.getPinAddedMap(pickUpDropOffLocationMap, this)
        locationAdapter?.setLocationList(LMUtils.getPlaceList(pickUpDropOffLocationMap!!))

        pickUpDropOffList.post(object : Runnable {
            override fun run() {
                // Posted so the size checks and height measurement run after the adapter change
                // has been queued. The height seen at exactly 5 entries becomes the cap for longer
                // lists.
                if (pickUpDropOffLocationMap!!.size == 5) {
                    listMeasuredHeight = pickUpDropOffList.measuredHeight
                }
                // Example: with 6 entries and a recorded height of 900 px, the list stays 900 px
                // tall and scrolls. If 5 entries were never laid out, the height is still 0 and
                // the list wraps its content.
                if (pickUpDropOffLocationMap!!.size > 5) {
                    if (listMeasuredHeight > 0) {
                        val params = pickUpDropOffList.layoutParams
                        params.height = listMeasuredHeight
                        pickUpDropOffList.layoutParams = params
                        pickUpDropOffList.requestLayout()
                    } else {
                        val params = pickUpDropOffList.layoutParams
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        pickUpDropOffList.layoutParams = params
                        pickUpDropOffList.requestLayout()
                    }
                } else {
                    val params = pickUpDropOffList.layoutParams
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    pickUpDropOffList.layoutParams = params
                    pickUpDropOffList.requestLayout()
                }
            }
        })
        // Runs at once, before the posted resize, and returns longer lists to the top.
        if (pickUpDropOffLocationMap!!.size > 5) {
            pickUpDropOffList.scrollTo(0, 0)
        }

        updateLayoutVisibility()
    }

    /**
     * Sends only the recents; the picked place comes back under 1004 and is saved as a new home or
     * work address.
     */
    fun launchSearchLocations(add: Boolean) {
        val intent = Intent(activityContext!!, LMSearchLocationsActivity::class.java)
        intent.putExtra("IS_WORK_HOME", add)
        intent.putExtra("RECENT_LIST", recents)
        startActivityForResult(intent, 1004)
    }

    /**
     * Same extras as launchSearchLocations, but the 1007 result edits the existing home/work entry
     * instead.
     */
    fun launchSearchLocationsForEdit(add: Boolean) {
        val intent = Intent(activityContext!!, LMSearchLocationsActivity::class.java)
        intent.putExtra("IS_WORK_HOME", add)
        intent.putExtra("RECENT_LIST", recents)
        startActivityForResult(intent, 1007)
    }

    /**
     * A null view throws on the !!. The add/edit buttons set isHome first because the picker
     * result reads it later.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backButton -> finish()
            R.id.editHomeLocation -> {
                isHome = true
                launchSearchLocationsForEdit(true)
            }

            R.id.editWorkLocation -> {
                isHome = false
                launchSearchLocationsForEdit(true)
            }

            R.id.addHomeLocation -> {
                isHome = true
                launchSearchLocations(true)
            }

            R.id.addWorkLocation -> {
                isHome = false
                launchSearchLocations(true)
            }
            R.id.chooseFromMapLayout -> openMapPicker()
            R.id.chooseFromFavLayout -> openFavorites()
            R.id.homeLocationLayout -> addHomeToMap()
            R.id.workLocationLayout -> addWorkToMap()

            R.id.searchDone -> searchDone()
        }
    }

    /**
     * Placeholders are recognised only by their address text, compared case-insensitively against
     * the "add stop" and "add destination" strings. An entry with a null address is kept. After
     * removal the map goes through reArrangeMap before being returned.
     */
    fun searchDone() {
        // Removal goes through the iterator because removing from the map during a for-each would
        // throw ConcurrentModificationException.
        val iterator = pickUpDropOffLocationMap!!.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (activityContext!!.resources.getString(R.string.add_stop).equals(
                    entry.value.address,
                    true
                )
                || activityContext!!.resources.getString(R.string.add_destination).equals(
                    entry.value.address,
                    true
                )
            ) {
                iterator.remove()
            }
        }
        pickUpDropOffLocationMap = LMUtils.reArrangeMap(pickUpDropOffLocationMap)
        val intent = Intent()
        intent.putExtra("SEARCH_LOCATION", pickUpDropOffLocationMap)
        // -1 is Activity.RESULT_OK; the cleaned map is returned under the same "SEARCH_LOCATION"
        // key it arrived with.
        setResult(-1, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results (-1) are handled; a cancelled child leaves the map unchanged.
        // super is called in every case.
        if (resultCode == -1) {
            when (requestCode) {
                // Map-picker (1001) and favourite (1006) results are stamped as a drop-off (type
                // 2) and then take the last-slot replace plus append path.
                1001, 1006 -> {
                    if (data != null) {
                        val location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        location.pin = R.drawable.dropoff_icon_trip
                        location.type = 2
                        pickUpDropOffLocationMap!![pickUpDropOffLocationMap!!.size - 1] = location
                        refreshLocationList(pickUpDropOffLocationMap!!.size, true)
                    }
                }
                // The choice between "home" and "work" comes from isHome, which the add button set
                // before launching.
                1004 -> {
                    if (data != null) {
                        val location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        if (this@LMSearchPickUpDropOffActivity.isHome) {
                            saveAddress(location, "home")
                        } else {
                            saveAddress(location, "work")
                        }
                    }
                }
                // The location goes into the row saved in addPosition and gets the via-point pin.
                1005 -> {
                    if (data != null) {
                        val location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        location.pin = R.drawable.via_point
                        location.type = 2
                        pickUpDropOffLocationMap!![addPosition] = location
                        // Row 0 (pickup) never adds a placeholder. Other rows append one only if
                        // no "add stop" placeholder is left. Example: {0 pickup, 1 stop, 2 "Add
                        // stop"} with addPosition 2 has no placeholder left after the write, so a
                        // new one is added at key 3.
                        if (addPosition == 0) {
                            refreshLocationList(pickUpDropOffLocationMap!!.size, false)
                        } else {
                            refreshLocationList(pickUpDropOffLocationMap!!.size, isAllStopsSet())
                        }


                    }
                }
                // Builds an edit request with the id of the existing home or work entry; home!! or
                // work!! throws if that entry was never loaded.
                1007 -> {
                    if (data != null) {
                        val location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation?
                        if (location != null) {
                            val request = LMAddAddressRequest()
                            request.sessionId = LMPreference.getSessionId(activityContext!!)
                            request.address = location.address ?: location.name
                            request.latitude = location.latitude
                            request.longitude = location.longitude
                            request.city = location.city
                            if (this@LMSearchPickUpDropOffActivity.isHome) {
                                request.name = "home"
                                request.id = home!!.id
                            } else {
                                request.name = "work"
                                request.id = work!!.id
                            }
                            editAddress(request)
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns false as soon as any entry's address matches the "add stop" text, ignoring case. An
     * empty map, or entries with null addresses, yield true.
     */
    fun isAllStopsSet(): Boolean {
        val iterator = pickUpDropOffLocationMap!!.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.address.equals(
                    resources.getString(R.string.add_stop),
                    true
                )
            ) {
                return false
            }
        }
        return true
    }

    /**
     * A disabled button is also dimmed to half opacity; enabled restores full opacity.
     */
    fun enableDoneButton(enabled: Boolean) {
        if (enabled) {
            searchDone.isEnabled = true
            searchDone.alpha = 1.0f
        } else {
            searchDone.isEnabled = false
            searchDone.alpha = 0.5f
        }
    }

    /**
     * A null location sends nothing. The same string becomes both type and name, and the address
     * falls back to the location's name when null.
     */
    fun saveAddress(location: LMLocation?, type: String) {
        if (location != null) {
            val request = LMAddAddressRequest()
            request.sessionId = LMPreference.getSessionId(activityContext!!)
            request.address = location.address ?: location.name
            request.latitude = location.latitude
            request.longitude = location.longitude
            request.city = location.city
            request.type = type
            request.name = type
            requestDidStart()
            LMRetrofitClient.create(activityContext!!).addAddress(request)
                .enqueue(object : Callback<LMBaseResponse> {
                    override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                        requestDidFinish()
                        showToast(t.localizedMessage, Toast.LENGTH_LONG)
                    }

                    override fun onResponse(
                        call: Call<LMBaseResponse>,
                        response: Response<LMBaseResponse>
                    ) {
                        requestDidFinish()
                        val responseBody = response.body()
                        if (responseBody != null) {
                            when {
                                // Status 10000 re-runs fetchSavedAddresses so the home/work rows
                                // rebind with the saved entry. 30000 logs the user out, and other
                                // statuses only show the server message.
                                10000 == responseBody.statusCode -> {
                                    showToast(responseBody.message, 2)
                                    fetchSavedAddresses()
                                }
                                30000 == responseBody.statusCode -> {
                                    showToast(
                                        responseBody.message!!,
                                        Toast.LENGTH_LONG
                                    )
                                    logout()
                                }
                                else -> {
                                    showToast(
                                        responseBody.message,
                                        Toast.LENGTH_LONG
                                    )
                                }
                            }
                        } else {
                            showToast(
                                activityContext!!.resources.getString(R.string.error_api_message),
                                Toast.LENGTH_LONG
                            )
                        }
                    }
                })
        }
    }

    /**
     * The request must be non-null (!!). The status handling matches saveAddress, including the
     * refetch after 10000 that refreshes the edited row.
     */
    fun editAddress(request: LMAddAddressRequest?) {
        requestDidStart()
        LMRetrofitClient.create(activityContext!!).editAddress(request!!).enqueue(object :
            Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, Toast.LENGTH_LONG)
            }

            override fun onResponse(
                call: Call<LMBaseResponse>, response: Response<LMBaseResponse>
            ) {
                requestDidFinish()
                val responseBody = response.body()
                if (responseBody != null) {
                    when {
                        10000 == responseBody.statusCode -> {
                            showToast(responseBody.message, 2)
                            fetchSavedAddresses()
                        }
                        30000 == responseBody.statusCode -> {
                            showToast(
                                responseBody.message!!,
                                Toast.LENGTH_LONG
                            )
                            logout()
                        }
                        else -> {
                            showToast(
                                responseBody.message,
                                Toast.LENGTH_LONG
                            )
                        }
                    }
                } else {
                    showToast(
                        activityContext!!.resources.getString(R.string.error_api_message),
                        Toast.LENGTH_LONG
                    )
                }
            }
        })
    }
}
