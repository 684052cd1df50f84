/*
 * Lets the user pick a destination in several ways and returns it to the caller as a RESULT_OK
 * intent under "SEARCH_LOCATION". The user can type into a place-autocomplete search, tap a saved
 * home or work address, tap a recent or favorite place, or choose a point on a map. Typing drives
 * searchPlaces, which fills searchAdapter with predictions. A tap on a prediction, a saved address
 * or a map or favorites result ends in setLocation, getLocationFromAddress or fromMapSearch. The
 * activity also launches itself (request codes 1004 and 1007) to pick a location for the home or
 * work slot, then posts it to the address API and refetches saved addresses to redraw the rows.
 * isHomeSelected, kept across recreation, decides which slot those results fill, and
 * isChangeDestination switches between fetching saved addresses from the server with a green theme
 * and reading them from intent extras with the theme color.
 */
package com.torratec.lymouser.activity.search

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.favorite.LMFavoritesActivity
import com.torratec.lymouser.adapter.LMPlaceSearchAdapter
import com.torratec.lymouser.adapter.hereplace.LMHerePlaceSearchAdapter
import com.torratec.lymouser.adapter.search.LMRecentLocationsAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.address.LMAddAddressRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMPlacesResponse
import com.torratec.lymouser.api.response.Prediction
import com.torratec.lymouser.api.response.address.LMAddressResponse
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMSavedAddressModel
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.Locale
import kotlinx.android.synthetic.main.activity_search_location.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Listens for five adapter callback interfaces, so the two onItemClick and two onFavoriteClick
 * overloads are told apart only by parameter type, Prediction versus HerePlaceResult.
 */
