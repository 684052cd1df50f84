/*
 * Loads the user's home, work and saved favourite addresses from the server and shows them. It
 * lets the user add, edit, rename or delete them. When opened with FROM_SEARCH, it lets the user
 * pick one and hands it back to the caller. onCreate reads the extras, then setupScreen prepares
 * the list and calls fetchAddresses, whose success path passes the data to showAddresses to fill
 * the rows and the list adapter. Add and edit actions start LMFavSearchActivity for a result, and
 * onActivityResult refetches everything on RESULT_OK. Renames and deletes go through dialogs that
 * call their own endpoints and handle status codes 10000 and 30000 the same way as the fetch.
 */
package com.torratec.lymouser.activity.favorite

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.LMFavoritesSavedLocationsAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.address.LMAddAddressRequest
import com.torratec.lymouser.api.request.address.LMAddressDeleteRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.address.LMAddressResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMSavedAddressModel
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 *
 * Activity to hold list of Home, work and saved locations .
 */

class LMFavoritesActivity : LMBaseActivity(), View.OnClickListener,  LMFavoritesSavedLocationsAdapter.ItemClickListener {
    /**
     * Assigned by showAddresses only when a response contains a home address; read by the
     * edit-home click, which needs its id, and by selectHomeLocation, which returns it.
     */
    var homeAddress : LMAddressResponse.Home? = null
    /**
     * Assigned by showAddresses only when a response contains a work address; read by the
     * edit-work click and by selectWorkLocation.
     */
    var workAddress : LMAddressResponse.Work? = null
    /**
     * Created in showAddresses only when the favourites list is non-empty. deleteSavedAddress
     * calls removeItem on it, and that path starts from the adapter's own delete callback, so the
     * adapter already exists by then.
     */
    lateinit var savedLocationsAdapter: LMFavoritesSavedLocationsAdapter
    /**
     * Taken from the FROM_SEARCH extra. When true, edit icons are hidden, and tapping home, work
     * or a saved address returns that location as this screen's result. When false, those taps do
     * nothing.
     */
    var fromSearch : Boolean = false
    /**
     * Set to true by showAddresses when home, work or a non-empty favourites list is present;
     * nothing in this class assigns it false. It decides whether the no-favourites message is
     * shown.
     */
    var hasAnyAddress : Boolean = false
    /**
     * These two flags tell the search screen which slot to fill. onClick sets exactly one of them
     * true before openAddressSearch sends both as the IS_HOME and IS_WORK extras.
     */
    var isHomeSelection : Boolean = false
    var isWorkSelection : Boolean = false
    /**
     * Optional CURRENT_LOCATION extra from the caller, or null. It is forwarded unchanged to every
     * LMFavSearchActivity launch.
     */
    var  currentLocation:LMLocation?=null
    /**
     * Reused for every fetch; only its sessionId is refreshed before each call.
     */
    var   baseRequest:LMBaseRequest = LMBaseRequest()
    /**
     * Reused for every delete; sessionId and id are overwritten before each call.
     */
    var deleteRequest : LMAddressDeleteRequest = LMAddressDeleteRequest()
    /**
     * Function to show  home and work addresses
     * @param address Model Holding list of addresses
     */
    fun showAddresses(address: LMAddressResponse.LMAddress) {

        // When a home address exists, the row shows it and swaps the add icon for the edit icon.
        // In search mode neither icon shows, so the row is only a pick target.
        if(address.home != null){
            this@LMFavoritesActivity.homeAddress = address.home

            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.homeAddress),address.home!!.address)
            findViewById<ImageView>(R.id.addHomeLocation)!!.visibility = View.GONE
            if(!fromSearch)
                findViewById<ImageView>(R.id.editHomeLocation)!!.visibility = View.VISIBLE
            else
                findViewById<ImageView>(R.id.editHomeLocation)!!.visibility = View.GONE
            hasAnyAddress = true
        }
        else{
            // With no home address, the row shows the add prompt text and the add icon instead.
            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.homeAddress),activityContext.resources.getString(R.string.add_home_location))
            findViewById<ImageView>(R.id.addHomeLocation)!!.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.editHomeLocation)!!.visibility = View.GONE
        }


        // The work row follows exactly the same rules as the home row above.
        if(address.work != null){
            this@LMFavoritesActivity.workAddress = address.work

            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.workAddress),address.work!!.address)
            findViewById<ImageView>(R.id.addWorkLocation)!!.visibility = View.GONE
            if(!fromSearch)
                findViewById<ImageView>(R.id.editWorkLocation)!!.visibility = View.VISIBLE
            else
                findViewById<ImageView>(R.id.editWorkLocation)!!.visibility = View.GONE
            hasAnyAddress = true
        }
        else{
            LMUtils.setValueToView(findViewById<LMGothamRoundedBookTextView>(R.id.workAddress),activityContext.resources.getString(R.string.add_work_location))
            findViewById<ImageView>(R.id.addWorkLocation)!!.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.editWorkLocation)!!.visibility = View.GONE
        }

        //If it has saved addresses show those in the list
        if(address.favourites != null) {
            // A new adapter is built on every successful fetch from the response's list, and the
            // activity registers itself as its listener. The cast passes the same list object to
            // the adapter rather than a copy.
            if (address.favourites!!.isNotEmpty()) {
                hasAnyAddress = true
                savedLocationsAdapter = LMFavoritesSavedLocationsAdapter((address.favourites!! as MutableList<LMSavedAddressModel>), this)
                findViewById<RecyclerView>(R.id.saved_locations_recyclerview)!!.adapter = savedLocationsAdapter
                savedLocationsAdapter.setListener(this)
                //show container
                findViewById<RelativeLayout>(R.id.savedLocationContainer)!!.visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.savedLocationContainer)!!.visibility = View.VISIBLE
            }
        }else {
            findViewById<RelativeLayout>(R.id.savedLocationContainer)!!.visibility = View.VISIBLE
        }

        //Show no address message
        if(!hasAnyAddress){
            findViewById<LMGothamRoundedMediumTextView>(R.id.no_favorite_address)!!.visibility = View.VISIBLE
        }else{
            findViewById<LMGothamRoundedMediumTextView>(R.id.no_favorite_address)!!.visibility = View.GONE
        }

        //show top layout
        findViewById<LinearLayout>(R.id.top_layout)!!.visibility = View.VISIBLE


    }

    /**
     * Method to show delete confirmation dialog
     * @param model holding the address to delete
     * @param position of the address in the list
     */
    fun showDeleteDialog(model: LMSavedAddressModel, position: Int) {
        // Reuses the common dialog layout: the title is replaced with the delete prompt, and the
        // sub title and content views are hidden.
        val deleteDialog = Dialog(activityContext)
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deleteDialog.setContentView(R.layout.lymo_common_dialog)
        deleteDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // The size comes from the default display, while copyFrom keeps the window's other
        // attributes. Example: a 1080x1920 screen gives a dialog 1060 wide and 1840 high.
        val wm = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y - 80
        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(deleteDialog.window!!.attributes)
        wmlp.width = width - 20
        wmlp.height = height
        deleteDialog.window!!.attributes = wmlp
        deleteDialog.show()
        // The views are looked up after show(), from the content view set above.
        deleteDialog.findViewById<TextView>(R.id.dialog_title)!!.isAllCaps = false
        LMUtils.setValueToView(deleteDialog.findViewById<TextView>(R.id.dialog_title),activityContext.resources.getString(R.string.delete_message))
        deleteDialog.findViewById<View>(R.id.dialog_sub_title)!!.visibility = View.GONE
        deleteDialog.findViewById<View>(R.id.dialog_content)!!.visibility = View.GONE
        deleteDialog.findViewById<View>(R.id.dialog_no).setOnClickListener { deleteDialog.dismiss() }
        // Yes dismisses the dialog first, then starts the delete with the same model and list
        // position the adapter reported.
        deleteDialog.findViewById<View>(R.id.dialog_yes).setOnClickListener { deleteDialog.dismiss()
            this@LMFavoritesActivity.deleteSavedAddress(model,position)
        }
    }

    /**
     * Callback from the adapter when delete is clicked
     * @param address to be deleted
     * @param position of that address
     */

    override fun deleteFavoriteAddress(address :LMSavedAddressModel , position:Int) {
        // Nothing is sent to the server until the user confirms with Yes in the dialog.
        showDeleteDialog(address,position)
    }

    /**
     * Callback from the adapter when edit is clicked
     * @param address of the favorite address
     */

    override fun editFavoriteAddress(address : LMSavedAddressModel) {
        // Editing a saved address here only renames it; the dialog copies the address,
        // coordinates, city and id unchanged from the model.
        showEditDialog(address)
    }

    /**
     * Method to fetch addresses and set to UI
    */

    fun fetchAddresses() {
        // The session id is read again on every call, so a refetch uses the current stored
        // session.
        baseRequest.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart()
        val api = LMRetrofitClient.create(activityContext)
        val fetchAddressCall = api.fetchAddress(baseRequest)
        fetchAddressCall.enqueue(object : Callback<LMAddressResponse> {
            override fun onResponse(call: Call<LMAddressResponse>, response: Response<LMAddressResponse>) {
                // requestDidFinish runs first on both the response and failure paths, so it always
                // pairs with the requestDidStart above.
                requestDidFinish()
                val fetchAddressResponse = response.body()
                if (fetchAddressResponse != null) {
                    // Status 10000 applies the addresses, if any are present. Status 30000 shows
                    // the server message and logs out. Any other status shows the server message.
                    // A missing body shows the generic API error string.
                    if (null != fetchAddressResponse.statusCode && 10000 == fetchAddressResponse.statusCode) {
                        if(fetchAddressResponse.address!= null)
                         showAddresses(fetchAddressResponse.address!!)
                    } else if (null != fetchAddressResponse.statusCode && 30000 == fetchAddressResponse.statusCode) {
                        showToast(fetchAddressResponse.message!!, 1)
                        logout()
                    } else {
                        showToast(fetchAddressResponse.message, 1)
                    }


                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
                if(fetchAddressResponse != null)
                if(fetchAddressResponse.address != null){

                }

            }

            // Network or conversion errors end the request and show the throwable's message; the
            // screen keeps whatever it showed before.
            override fun onFailure(call: Call<LMAddressResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }
        })
    }

    /**
     * Init the view elements and fetch the addresses
     */
    fun setupScreen() {
        // Screen tagging is skipped when no application instance is available.
        LMApplication.getInstance()?.let {
            it.tagScreenName("Favorites")
        }

        LMUtils.setValueToView(findViewById<LMGothamRoundedMediumTextView>(R.id.header_text), resources.getString(R.string.menu_favourite_locations))
        var linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // The layout manager and spacing are set once here, and showAddresses only swaps in a new
        // adapter on each fetch. Nested scrolling is disabled so the list does not scroll
        // independently of its parent.
        findViewById<RecyclerView>(R.id.saved_locations_recyclerview)!!.layoutManager = linearLayoutManager
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.saved_locations_recyclerview), false)
        findViewById<RecyclerView>(R.id.saved_locations_recyclerview).addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(this@LMFavoritesActivity,R.dimen.margin_medium)))

        // The fetch runs last, after the RecyclerView is configured, because its success path
        // attaches an adapter to it.
        fetchAddresses()
    }

    /**
     * Add click listeners to views
     */

    fun setClickListeners() {
        // All eight views route to onClick. The home and work rows are separate targets from their
        // add and edit icons, so a row tap and an icon tap behave differently.
        findViewById<ImageView>(R.id.header_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.homeLocationLayout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.workLocationLayout).setOnClickListener(this)
        findViewById<ImageView>(R.id.editHomeLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.editWorkLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.addWorkLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.addHomeLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.fav_address_add_more).setOnClickListener(this)

    }

    /**
     * Open the search screen to add a favorite address.
     */

    fun openFavoriteSearch() {
        // Starts the search screen without IS_HOME, IS_WORK or ADDRESS_ID. Request code 1013
        // distinguishes this launch from openAddressSearch's 1007 in onActivityResult.
        val i = Intent(activityContext, LMFavSearchActivity::class.java)
        i.putExtra("CURRENT_LOCATION",currentLocation)
        startActivityForResult(i, 1013)

    }



    /**
     * Handle item clicks from UI
     */
    override fun onClick(v: View) {
        // Add actions pass a null id; edit actions pass the stored address id. An edit tap sets
        // the flags but opens nothing if no address of that kind has been loaded yet.
        when (v.id) {
            R.id.fav_address_add_more -> {
                openFavoriteSearch()
            }
            R.id.addHomeLocation -> {
                    //Add home location
                    isHomeSelection = true
                    isWorkSelection = false
                    openAddressSearch(null)

            }
            R.id.addWorkLocation -> {
                isHomeSelection = false
                isWorkSelection = true
                openAddressSearch(null)
            }


            R.id.editHomeLocation -> {
                isHomeSelection = true
                isWorkSelection = false
                if (homeAddress != null)
                    openAddressSearch(homeAddress!!.id)
            }
            R.id.editWorkLocation -> {
                isHomeSelection = false
                isWorkSelection = true
                if (workAddress != null)
                    openAddressSearch(workAddress!!.id)
            }
            // Row taps only have an effect in search mode; see selectHomeLocation and
            // selectWorkLocation.
            R.id.homeLocationLayout -> {
                selectHomeLocation()
            }
            R.id.workLocationLayout -> {
                selectWorkLocation()
            }

            // Goes through the overridden onBackPressed below.
            R.id.header_back -> {
                onBackPressed()
            }
            else -> {
            }
        }
    }

    /**
     * Reload the addresses after one was added or edited
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both request codes trigger a full refetch on RESULT_OK. A cancelled or other result
        // leaves the screen as it is.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1007 -> {
                    fetchAddresses()
                }
                1013 -> {
                    fetchAddresses()
                }
            }
        }

    }




    /**
     * Method to set selected item to parent activity and finish the current
     * activity
     * @param selectedLocation
     */
    fun setLocation(selectedLocation: LMLocation) {
        // The caller receives the chosen location under SEARCH_LOCATION with RESULT_OK, and this
        // screen closes.
        val i = Intent()
        i.putExtra("SEARCH_LOCATION", selectedLocation)
        setResult(RESULT_OK, i)
        finish()
    }

    /**
     * Select the saved home location
     */

    fun selectHomeLocation() {
        // The returned location is named from the home string resource and uses the drop-off pin.
        // Nothing happens outside search mode or before a home address has been loaded.
        if(fromSearch){
            var homeAddress = this@LMFavoritesActivity.homeAddress
            if(homeAddress != null) {
                var lmLocation = LMLocation()
                lmLocation.name = activityContext.resources.getString(R.string.home)
                lmLocation.address = homeAddress.address
                lmLocation.longitude = homeAddress.longitude
                lmLocation.latitude = homeAddress.latitude
                lmLocation.pin = R.drawable.dropoff_icon_trip
                setLocation(lmLocation)

            }
        }
    }

    /**
     * Select the saved work location
     */

    fun selectWorkLocation() {
        // Mirrors selectHomeLocation using the work address and the work string resource.
        if(fromSearch){
            var workAddress = this@LMFavoritesActivity.workAddress
            if(workAddress != null) {
                var lmLocation = LMLocation()
                lmLocation.name = activityContext.resources.getString(R.string.work)
                lmLocation.address = workAddress.address
                lmLocation.longitude = workAddress.longitude
                lmLocation.latitude = workAddress.latitude
                lmLocation.latitude = workAddress.latitude
                lmLocation.pin = R.drawable.dropoff_icon_trip
                setLocation(lmLocation)

            }
        }

    }

    /**
     * Method to start the search activity with required data
     * @param addressId is the id of the address
     */
    fun openAddressSearch(addressId:String?) {
        // A null ADDRESS_ID means adding a new address; a non-null one identifies the entry to
        // edit. Request code 1007 makes onActivityResult refetch when this screen returns
        // RESULT_OK.
        val i = Intent(activityContext, LMFavSearchActivity::class.java)
        i.putExtra("CURRENT_LOCATION",currentLocation)
        i.putExtra("IS_WORK",isWorkSelection)
        i.putExtra("IS_HOME",isHomeSelection)
        i.putExtra("ADDRESS_ID",addressId)
        startActivityForResult(i, 1007)
    }


    /**
     * Method  to delete saved address
     * @param model holding the object
     * @param position for the list
     */

    fun deleteSavedAddress(model: LMSavedAddressModel,position: Int) {
        // model.id!! throws if the saved model has no id.
        deleteRequest.sessionId = LMPreference.getSessionId(activityContext)
        deleteRequest.id = model.id!!
        requestDidStart()
        val api = LMRetrofitClient.create(activityContext)
        val addressDeleteCall = api.deleteAddress(deleteRequest)
        addressDeleteCall.enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                val deleteResponse = response.body()
                if (deleteResponse != null) {
                    // On success, only the row at the reported position is removed from the
                    // adapter; the list is not refetched.
                    if (null != deleteResponse.statusCode && 10000 == deleteResponse.statusCode) {
                        showToast(deleteResponse.message!!, 2)
                        savedLocationsAdapter.removeItem(position)
                    } else if (null != deleteResponse.statusCode && 30000 == deleteResponse.statusCode) {
                        showToast(deleteResponse.message!!, 1)
                        logout()
                    } else {
                        showToast(deleteResponse.message!!, 1)
                    }
                } else {
                    showToast(resources.getString(R.string.error_api_message), 1)
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }
        })


    }

    /**
     * Method to call the api update the address for edit
     * @param request of the type LMAddAddressRequest
     */

    fun submitAddressEdit(request: LMAddAddressRequest?) {
        // request!! throws on null; the only caller here passes the request it just built.
        requestDidStart()
        val api = LMRetrofitClient.create(activityContext)
        val addAddressCall = api.editAddress(request!!)
        addAddressCall.enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                val addFavouriteAddressResponse = response.body()
                if (addFavouriteAddressResponse != null) {
                    // On success the whole list is refetched, so the new name comes from the
                    // server.
                    if (null != addFavouriteAddressResponse.statusCode && 10000 == addFavouriteAddressResponse.statusCode) {
                        showToast(addFavouriteAddressResponse.message!!, 2)
                        fetchAddresses()
                    } else if (null != addFavouriteAddressResponse.statusCode && 30000 == addFavouriteAddressResponse.statusCode) {
                        showToast(addFavouriteAddressResponse.message!!, 1)
                        logout()
                    } else {
                        showToast(addFavouriteAddressResponse.message!!, 1)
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


    /**
     * Callback from the adapter when a saved address is clicked. When opened
     * from search the address is returned to the calling screen.
     * @param address holding the address object
     */

    override fun clickFavoriteAddress(address:LMSavedAddressModel) {

        // In search mode, a saved address is returned under its own name with the drop-off pin;
        // otherwise a tap does nothing.
        if(fromSearch) {
            val lmLocation = LMLocation()
            lmLocation.name = address.name
            lmLocation.address = address.address
            lmLocation.longitude = address.longitude
            lmLocation.latitude = address.latitude
            lmLocation.pin = R.drawable.dropoff_icon_trip
            setLocation(lmLocation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lmfavorites)
        // FROM_SEARCH defaults to false, so a plain launch is the manage mode.
        fromSearch = intent.getBooleanExtra("FROM_SEARCH",false)
        // CURRENT_LOCATION is optional. When present it is cast to LMLocation, so the caller must
        // put that type under this key.
        var current = intent.getSerializableExtra("CURRENT_LOCATION")
        if(current != null)
         this@LMFavoritesActivity.currentLocation = current as LMLocation
        // Both setup calls run after setContentView because they look up views from this layout.
        setupScreen()
        setClickListeners()

    }


    /**
     * This finishes without setResult, so a caller waiting for a result gets RESULT_CANCELED.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Method to show dialog to rename a saved address
     */

    fun showEditDialog(model:LMSavedAddressModel) {
        // Sized like the delete dialog but 40 px narrower: a 1080 wide screen gives 1040.
        val editDialog = Dialog(activityContext)
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        editDialog.setContentView(R.layout.dialog_fav_edit)
        editDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val wm = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y - 80
        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(editDialog.window!!.attributes)
        wmlp.width = width - 40
        wmlp.height = height
        editDialog.window!!.attributes = wmlp
        editDialog.show()
        val editText = editDialog.findViewById(R.id.edit_dialog_edit_text) as EditText
        // Posting delays the focus and keyboard request until the view has been attached and laid
        // out; requesting immediately after show() may not raise the keyboard.
        editText.post {
            editText.requestFocus()
            val inputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
        // The clear icon's starting visibility comes from the layout, because the prefill below
        // runs before the TextWatcher is attached.
        val clear = editDialog.findViewById(R.id.edit_dialog_clear) as ImageView
        if(model.name != null){
            editText.setText(model.name)
        }

        editDialog.findViewById<View>(R.id.edit_dialog_header_back).setOnClickListener { editDialog.dismiss() }

        editDialog.findViewById<View>(R.id.edit_dialog_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // If LMUtils.getValueFromView returns null, the dialog stays open and nothing is
                // sent.
                val edittext = LMUtils.getValueFromView(editText)
                if(edittext != null){
                    editDialog.dismiss()
                    // Builds a new request each time. Only the name comes from the text box;
                    // address, coordinates, city and id are copied from the model, and type is set
                    // to favourite.
                    this@LMFavoritesActivity.addAddressRequest = LMAddAddressRequest()
                    this@LMFavoritesActivity.addAddressRequest!!.sessionId = LMPreference.getSessionId(activityContext)
                    this@LMFavoritesActivity.addAddressRequest!!.name = edittext
                    this@LMFavoritesActivity.addAddressRequest!!.address = model.address
                    this@LMFavoritesActivity.addAddressRequest!!.latitude = model.latitude
                    this@LMFavoritesActivity.addAddressRequest!!.longitude = model.longitude
                    this@LMFavoritesActivity.addAddressRequest!!.type = "favourite"
                    this@LMFavoritesActivity.addAddressRequest!!.id = model.id
                    this@LMFavoritesActivity.addAddressRequest!!.city = model.city
                    submitAddressEdit(addAddressRequest)
                }

            }
        })

        // Show the clear icon only while there is text
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                clear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        })
        // Clearing the field fires afterTextChanged, which hides the icon again.
        clear.setOnClickListener { editText.setText("") }

    }

}
