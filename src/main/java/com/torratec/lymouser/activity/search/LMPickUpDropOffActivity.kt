/*
 * Lets the user build an ordered list of trip stops (a first stop, optional via points and a last
 * stop) held in pickUpDropOffMap keyed by position, and hands it back to the caller. The map
 * arrives in the "SEARCH_LOCATION" extra and is shown through a ListView adapter. It is changed by
 * tapping saved home or work, search predictions or favourites, and by results from map,
 * favourites and location-search screens started for result. Saved home, work and recent addresses
 * are fetched when the screen is created and fetched again after each successful add or edit. Done
 * removes placeholder entries and returns the map with RESULT_OK.
 */
package com.torratec.lymouser.activity.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.favorite.LMFavoritesActivity
import com.torratec.lymouser.adapter.LMPlaceSearchAdapter
import com.torratec.lymouser.adapter.search.LMPickUpDropOffLocationAdapter
import com.torratec.lymouser.adapter.search.LMRecentLocationsAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.address.LMAddAddressRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMPlacesResponse
import com.torratec.lymouser.api.response.Prediction
import com.torratec.lymouser.api.response.address.LMAddressResponse
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMSavedAddressModel
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.StringUtils

/**
 * The activity is the listener for its own views, for the stop-list adapter's row actions, for the
 * search adapter's item and favourite clicks and for the recent-list adapter's clicks, so every
 * user action ends up in one of this class's methods.
 */
class LMPickUpDropOffActivity : LMBaseActivity(), View.OnClickListener, LMPickUpDropOffLocationAdapter.LocationClickListener, LMPlaceSearchAdapter.OnFavoriteClickListener, LMPlaceSearchAdapter.OnItemClickListener, LMRecentLocationsAdapter.ItemClickListener {

    /**
     * Created in setupLists and null before it, which is why refreshLocationList reaches it with a
     * safe call when readIntentExtras runs first.
     */
    var locationAdapter: LMPickUpDropOffLocationAdapter? = null
    /**
     * Set only when fetchSavedAddresses returns a home entry; while null, tapping the home row
     * does nothing.
     */
    var home: LMAddressResponse.Home? = null
    /**
     * Set only when fetchSavedAddresses returns a work entry; while null, tapping the work row
     * does nothing.
     */
    var work: LMAddressResponse.Work? = null
    /**
     * Passed to the location-search screens as "RECENT_LIST"; it stays null until the first
     * successful fetch returns recents.
     */
    var recentLocations: ArrayList<LMSavedAddressModel>? = null
    lateinit var searchAdapter: LMPlaceSearchAdapter
    /**
     * The places request most recently started; each new search cancels it before replacing it, so
     * a slower earlier reply cannot overwrite newer results.
     */
    private var placesCall: Call<LMPlacesResponse>? = null
    /**
     * Written by the add and edit taps before their search screen opens, and read when the result
     * comes back (request codes 1004 and 1007) to decide between home and work.
     */
    var isHomeSelected = false
    /**
     * Used as the location bias for place searches and forwarded to the favourites and search
     * screens; it stays null when the caller sent none.
     */
    var currentLocation: LMLocation? = null
    /**
     * Key of the stop whose add action was tapped; the 1005 result writes the chosen place back
     * under this key.
     */
    var editPosition = 0
    /**
     * Height measured while the stop list held exactly five entries; 0 until that has happened,
     * and then used to cap the list once it grows past five.
     */
    var listHeight = 0

    /**
     * Keys are positions: key 0 is the first stop and key size-1 the last. Several methods write
     * to size-1, so they rely on the keys running from 0 without gaps.
     */
    var pickUpDropOffMap: HashMap<Int, LMLocation>? = HashMap()
    /**
     * Shared by every fetchSavedAddresses call; the session id is refreshed on each call.
     */
    var baseRequest = LMBaseRequest()

