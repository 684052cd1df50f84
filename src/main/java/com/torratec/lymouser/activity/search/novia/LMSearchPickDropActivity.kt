/*
 * Lets the user choose a pick-up and a drop-off location and returns both to the calling screen.
 * onCreate reads the starting locations from the intent, builds the lists, listeners and text
 * fields, and then loads the saved home, work and recent addresses. Every way of choosing a place
 * ends in applyLocation: a typed search result, a saved or recent address, a favorite, a map point
 * or the current location. applyLocation stores the place under viewPosition (0 for pick-up,
 * anything else for drop-off), and the focus listeners keep that field pointed at the field that
 * last gained focus. searchDone closes the screen with RESULT_OK only when the map holds two
 * entries and neither still carries placeholder text.
 */
package com.torratec.lymouser.activity.search.novia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.model.LatLng
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.favorite.LMFavoritesActivity
import com.torratec.lymouser.activity.search.LMSearchLocationsActivity
import com.torratec.lymouser.adapter.LMPlaceSearchAdapter
import com.torratec.lymouser.adapter.hereplace.LMHerePlaceSearchAdapter
import com.torratec.lymouser.adapter.search.LMRecentLocationsAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.address.LMAddAddressRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMGeoCoderResponse
import com.torratec.lymouser.api.response.LMPlacesResponse
import com.torratec.lymouser.api.response.Prediction
import com.torratec.lymouser.api.response.address.LMAddressResponse
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMSavedAddressModel
import com.torratec.lymouser.utils.LMEtaEtdUpdate
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMThrottledSearch
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import kotlinx.android.synthetic.main.activity_search_location_no_via.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives item, favorite and heart clicks from the prediction adapter, the HERE result adapter
 * and the recent-address adapter, plus clicks on its own views.
 */
