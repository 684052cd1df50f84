/*
 * Builds the auto-pick vehicle list from a driver response, lets the rider pick one entry and, on
 * confirm, fetches active incentives before handing the choice back to the home activity.
 * Construction runs three steps in order: it resets the card layouts, sets the list manager and
 * builds the list, so the list and the confirm button are ready once the object exists.
 * selectDriver keeps the taxi, van and vehicle type fields matched to the chosen entry, and
 * handleIncentives reads those fields later, so confirming acts on the last selection. A separate
 * retry dialog lives in one nullable field, so showAutoPickSearchDialog shows at most one at a
 * time.
 */
package com.torratec.lymouser.activity.home.search

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.adapter.autopick.LMAutoPickCarListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.response.LMActiveIncentiveResponse
import com.torratec.lymouser.api.response.booking.LMAirportPickupResponse
import com.torratec.lymouser.api.response.booking.LMAutoPickDriverListResponse
import com.torratec.lymouser.models.LMDriver
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMAutoPick(
    private val homeActivity: LMHomeActivity,
    val itemView: View,
    private var autoPickDriverData: LMAutoPickDriverListResponse.AutoPickDriverData?,
    val cassandraId: String?,
    val isCheapest: Boolean,
    val routeLocationsMap: HashMap<Int, LMLocation>?,
    val airportPickupData: LMAirportPickupResponse.AirportPickupData? = null
) {
    private var dialogDriverSearch: Dialog? = null
    /**
     * Written only by selectDriver, and handed along with taxiSelected to whichever next step
     * handleIncentives picks.
     */
    private var vanSelected = false
    private var taxiSelected = false
    private var driverList: List<LMDriver>? = null
    /**
     * Copied from the selected driver's vehicleCategoryId and sent to the activity when confirm is
     * tapped.
     */
    private var vehicleTypeId: Int? = 0

    init {
        initCarLayouts()
        initRecyclerView()
        showAutoPickList()
    }

    /**
     * Returns an empty list instead of null before the list is built or after resetData.
     */
    fun getDriverList(): List<LMDriver> = driverList ?: ArrayList()

    /**
     * Airport pickups go to the guidance dialog, which also needs the route map and the pickup
     * data; other trips go straight to getBestCar. data is null when the incentive call returned a
     * status other than 10000 or 30000.
     */
    private fun handleIncentives(data: LMActiveIncentiveResponse.Data?) {
        if (airportPickupData != null) {
            homeActivity.showPickUpGuidanceDialog(
                routeLocationsMap,
                isCheapest,
                taxiSelected,
                vanSelected,
                data,
                airportPickupData
            )
        } else {
            homeActivity.getBestCar(isCheapest, taxiSelected, vanSelected, data)
        }
    }

    private fun initRecyclerView() {
        // If this layout has no list view, no manager is set, and showAutoPickList also skips
        // attaching the adapter.
        itemView.findViewById<RecyclerView>(R.id.autoPickItemList)?.let {
            it.layoutManager = LinearLayoutManager(homeActivity)
        }
    }

    private fun initCarLayouts() {
        // Confirm stays hidden until selectDriver shows it, so an empty driver list at
        // construction leaves no button to tap.
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.confirmBooking).visibility = View.INVISIBLE
        itemView.findViewById<LinearLayout>(R.id.vanCarLayout).setBackgroundColor(LMUtils.getColor(homeActivity, R.color.transparent))
        itemView.findViewById<LinearLayout>(R.id.premiumCarLayout).setBackgroundColor(
            LMUtils.getColor(
                homeActivity,
                R.color.transparent
            )
        )
        itemView.findViewById<LinearLayout>(R.id.taxiCarLayout).setBackgroundColor(LMUtils.getColor(homeActivity, R.color.transparent))
        itemView.findViewById<LinearLayout>(R.id.standardCarLayout).setBackgroundColor(
            LMUtils.getColor(
                homeActivity,
                R.color.transparent
            )
        )

    }

    @SuppressLint("SetTextI18n")
    fun showAutoPickList() {
        // The animation plays only when the view is hidden, so a repeat call on a visible list
        // does not replay it.
        if (itemView.visibility == View.GONE) {
            itemView.startAnimation(AnimationUtils.loadAnimation(homeActivity, R.anim.slide_in_up_long))
            itemView.visibility = View.VISIBLE
        }
        var autoPickSelectedCar: LMDriver? = null
        val autoPickList: MutableList<LMDriver> = ArrayList()
        // Each driver from the four categories is tagged with its image, label and taxi/van flags,
        // written into the response's own driver objects, and appended in standard, premium, taxi,
        // van order. Null or empty categories add nothing.
        autoPickDriverData?.let {
            it.drivers?.let { driversList ->
                driversList.standardDriverDetails?.let { standardDriverList ->
                    if (standardDriverList.isNotEmpty()) {
                        for (c in standardDriverList) {
                            c.vehicleTypeImage = R.drawable.auto_pick_standard
                            c.vehicleTypeName = homeActivity.resources.getString(R.string.standard)
                            c.isTaxi = 0
                            c.isVan = false
                            autoPickList.add(c)
                        }
                    }
                }
                driversList.premiumDriverDetails?.let { premiumDriverList ->
                    if (premiumDriverList.isNotEmpty()) {
                        for (c in premiumDriverList) {
                            c.vehicleTypeImage = R.drawable.auto_pick_premium
                            c.vehicleTypeName = homeActivity.resources.getString(R.string.premium)
                            c.isTaxi = 0
                            c.isVan = false
                            autoPickList.add(c)
                        }
                    }
                }
                driversList.taxiDriverDetails?.let { taxiDriverList ->
                    if (taxiDriverList.isNotEmpty()) {
                        for (c in taxiDriverList) {
                            c.vehicleTypeImage = R.drawable.auto_pick_taxi
                            c.vehicleTypeName = homeActivity.resources.getString(R.string.taxi)
                            // Only taxi entries get isTaxi 1, and only van entries get isVan true;
                            // selectDriver turns these into taxiSelected and vanSelected.
                            c.isTaxi = 1
                            c.isVan = false
                            autoPickList.add(c)
                        }
                    }
                }
                driversList.vanDriversDetails?.let { vanDriversList ->
                    if (vanDriversList.isNotEmpty()) {
                        for (c in vanDriversList) {
                            c.vehicleTypeImage = R.drawable.auto_pick_van
                            c.vehicleTypeName = homeActivity.resources.getString(R.string.van)
                            c.isTaxi = 0
                            c.isVan = true
                            autoPickList.add(c)
                        }
                    }
                }
            }
        }
        // sortedWith is stable, so drivers with equal keys keep the category order above. With
        // compareBy, a null key sorts ahead of any value. Example: A (price 20, ETA 300 s), B (20,
        // 120 s), C (15, 600 s). Cheapest mode gives C, B, A. The other mode gives B, A, C.
        driverList = if (isCheapest) {
            autoPickList.sortedWith(
                compareBy({ it.totalEstimatedPrice }, { it.ETAinSEC })
            )
        } else {
            autoPickList.sortedWith(
                compareBy({ it.ETAinSEC }, { it.totalEstimatedPrice })
            )
        }
        // The first sorted entry is selected at once, so confirm works without a tap. A row tap in
        // the adapter replaces the selection through the same selectDriver.
        driverList?.takeIf { it.isNotEmpty() }?.let { driverList ->
            autoPickSelectedCar = driverList[0]
            selectDriver(autoPickSelectedCar)
            itemView.findViewById<RecyclerView>(R.id.autoPickItemList)?.let {
                it.adapter = LMAutoPickCarListAdapter(
                    homeActivity,
                    driverList
                ) { driver ->
                    autoPickSelectedCar = driver
                    selectDriver(autoPickSelectedCar)
                }
            }
            itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.confirmBooking)?.setOnClickListener {
                // The type id is handed over before the incentive call, so the activity already
                // has it when handleIncentives continues the flow.
                homeActivity.setVehicleTypeId(vehicleTypeId)
                requestActiveIncentives()
            }
        }
    }

    /**
     * Clearing the field lets showAutoPickSearchDialog build a new dialog next time.
     */
    fun dismissRetryDialog() {
        dialogDriverSearch?.let {
            it.dismiss()
            dialogDriverSearch = null
        }
    }

    /**
     * Only the sorted list is dropped. The selection fields, adapter and confirm listener keep
     * their last values.
     */
    fun resetData() {
        driverList = null
    }

    fun showAutoPickSearchDialog() {
        // Returns early while a dialog is held, so repeat calls do not stack dialogs.
        if (dialogDriverSearch != null) {
            return
        }
        dialogDriverSearch = Dialog(homeActivity)
        dialogDriverSearch?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDriverSearch?.setCancelable(false)
        dialogDriverSearch?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogDriverSearch?.setContentView(R.layout.dialog_driver_list_retry)
        // This later background call replaces the transparent one set before the content view.
        dialogDriverSearch?.window!!.setBackgroundDrawableResource(R.color.green_transparent)
        // The window is stretched to the full size of the default display, read through
        // WindowManager.
        val wm = homeActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        val window = dialogDriverSearch?.window!!
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window.attributes)
        layoutParams.width = width
        layoutParams.height = height
        window.attributes = layoutParams
        dialogDriverSearch?.show()
        // Cancel closes the dialog and tells the activity to drop the auto pick.
        dialogDriverSearch?.findViewById<View?>(R.id.text_cancel)?.setOnClickListener {
            dismissRetryDialog()
            homeActivity.cancelAutoPick()
        }
        // Any dismissal clears the field, keeping the guard at the top in step with what is on
        // screen.
        dialogDriverSearch?.setOnDismissListener { dialogDriverSearch = null }
    }

    @SuppressLint("SetTextI18n")
    private fun selectDriver(driver: LMDriver?) {
        // The label is the confirm string plus the category name that showAutoPickList set on the
        // driver.
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.confirmBooking).visibility = View.VISIBLE
        LMUtils.setValueToView(
            itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.confirmBooking),
            homeActivity.getString(R.string.confirm) + " " + driver?.vehicleTypeName
        )
        // A null driver clears both flags and sets the type id to null.
        taxiSelected = driver?.isTaxi == 1
        vanSelected = driver?.isVan == true
        vehicleTypeId = driver?.vehicleCategoryId
    }

    private fun requestActiveIncentives() {
        // Both the response and the failure path call requestDidFinish, balancing this start.
        homeActivity.requestDidStart()
        val call = LMRetrofitClient.createNodeClient(homeActivity).activeIncentives()
        call.enqueue(object : Callback<LMActiveIncentiveResponse> {
            override fun onResponse(
                call: Call<LMActiveIncentiveResponse>,
                response: Response<LMActiveIncentiveResponse>
            ) {
                homeActivity.requestDidFinish()
                response.body()?.let {
                    // On 10000 with data, the flow continues with the incentive. On 10000 without
                    // data, or on 30000, it stops here. Any other code continues without an
                    // incentive. A null body does nothing.
                    when(it.statusCode){
                        10000 -> it.data?.let { data ->
                            handleIncentives(data)
                        }
                        30000 -> {
                            // Nothing is done for this status
                        }
                        else -> {
                            handleIncentives(null)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<LMActiveIncentiveResponse>, t: Throwable) {
                // On failure only the progress indicator is cleared, and the booking flow does not
                // move on.
                homeActivity.requestDidFinish()
            }
        })
    }

}