class LMSearchLocationsActivity : LMBaseActivity(), View.OnClickListener,
    LMPlaceSearchAdapter.OnFavoriteClickListener, LMPlaceSearchAdapter.OnItemClickListener,
    LMRecentLocationsAdapter.ItemClickListener,
    LMHerePlaceSearchAdapter.OnItemClickListener, LMHerePlaceSearchAdapter.OnFavoriteClickListener {

    /**
     * Created in setupSearchList, which onCreate runs before setClickListeners, so clearSearch and
     * the searchPlaces callback can use !! on it.
     */
    var searchAdapter: LMPlaceSearchAdapter? = null
    /**
     * Filled by LMSearchLocationsPlaceListener; setArrData calls through it are skipped while it
     * is null.
     */
    var searchHereAdapter: LMHerePlaceSearchAdapter? = null
    var home: LMAddressResponse.Home? = null
    var work: LMAddressResponse.Work? = null
    /**
     * Comes from the RECENT_LIST extra or from the address API; while it is null the recent list
     * is not shown.
     */
    var recentLocations: ArrayList<LMSavedAddressModel>? = null
    /**
     * True when this instance was launched by startHomeWorkSearch or startLocationSearch;
     * setupSearchList then hides the home and work rows.
     */
    var isWorkHome = false
    /**
     * Read in onActivityResult for codes 1004 and 1007 to decide whether the returned location
     * goes to the home or the work slot.
     */
    var isHomeSelected: Boolean = false
    /**
     * Reused for every fetchSavedAddresses call, with its session id refreshed each time.
     */
    var baseRequest = LMBaseRequest()
    /**
     * Set from the CHANGE_DESTINATION extra; it picks the green theme and the server fetch of
     * saved addresses.
     */
    var isChangeDestination: Boolean = false
    /**
     * Biases the place search coordinates and is forwarded to the favorites screen.
     */
    var currentLocation: LMLocation? = null
    /**
     * Holds the latest in-flight autocomplete call so that the next keystroke can cancel it.
     */
    var placesCall: Call<LMPlacesResponse>? = null

    /*-----------------------------------------------------------------------------
    OVERRIDDEN METHODS
    -----------------------------------------------------------------------------*/

    override fun onClick(v: View?) {
        // Every view wired in setClickListeners maps to one branch here.
        when (v!!.id) {
            R.id.backButton -> finish()
            R.id.deleteText -> clearSearch()
            // Add branches launch a child search that returns on 1004 and saves a new address.
            // Edit branches return on 1007 and update the existing one. isHomeSelected is set
            // first because the result handler reads it.
            R.id.addWorkLocation -> {
                isHomeSelected = false
                startHomeWorkSearch(true)
            }
            R.id.editWorkLocation -> {
                isHomeSelected = false
                startLocationSearch(true)
            }
            R.id.addHomeLocation -> {
                isHomeSelected = true
                startHomeWorkSearch(true)
            }
            R.id.editHomeLocation -> {
                isHomeSelected = true
                startLocationSearch(true)
            }
            R.id.homeLocationLayout -> {
                selectHomeLocation()
            }
            R.id.workLocationLayout -> {
                selectWorkLocation()
            }
            R.id.chooseFromFavLayout -> {
                openFavorites()
            }
            R.id.chooseFromMapLayout -> {
                openMapChooser()
            }
        }
    }

    /**
     * The pick returns on 1006, where only its address text is used to resolve the location again.
     */
    private fun openFavorites() {
        val intent = Intent(this, LMFavoritesActivity::class.java)
        intent.putExtra("FROM_SEARCH", true)
        intent.putExtra("CURRENT_LOCATION", currentLocation)
        startActivityForResult(intent, 1006)
    }

    /**
     * The container activity receives a fragment id and a title; the chosen point returns on 1001
     * under SEARCH_LOCATION.
     */
    private fun openMapChooser() {
        val intent = Intent(this, LMContainerActivity::class.java)
        intent.putExtra(
            "FRAGMENT_ID",
            5
        )
        intent.putExtra(
            "FRAGMENT_NAME",
            resources.getString(R.string.choose_from_map)
        )
        activityContext.startActivityForResult(
            intent,
            1001
        )
    }

    /**
     * Does nothing while work is null. Otherwise it copies work's address and coordinates into a
     * location labelled with the work string and returns it at once.
     */
    private fun selectWorkLocation() {
        if (work != null) {
            val location = LMLocation()
            location.name = activityContext.resources.getString(R.string.work)
            location.address = work!!.address
            location.longitude = work!!.longitude
            location.latitude = work!!.latitude
            location.pin = R.drawable.dropoff_icon_trip
            setLocation(location)
        }
    }

    /**
     * Same as selectWorkLocation but for the home slot.
     */
    private fun selectHomeLocation() {
        if (home != null) {
            val location = LMLocation()
            location.name = activityContext.resources.getString(R.string.home)
            location.address = home!!.address
            location.longitude = home!!.longitude
            location.latitude = home!!.latitude
            location.pin = R.drawable.dropoff_icon_trip

            setLocation(location)
        }
    }

    /**
     * The favorite dialog label uses the saved name when present and falls back to the address.
     */
    override fun likeRecent(address: LMSavedAddressModel) {
        if (address.name != null) {
            showFavoriteDialog(address.name)
        } else {
            showFavoriteDialog(address.address)
        }
    }

    /**
     * Unlike the other selection paths, this fills the city by reverse geocoding the saved
     * coordinates before returning.
     */
    override fun clickFavoriteAddress(address: LMSavedAddressModel) {
        val location = LMLocation()
        location.name = address.name
        // When address is null the name is used, e.g. name "Gym" with no address gives address
        // "Gym".
        location.address = address.address ?: address.name
        location.latitude = address.latitude
        location.longitude = address.longitude
        // Asks for at most one result; an IOException yields null and the city stays unset.
        val geocoder = Geocoder(this, Locale.getDefault())
        val addresses = try {
            geocoder.getFromLocation(location.latitude!!, location.longitude!!, 1)
        } catch (e: IOException) {
            null
        }
        // City preference order is subAdminArea, then locality, then the first address line.
        if (!addresses.isNullOrEmpty()) location.city =
            if (addresses[0].subAdminArea != null) addresses[0].subAdminArea else if (addresses[0].locality != null) addresses[0].locality else addresses[0].getAddressLine(
                0
            )
        // Same result-and-finish as setLocation.
        val intent = Intent()
        intent.putExtra("SEARCH_LOCATION", location)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * All of these route to onClick.
     */
    private fun setClickListeners() {
        backButton.setOnClickListener(this)
        deleteText.setOnClickListener(this)
        addWorkLocation.setOnClickListener(this)
        editWorkLocation.setOnClickListener(this)
        addHomeLocation.setOnClickListener(this)
        editHomeLocation.setOnClickListener(this)
        workLocationLayout.setOnClickListener(this)
        homeLocationLayout.setOnClickListener(this)
        chooseFromFavLayout.setOnClickListener(this)
        chooseFromMapLayout.setOnClickListener(this)
    }

    /*-----------------------------------------------------------------------------
    FUNCTIONAL METHODS
    -----------------------------------------------------------------------------*/

    private fun clearSearch() {
        // Setting empty text fires onTextChanged with an empty string, which hides the list and
        // restores the home, work and recent sections. Emptying the adapter keeps old predictions
        // from showing when typing starts again.
        LMUtils.setValueToView(searchEditText, "")
        searchAdapter!!.setArrData(ArrayList())
    }

    /**
     * Reads home, work, recentLocations and isWorkHome, so it must run after readIntentExtras.
     */
    private fun setupSearchList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recentSearchList.layoutManager = layoutManager
        val searchLayoutManager = LinearLayoutManager(activityContext)
        searchLayoutManager.orientation = LinearLayoutManager.VERTICAL
        searchList.layoutManager = searchLayoutManager

        // The recent list scrolls with its parent instead of on its own.
        ViewCompat.setNestedScrollingEnabled(recentSearchList, false)

        // Starts with no data; predictions arrive through searchPlaces.
        searchAdapter = LMPlaceSearchAdapter(null)
        searchList.adapter = searchAdapter
        searchAdapter?.onFavoriteClickListener = this
        searchAdapter?.onItemClickListener = this


        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every non-empty change, including each keystroke, starts a new places request;
                // searchPlaces cancels the previous one.
                if (s.toString().length > 0) {
                    deleteText.visibility = View.VISIBLE
                    searchList.visibility = View.VISIBLE
                    workHomeLayout.visibility = View.GONE
                    recentMapLayout.visibility = View.GONE
                    searchPlaces(s.toString())
                } else {
                    searchList.visibility = View.GONE
                    workHomeLayout.visibility = View.VISIBLE
                    recentMapLayout.visibility = View.VISIBLE
                    // INVISIBLE, unlike GONE, keeps the button's layout space.
                    deleteText.visibility = View.INVISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // When picking for the home or work slot, those two rows are hidden.
        if (isWorkHome) {
            homeLocationLayout.visibility = View.GONE
            workLocationLayout.visibility = View.GONE
        }
        // In change-destination mode home and work are still null here, so this shows the add
        // prompts until the fetch response redraws the rows through showSavedAddresses.
        refreshSavedAddresses()
    }

    /**
     * Draws the rows from the fields read out of intent extras. Unlike showSavedAddresses, it
     * shows a non-null recent list even when it is empty, and it leaves the list untouched when it
     * is null.
     */
    private fun refreshSavedAddresses() {
        if (home != null) {
            home!!.address.also {
                LMUtils.setValueToView(homeAddress, it)
            }
            editHomeLocation.visibility = View.VISIBLE
            addHomeLocation.visibility = View.GONE
        } else {
            LMUtils.setValueToView(
                homeAddress,
                activityContext.resources.getString(R.string.add_home_location)
            )
            addHomeLocation.visibility = View.VISIBLE
            editHomeLocation.visibility = View.GONE
        }
        if (work != null) {
            LMUtils.setValueToView(workAddress, work!!.address)
            addWorkLocation.visibility = View.GONE
            editWorkLocation.visibility = View.VISIBLE
        } else {
            LMUtils.setValueToView(
                workAddress,
                activityContext.resources.getString(R.string.add_work_location)
            )
            addWorkLocation.visibility = View.VISIBLE
            editWorkLocation.visibility = View.GONE
        }
        if (recentLocations != null) {
            val recentLocationsAdapter = LMRecentLocationsAdapter(recentLocations!!, this)
            recentSearchList.adapter = recentLocationsAdapter
            recentLocationsAdapter.setListener(this)
            recentSearchList.visibility = View.VISIBLE
        }
        workHomeLayout.visibility = View.VISIBLE
    }

    /**
     * SEARCH_LOCATION is the key onActivityResult reads, so a child instance launched for 1004 or
     * 1007 hands its pick back to the parent through this.
     */
    fun setLocation(selectedLocation: LMLocation) {
        val intent = Intent()
        intent.putExtra("SEARCH_LOCATION", selectedLocation)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Must run after setContentView because it touches views, and before setupSearchList, which
     * uses the fields set here.
     */
    private fun readIntentExtras() {
        isChangeDestination =
            intent.getBooleanExtra("CHANGE_DESTINATION", false)
        // Read in both modes.
        val data = intent.getSerializableExtra("CURRENT_LOCATION")
        if (data != null) currentLocation = data as LMLocation
        if (isChangeDestination) {
            LMUtils.setValueToView(
                header,
                activityContext.resources.getString(R.string.change_destination)
            )
            lymo_icon.visibility = View.GONE
            header.visibility = View.VISIBLE
            // Saved addresses come from the server in this mode instead of from extras. The
            // callback is asynchronous, so it runs after setupSearchList has drawn the placeholder
            // rows.
            fetchSavedAddresses()
            LMUtils.changeStatusBarColor(
                window,
                LMUtils.getColor(activityContext, R.color.green),
                backButton,
                activityContext
            )
            header.setTextColor(LMUtils.getColor(activityContext, R.color.medium_blue))
            headerLayout.background =
                ColorDrawable(LMUtils.getColor(activityContext, R.color.green))
            topLayout.background =
                ColorDrawable(LMUtils.getColor(activityContext, R.color.green))
        } else {
            LMUtils.changeStatusBarColor(
                window,
                LMUtils.getColor(activityContext, R.color.theme_color)
            )
            headerLayout.background =
                ColorDrawable(LMUtils.getColor(activityContext, R.color.theme_color))
            topLayout.background =
                ColorDrawable(LMUtils.getColor(activityContext, R.color.theme_color))
            header.setTextColor(LMUtils.getColor(activityContext, R.color.white))
            lymo_icon.visibility = View.VISIBLE
            header.visibility = View.GONE

            // Each extra is optional; a missing one leaves its field null, which shows the add
            // prompt or leaves the recent list hidden.
            var data: Serializable? = intent.getSerializableExtra("HOME_DATA")
            if (data != null) this.home = data as LMAddressResponse.Home
            data = intent.getSerializableExtra("WORK_DATA")
            if (data != null) this.work = data as LMAddressResponse.Work
            data = intent.getSerializableExtra("RECENT_LIST")
            if (data != null) this.recentLocations =
                data as ArrayList<LMSavedAddressModel>
            // Set only in this branch, so it stays false in change-destination mode.
            isWorkHome =
                intent.getBooleanExtra("IS_WORK_HOME", false)
        }
    }

    /*-----------------------------------------------------------------------------
    ACTIVITY LIFECYCLE METHODS
    -----------------------------------------------------------------------------*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else so that a pending 1004 or 1007 result reaches the right
        // slot.
        isHomeSelected = savedInstanceState?.getBoolean("IS_HOME_SELECTED", false) ?: false
        setContentView(R.layout.activity_search_location)
        // Order matters: views exist after setContentView, fields exist after readIntentExtras,
        // and adapters exist before listeners can fire.
        readIntentExtras()
        setupSearchList()
        setClickListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept so that a result arriving after the activity was recreated still goes to the slot
        // chosen before the child search opened.
        outState.putBoolean("IS_HOME_SELECTED", isHomeSelected)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request to select from map and return the selected locations
                1001 -> {
                    if (data != null) {
                        val selectedLocation =
                            data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        fromMapSearch(selectedLocation)
                    }
                }
                // Open search activity to add work and home
                1004 -> {
                    if (data != null) {
                        val location =
                            data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        // Both branches post a new address; no city is sent here, unlike the 1007
                        // edit.
                        if (isHomeSelected) {
                            saveAddress(location, "home")
                        } else {
                            saveAddress(location, "work")
                        }
                    }
                }
                // Open search activity to change home and work addresses
                1007 -> {
                    if (data != null) {
                        val location =
                            data.getSerializableExtra("SEARCH_LOCATION") as LMLocation?
                        if (location != null) {
                            // The edit request carries the id of the current home or work entry,
                            // read from home or work, along with the picked city.
                            val request = LMAddAddressRequest()
                            request.sessionId = LMPreference.getSessionId(activityContext)
                            request.address = location.address
                            request.latitude = location.latitude
                            request.longitude = location.longitude
                            request.city = location.city
                            if (isHomeSelected) {
                                request.name = "home"
                                request.type = "home"
                                request.id = home!!.id
                            } else {
                                request.name = "work"
                                request.type = "work"
                                request.id = work!!.id
                            }
                            editSavedAddress(request)
                        }
                    }
                }

                // Location picked from favorites
                1006 -> {
                    data?.let {
                        val location =
                            data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        // Only the favorite's address text is used to resolve the location; its
                        // stored coordinates are not.
                        getLocationFromAddress(null, location.address!!, false)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * The label joins title and address label with a comma, e.g. "Cafe" and "Main St" give
     * "Cafe,Main St".
     */
    override fun onFavoriteClick(result: LMHerePlaceResponse.HerePlaceResult) {
        showFavoriteDialog(result.title + "," + result.address?.label)
    }

    /**
     * HERE results already hold coordinates, so the location is built directly and returned once
     * the keyboard is hidden.
     */
    override fun onItemClick(result: LMHerePlaceResponse.HerePlaceResult) {
        LMUtils.hideSoftKeyboard(this, window.decorView)
        (activityContext as LMSearchLocationsActivity).setLocation(
            LMUtils.getLocationFromGeoCoderHere(result)
        )
    }

    override fun onFavoriteClick(prediction: Prediction) {
        showFavoriteDialog(prediction.description)
    }

    /**
     * A prediction carries only a description, so the location is resolved from that text.
     */
    override fun onItemClick(prediction: Prediction) {
        getLocationFromAddress(null, prediction.description!!, false)
    }

    /*-----------------------------------------------------------------------------
    API CALLING METHODS
    -----------------------------------------------------------------------------*/

    private fun fetchSavedAddresses() {
        // Refreshed on each call because baseRequest is shared.
        baseRequest.sessionId = LMPreference.getSessionId(activityContext)
        if (isChangeDestination) {
            // Change-destination mode gets a green loader to match its theme.
            requestDidStart(false, R.color.green)
        } else {
            requestDidStart()
        }
        val apiService = LMRetrofitClient.create(activityContext)
        apiService.fetchAddress(baseRequest).enqueue(object : Callback<LMAddressResponse> {
            override fun onFailure(call: Call<LMAddressResponse>, t: Throwable) {
                // requestDidFinish runs on both the failure and the response path, so the loader
                // started above always ends.
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMAddressResponse>,
                response: Response<LMAddressResponse>
            ) {
                requestDidFinish()
                val addressResponse = response.body()
                if (addressResponse != null) {
                    // Code 10000 shows the addresses; 30000 shows the message and logs out; any
                    // other code only shows the message. A null body, as Retrofit gives for a
                    // non-2xx reply, shows the generic error.
                    if (addressResponse.statusCode == 10000) {
                        showSavedAddresses(addressResponse.address!!)
                    } else if (addressResponse.statusCode == 30000) {
                        showToast(addressResponse.message, 1)
                        logout()
                    } else {
                        showToast(addressResponse.message, 1)
                    }
                } else {
                    showToast(
                        activityContext.resources.getString(R.string.error_api_message),
                        1
                    )
                }
            }
        })
    }

    /**
     * A null location does nothing and starts no loader. On success the saved addresses are
     * fetched again so the rows show the new slot.
     */
    private fun saveAddress(location: LMLocation?, name: String) {
        if (location != null) {
            // Create request for the API
            val request = LMAddAddressRequest()
            request.sessionId = LMPreference.getSessionId(activityContext)
            request.address = location.address
            request.latitude = location.latitude
            request.longitude = location.longitude
            // Type and name are both the slot string, "home" or "work".
            request.type = name
            request.name = name
            if (isChangeDestination) {
                requestDidStart(false, R.color.green)
            } else {
                requestDidStart()
            }

            LMRetrofitClient.create(activityContext).addAddress(request)
                .enqueue(object : Callback<LMBaseResponse> {
                    override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                        requestDidFinish()
                        showToast(t.localizedMessage, 1)
                    }

                    override fun onResponse(
                        call: Call<LMBaseResponse>,
                        response: Response<LMBaseResponse>
                    ) {
                        requestDidFinish()
                        val addressResponse = response.body()
                        if (addressResponse != null) {
                            if (addressResponse.statusCode == 10000) {
                                // The success path passes 2 to showToast, where the error paths
                                // pass 1.
                                showToast(addressResponse.message, 2)
                                fetchSavedAddresses()
                            } else if (addressResponse.statusCode == 30000) {
                                showToast(addressResponse.message!!, 1)
                                logout()
                            } else {
                                showToast(addressResponse.message, 1)
                            }
                        } else {
                            showToast(
                                activityContext.resources.getString(R.string.error_api_message),
                                1
                            )
                        }
                    }
                })
        }
    }

    /**
     * Handles the response like saveAddress but posts to editAddress; success likewise refetches
     * saved addresses.
     */
    private fun editSavedAddress(request: LMAddAddressRequest) {
        if (isChangeDestination) {
            requestDidStart(false, R.color.green)
        } else {
            requestDidStart()
        }
        val apiService = LMRetrofitClient.create(activityContext)
        apiService.editAddress(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMBaseResponse>,
                response: Response<LMBaseResponse>
            ) {
                requestDidFinish()
                val addressResponse = response.body()
                if (addressResponse != null) {
                    if (addressResponse.statusCode == 10000) {
                        showToast(addressResponse.message, 2)
                        fetchSavedAddresses()
                    } else if (addressResponse.statusCode == 30000) {
                        showToast(addressResponse.message!!, 1)
                        logout()
                    } else {
                        showToast(addressResponse.message, 1)
                    }
                } else {
                    showToast(
                        activityContext.resources.getString(R.string.error_api_message),
                        1
                    )
                }
            }
        })
    }

    /**
     * Both callers pass true, so the child instance always hides its own home and work rows. Its
     * pick returns on 1004 to be saved as a new address.
     */
    private fun startHomeWorkSearch(isChooseHome: Boolean) {
        val intent = Intent(activityContext, LMSearchLocationsActivity::class.java)
        intent.putExtra("IS_WORK_HOME", isChooseHome)
        startActivityForResult(
            intent,
            1004
        )
    }

    /**
     * Same launch as startHomeWorkSearch but returns on 1007, where the pick updates the existing
     * entry.
     */
    private fun startLocationSearch(isChooseHome: Boolean) {
        val intent = Intent(activityContext, LMSearchLocationsActivity::class.java)
        intent.putExtra("IS_WORK_HOME", isChooseHome)
        startActivityForResult(intent, 1007)
    }


    /*-----------------------------------------------------------------------------
   USER INTERFACE METHODS
   -----------------------------------------------------------------------------*/

    private fun showSavedAddresses(address: LMAddressResponse.LMAddress) {
        // Redraws the rows from the server response. A null home or work leaves that field
        // unchanged but shows the add prompt.
        if (address.home != null) {
            home = address.home
            LMUtils.setValueToView(homeAddress, home!!.address)
            editHomeLocation.visibility = View.VISIBLE
            addHomeLocation.visibility = View.GONE
        } else {
            LMUtils.setValueToView(
                homeAddress,
                activityContext.resources.getString(R.string.add_home_location)
            )
            addHomeLocation.visibility = View.VISIBLE
            editHomeLocation.visibility = View.GONE
        }

        if (address.work != null) {
            work = address.work
            LMUtils.setValueToView(workAddress, work!!.address)
            addWorkLocation.visibility = View.GONE
            editWorkLocation.visibility = View.VISIBLE
        } else {
            LMUtils.setValueToView(
                workAddress,
                activityContext.resources.getString(R.string.add_work_location)
            )
            addWorkLocation.visibility = View.VISIBLE
            editWorkLocation.visibility = View.GONE
        }

        // The recent list is shown only for a non-empty list; a null or empty one hides it.
        if (address.recents != null) {
            recentLocations = address.recents!!
            if (recentLocations!!.isNotEmpty()) {
                val recentLocationsAdapter =
                    LMRecentLocationsAdapter(
                        recentLocations!!,
                        this
                    )
                recentSearchList.adapter = recentLocationsAdapter
                recentLocationsAdapter.setListener(this)
                recentSearchList.visibility = View.VISIBLE
            } else {
                recentSearchList.visibility = View.GONE
            }
        } else {
            recentSearchList.visibility = View.GONE
        }

        // The home and work section is made visible whatever the response held.
        workHomeLayout.visibility = View.VISIBLE
    }

    /**
     * Cancelling the previous call keeps an older, slower response from overwriting newer
     * predictions; Retrofit reports the cancelled call to onFailure, which only logs.
     */
    private fun searchPlaces(location: String) {
        placesCall?.cancel()
        var coordinates = ""
        // Latitude 12.97 and longitude 77.59 give "12.97,77.59"; without a current location an
        // empty string is sent.
        if (currentLocation != null) coordinates = "${currentLocation!!.latitude},${currentLocation!!.longitude}"
        placesCall = LMRetrofitClient.createPlacesClient(activityContext)
            .getPlacesSortByLocation(
                location, coordinates, "1500", "YOUR_GOOGLE_PLACES_API_KEY",
                    LMUserAuthPreference.getLanguageCode(activityContext)
            )
        placesCall?.enqueue(object : Callback<LMPlacesResponse> {
            override fun onFailure(call: Call<LMPlacesResponse>, t: Throwable) {
                LMLog.logError("data", "onFailure: ")
            }

            override fun onResponse(call: Call<LMPlacesResponse>, response: Response<LMPlacesResponse>) {
                val responseData = response.body()
                if (responseData != null) {
                    // Only an "OK" status (any case) fills the list. Other statuses empty it.
                    if (responseData.status.equals("OK", true)) {
                        // An OK status with null predictions leaves the previous list in place.
                        if (responseData.predictions != null) {
                            searchAdapter!!.setArrData(responseData.predictions!!)
                        }
                    } else searchAdapter!!.setArrData(ArrayList())
                } else {
                    // A null body shows the generic error and leaves the list as it was.
                    showToast(resources.getString(R.string.error_api_message), 1)
                }
            }

        })
    }
}