class LMSearchPickDropActivity : LMBaseActivity(), View.OnClickListener,
  LMPlaceSearchAdapter.OnFavoriteClickListener,
  LMPlaceSearchAdapter.OnItemClickListener,LMRecentLocationsAdapter.ItemClickListener,LMHerePlaceSearchAdapter.OnFavoriteClickListener,LMHerePlaceSearchAdapter.OnItemClickListener {

  /**
   * Keyed 0 for pick-up and 1 for drop-off. readIntentExtras may replace the whole map with the
   * caller's map, and searchDone needs exactly two entries.
   */
  private var selectedLocations: HashMap<Int, LMLocation> = HashMap()

  /**
   * Created in setupSearchLists with no data and filled by searchPlaces responses.
   */
  private var searchAdapter: LMPlaceSearchAdapter? = null
  private var searchHereAdapter: LMHerePlaceSearchAdapter? = null

  /**
   * Comes from the intent. It biases place search, is passed on to favorites and feeds the
   * current-location row, which does nothing while this is null.
   */
  private var currentLocation: LMLocation? = null

  /**
   * Held so that a newer search or a chosen location can cancel a request that has not finished
   * yet.
   */
  private var placesCall: Call<LMPlacesResponse>? = null
  private var herePlacesCall: Call<LMHerePlaceResponse>? = null

  /**
   * Starts from LOCATION_POSITION (default 0) and then follows focus. It decides which field a
   * chosen location fills.
   */
  private var viewPosition = 0

  /**
   * Reused by every fetchSavedAddresses call, and only its sessionId is refreshed.
   */
  private var baseRequest = LMBaseRequest()

  /**
   * Filled by bindAddressData. selectHome returns early while this is null, and the 1007 edit
   * result dereferences it with !!.
   */
  private var homeData: LMAddressResponse.Home? = null

  private var workData: LMAddressResponse.Work? = null

  private var recentLocations:ArrayList<LMSavedAddressModel>? = null

  /**
   * The add and edit pickers return only a location, so this flag, set just before launching them,
   * decides whether the result is saved as home or work.
   */
  private var homeSelected = false

  /**
   * Created in setupSearchLists. Without it, the delayed home/work selection is silently skipped.
   */
  private var handler: Handler? = null

  /**
   * Set just before applyLocation writes text into a field. The throttled search fired by that
   * text change then shows the recent panel instead of searching the chosen address, and clears
   * the flag.
   */
  private var suppressSearch = false

  /**
   * Stores the location for the current field and updates its text with the cursor at the end. For
   * pick-up it also cancels pending searches, so late results cannot reopen the list, and moves
   * focus to drop-off. A null location stores nothing but still reaches searchDone. Example:
   * pick-up is already in the map and the user picks drop-off, so the map size is 2 and searchDone
   * finishes.
   */
  private fun applyLocation(location: LMLocation?) {
    location?.let {
      suppressSearch = true
      if (viewPosition == 0) {
        selectedLocations[viewPosition] = it
        LMUtils.setValueToView(findViewById(R.id.pickUpLocation),
          it.address?:it.name)
        (findViewById(R.id.pickUpLocation) as LMGothamRoundedBookEditText).setSelection(
          LMUtils.getValueFromView(findViewById(R.id.pickUpLocation))?.length ?: 0
        )
        // A search started by the text typed before this choice could otherwise arrive afterwards
        // and replace the recent panel with a result list.
        placesCall?.cancel()
        herePlacesCall?.cancel()
        findViewById<LMGothamRoundedBookEditText>(R.id.dropOffLocation).requestFocus()
        showRecentView()
      } else {
        selectedLocations[viewPosition] = it
        LMUtils.setValueToView(findViewById(R.id.dropOffLocation),
          it.address?:it.name )
        (findViewById(R.id.dropOffLocation) as LMGothamRoundedBookEditText).setSelection(
          LMUtils.getValueFromView(findViewById(R.id.dropOffLocation))?.length ?: 0
        )

      }
    }
    // Runs after every choice, so the screen closes as soon as the second valid location arrives.
    searchDone()
  }

  override fun onFavoriteClick(prediction: Prediction) {
    showFavoriteDialog(prediction.description)
  }

  /**
   * Opens the map picker fragment inside the container screen. Its result comes back as request
   * 1001 and goes through applyLocation.
   */
  private fun openMapPicker() {
    val intent = Intent(activityContext,
      LMContainerActivity::class.java)
    intent.putExtra("FRAGMENT_ID",
      5)
    intent.putExtra("FRAGMENT_NAME",resources.getString(R.string.choose_from_map))
    activityContext.startActivityForResult(intent,
      1001)
  }

  /**
   * Status 10000 binds home, work and recents, and 30000 shows the message and logs out. Any other
   * status shows the server message, and a missing body shows the generic API error. The progress
   * indicator is ended in both callbacks.
   */
  private fun fetchSavedAddresses() {
    baseRequest.sessionId = LMPreference.getSessionId(activityContext)
    requestDidStart()
    val service = LMRetrofitClient.create(activityContext)
    service.fetchAddress(baseRequest)
      .enqueue(object : Callback<LMAddressResponse> {
        override fun onFailure(call: Call<LMAddressResponse>,
          t: Throwable) {
          requestDidFinish()
          showToast(t.localizedMessage,
            1)
        }

        override fun onResponse(call: Call<LMAddressResponse>,
          response: Response<LMAddressResponse>) {
          requestDidFinish()
          val body = response.body()
          if (body != null) {
            if (10000 == body.getStatusCode()) {
              bindAddressData(body.address!!)
            } else if (30000 == body.getStatusCode()) {
              showToast(body.getMessage(),
                1)
              logout()
            } else {
              showToast(body.getMessage(),
                1)
            }
          } else {
            showToast(activityContext.resources.getString(R.string.error_api_message),
              1)
          }
        }
      })

  }

  /**
   * Must run before any home/work tap or saved-address response: it creates the handler and gives
   * recentSearchList the layout manager that bindAddressData's adapter relies on.
   */
  fun setupSearchLists() {

    LMApplication.getInstance()?.tagScreenName("Search")

    handler = Handler()

    val searchLayoutManager = LinearLayoutManager(activityContext)
    searchLayoutManager.orientation = LinearLayoutManager.VERTICAL
    searchList.layoutManager = searchLayoutManager
    searchAdapter = LMPlaceSearchAdapter(null)
    searchList.adapter = searchAdapter
    searchAdapter?.onFavoriteClickListener = this
    searchAdapter?.onItemClickListener = this


    val savedLayoutManager = LinearLayoutManager(this)
    savedLayoutManager.orientation = LinearLayoutManager.VERTICAL
    recentSearchList.layoutManager = savedLayoutManager
    // Disables nested scrolling so the recent list scrolls with its parent layout rather than on
    // its own.
    ViewCompat.setNestedScrollingEnabled(recentSearchList, false)
    recentSearchList.addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(this,
      R.dimen.margin_medium)))


  }

  /**
   * The favorites screen receives the current location, and its choice returns as request 1006
   * through applyLocation.
   */
  private fun openFavorites() {
    val intent = Intent(this,
      LMFavoritesActivity::class.java)
    intent.putExtra("FROM_SEARCH",
      true)
    intent.putExtra("CURRENT_LOCATION",
      currentLocation)
    startActivityForResult(intent,
      1006)
  }

  /**
   * Prefills both fields from selectedLocations, then wires a throttled search to each field and
   * focuses the field given by viewPosition. Only drop-off is compared with its add_destination
   * placeholder, so a placeholder entry leaves that field empty.
   */
  fun setupInputs() {

    if (null != selectedLocations[0]) {
        LMUtils.setValueToView(findViewById(R.id.pickUpLocation),
          selectedLocations[0]!!.address?:selectedLocations[0]!!.name)
    }


    if (selectedLocations[1] != null) {

      if (!activityContext.resources.getString(R.string.add_destination).equals(
          selectedLocations[1]!!.address?:selectedLocations[1]!!.name,
          true)){
        LMUtils.setValueToView(findViewById(R.id.dropOffLocation),
          selectedLocations[1]!!.address?:selectedLocations[1]!!.name)
      }

    }

    // The delete icon shows whenever getValueFromView returns non-null for the field.
    if (LMUtils.getValueFromView(findViewById(R.id.pickUpLocation)) != null) {
      (findViewById(R.id.pickUpDelete) as ImageView).visibility = VISIBLE
    } else {
      (findViewById(R.id.pickUpDelete) as ImageView).visibility = INVISIBLE
    }

    if (LMUtils.getValueFromView(findViewById(R.id.dropOffLocation)) != null) {
      (findViewById(R.id.dropOffDelete) as ImageView).visibility = VISIBLE
    } else {
      (findViewById(R.id.dropOffDelete) as ImageView).visibility = INVISIBLE
    }

    // Three cases: a text change caused by applyLocation restores the recent panel, non-empty
    // input hides the saved panels and searches, and empty input brings the saved panels back and
    // hides the result list.
    LMThrottledSearch(this,
      object : LMThrottledSearch.Delegate {
        override fun onThrottledSearch(searchTerm: String) {
          if (suppressSearch) {
            // showRecentView also moves focus to drop-off, so a pick-up chosen from results leads
            // straight on to the drop-off field.
            showRecentView()
            (findViewById(R.id.pickUpDelete) as ImageView).visibility = VISIBLE
            suppressSearch = false
          } else if (searchTerm.isNotEmpty()) {
            workHomeLayout.visibility = GONE
            mapRecentListLayout.visibility = GONE
            searchList.visibility = VISIBLE
            (findViewById(R.id.pickUpDelete) as ImageView).visibility = VISIBLE

            searchPlaces(searchTerm)

          } else {
            (findViewById(R.id.pickUpDelete) as ImageView).visibility = INVISIBLE
            workHomeLayout.visibility = VISIBLE
            mapRecentListLayout.visibility = VISIBLE
            searchList.visibility = GONE
          }
        }
      })
      .attachTo(pickUpLocation)


    // Same three cases as the pick-up field. Both fields share one result list and one
    // suppressSearch flag.
    LMThrottledSearch(this,
      object : LMThrottledSearch.Delegate {
        override fun onThrottledSearch(searchTerm: String) {
          if (suppressSearch) {
            showRecentView()
            (findViewById(R.id.dropOffDelete) as ImageView).visibility = VISIBLE
            suppressSearch = false
          } else if (searchTerm.isNotEmpty()) {
            workHomeLayout.visibility = GONE
            mapRecentListLayout.visibility = GONE
            searchList.visibility = VISIBLE
            (findViewById(R.id.dropOffDelete) as ImageView).visibility = VISIBLE

            searchPlaces(searchTerm)

          } else {
            (findViewById(R.id.dropOffDelete) as ImageView).visibility = INVISIBLE
            workHomeLayout.visibility = VISIBLE
            mapRecentListLayout.visibility = VISIBLE
            searchList.visibility = GONE
          }
        }
      })
      .attachTo(dropOffLocation)


    // setupFocusListeners is attached only after this in onCreate, so this focus request leaves
    // viewPosition unchanged, and viewPosition already names this field.
    if (viewPosition != 0) {
      dropOffLocation.isFocusable = true
      dropOffLocation.requestFocus()
      (findViewById(R.id.dropOffLocation) as LMGothamRoundedBookEditText).setSelection(
        LMUtils.getValueFromView(dropOffLocation)?.length ?: 0
      )
    } else {
      pickUpLocation.isFocusable = true
      pickUpLocation.requestFocus()
      (findViewById(R.id.pickUpLocation) as LMGothamRoundedBookEditText).setSelection(
        LMUtils.getValueFromView(pickUpLocation)?.length ?: 0
      )
    }


    // Returning false lets the text field handle the touch as usual (focus, cursor). A blank field
    // only brings back the saved/recent panel first.
    pickUpLocation.setOnTouchListener(object : View.OnTouchListener {
      override fun onTouch(v: View, m: MotionEvent): Boolean {
        val drop = findViewById<LMGothamRoundedBookEditText>(R.id.pickUpLocation)
        val location = drop.text.toString()
        if (location.isBlank()) {
          showPickUpSearch()
        }
        return false
      }
    })

    dropOffLocation.setOnTouchListener(object : View.OnTouchListener {
      override fun onTouch(v: View, m: MotionEvent): Boolean {
        val drop = findViewById<LMGothamRoundedBookEditText>(R.id.dropOffLocation)
        val location = drop.text.toString()
        if (location.isBlank()) {
          showRecentView()
        }
        return false
      }
    })


  }

  /**
   * Restores the saved and recent panel, hides the result list and focuses drop-off with the
   * cursor at the end. Once the focus listener is attached, this focus sets viewPosition to 1.
   */
  private fun showRecentView() {
    (findViewById(R.id.dropOffDelete) as ImageView).visibility = INVISIBLE
    workHomeLayout.visibility = VISIBLE
    mapRecentListLayout.visibility = VISIBLE
    searchList.visibility = GONE
    dropOffLocation.isFocusable = true
    dropOffLocation.requestFocus()
    (findViewById(R.id.dropOffLocation) as LMGothamRoundedBookEditText).setSelection(
      LMUtils.getValueFromView(dropOffLocation)?.length ?: 0
    )
  }

  /**
   * Same as showRecentView but for the pick-up field. When the focus listener is attached, this
   * sets viewPosition to 0.
   */
  private fun showPickUpSearch() {
    (findViewById(R.id.pickUpDelete) as ImageView).visibility = INVISIBLE
    workHomeLayout.visibility = VISIBLE
    mapRecentListLayout.visibility = VISIBLE
    searchList.visibility = GONE
    pickUpLocation.isFocusable = true
    pickUpLocation.requestFocus()
    (findViewById<LMGothamRoundedBookEditText>(R.id.pickUpLocation)).setSelection(
      LMUtils.getValueFromView(pickUpLocation)?.length ?: 0
    )
  }

  /**
   * A missing SEARCH_LOCATION keeps the empty map, and a missing LOCATION_POSITION starts on
   * pick-up.
   */
  fun readIntentExtras() {
    if (intent.getSerializableExtra("SEARCH_LOCATION") !=
      null) {
      selectedLocations = intent.getSerializableExtra("SEARCH_LOCATION") as HashMap<Int,
          LMLocation>
    }
    if (intent.getSerializableExtra("CURRENT_LOCATION") != null) {
      currentLocation =
          intent.getSerializableExtra("CURRENT_LOCATION") as LMLocation
    }
    viewPosition =
        intent.getIntExtra("LOCATION_POSITION",
          0)
  }

  /**
   * Acts only on RESULT_OK. 1001 (map) and 1006 (favorites) fill the current field. 1004 adds a
   * home or work address, and 1007 edits the existing one, using its server id. homeSelected
   * chooses home or work in both cases.
   */
  override fun onActivityResult(requestCode: Int,
    resultCode: Int,
    data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      when (requestCode) {
        1001 -> {
          data?.let {
            applyLocation(it.getSerializableExtra("SEARCH_LOCATION") as LMLocation) }
        }
        1006 -> {
          data?.let {
            applyLocation(it.getSerializableExtra("SEARCH_LOCATION") as LMLocation) }
        }
        1004 ->{
          data?.let {
            val location = it.getSerializableExtra("SEARCH_LOCATION") as LMLocation
            if (homeSelected){
              saveAddressLocation(location,"home")
            }else{
              saveAddressLocation(location,"work")
            }
          }
        }
        1007 ->{
          data?.let {
            // This branch casts to a nullable type, so a result without a location is skipped
            // here.
            val location = it.getSerializableExtra("SEARCH_LOCATION") as LMLocation?
            location?.let {
              // This local request shadows the baseRequest field, so the shared fetch request is
              // not touched.
              val baseRequest = LMAddAddressRequest()
              baseRequest.sessionId = LMPreference.getSessionId(activityContext)
              baseRequest.address = it.address?:it.name
              baseRequest.latitude = it.latitude
              baseRequest.longitude = it.longitude
              baseRequest.city = it.city
              if (homeSelected){
                baseRequest.name = "home"
                baseRequest.id = homeData!!.id
              }else{
                baseRequest.name = "work"
                baseRequest.id = workData!!.id
              }
              editAddress(baseRequest)
            }
          }
        }
      }
    }
    super.onActivityResult(requestCode,
      resultCode,
      data)
  }


  /**
   * Closes without setting a result, using the same slide-down animation as a completed search.
   */
  override fun onBackPressed() {
    finish()
    overridePendingTransition(R.anim.slide_in_up,
      R.anim.slide_out_down)
  }

  /**
   * The clicked view is matched by identity against the layout's views.
   */
  override fun onClick(view: View?) {
    when (view) {
      backButton -> {
        onBackPressed()
      }
      workLocationLayout -> {
        selectWork()
      }
      homeLocationLayout -> {
        selectHome()
      }
      dropOffDelete -> {
        // Writes placeholder text into the existing entry instead of removing it. The map keeps
        // its size, and searchDone refuses to finish until the entry is replaced.
        selectedLocations[1]?.name = activityContext.resources.getString(R.string.add_destination)
        selectedLocations[1]?.address = activityContext.resources.getString(R.string.add_destination)
        LMUtils.setValueToView(findViewById(R.id.dropOffLocation),
          "")
      }
      pickUpDelete -> {
        // Same as the drop-off delete. Clearing the text then triggers the throttled search with
        // an empty term, which shows the saved panel again.
        selectedLocations[0]?.name = activityContext.resources.getString(R.string.add_pick_up)
        selectedLocations[0]?.address = activityContext.resources.getString(R.string.add_pick_up)
        LMUtils.setValueToView(findViewById(R.id.pickUpLocation),
          "")
      }
      chooseFromFavLayout -> {
        openFavorites()
      }
      // The add-home and add-work buttons open the same picker. Only homeSelected tells their
      // results apart.
      addHomeLocation ->{
        homeSelected = true
        openSavedAddressPicker(true)
      }
      addWorkLocation ->{
        homeSelected = false
        openSavedAddressPicker(true)
      }
      // Editing home or work differs from adding only in request code 1007, which makes
      // onActivityResult send an edit with the existing id.
      editHomeLocation ->{
        homeSelected = true
        openEditLocationSearch(true)
      }
      editWorkLocation ->{
        homeSelected = false
        openEditLocationSearch(true)
      }
      chooseFromMapLayout->{
        openMapPicker()
      }
      currentLocationLayout->{
        // The preference chooses between HERE reverse geocoding and the Google geocoder. A missing
        // coordinate falls back to 1.0. Nothing happens without a current location.
        if (currentLocation == null){
          return
        }
        if (LMPreference.isHere(activityContext)){
          lookupLocationFromLatLng(LatLng(currentLocation?.latitude?:1.0,(currentLocation?.longitude?:1.0)))
        }else{
          geocodeCoordinates(LatLng(currentLocation?.latitude?:1.0,(currentLocation?.longitude?:1.0)))
        }

      }
    }
  }

  /**
   * The order matters: the intent extras must be read before setupInputs prefills the fields, and
   * setupSearchLists must run before the saved-address fetch binds its adapter. Focus listeners
   * come last, so the initial focus keeps viewPosition from the intent.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search_location_no_via)
    readIntentExtras()
    setupSearchLists()
    setClickListeners()
    setupInputs()
    setupFocusListeners()
    fetchSavedAddresses()
  }

  override fun onDestroy() {
    // drop the delayed home/work selection still waiting on this handler
    handler?.removeCallbacksAndMessages(null)
    handler = null
    super.onDestroy()
  }

  /**
   * The dialog text joins the result's title and its address label with a comma.
   */
  override fun onFavoriteClick(result: LMHerePlaceResponse.HerePlaceResult) {
    showFavoriteDialog(result.title + "," +result.address?.label)
  }

  /**
   * The prediction text holds no coordinates, so it is resolved to a location by
   * getLocationFromAddress, with the prediction passed along.
   */
  override fun onItemClick(prediction: Prediction) {
    LMUtils.hideSoftKeyboard(this,
      window.decorView)
    getLocationFromAddress(null,prediction.description!!,false,prediction)
  }

  /**
   * A HERE result is turned into a location locally by LMUtils, with no further request, and then
   * takes the same path as any other choice.
   */
  override fun onItemClick(result: LMHerePlaceResponse.HerePlaceResult) {
    LMUtils.hideSoftKeyboard(this,
      window.decorView)
    (activityContext as LMSearchPickDropActivity).setAddressData(LMUtils.getLocationFromGeoCoderHere(result))
  }


  /**
   * Launches the location search screen in work/home mode with the recent addresses. The result
   * returns as request 1004, which adds a new address.
   */
  private fun openSavedAddressPicker(isWorkHome:Boolean){
    val intent = Intent(activityContext,
      LMSearchLocationsActivity::class.java)
    intent.putExtra("IS_WORK_HOME",
    isWorkHome)
    intent.putExtra("RECENT_LIST",recentLocations)
    startActivityForResult(intent,
      1004)
  }

  /**
   * Same screen as the add picker. Request 1007 makes onActivityResult edit the stored address
   * instead of adding one.
   */
  private fun openEditLocationSearch(isWorkHome:Boolean){
    val intent = Intent(activityContext,
      LMSearchLocationsActivity::class.java)
    intent.putExtra("IS_WORK_HOME",
      isWorkHome)
    intent.putExtra("RECENT_LIST",recentLocations)
    startActivityForResult(intent,
      1007)
  }

  /**
   * Uses the same status codes as fetchSavedAddresses. On success it shows the message with type 2
   * and reloads the saved addresses, so the home/work rows show the edit.
   */
  private fun editAddress(baseRequest: LMAddAddressRequest) {
    requestDidStart()
    val service = LMRetrofitClient.create(activityContext)
    service.editAddress(baseRequest)
      .enqueue(object : Callback<LMBaseResponse> {
        override fun onFailure(call: Call<LMBaseResponse>,
          t: Throwable) {
          requestDidFinish()
          showToast(t.localizedMessage,
            1)
        }

        override fun onResponse(call: Call<LMBaseResponse>,
          response: Response<LMBaseResponse>) {
          requestDidFinish()
          val body = response.body()
          if (body != null) {
            if (10000 == body.getStatusCode()) {
              showToast(body.getMessage(),
                2)
              fetchSavedAddresses()
            } else if (30000 == body.getStatusCode()) {
              showToast(body.getMessage()!!,
                1)
              logout()
            } else {
              showToast(body.getMessage(),
                1)
            }
          } else {
            showToast(activityContext.resources.getString(R.string.error_api_message),
              1)
          }
        }
      })
  }

  /**
   * Does nothing for a null location. The type ("home" or "work") is sent both as type and as
   * name. On success it reloads saved addresses so the row switches from add to edit.
   */
  private fun saveAddressLocation(selectedLocation: LMLocation?,
                                  type: String) {
    selectedLocation?.let {
      val baseRequest = LMAddAddressRequest()
      baseRequest.sessionId = LMPreference.getSessionId(activityContext)
      baseRequest.address = it.address?:it.name
      baseRequest.latitude = it.latitude
      baseRequest.longitude = it.longitude
      baseRequest.city = it.city
      baseRequest.type = type
      baseRequest.name = type
      requestDidStart()
      val service = LMRetrofitClient.create(activityContext)
      service.addAddress(baseRequest)
        .enqueue(object : Callback<LMBaseResponse> {
          override fun onFailure(call: Call<LMBaseResponse>,
            t: Throwable) {
            requestDidFinish()
            showToast(t.localizedMessage,
              1)
          }

          override fun onResponse(call: Call<LMBaseResponse>,
            response: Response<LMBaseResponse>) {
            requestDidFinish()
            val body = response.body()
            if (body != null) {
              if (10000 == body.getStatusCode()) {
                showToast(body.getMessage(),
                  2)
                fetchSavedAddresses()
              } else if (30000 == body.getStatusCode()) {
                showToast(body.getMessage()!!,
                  1)
                logout()
              } else {
                showToast(body.getMessage(),
                  1)
              }
            } else {
              showToast(activityContext.resources.getString(R.string.error_api_message),
                1)
            }
          }
        })
    }
  }

  /**
   * Each of home and work shows either its address with an edit button or the add placeholder with
   * an add button. Recents replace the list adapter only when present. Both panels are made
   * visible at the end, even if the user is mid-search.
   */
  private fun bindAddressData(data: LMAddressResponse.LMAddress) {
    if (data.home != null) {
      homeData = data.home!!
      LMUtils.setValueToView(homeAddress,data.home!!.address)
      editHomeLocation.visibility = VISIBLE
      addHomeLocation.visibility = GONE
    } else {
      LMUtils.setValueToView(homeAddress,
        activityContext.resources.getString(R.string.add_home_location))
      addHomeLocation.visibility = VISIBLE
      editHomeLocation.visibility = GONE
    }
    if (data.work != null) {
      workData = data.work!!
      LMUtils.setValueToView(workAddress,data.work!!.address)
      addWorkLocation.visibility = GONE
      editWorkLocation.visibility = VISIBLE
    } else {
      LMUtils.setValueToView(workAddress,
        activityContext.resources.getString(R.string.add_work_location))
      addWorkLocation.visibility = VISIBLE
      editWorkLocation.visibility = GONE
    }
    if (data.recents != null) {
      recentLocations = data.recents
      val recentLocationsAdapter = LMRecentLocationsAdapter(data.recents!!,this@LMSearchPickDropActivity)
      recentSearchList.adapter = recentLocationsAdapter
      recentLocationsAdapter.setListener(this)
    }
    workHomeLayout.visibility = VISIBLE
    mapRecentListLayout.visibility = VISIBLE
  }

  /**
   * The heart on a recent row opens the favorite dialog, with the address or, failing that, the
   * name.
   */
  override fun likeRecent(address: LMSavedAddressModel) {
    showFavoriteDialog(address.address?:address.name)
  }

  /**
   * A recent row holds only text, so it is resolved to coordinates through getLocationFromAddress,
   * without a prediction.
   */
  override fun clickFavoriteAddress(address: LMSavedAddressModel) {
    getLocationFromAddress(null,address.address?:address.name,false)
  }

  /**
   * Ignored until saved addresses have loaded. After a 500 ms delay it builds a type-2 location
   * from the work address and applies it to whichever field has focus. Example: with pick-up
   * focused, work becomes the pick-up and focus moves on to drop-off.
   */
  private fun  selectWork(){
    if (workData == null){
      return
    }
    requestDidStart()
    LMUtils.hideSoftKeyboard(this,
      window.decorView)
    handler?.postDelayed({
      requestDidFinish()
      // workData is checked again because the delayed block reads the field when it runs, not when
      // it was posted.
      if (workData != null) {
        val location = LMLocation()
        location.name = activityContext.resources.getString(R.string.work)
        location.address = workData?.address
        location.longitude = workData?.longitude
        location.latitude = workData?.latitude
        location.pin = R.drawable.dropoff_icon_trip
        location.type = 2
        applyLocation(location)
      }
    },500)
  }

  /**
   * Same flow as selectWork, using the saved home address and the home label.
   */
  private fun  selectHome(){
    if (homeData == null){
      return
    }
    requestDidStart()
    LMUtils.hideSoftKeyboard(this,
      window.decorView)
    handler?.postDelayed({
      requestDidFinish()
      if (homeData != null) {
        val location = LMLocation()
        location.name = activityContext.resources.getString(R.string.home)
        location.address = homeData?.address
        location.longitude = homeData?.longitude
        location.latitude = homeData?.latitude
        location.pin = R.drawable.dropoff_icon_trip
        location.type = 2
        applyLocation(location)
      }
    },500)
  }

  /**
   * Only gaining focus changes viewPosition. Losing it changes nothing, so the last focused field
   * decides where the next location goes.
   */
  fun setupFocusListeners() {
    pickUpLocation.onFocusChangeListener = object : View.OnFocusChangeListener {
      override fun onFocusChange(view: View?,
        hasFocus: Boolean) {
        if (hasFocus) {
          viewPosition = 0
        }
      }
    }

    dropOffLocation.onFocusChangeListener = object : View.OnFocusChangeListener {
      override fun onFocusChange(view: View?,
        hasFocus: Boolean) {
        if (hasFocus) {
          viewPosition = 1
        }
      }
    }

  }

  fun setClickListeners() {
    backButton.setOnClickListener(this)
    homeLocationLayout.setOnClickListener(this)
    workLocationLayout.setOnClickListener(this)
    chooseFromFavLayout.setOnClickListener(this)
    editWorkLocation.setOnClickListener(this)
    editHomeLocation.setOnClickListener(this)
    addHomeLocation.setOnClickListener(this)
    addWorkLocation.setOnClickListener(this)
    chooseFromMapLayout.setOnClickListener(this)
    dropOffDelete.setOnClickListener(this)
    pickUpDelete.setOnClickListener(this)
    currentLocationLayout.setOnClickListener(this)
  }

  /**
   * Public entry point to applyLocation, used by the HERE result click.
   */
  fun setAddressData(selectedLocation: LMLocation){
    applyLocation(selectedLocation)
  }
  /**
   * Reverse-geocodes through HERE by way of LMEtaEtdUpdate. A found location is applied like any
   * other choice, and errors are ignored without a message.
   */
  fun lookupLocationFromLatLng(latLng: LatLng) {
    val updateUserLocation = LMEtaEtdUpdate(this,
      updateLocationListener = object : LMEtaEtdUpdate.UpdateLocationListener {

        override fun updateLocation(location: LMLocation?) {
          applyLocation(location)
        }


        override fun onError() {

        }
      })
    updateUserLocation.getGeoCoderAddressFromHere(latLng)
  }

  /**
   * Sends the coordinates as "lat,lng", for example 12.5 and 77.6 become "12.5,77.6". Only the
   * first result is applied. No results or a failure only ends the progress indicator.
   */
  private fun geocodeCoordinates(latLng: LatLng) {
    requestDidStart()
    LMRetrofitClient.createPlacesClient(activityContext)
      .getGeoCodeFromLocation(
        String.format("%s,%s",
          latLng.latitude,
          latLng.longitude),
        true,
        "YOUR_GOOGLE_API_KEY"
      )
      .enqueue(object : Callback<LMGeoCoderResponse> {
        override fun onResponse(call: Call<LMGeoCoderResponse>,
          response: Response<LMGeoCoderResponse>) {
          requestDidFinish()
          val body = response.body()
          if (body != null && body.getResults() != null && body.getResults()!!.isNotEmpty()) {
            val geoCoderResult = body.getResults()!![0]
            val location = LMUtils.getLocationFromGeoCoder(geoCoderResult,
              latLng)
            applyLocation(location)
          }
        }

        override fun onFailure(call: Call<LMGeoCoderResponse>,
          t: Throwable) {
          requestDidFinish()
        }
      })
  }

  /**
   * With fewer than two entries it does nothing, so the screen stays open for the other field.
   * Only each entry's address is checked against the two placeholders, not its name. Example:
   * after the drop-off delete, entry 1 holds the add_destination text, so the loop returns early.
   */
  fun searchDone() {
    if (selectedLocations.size == 2) {
      // both entries must hold a real address, not the placeholder text
      for ((_, value) in selectedLocations) {
        if (activityContext.resources.getString(R.string.add_destination).equals(
            value.address,
            true) ||
          activityContext.resources.getString(R.string.add_pick_up).equals(
            value.address,
            true)) {
          return
        }
      }
      // The map handed back to the caller is whatever reArrangeMap returns.
      selectedLocations = LMUtils.reArrangeMap(selectedLocations)
      val returnIntent = Intent()
      returnIntent.putExtra("SEARCH_LOCATION",
        selectedLocations)
      setResult(Activity.RESULT_OK,
        returnIntent)
      finish()
      overridePendingTransition(R.anim.slide_in_up,
        R.anim.slide_out_down)
    }
  }

  /**
   * Biases the query toward the current location with a radius of "1500", or sends an empty
   * location when none is known, together with the user's language code.
   */
  private fun searchPlaces(term: String) {
    var location = ""
    location = if (null != currentLocation) {
      String.format("%s,%s",
        currentLocation!!.latitude,
        currentLocation!!.longitude)
    } else {
      ""
    }

    // Kept in a field so applyLocation or the next search can cancel it.
    placesCall?.cancel()
    placesCall = LMRetrofitClient.createPlacesClient(activityContext)
        .getPlacesSortByLocation(term,
          location,
          "1500",
          "YOUR_GOOGLE_API_KEY",
          LMUserAuthPreference.getLanguageCode(activityContext))

    placesCall!!.enqueue(object : Callback<LMPlacesResponse> {
      override fun onResponse(call: Call<LMPlacesResponse>,
          response: Response<LMPlacesResponse>) {
        if (response.body() != null) {
          // A body whose status is not "OK" empties the list without a message. Only a missing
          // body shows a toast.
          if (response.body()!!.status.equals(
              "OK",
              true)) {
            // A null predictions list leaves the earlier results on screen.
            if (null != response.body()!!.predictions) {
              searchAdapter?.setArrData(response.body()!!.predictions!!)
            }
          } else searchAdapter?.setArrData(ArrayList())
        } else {
          showToast(resources.getString(R.string.error_api_message),
            1)
        }
      }

      override fun onFailure(call: Call<LMPlacesResponse>,
          t: Throwable) {
        LMLog.logError("data","onFailure: ")
        // Cancelling from applyLocation or from a newer search also reaches onFailure, so a toast
        // is shown only for failures that were not cancellations.
        if (!call.isCanceled) {
          LMUtils.showToastOnTop(this@LMSearchPickDropActivity,t.localizedMessage,1)
        }
      }
    })
  }


}