    /**
     * readIntentExtras must run before setupLists, which dereferences pickUpDropOffMap to fill the
     * adapter. The address fetch runs last and fills the home, work and recent sections
     * asynchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lm_search_pick_drop)
        readIntentExtras()
        setupLists()
        bindClickListeners()
        fetchSavedAddresses()
    }


    /**
     * All these views route to onClick, which tells them apart by id.
     */
    fun bindClickListeners() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.homeLocationLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.workLocationLayout).setOnClickListener(this)
        findViewById<LMGothamRoundedMediumTextView>(R.id.searchDone).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.chooseFromFavLayout).setOnClickListener(this)
        findViewById<ImageView>(R.id.editWorkLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.editHomeLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.addHomeLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.addWorkLocation).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.chooseFromMapLayout).setOnClickListener(this)
    }

    /**
     * Replaces the empty default map with the caller's map when one is sent, then refreshes the
     * list unless it is only a first stop plus the "add destination" placeholder.
     */
    fun readIntentExtras() {
        if (intent.getSerializableExtra("SEARCH_LOCATION") != null) {
            pickUpDropOffMap = intent.getSerializableExtra("SEARCH_LOCATION") as HashMap<Int, LMLocation>
            val locationMap = pickUpDropOffMap
            if (locationMap != null) {
                // Example: {0: A, 1: "Add destination"} has size 2 and a placeholder address, so
                // no refresh; {0: A, 1: B} or any map whose size is not 2 is refreshed.
                if (locationMap.size != 2) {
                    refreshLocationList()
                } else {
                    // With two entries, key 1 is expected to be present.
                    val pickUpDropOffLocation = locationMap[1]!!
                    if (!StringUtils.equals(pickUpDropOffLocation.address, resources.getString(R.string.add_destination), true)) {
                        refreshLocationList()
                    }
                }
            }
        }
        // Kept only when sent; otherwise currentLocation stays null and searches run without a
        // location bias.
        if (intent.getSerializableExtra("CURRENT_LOCATION") != null) {
            currentLocation = intent.getSerializableExtra("CURRENT_LOCATION") as LMLocation
        }
    }

    /**
     * The stop list is a ListView; search results and recents are vertical RecyclerViews. The
     * recent list gets its adapter later, in bindAddresses, so only its layout, scrolling and
     * spacing are set here.
     */
    fun setupLists() {
        locationAdapter = LMPickUpDropOffLocationAdapter(activityContext)
        // Fills the adapter from the map as it stands after readIntentExtras.
        locationAdapter!!.setLocationList(LMUtils.getPlaceList(pickUpDropOffMap!!))
        findViewById<ListView>(R.id.pickUpDropOffList).adapter = locationAdapter
        locationAdapter!!.setLocationClickListner(this)

        // Starts with no data; searchPlaces supplies predictions later.
        searchAdapter = LMPlaceSearchAdapter(null)
        searchAdapter.onItemClickListener = this
        val llm = LinearLayoutManager(activityContext)
        llm.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.searchList).layoutManager = llm
        findViewById<RecyclerView>(R.id.searchList).adapter = searchAdapter
        searchAdapter.onFavoriteClickListener = this
        searchAdapter.onItemClickListener = this
        val llm1 = LinearLayoutManager(this)
        llm1.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recentSearchList).layoutManager = llm1
        // Keeps the recent list out of nested scrolling, so it does not scroll on its own inside
        // its parent.
        ViewCompat.setNestedScrollingEnabled(findViewById(R.id.recentSearchList), false)
        findViewById<RecyclerView>(R.id.recentSearchList).addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(this,R.dimen.margin_medium)))
    }

    /**
     * Passes the map through LMUtils.getPinAddedMap, pushes it to the adapter, then sizes the list
     * after the next layout pass and refreshes which sections are visible.
     */
    fun refreshLocationList() {
        pickUpDropOffMap = LMUtils.getPinAddedMap(pickUpDropOffMap, this)
        locationAdapter?.setLocationList(LMUtils.getPlaceList(pickUpDropOffMap!!))
        // Posting to the view defers the work until after layout, so measuredHeight holds the real
        // height rather than 0.
        findViewById<ListView>(R.id.pickUpDropOffList).post {
            // Remember the list height at five entries so longer lists keep that height and scroll
            if (pickUpDropOffMap!!.size == 5) {
                listHeight = findViewById<ListView>(R.id.pickUpDropOffList).measuredHeight
            }
            // Example: at five stops the height is recorded (say 400 px) and the list wraps its
            // content; at six stops the height is fixed at 400 px and the extra rows scroll. If
            // the list goes past five without ever being measured at five, listHeight is 0 and it
            // wraps its content.
            if (pickUpDropOffMap!!.size > 5) {
                if (listHeight > 0) {
                    val params = findViewById<ListView>(R.id.pickUpDropOffList).layoutParams
                    params.height = listHeight
                    findViewById<ListView>(R.id.pickUpDropOffList).layoutParams = params
                    findViewById<ListView>(R.id.pickUpDropOffList).requestLayout()
                } else {
                    val params = findViewById<ListView>(R.id.pickUpDropOffList).layoutParams
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    findViewById<ListView>(R.id.pickUpDropOffList).layoutParams = params
                    findViewById<ListView>(R.id.pickUpDropOffList).requestLayout()
                }
            } else {
                val params = findViewById<ListView>(R.id.pickUpDropOffList).layoutParams
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                findViewById<ListView>(R.id.pickUpDropOffList).layoutParams = params
                findViewById<ListView>(R.id.pickUpDropOffList).requestLayout()
            }
        }
        // With more than five stops the list is scrolled back to its top.
        if (pickUpDropOffMap!!.size > 5) {
            findViewById<ListView>(R.id.pickUpDropOffList).scrollTo(0, 0)
        }

        updateSectionVisibility()
    }

    /**
     * Add and edit taps set isHomeSelected first, because the search result comes back later and
     * is read against that flag.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // Add icons open the search under request code 1004, which creates a saved address.
            // Edit icons use 1007, which updates the existing one. Both pass true for
            // IS_WORK_HOME; home versus work is carried only by isHomeSelected.
            R.id.addWorkLocation -> {
                isHomeSelected = false
                openHomeWorkSearch(true)
            }
            R.id.addHomeLocation -> {
                isHomeSelected = true
                openHomeWorkSearch(true)
            }
            // Puts the saved home into the last slot; it has no effect until home has been
            // fetched.
            R.id.homeLocationLayout -> {
                addHomeToList()
            }
            R.id.workLocationLayout -> {
                addWorkToList()
            }
            R.id.searchDone -> {
                searchDone()
            }
            R.id.chooseFromMapLayout -> {
                //Open Map
                openMapPicker()
            }
            R.id.chooseFromFavLayout -> {
                //Open Favorite Locations
                openFavorites()
            }
            R.id.editWorkLocation -> {
                isHomeSelected = false
                openHomeWorkSearchForEdit(true)
            }
            R.id.editHomeLocation -> {
                isHomeSelected = true
                openHomeWorkSearchForEdit(true)
            }
            R.id.backButton -> {
                finish()
            }
        }
    }

    /**
     * Overwrites the last key. Example: with keys 0 to 2, key 2 is replaced. The map must not be
     * empty, or the write goes to key -1.
     */
    fun setAddressData(selectedLocation: LMLocation) {
        pickUpDropOffMap!![pickUpDropOffMap!!.size - 1] = selectedLocation
        refreshLocationList()
    }

    /**
     * Removes every entry whose address matches the "add destination" text (ignoring case). The
     * entries are removed through the iterator, because removing from a HashMap while iterating
     * any other way throws ConcurrentModificationException.
     */
    fun searchDone() {
        var selectedLocations = pickUpDropOffMap!!.iterator()
        while (selectedLocations.hasNext()) {
            val entry = selectedLocations.next()      // Use the iterator to access the key and value
            val addDestination = activityContext.resources.getString(R.string.add_destination)
            // Every entry must carry an address here, or this dereference throws.
            val address = entry.value.address!!
            if (StringUtils.equals(addDestination, address, true)) {
                selectedLocations.remove()
            }
        }
        // The filtered map goes through LMUtils.reArrangeMap before being returned. Example: {0:
        // A, 1: "Add destination"} becomes {0: A} before that call.
        pickUpDropOffMap = LMUtils.reArrangeMap(pickUpDropOffMap)
        val resultIntent = Intent()
        // Returned under the same extra key the caller used to send the map in.
        resultIntent.putExtra("SEARCH_LOCATION", pickUpDropOffMap)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * The chosen point comes back under request code 1001 and replaces the last stop.
     */
    fun openMapPicker() {
        var intent = Intent(activityContext, LMContainerActivity::class.java)
        intent.putExtra("FRAGMENT_ID", 5)
        intent.putExtra("FRAGMENT_NAME", resources.getString(R.string.choose_from_map))
        activityContext.startActivityForResult(intent, 1001)
    }

    /**
     * The chosen favourite comes back under request code 1006 and replaces the last stop;
     * FROM_SEARCH and the current location go along with the request.
     */
    fun openFavorites() {
        var intent = Intent(this, LMFavoritesActivity::class.java)
        intent.putExtra("FROM_SEARCH", true)
        intent.putExtra("CURRENT_LOCATION", currentLocation)
        startActivityForResult(intent, 1006)
    }


    /**
     * Acts only when the map holds exactly two stops; for any other size the sections keep their
     * current visibility. When the second stop's name is the placeholder, home/work and recents
     * are shown and the tip is hidden; otherwise the reverse.
     */
    fun updateSectionVisibility() {
        if (pickUpDropOffMap!!.size == 2) {
            var pickUpDropOffLocation = pickUpDropOffMap!!.get(1)
            if (pickUpDropOffLocation != null) {
                // This compares name, while readIntentExtras compares address; deleteLocation sets
                // both fields to the placeholder text, so either test recognises it.
                if (StringUtils.equals(pickUpDropOffLocation.name, resources.getString(R.string.add_destination), true)) {
                    findViewById<LinearLayout>(R.id.workHomeLayout).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recentSearchList).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.didYouKnowLayout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.workHomeLayout).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recentSearchList).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.didYouKnowLayout).visibility = View.VISIBLE
                    LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.didYouKnowText), "You can change the pickup and drop off by clicking on the locations")
                }
            }
        }
    }

    /**
     * Ignores a null location. Uses the address, or the name if the address is null, and sends the
     * given label as both type and name. requestDidStart is matched by requestDidFinish in both
     * callbacks.
     */
    fun saveLocation(location: LMLocation?, name: String) {
        if (location != null) {
            val baseRequest = LMAddAddressRequest()
            baseRequest.sessionId = LMPreference.getSessionId(activityContext)
            if (location.address != null) {
                baseRequest.address = location.address
            } else {
                baseRequest.address = location.name
            }
            baseRequest.latitude = location.latitude
            baseRequest.longitude = location.longitude
            baseRequest.city = location.city
            baseRequest.type = name
            baseRequest.name = name
            requestDidStart()
            val apiInterface = LMRetrofitClient.create(activityContext)
            apiInterface.addAddress(baseRequest).enqueue(object : Callback<LMBaseResponse> {
                override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                    requestDidFinish()
                    val responseBody = response.body()
                    if (responseBody != null) {
                        // Status 10000 shows the server message in toast style 2 and fetches
                        // again, so the new address appears in the home/work rows. Status 30000
                        // shows the message and logs out. Any other status shows the message, and
                        // a missing body shows the generic API error.
                        if (responseBody.statusCode != null && 10000 == responseBody.statusCode) {
                            showToast(responseBody.message, 2)
                            fetchSavedAddresses()
                        } else if (responseBody.statusCode != null && 30000 == responseBody.statusCode) {
                            val temp = responseBody.message!!
                            showToast(temp, 1)
                            logout()
                        } else {
                            showToast(responseBody.message, 1)
                        }
                    } else {
                        showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                    }
                }

                override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(t.localizedMessage, 1)
                }
            })

        }

    }

    /**
     * Sends the shared request with the current session id. On status 10000 the address block is
     * bound to the screen; 30000 logs out; other statuses and failures only show a toast.
     */
    fun fetchSavedAddresses() {
        baseRequest.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart()
        val apiInterface = LMRetrofitClient.create(activityContext)
        apiInterface.fetchAddress(baseRequest)
            .enqueue(object : Callback<LMAddressResponse> {
                override fun onResponse(call: Call<LMAddressResponse>, response: Response<LMAddressResponse>) {
                    requestDidFinish()
                    val responseBody = response.body()
                    if (responseBody != null) {
                        if (responseBody.statusCode != null && 10000 == responseBody.statusCode) {
                            // A success response is expected to carry an address block.
                            bindAddresses(responseBody.address!!)
                        } else if (responseBody.statusCode != null && 30000 == responseBody.statusCode) {
                            val temp = responseBody.message
                            showToast(temp, 1)
                            logout()
                        } else {
                            showToast(responseBody.message, 1)
                        }
                        if (responseBody.statusCode != null) {
                            responseBody.statusCode
                        }
                    } else {
                        showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                    }
                }

                override fun onFailure(call: Call<LMAddressResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(t.localizedMessage, 1)
                }
            })
    }

    /**
     * For home and for work, either shows the saved address with the edit icon, or the "add"
     * prompt with the add icon; exactly one of the two icons is visible per row.
     */
    fun bindAddresses(addresses: LMAddressResponse.LMAddress){
        if(addresses.home != null){
            home = addresses.home
            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.homeAddress),  home!!.address)
            findViewById<ImageView>(R.id.editHomeLocation).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.addHomeLocation).visibility = View.GONE

        }else{
            var addHs = activityContext.resources.getString(R.string.add_home_location)
            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.homeAddress),  addHs)
            findViewById<ImageView>(R.id.addHomeLocation).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.editHomeLocation).visibility = View.GONE
        }
        if(addresses.work != null){
            work = addresses.work
            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.workAddress),  work!!.address)
            findViewById<ImageView>(R.id.addWorkLocation).visibility = View.GONE
            findViewById<ImageView>(R.id.editWorkLocation).visibility = View.VISIBLE
        }else{
            var addWork = activityContext.resources.getString(R.string.add_work_location)
            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.workAddress),  addWork)
            findViewById<ImageView>(R.id.addWorkLocation).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.editWorkLocation).visibility = View.GONE
        }
        // The recent list gets a new adapter only when recents are present; otherwise any earlier
        // adapter stays.
        if(addresses.recents != null){
            recentLocations = addresses.recents
            var adapter = LMRecentLocationsAdapter(recentLocations as ArrayList<LMSavedAddressModel>, this)
            findViewById<RecyclerView>(R.id.recentSearchList).adapter = adapter
            adapter.setListener(this)
        }
        // Both sections are shown once the address block has been bound.
        findViewById<LinearLayout>(R.id.workHomeLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.mapRecentListLayout).visibility = View.VISIBLE
    }

    /**
     * Builds a stop labelled with the localized "home" string, using the saved coordinates, the
     * drop-off pin and type 2, and places it in the last slot. Example: {0: A, 1: "Add
     * destination"} becomes {0: A, 1: Home}, and the refresh then swaps the sections for the tip.
     */
    fun addHomeToList(){
        if(home != null){
            var location = LMLocation()
            location.name = activityContext.resources.getString(R.string.home)
            location.address = home!!.address
            location.longitude = home!!.longitude
            location.latitude = home!!.latitude
            location.pin = R.drawable.dropoff_icon_trip
            location.type = 2
            pickUpDropOffMap!!.set(pickUpDropOffMap!!.size-1,location)
            refreshLocationList()
        }
    }

    /**
     * Same as addHomeToList, using the saved work address and the "work" label.
     */
    fun addWorkToList(){
        if(work != null){
            var location = LMLocation()
            location.name = activityContext.resources.getString(R.string.work)
            location.address = work!!.address
            location.longitude = work!!.longitude
            location.latitude = work!!.latitude
            location.pin = R.drawable.dropoff_icon_trip
            location.type = 2
            pickUpDropOffMap!!.set(pickUpDropOffMap!!.size-1,location)
            refreshLocationList()
        }
    }

    /**
     * Removes the stop, then passes the map through reArrangeMap and getPinAddedMap. If only one
     * stop is left, the placeholder is put back at key 1 with both name and address set, so the
     * Done filter and the section test recognise it. Example: deleting key 1 from {0: A, 1: B}
     * gives {0: A, 1: "Add destination"}, and home/work and recents appear again.
     */
    override fun deleteLocation(position: Int) {
        pickUpDropOffMap!!.remove(position)
        pickUpDropOffMap = LMUtils.reArrangeMap(pickUpDropOffMap)
        pickUpDropOffMap = LMUtils.getPinAddedMap(pickUpDropOffMap, this)
        if (pickUpDropOffMap!!.size == 1) {
            val temp = LMLocation()
            temp.address = resources.getString(R.string.add_destination)
            temp.name = resources.getString(R.string.add_destination)
            temp.pin = R.drawable.dropoff_icon_trip
            pickUpDropOffMap!![1] = temp
        }
        locationAdapter?.setLocationList(LMUtils.getPlaceList(pickUpDropOffMap!!))

        updateSectionVisibility()
        // Goes back to wrap-content only at five stops or fewer; above five, the height set by
        // refreshLocationList stays.
        findViewById<ListView>(R.id.pickUpDropOffList).post {
            if (pickUpDropOffMap!!.size <= 5) {
                val params = findViewById<ListView>(R.id.pickUpDropOffList).layoutParams
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                findViewById<ListView>(R.id.pickUpDropOffList).layoutParams = params
                findViewById<ListView>(R.id.pickUpDropOffList).requestLayout()

            }
        }
    }

    /**
     * Remembers which row asked, then opens the search screen with home, work, recents and current
     * location. The result comes back under request code 1005 and is written to that row.
     */
    override fun addNewLocation(position: Int) {
        this.editPosition = position
        var intent = Intent(activityContext, LMSearchLocationsActivity::class.java)
        intent.putExtra("HOME_DATA",home)
        intent.putExtra("WORK_DATA",work)
        intent.putExtra("RECENT_LIST",recentLocations)
        intent.putExtra("CURRENT_LOCATION",currentLocation)
        startActivityForResult(intent, 1005)
    }

    /**
     * The favourite dialog gets the recent's name, or its address when the name is null.
     */
    override fun likeRecent(address: LMSavedAddressModel) {
        if(address.name != null){
            showFavoriteDialog(address.name)
        }else{
            showFavoriteDialog(address.address)
        }
    }

    /**
     * A non-empty query hides home/work and recents, shows the results list and searches. An empty
     * query restores the sections and hides the results.
     */
    override fun onSearchStarted(searchWord: String) {
        if (searchWord.length > 0) {
            findViewById<LinearLayout>(R.id.workHomeLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mapRecentListLayout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.searchList).visibility = View.VISIBLE
            searchPlaces(searchWord)
        } else {
            findViewById<LinearLayout>(R.id.workHomeLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.mapRecentListLayout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.searchList).visibility = View.GONE
        }
    }

    /**
     * The bias is "lat,lng" built from currentLocation (for example "12.97,77.59"), or an empty
     * string when there is none. The user's language code is sent along with the query.
     */
    fun searchPlaces(query: String) {
        val latlong = if (currentLocation != null) "${currentLocation!!.latitude}" + "," + "${currentLocation!!.longitude}" else ""
        LMRetrofitClient.createPlacesClient(activityContext)
            .getPlacesSortByLocation(query, latlong, "1500", "YOUR_GOOGLE_PLACES_API_KEY", LMUserAuthPreference.getLanguageCode(activityContext))
            .also { placesCall?.cancel(); placesCall = it }
            .enqueue(object : Callback<LMPlacesResponse> {
                // No loading indicator is used for place searches, so neither callback calls
                // requestDidFinish.
                override fun onResponse(call: Call<LMPlacesResponse>, response: Response<LMPlacesResponse>) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        // Any status other than "OK", compared case-insensitively, empties the
                        // list. Only a missing body shows an error.
                        if (StringUtils.equals(responseBody.status, "OK", true)) {
                            val predictions = responseBody.predictions
                            if (predictions != null) {
                                searchAdapter.setArrData(predictions)
                            }
                        } else searchAdapter.setArrData(ArrayList())
                    } else {
                        showToast(resources.getString(R.string.error_api_message), 1)
                    }
                }

                override fun onFailure(call: Call<LMPlacesResponse>, t: Throwable) {
                    // A cancelled call was replaced by a newer search, so its failure is dropped
                    // without a toast.
                    if (call.isCanceled) return
                    LMLog.logError("data", "onFailure: ")
                    LMUtils.showToastOnTop(this@LMPickUpDropOffActivity, t.localizedMessage, 1)
                }
            })
    }

    /**
     * The prediction must have a description; it is passed to getLocationFromAddress.
     */
    override fun onItemClick(prediction: Prediction) {
        getLocationFromAddress(null, prediction.description!!, false)
    }

    /**
     * Offers the prediction's description to the favourite dialog.
     */
    override fun onFavoriteClick(prediction: Prediction) {
        showFavoriteDialog(prediction.description)
    }

    /**
     * Looks up the favourite by its address, or by its name when the address is null.
     */
    override fun clickFavoriteAddress(address: LMSavedAddressModel) {
        val savedAddress = address.address
        if(savedAddress != null){
            getLocationFromAddress(null, savedAddress, false)
        }else{
            getLocationFromAddress(null, address.name, false)
        }
    }

    /**
     * Opens the search to pick a new home or work address (request code 1004).
     */
    fun openHomeWorkSearch(isHome: Boolean) {
        var intent = Intent(activityContext, LMSearchLocationsActivity::class.java)
        intent.putExtra("IS_WORK_HOME", isHome)
        intent.putExtra("RECENT_LIST",recentLocations)
        startActivityForResult(intent, 1004)
    }
    /**
     * Opens the same search screen as openHomeWorkSearch; only the request code differs (1007),
     * which routes the result to an edit instead of a create.
     */
    fun openHomeWorkSearchForEdit(isHome: Boolean) {
        var intent = Intent(activityContext, LMSearchLocationsActivity::class.java)
        intent.putExtra("IS_WORK_HOME", isHome)
        intent.putExtra("RECENT_LIST",recentLocations)
        startActivityForResult(intent, 1007)
    }

    /**
     * A disabled Done button is also drawn at half opacity.
     */
    fun enableDoneButton(isEnable: Boolean) {
        if (isEnable) {
            findViewById<LMGothamRoundedMediumTextView>(R.id.searchDone).isEnabled = true
            findViewById<LMGothamRoundedMediumTextView>(R.id.searchDone).alpha = 1f
        } else {
            findViewById<LMGothamRoundedMediumTextView>(R.id.searchDone).isEnabled = false
            findViewById<LMGothamRoundedMediumTextView>(R.id.searchDone).alpha = 0.5f
        }
    }

    /**
     * Only RESULT_OK results are handled; super is called for every result. Every branch except
     * 1007 casts the "SEARCH_LOCATION" extra to a non-null location, so those screens must return
     * one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK){
            when (requestCode) {
                // A location picked on the map replaces the last stop and gets the drop-off pin.
                1001 -> {
                    if(data != null){
                        var location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        location.pin = R.drawable.dropoff_icon_trip
                        location.type = 2
                        pickUpDropOffMap!!.set(pickUpDropOffMap!!.size-1,location)
                        refreshLocationList()
                    }
                }
                // Handled exactly like the map result: the favourite replaces the last stop.
                1006 -> {
                    if(data != null){
                        var location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        location.pin = R.drawable.dropoff_icon_trip
                        location.type = 2
                        pickUpDropOffMap!!.set(pickUpDropOffMap!!.size-1,location)
                        refreshLocationList()
                    }
                }
                // Creates the saved home or work address on the server; the stop list is not
                // changed.
                1004 -> {
                    if(data != null){
                        var location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        if(isHomeSelected){
                            saveLocation(location,"home")
                        }else{
                            saveLocation(location,"work")
                        }
                    }
                }
                // Writes the stop at the row chosen in addNewLocation and gives it the via-point
                // pin instead of the drop-off pin.
                1005 -> {
                    if(data != null){
                        var location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        location.pin = R.drawable.via_point
                        location.type = 2
                        pickUpDropOffMap!!.set(editPosition,location)
                        refreshLocationList()
                    }
                }
                // Builds an update for the existing saved address: same address fallback as
                // saveLocation, plus the id of the current home or work entry. That entry must
                // already have been fetched.
                1007 -> {
                    if(data != null){
                        var location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation?
                        if(location != null){
                            val baseRequest = LMAddAddressRequest()
                            baseRequest.sessionId = LMPreference.getSessionId(activityContext)
                            if (location.address != null) {
                                baseRequest.address = location.address
                            } else {
                                baseRequest.address = location.name
                            }
                            baseRequest.latitude = location.latitude
                            baseRequest.longitude = location.longitude
                            baseRequest.city = location.city
                            if(isHomeSelected) {
                                baseRequest.name = "home"
                                baseRequest.id = home!!.id
                            } else {
                                baseRequest.name = "work"
                                baseRequest.id = work!!.id
                            }
                            editAddress(baseRequest)
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Response handling matches saveLocation: status 10000 shows the message and fetches again,
     * 30000 logs out, other statuses show the message, and a missing body or failure shows an
     * error toast.
     */
    fun editAddress(baseRequest: LMAddAddressRequest?){
        requestDidStart()
        val apiInterface = LMRetrofitClient.create(activityContext)
        apiInterface.editAddress(baseRequest!!).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                val responseBody = response.body()
                if (responseBody != null) {
                    if (responseBody.statusCode != null && 10000 == responseBody.statusCode) {
                        showToast(responseBody.message, 2)
                        fetchSavedAddresses()
                    } else if (responseBody.statusCode != null && 30000 == responseBody.statusCode) {
                        val temp = responseBody.message!!
                        showToast(temp, 1)
                        logout()
                    } else {
                        showToast(responseBody.message, 1)
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }
        })
    }

}
