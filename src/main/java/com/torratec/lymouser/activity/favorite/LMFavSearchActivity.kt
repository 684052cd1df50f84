/*
 * Lets the user choose a place to store as a saved address, either by typing a search query, by
 * tapping a recent entry or by picking on a map, and then sends it to the address backend as a new
 * address or as an edit of an existing one. Intent extras read in onCreate fill the shared fields
 * home, work and addressId, and every pick handler branches on them. Text picks are geocoded first
 * and then saved, while place-provider results are converted locally. A successful save finishes
 * the screen with RESULT_OK, and status 30000 leads to logout.
 */
package com.torratec.lymouser.activity.favorite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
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
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse.HerePlaceResult
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMSavedAddressModel
import com.torratec.lymouser.utils.LMEtaEtdUpdate
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.activity_fav_search.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.StringUtils

/**
 * Implements the click interfaces of all three adapters so that each kind of list row sends its
 * tap back into the same home/work/addressId decision table.
 */
class LMFavSearchActivity : LMBaseActivity(),
    LMPlaceSearchAdapter.OnFavoriteClickListener,
    LMPlaceSearchAdapter.OnItemClickListener,
    LMRecentLocationsAdapter.ItemClickListener,
    LMHerePlaceSearchAdapter.OnFavoriteClickListener,
    LMHerePlaceSearchAdapter.OnItemClickListener {

    /**
     * Callback object that ends the loading state and then saves a received location, as an edit
     * or as a new address depending on saveAddress.
     */
    class LocationUpdateListener : LMEtaEtdUpdate.UpdateLocationListener {
        /**
         * Must be assigned before any callback arrives, because reading an unset lateinit property
         * throws.
         */
        lateinit var owner: LMFavSearchActivity
        /**
         * When true, the location edits the address identified by owner.addressId; when false, it
         * is added as a new address.
         */
        var saveAddress : Boolean = false

        override fun updateLocation(location: LMLocation?) {
            // The loading state ends before the null check, so a null location still clears it and
            // nothing is saved.
            owner.requestDidFinish()
            location?.type = 2
            if (location != null) {
                if (saveAddress) {
                    var addAddressRequest = LMAddAddressRequest()
                    addAddressRequest.sessionId = LMPreference.getSessionId(owner.activityContext)
                    // Falls back to the location name when the address text is null.
                    addAddressRequest.address = location?.address ?: location.name
                    addAddressRequest.latitude = location.latitude
                    addAddressRequest.longitude = location.longitude
                    addAddressRequest.city = location.city
                    addAddressRequest.id = owner.addressId
                    // When neither home nor work is set, type stays unset on the edit request.
                    if (owner.home) {
                        addAddressRequest.type = "home"
                    } else if (owner.work) {
                        addAddressRequest.type = "work"
                    }
                    owner.editFavorite(addAddressRequest)
                } else {
                    owner.addToFavorite(location)
                }
            }
        }

        /**
         * Errors only end the loading state; no message is shown.
         */
        override fun onError() {
            owner.requestDidFinish()
        }

    }

    /**
     * setupSearch creates only one of the two search adapters, depending on the place-provider
     * preference, and leaves the other null.
     */
    var searchAdapter: LMPlaceSearchAdapter? = null

    var searchHereAdapter: LMHerePlaceSearchAdapter? = null

    /**
     * The last places request is kept so that the next keystroke can cancel it before starting a
     * new one.
     */
    var placesCall: Call<LMPlacesResponse>? = null

    /**
     * Read from the CURRENT_LOCATION extra and used to bias both search providers; it stays null
     * when the extra is absent.
     */
    private var currentLocation: LMLocation? = null

    /**
     * With home or work set from the intent, a pick is saved directly with that type instead of
     * opening the naming dialog; when both are set, home wins.
     */
    var home : Boolean = false

    var work : Boolean = false

    /**
     * Non-null only when the ADDRESS_ID extra was passed, and it switches the pick handlers from
     * adding to editing that address.
     */
    private var addressId: String? = null

    /**
     * Handles the map picker result started with request code 1001 in openMapPicker; other request
     * codes and cancelled results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                data?.let {
                    // The picker must return an LMLocation under SEARCH_LOCATION, because this
                    // non-null cast throws when the extra is missing.
                    var location = it.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                    location?.let {
                        // Unlike the list handlers, a map pick edits whenever addressId is set,
                        // even if neither home nor work is set, and in that case the type is left
                        // unset.
                        if (addressId != null) {
                            var addAddressRequest = LMAddAddressRequest()
                            addAddressRequest.sessionId = LMPreference.getSessionId(activityContext)
                            addAddressRequest.address = it.address ?: it.name
                            addAddressRequest.latitude = it.latitude
                            addAddressRequest.longitude = it.longitude
                            addAddressRequest.city = it.city
                            addAddressRequest.id = this.addressId
                            if (home) {
                                addAddressRequest.type = "home"
                            } else if (work) {
                                addAddressRequest.type = "work"
                            }
                            editFavorite(addAddressRequest)
                        } else if (home) {
                            addToFavorite(it)
                        } else if (work) {
                            addToFavorite(it)
                        } else {
                            // Without an addressId and without a home or work flag, the address
                            // text, or the name as a fallback, is passed to the naming dialog.
                            showFavoriteDialog(it.address ?: it.name)

                        }
                    }
                }
            }
        }
    }

    /**
     * Saved entries carry only text, so they are geocoded to coordinates before saving. With
     * addressId set, only the home and work cases act, and they edit. Otherwise, home or work adds
     * directly, and with no flag the naming dialog opens.
     */
    override fun likeRecent(address: LMSavedAddressModel) {
        if (addressId != null) {
            if (home) {
                geocodeAndSave(address.address ?: address.name, true)
            } else if (work) {
                geocodeAndSave(address.address ?: address.name, true)
            }
        } else if (home) {
            geocodeAndSave(address.address ?: address.name)
        } else if (work) {
            geocodeAndSave(address.address ?: address.name)
        } else {
            showFavoriteDialog(address.address ?: address.name)
        }
    }

    /**
     * The extras are read before setupSearch and fetchAddresses, because the click handlers wired
     * there depend on home, work and addressId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fav_search)
        // Uses a nullable cast, so a missing extra leaves currentLocation null instead of
        // throwing.
        currentLocation = intent.getSerializableExtra("CURRENT_LOCATION") as LMLocation?

        home = intent.getBooleanExtra("IS_HOME", false)

        work = intent.getBooleanExtra("IS_WORK", false)

        // addressId is set only when the extra is present, so a missing extra keeps the screen in
        // add mode.
        intent.getStringExtra("ADDRESS_ID")?.let {
            this@LMFavSearchActivity.addressId = it
        }

        // setupSearch attaches the layout manager to recentSearchList, and the asynchronous fetch
        // later puts its adapter on that list.
        setupSearch()
        fetchAddresses()
        // Opens the map picker, whose result comes back through onActivityResult.
        chooseFromMapLayout.setOnClickListener {
            openMapPicker()
        }
    }

    /**
     * Only the prediction's description text is passed on, so it is geocoded to get coordinates.
     * The branching matches likeRecent.
     */
    override fun onFavoriteClick(prediction: Prediction) {
        if (addressId != null) {
            if (home) {
                geocodeAndSave(prediction.description, true)
            } else if (work) {
                geocodeAndSave(prediction.description, true)
            }
        } else if (home) {
            geocodeAndSave(prediction.description)
        } else if (work) {
            geocodeAndSave(prediction.description)
        } else {
            showFavoriteDialog(prediction.description)
        }
    }

    /**
     * A row tap does the same thing as tapping the favorite icon on a prediction.
     */
    override fun onItemClick(prediction: Prediction) {
        if (addressId != null) {
            if (home) {
                geocodeAndSave(prediction.description, true)
            } else if (work) {
                geocodeAndSave(prediction.description, true)
            }
        } else if (home) {
            geocodeAndSave(prediction.description)
        } else if (work) {
            geocodeAndSave(prediction.description)
        } else {
            showFavoriteDialog(prediction.description)
        }
    }

    /**
     * Place-provider results are converted to a location locally by saveHerePlace, so no geocoding
     * request is made.
     */
    override fun onFavoriteClick(result: HerePlaceResult) {
        if (addressId != null) {
            if (home) {
                saveHerePlace(result, true)
            } else if (work) {
                saveHerePlace(result, true)
            }
        } else if (home) {
            saveHerePlace(result)
        } else if (work) {
            saveHerePlace(result)
        } else {
            showAddFavoriteDialog(result)
        }
    }

    /**
     * A row tap on a place-provider result behaves the same as its favorite icon.
     */
    override fun onItemClick(result: HerePlaceResult) {
        if (addressId != null) {
            if (home) {
                saveHerePlace(result, true)
            } else if (work) {
                saveHerePlace(result, true)
            }
        } else if (home) {
            saveHerePlace(result)
        } else if (work) {
            saveHerePlace(result)
        } else {
            showAddFavoriteDialog(result)
        }
    }

    /**
     * Runs a place-provider search for the typed query and fills the place adapter with the
     * results.
     */
    private fun searchHerePlaces(query: String){
        LMEtaEtdUpdate(activityContext, updatePlaceListener = object : LMEtaEtdUpdate.UpdatePlaceListener{
            override fun updatePlace(results: List<HerePlaceResult>?) {
                // Drops stale results. For example, if the user types "ab" and then "abc", results
                // for "ab" that arrive late are ignored.
                if (query != searchEditText.text.toString()) return
                // An empty or null result list keeps the previous rows and shows the generic error
                // toast.
                if (results != null && results.isNotEmpty()) {
                    searchHereAdapter?.arrData = ArrayList(results)
                } else {
                    showToast(resources.getString(R.string.error_api_message), 1)
                }
            }

            // Provider errors are ignored and leave the list unchanged.
            override fun onError() {
            }
        }).getPlacesFromHere(query, currentLocation)
    }

    /**
     * Runs a predictions search per keystroke, keeping only one request in flight by cancelling
     * the previous one.
     */
    private fun searchPlaces(query: String){
        placesCall?.cancel()
        val location = currentLocation
        // Builds "lat,lng", for example "12.5,77.6"; without a current location an empty string is
        // sent instead.
        val locationString = if (location != null) {
            location.latitude.toString() + "," + location.longitude.toString()
        } else ""
        placesCall = LMRetrofitClient.createPlacesClient(activityContext).getPlacesSortByLocation(
            input = query,
            location = locationString,
            radius = "1500",
            key = "YOUR_GOOGLE_API_KEY",
            language = LMUserAuthPreference.getLanguageCode(activityContext)
        )


        placesCall?.enqueue(object : Callback<LMPlacesResponse> {
            override fun onFailure(call: Call<LMPlacesResponse>, t: Throwable) {
                // Cancelling from a newer keystroke also reaches onFailure, so cancelled calls are
                // skipped to avoid a false error toast.
                if (call.isCanceled) return
                LMLog.logError("data", "onFailure: ")
                LMUtils.showToastOnTop(this@LMFavSearchActivity, t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMPlacesResponse>,
                response: Response<LMPlacesResponse>
            ) {
                val place = response.body()
                if (place != null) {
                    // A non-OK status clears the list, while an OK status with null predictions
                    // leaves the previous rows in place.
                    if (StringUtils.equals(place.status, "OK", true)) {
                        val predictions = place.predictions;
                        if (predictions != null) {
                            searchAdapter!!.setArrData(predictions)
                        }
                    } else {
                        searchAdapter!!.setArrData(ArrayList())
                    }
                } else {
                    // A null body, which is what Retrofit gives for a non-2xx response, shows the
                    // generic API error.
                    showToast(
                        resources.getString(R.string.error_api_message),
                        1
                    )
                }

            }
        })
    }

    /**
     * Handles a tap on a saved entry, using the same geocode-then-save table as likeRecent.
     */
    override fun clickFavoriteAddress(address: LMSavedAddressModel) {
        if (addressId != null) {
            if (home) {
                geocodeAndSave(address.address ?: address.name, true)
            } else if (work) {
                geocodeAndSave(address.address ?: address.name, true)
            }
        } else if (home) {
            geocodeAndSave(address.address ?: address.name)
        } else if (work) {
            geocodeAndSave(address.address ?: address.name)
        } else {
            showFavoriteDialog(address.address ?: address.name)
        }
    }

    /**
     * Wires both vertical lists, picks the search adapter by provider, and switches between the
     * recent view and the search results as the text changes.
     */
    private fun setupSearch() {
        val llm = LinearLayoutManager(this)
        llm.orientation = LinearLayoutManager.VERTICAL
        recentSearchList.layoutManager = llm

        ViewCompat.setNestedScrollingEnabled(recentSearchList, false)

        val llm2 = LinearLayoutManager(this)
        llm2.orientation = LinearLayoutManager.VERTICAL
        searchList.layoutManager = llm2

        // The same isHere preference selects the search call in onTextChanged, so the adapter and
        // the request type match while the preference is unchanged.
        if (LMPreference.isHere(activityContext)) {
            searchHereAdapter = LMHerePlaceSearchAdapter(null)
            searchList.adapter = searchHereAdapter
            searchHereAdapter?.onFavoriteClickListener = this
            searchHereAdapter?.onItemClickListener = this
        } else {
            searchAdapter = LMPlaceSearchAdapter(null)
            searchList.adapter = searchAdapter
            searchAdapter?.onFavoriteClickListener = this
            searchAdapter?.onItemClickListener = this
        }

        searchEditText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any non-empty text hides the recent/map panel and starts a search on every
                // change. Clearing the text restores the panel and hides the results.
                if (s.toString().isNotEmpty()) {
                    recentMapLayout.visibility = LinearLayout.GONE
                    deleteText.visibility = ImageView.VISIBLE
                    searchList.visibility = View.VISIBLE
                    if (LMPreference.isHere(activityContext)) {
                        searchHerePlaces(s.toString())
                    } else {
                        searchPlaces(s.toString())
                    }
                } else {
                    recentMapLayout.visibility = LinearLayout.VISIBLE
                    searchList.visibility = View.GONE
                    deleteText.visibility = ImageView.INVISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // Back finishes without setting a result, so the caller gets the default cancelled result.
        backButton.setOnClickListener {
            finish()
        }

    }

    /**
     * Fills the request object from getAddAddressRequest() and posts it as a new address. On
     * status 10000 it shows the message and finishes with RESULT_OK, status 30000 logs out, and
     * any other status shows the server message. A null body shows nothing here.
     */
    fun addToFavorite(location: LMLocation) {
        // Each field is set through a separate getAddAddressRequest() call, so that call must
        // return the same instance every time for the values to accumulate. If it returns null,
        // the setters are skipped and the addAddress call below throws.
        getAddAddressRequest()?.sessionId = LMPreference.getSessionId(activityContext)
        getAddAddressRequest()?.address = location.address
        getAddAddressRequest()?.latitude = location.latitude
        getAddAddressRequest()?.longitude = location.longitude
        getAddAddressRequest()?.city = location.city
        // The name is set to the location's city.
        getAddAddressRequest()?.name = location.city

        // Without a home or work flag, the type is left as it was on the request object.
        if (home) {
            getAddAddressRequest()?.type = "home"
        } else if (work) {
            getAddAddressRequest()?.type = "work"
        }

        // Every requestDidStart here is paired with a requestDidFinish in both callbacks, so the
        // loading state always ends.
        requestDidStart()
        val lmApi = LMRetrofitClient.create(activityContext)
        lmApi.addAddress(getAddAddressRequest()!!).enqueue(object : Callback<LMBaseResponse>{
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMBaseResponse>,
                response: Response<LMBaseResponse>
            ) {
                requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    if (10000 == baseResponse.statusCode) {
                        showToast(baseResponse.message, 2)
                        // Finishes only when activityContext refers to this activity type.
                        if (activityContext is LMFavSearchActivity) {
                            val activityContext = activityContext
                            if (activityContext is LMFavSearchActivity) {
                                val searchActivity = activityContext
                                searchActivity.finishActivity()
                            }
                        }

                    } else if (30000 == baseResponse.statusCode) {
                        showToast(baseResponse.message!!, 1)
                        logout()
                    } else {
                        showToast(baseResponse.message, 1)
                    }
                }
            }
        })

    }

    /**
     * Posts an edit of an existing address. The status codes are handled as in addToFavorite, and
     * a null body shows the generic API error.
     */
    private fun editFavorite(addAddressRequest: LMAddAddressRequest) {
        requestDidStart()
        val lmApi = LMRetrofitClient.create(activityContext)

        lmApi.editAddress(addAddressRequest).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMBaseResponse>,
                response: Response<LMBaseResponse>
            ) {
                requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    if (10000 == baseResponse.statusCode) {
                        showToast(baseResponse.message, 2)
                        finishActivity()
                    } else if (30000 == baseResponse.statusCode) {
                        showToast(baseResponse.message!!, 1)
                        logout()
                    } else {
                        showToast(baseResponse.message, 1)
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
     * Loads the user's saved addresses to fill the recent list. A network failure only ends the
     * loading state, so the list stays hidden until data arrives.
     */
    private fun fetchAddresses() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart()
        val lmApi = LMRetrofitClient.create(activityContext)
        lmApi.fetchAddress(request).enqueue(object : Callback<LMAddressResponse>{
            override fun onFailure(call: Call<LMAddressResponse>, t: Throwable) {
                requestDidFinish()
            }

            override fun onResponse(
                call: Call<LMAddressResponse>,
                response: Response<LMAddressResponse>
            ) {
                requestDidFinish()
                val addressResponse = response.body()
                if (addressResponse != null) {
                    if (10000 == addressResponse.statusCode) {
                        // On status 10000 the address payload must be non-null, because the
                        // non-null assertion throws otherwise.
                        showRecentLocations(addressResponse.address!!)
                    } else if (30000 == addressResponse.statusCode) {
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
     * Shows recents when there are any and hides the list otherwise. The recent/map panel is made
     * visible in both cases.
     */
    private fun showRecentLocations(address: LMAddressResponse.LMAddress) {
        if (address.recents != null && !address.recents.isNullOrEmpty()) {
            // The recents list must be an ArrayList at runtime, because this cast throws for any
            // other List implementation.
            val adapter = LMRecentLocationsAdapter(address.recents as ArrayList<LMSavedAddressModel>, this)
            recentSearchList.adapter = adapter
            adapter.setListener(this)
            recentSearchList.visibility = RecyclerView.VISIBLE
        } else {
            recentSearchList.visibility = RecyclerView.GONE
        }
        recentMapLayout.visibility = LinearLayout.VISIBLE
    }

    /**
     * Starts the container screen with FRAGMENT_ID 5 and request code 1001, which onActivityResult
     * matches.
     */
    private fun openMapPicker() {
        val intent = Intent(activityContext, LMContainerActivity::class.java)
        intent.putExtra("FRAGMENT_ID", 5)
        intent.putExtra("FRAGMENT_NAME", resources.getString(R.string.choose_from_map))
        activityContext.startActivityForResult(intent, 1001)
    }

    /**
     * Reports RESULT_OK to the launching activity before closing, and is used after a successful
     * add or edit.
     */
    fun finishActivity() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Geocodes free text and saves the first result, as an edit when saveAddress is true or as a
     * new address otherwise.
     */
    private fun geocodeAndSave(location: String?, saveAddress: Boolean = false) {
        requestDidStart()
        val lmApi = LMRetrofitClient.createPlacesClient(activityContext)
        lmApi.getGeoCodeFromAddress(
            address = location,
            sensor = true,
            key = "YOUR_GOOGLE_API_KEY"
        ).enqueue(object : Callback<LMGeoCoderResponse> {
            override fun onFailure(call: Call<LMGeoCoderResponse>, t: Throwable) {
                requestDidFinish()
                LMUtils.showToastOnTop(this@LMFavSearchActivity, t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMGeoCoderResponse>,
                response: Response<LMGeoCoderResponse>
            ) {
                // Loading ends before parsing, so the early returns below do not leave it running.
                requestDidFinish()
                val body = response.body()
                if (body != null) {
                    val results = body.results

                    // Null or empty results end silently, with no save and no message.
                    if (results != null && !results.isNullOrEmpty()) {
                        val result = results!![0]
                        // When the first result cannot be converted, onResponse returns without
                        // saving.
                        val location: LMLocation = LMUtils.getLocationFromGeoCoder(result) ?: return

                        if (saveAddress) {
                            var addAddressRequest = LMAddAddressRequest()
                            addAddressRequest.sessionId = LMPreference.getSessionId(activityContext)
                            // The address falls back to the geocoded name when the address text is
                            // null.
                            addAddressRequest.address = location?.address ?: location.name
                            addAddressRequest.latitude = location.latitude
                            addAddressRequest.longitude = location.longitude
                            addAddressRequest.city = location.city
                            addAddressRequest.id = this@LMFavSearchActivity.addressId
                            if (home) {
                                addAddressRequest.type = "home"
                            } else if (work) {
                                addAddressRequest.type = "work"
                            }
                            editFavorite(addAddressRequest)
                        } else {
                            addToFavorite(location)
                        }

                    }
                }
            }

        })

    }

    /**
     * Shows the result's label in the naming dialog. The location is converted only when the
     * dialog's callback runs.
     */
    private fun showAddFavoriteDialog(location: HerePlaceResult) {
        favoriteNameDialog(location.address?.label) { addFavorite(LMUtils.getLocationFromGeoCoderHere(location)) }
    }

    /**
     * Converts a provider result locally with no network request, sets its type to 2, and then
     * edits or adds it as geocodeAndSave does.
     */
    private fun saveHerePlace(location: HerePlaceResult, saveAddress: Boolean = false) {
        val model = LMUtils.getLocationFromGeoCoderHere(location)
        model.type = 2

        if (saveAddress) {
            var addAddressRequest = LMAddAddressRequest()
            addAddressRequest.sessionId = LMPreference.getSessionId(activityContext)
            addAddressRequest.address = model?.address ?: model.name
            // Null coordinates are sent as 0.0 on the edit request.
            addAddressRequest.latitude = model.latitude ?: 0.0
            addAddressRequest.longitude = model.longitude ?: 0.0
            addAddressRequest.city = model.city
            addAddressRequest.id = this@LMFavSearchActivity.addressId
            if (home) {
                addAddressRequest.type = "home"
            } else if (work) {
                addAddressRequest.type = "work"
            }
            editFavorite(addAddressRequest)
        } else {
            // The add path passes the model unchanged, so its null coordinates are not replaced
            // with 0.0.
            addToFavorite(model)
        }
    }

}
