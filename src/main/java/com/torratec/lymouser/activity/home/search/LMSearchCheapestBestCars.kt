package com.torratec.lymouser.activity.home.search

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.api.LMAPIService
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.booking.LMReleaseDriverRequest
import com.torratec.lymouser.api.request.node.LMGetNearDriverRequest
import com.torratec.lymouser.api.response.LMActiveIncentiveResponse
import com.torratec.lymouser.api.response.booking.LMAutoPickDriverListResponse
import com.torratec.lymouser.api.response.booking.LMNearBestCarResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMDriver
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumRadioButton
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMSearchCheapestBestCars {
    /*****
     * LOCAL VARIABLES
     */
    private val homeActivity: LMHomeActivity
    /**
     * This is the view holding the cheapest and best cards; all lookups except the category tiles
     * go through it.
     */
    val itemView: View
    var routeInfo: LMRouteInfo? = null
    /**
     * This is null until a response with premium drivers arrives; click handlers and ETA updates
     * check it first.
     */
    private var cheapestPremiumDriver: LMDriver? = null
    private var cheapestStandardDriver: LMDriver? = null

    /*****
     * TIMER FOR SCREEN AUTO REFRESH
     */
    private var refreshBestCarCounter: CountDownTimer? = null

    /*****
     * DELAY OF THE SCREEN AUTO REFRESH
     */
    private var refreshDelayMs: Long = 0
    /**
     * This is assigned only in collectBlockedDriverIds.
     */
    private lateinit var blockedNearByDriversIds: ArrayList<String>
    private var nearBestByApiCall: Call<LMNearBestCarResponse>? = null
    /**
     * This is set by each near-best search and reused by the No button and the confirm timeout.
     */
    lateinit var nearDriverRequest: LMGetNearDriverRequest

    /*****
     * TIMER CANCELLED ONCE THE USER MAKES A SELECTION
     */
    private var selectionTimer: CountDownTimer? = null

    // Number of times a car is not found
    private var noVehicleRetryCount: Int = 0

    // Driver Search Popup
    private var dialogDriverSearch: Dialog? = null

    /*****
     * TIMER FOR CONFIRMATION DIALOG DISAPPEAR
     */
    private var confirmDialogDismissTimer: CountDownTimer? = null

    // Booking Confirm Dialog
    private var bookingConfirmDialog: Dialog? = null

    // Flag to check if the vehicle list can be
    // refreshed or not.
    private var canRefreshVehicleList = true

    // List to hold the blocked near by drivers.
    private var blockedNearByDrivers = ArrayList<LMDriver>()

    // List to hold the near by best drivers which
    // is being shown to the user in the cheapest
    // and best section.
    val bestCarList: ArrayList<LMDriver>

    // Counter to determine the retry count for
    // each of the service calls.
    private var searchRetryStage = 1

    // Holds the vehicle type id for the premium
    // and standard types.
    private var vehicleTypeIdPremium = 6

    /**
     * These defaults apply until a successful response supplies the server's values.
     */
    private var vehicleTypeIdStandard = 5

    /*****
     * CONSTRUCTOR
     */
    constructor(homeActivity: LMHomeActivity, itemView: View, routeInfo: LMRouteInfo? = LMRouteInfo()) {
        this.bestCarList = ArrayList<LMDriver>()
        // setRefreshVehicleListTimer sets 15000 before creating a timer.
        this.refreshDelayMs = 10000
        this.homeActivity = homeActivity
        this.itemView = itemView
        // The default is an empty LMRouteInfo. Passing null skips the address fields in the
        // confirm dialog.
        this.routeInfo = routeInfo
    }

    /*****
     * METHOD TO SHOW THE CHEAPEST AND BEST CARS
     *
     * @param bestDrivers - Response which holds the near by drivers information
     */
    fun showBestCars(bestDrivers: LMNearBestCarResponse.BestDrivers) {
        // Show Cheapest and best section
        homeActivity.setCheapestBestCars()
        homeActivity.scrollTop()
        homeActivity.searchDone()

        // Get the premium drivers object from the near best response. If the objects are not null, it means
        // that premium type vehicles are available for the user.
        val premiumDriversObj = bestDrivers.premiumDriverDetails
        // A null premium list leaves both premium layouts as they were. Only an empty list swaps
        // to the other-options layout.
        premiumDriversObj?.let { premiumDrivers ->
            if (premiumDrivers.isNotEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.cheapestPremiumLayout).visibility =
                    View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.otherPremiumOptionsLayout).visibility =
                    View.GONE

                // Show the available premium cars
                showPremiumCars(premiumDrivers)

            } else {
                // Hide the cheapest premium view as there is no
                // premium cars available.
                itemView.findViewById<LinearLayout>(R.id.cheapestPremiumLayout).visibility =
                    View.GONE
                itemView.findViewById<LinearLayout>(R.id.otherPremiumOptionsLayout).visibility =
                    View.VISIBLE
            }
        }

        // Get the Standard drivers object from the near best response. If the objects are not null, it means
        // that Standard type vehicles are available for the user.
        val standardDriversObj = bestDrivers.standardDriverDetails
        // A null standard list leaves both standard layouts unchanged. Only an empty list swaps to
        // the other-options layout.
        standardDriversObj?.let { standardDrivers ->
            if (standardDrivers.isNotEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.cheapestStandardLayout).visibility =
                    View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.otherStandardOptionsLayout).visibility =
                    View.GONE

                // Show the available standard cars
                showStandardCars(standardDrivers)

            } else {
                // Hide the cheapest standard view as there is no
                // standard cars available.
                itemView.findViewById<LinearLayout>(R.id.cheapestStandardLayout).visibility =
                    View.GONE
                itemView.findViewById<LinearLayout>(R.id.otherStandardOptionsLayout).visibility =
                    View.VISIBLE
            }
        }

        // Set up the ETA toggles and the category click listeners.
        itemView.findViewById<LMGothamRoundedMediumRadioButton>(R.id.radioPickUpCheapest)
            .isChecked = true
        // setOnClickListener replaces any earlier listener, so repeated calls do not stack
        // handlers. Setting isChecked in code does not fire it, which is why refreshEtaLabels is
        // called at the end.
        itemView.findViewById<LMGothamRoundedMediumRadioButton>(R.id.radioPickUpCheapest)
            .setOnClickListener(View.OnClickListener { refreshEtaLabels() })
        // The destination radio switches both cards to drop-off minutes, meaning traffic duration
        // plus pickup ETA.
        itemView.findViewById<LMGothamRoundedMediumRadioButton>(R.id.radioDestinationCheapest)
            .setOnClickListener(View.OnClickListener { updateEtaMinutes() })
        itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.otherPremiumChoices)
            .setOnClickListener(View.OnClickListener { selectPremiumCars() })
        itemView.findViewById<RelativeLayout>(R.id.otherPremiumOptions)
            .setOnClickListener(View.OnClickListener { selectPremiumCars() })
        itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.otherStandardChoices)
            .setOnClickListener(View.OnClickListener { selectStandardCars() })
        itemView.findViewById<RelativeLayout>(R.id.otherStandardOptions)
            .setOnClickListener(View.OnClickListener { selectStandardCars() })
        itemView.findViewById<RelativeLayout>(R.id.cheapestPremium)
            .setOnClickListener(View.OnClickListener { startCheapestPremiumRequest() })
        itemView.findViewById<RelativeLayout>(R.id.cheapestStandard)
            .setOnClickListener(View.OnClickListener { startCheapestStandardRequest() })
        // This fills the pickup ETA labels to match the radio checked above.
        refreshEtaLabels()
    }

    /*****
     * METHOD TO SHOW THE STANDARD CARS
     *
     * @param standardDrivers - Holds the list of near by standard drivers
     */
    private fun showStandardCars(standardDrivers: List<LMDriver>) {
        // Get the first driver in the list
        cheapestStandardDriver = standardDrivers[0]
        // The list's first entry becomes the cheapest standard driver, so the response order
        // decides it. The driver is added to bestCarList and blocked for the next three searches.
        cheapestStandardDriver?.let { standardDriver ->
            // Add the driver to the list of drivers show to
            // the user in the main screen
            bestCarList.add(standardDriver)

            // Block the drivers
            blockDriver(standardDriver)

            // Styling
            if (standardDriver.isTaxi == 1) applyStandardTaxiStyle()
            else applyStandardSelectedStyle()

            // The card name is make, one space, model, two spaces, year.
            LMUtils.setValueToView(
                itemView.findViewById(R.id.carNameStandard),
                standardDriver.vehicleMakeName + " " +
                        standardDriver.vehicleModelName + "  " +
                        standardDriver.vehicleYear
            )
            LMUtils.setValueToView(
                itemView.findViewById(R.id.carRateStandard),
                standardDriver.amount
            )
            LMUtils.setValueToView(
                itemView.findViewById(R.id.carRateCurrencyStandard),
                standardDriver.currency
            )
            val allowRating = standardDriver.allowRating
            // A null allowRating counts as not allowed and shows the not-rated label.
            if (allowRating == true) {
                itemView.findViewById<LinearLayout>(R.id.rateItemLayoutStandard).visibility =
                    View.VISIBLE
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedStd).visibility =
                    View.GONE
                // A rating of 0 hides the value with INVISIBLE, which keeps the row's space.
                if (standardDriver.rating > 0) {
                    itemView.findViewById<LinearLayout>(R.id.rateLayoutStandard).visibility =
                        View.VISIBLE
                    LMUtils.setValueToView(
                        itemView.findViewById(R.id.driverRatingStandard),
                        LMUtils.roundOneDecimals(homeActivity, standardDriver.rating)
                    )
                } else {
                    itemView.findViewById<LinearLayout>(R.id.rateLayoutStandard).visibility =
                        View.INVISIBLE
                }
            } else {
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedStd).visibility =
                    View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.rateItemLayoutStandard).visibility =
                    View.GONE
            }

            // Set the top driver image layout visibility
            val isTopDriver = standardDriver.isTopDriver
            // A null isTopDriver hides the badge, just as false does.
            isTopDriver?.let { topDriver ->
                if (topDriver) itemView.findViewById<LinearLayout>(R.id.topDriverLayoutStandard).visibility =
                    View.VISIBLE
                else itemView.findViewById<LinearLayout>(R.id.topDriverLayoutStandard).visibility =
                    View.GONE
            } ?:
                // Hide the top driver image layout
                itemView.findViewById<LinearLayout>(R.id.topDriverLayoutStandard).setVisibility(
                    View.GONE)


            // Show perfect Ride
            val percentage = standardDriver.completionPercentage
            // A null completion percentage counts as 0, which hides the badge.
            val completePercentageInteger = percentage ?: 0
            // The bands are as follows: 1 to 49 is red, 50 to 66 is white, and 67 and above is
            // green. So 49 is red, 50 and 66 are white, and 67 is green.
            if (completePercentageInteger > 0) {
                // Perfect ride is above 0%.
                itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutStandard).visibility =
                    View.VISIBLE

                // Set the percentage value to the view
                LMUtils.setValueToView(
                    itemView.findViewById(R.id.perfectRidePercentageStandard),
                    "$completePercentageInteger%"
                )

                // Set the drawable color for the layout according to the
                // completion percentage.
                if (completePercentageInteger < 50) {
                    // Low Completion Percentage
                    var layout =
                        itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutStandard)
                    layout?.background =
                        LMUtils.getDrawable(homeActivity, R.drawable.button_solid_red_small)
                } else if (50 <= completePercentageInteger && 66 >= completePercentageInteger) {
                    // Marginal perfect ride.
                    val layout =
                        itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutStandard)
                    layout?.background =
                        LMUtils.getDrawable(homeActivity, R.drawable.button_solid_white_small)
                } else {
                    // Excellent Completion Percentage
                    val layout =
                        itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutStandard)
                    layout?.background =
                        LMUtils.getDrawable(homeActivity, R.drawable.button_solid_green_small)
                }
            } else {
                // Perfect Ride is less than or equal to 0%. So hide the layout.
                val layout =
                    itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutStandard)
                layout?.visibility = View.GONE
            }

            // Show the eco friendly icon
            if (1 != standardDriver.isEcoFriendly) itemView.findViewById<ImageView>(R.id.echoFriendlyStandard).visibility =
                View.GONE
            else itemView.findViewById<ImageView>(R.id.echoFriendlyStandard).visibility =
                View.VISIBLE

            // Set the vehicle image.
            if (LMUtils.isAvailable(homeActivity)) {
                // The image loads only when LMUtils.isAvailable returns true. A null URL keeps the
                // previous image.
                val vehicleImageUrl = standardDriver.vehicleImage
                vehicleImageUrl?.let { imageUrl ->
                    // Load the image with Glide Library.
                    Glide.with(homeActivity)
                        .load(imageUrl)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                itemView.findViewById<ImageView>(R.id.carImageStandard)
                                    .setImageResource(R.drawable.standard_car)
                                // Returning false leaves the failure unconsumed, so Glide still
                                // runs its default handling for the target.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable, model: Any,
                                target: Target<Drawable>, dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                        })
                        .into(itemView.findViewById<ImageView>(R.id.carImageStandard))
                }
            }
        }
    }

    /*****
     * METHOD TO SHOW THE CHEAPEST AND BEST PREMIUM CARDS AVAILABLE
     *
     * @param premiumDrivers - Holds the list of premium drivers
     */
    private fun showPremiumCars(premiumDrivers: List<LMDriver>) {
        // Select the first driver from the premium driver list
        cheapestPremiumDriver = premiumDrivers[0]

        // The first premium entry is used and, as with standard, added to bestCarList and blocked.
        cheapestPremiumDriver?.let { premiumDriver ->
            // Add the selected driver to the list of drivers shown to the user.
            bestCarList.add(premiumDriver)

            // Block the drivers
            blockDriver(premiumDriver)

            // Styling
            if (premiumDriver.isTaxi == 1) applyPremiumTaxiStyle()
            else applyPremiumSelectedStyle()

            // Set the values
            LMUtils.setValueToView(
                itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carNamePremium),
                premiumDriver.vehicleMakeName + " " +
                        premiumDriver.vehicleModelName + "  " +
                        premiumDriver.vehicleYear
            )
            LMUtils.setValueToView(
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRatePremium),
                premiumDriver.amount
            )
            LMUtils.setValueToView(
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrencyPremium),
                premiumDriver.currency
            )
            val allowRating = premiumDriver.allowRating
            if (allowRating == true) {
                itemView.findViewById<LinearLayout>(R.id.rateItemLayoutPremium).visibility =
                    View.VISIBLE
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedPremium)
                    .setVisibility(View.GONE)
                // Same rule as standard: a rating of 0 or less keeps the space but hides the
                // value.
                if (premiumDriver.rating > 0) {
                    itemView.findViewById<LinearLayout>(R.id.rateLayoutPremium).visibility =
                        View.VISIBLE
                    LMUtils.setValueToView(
                        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRatingPremium),
                        LMUtils.roundOneDecimals(homeActivity, premiumDriver.rating)
                    )
                } else {
                    itemView.findViewById<LinearLayout>(R.id.rateLayoutPremium).visibility =
                        View.INVISIBLE
                }
            } else {
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedPremium)
                    .setVisibility(View.VISIBLE)
                itemView.findViewById<LinearLayout>(R.id.rateItemLayoutPremium).visibility =
                    View.GONE
            }

            // Hide the top driver image layout
            itemView.findViewById<LinearLayout>(R.id.topDriverLayoutPremium).visibility =
                View.GONE

            // The premium image uses the same standard_car fallback on failure.
            if (LMUtils.isAvailable(homeActivity)) {
                val vehicleImageUrl = premiumDriver.vehicleImage
                vehicleImageUrl?.let { imageUrl ->
                    // Load the image with Glide Library.
                    Glide.with(homeActivity)
                        .load(imageUrl)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                itemView.findViewById<ImageView>(R.id.carImagePremium)
                                    .setImageResource(R.drawable.standard_car)
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable, model: Any,
                                target: Target<Drawable>, dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                        })
                        .into(itemView.findViewById<ImageView>(R.id.carImagePremium))
                }
            }

            // Show perfect Ride
            val percentage = premiumDriver.completionPercentage
            val completePercentageInteger = percentage ?: 0
            // Same bands as the standard card: 1 to 49 red, 50 to 66 white, 67 and up green; 0 or
            // a null value hides the badge.
            if (completePercentageInteger > 0) {
                // Perfect ride is above 0%.
                itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayout).visibility =
                    View.VISIBLE

                // Set the percentage value to the view
                LMUtils.setValueToView(
                    itemView.findViewById(R.id.perfectRidePercentage),
                    "$completePercentageInteger%"
                )

                // Set the drawable color for the layout according to the
                // completion percentage.
                if (completePercentageInteger < 50) {
                    // Low Completion Percentage
                    val layout = itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayout)
                    if (layout != null) {
                        layout.background = LMUtils.getDrawable(
                            homeActivity,
                            R.drawable.button_solid_red_small
                        )
                    }
                } else if (50 <= completePercentageInteger && 66 >= completePercentageInteger) {
                    // Marginal Completion Percentage
                    val layout = itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayout)
                    if (layout != null) {
                        layout.background = LMUtils.getDrawable(
                            homeActivity,
                            R.drawable.button_solid_white_small
                        )
                    }
                } else {
                    // Excellent Completion Percentage
                    val layout = itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayout)
                    if (layout != null) {
                        layout.background = LMUtils.getDrawable(
                            homeActivity,
                            R.drawable.button_solid_green_small
                        )
                    }
                }
            } else {
                // Perfect Ride is less than or equal to 0%. So hide the layout.
                val layout = itemView.findViewById<LinearLayout>(R.id.perfectRidePercentageLayout)
                if (layout != null) {
                    layout.visibility = View.GONE
                }
            }

            // Show the eco friendly icon
            if (premiumDriver.isEcoFriendly == 1) itemView.findViewById<ImageView>(R.id.echoFriendlyPremium).visibility =
                View.VISIBLE
            else itemView.findViewById<ImageView>(R.id.echoFriendlyPremium).visibility =
                View.GONE
        }
    }

    /*****
     * METHOD TO APPLY PREMIUM TAXI SELECTION STYLE
     */
    private fun applyPremiumTaxiStyle() {
        // The taxi and selected styles set exactly the same views, so switching between them
        // leaves no colour from the other.
        itemView.findViewById<RelativeLayout>(R.id.cheapestPremium).background =
            LMUtils.getDrawable(homeActivity, R.drawable.button_solid_taxi)
        itemView.findViewById<ImageView>(R.id.isTaxiPremium).visibility = View.VISIBLE
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimePremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carNamePremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRatingPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRatePremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrencyPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.ratingTextPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
    }

    /*****
     * METHOD TO APPLY PREMIUM SELECTED STYLE
     */
    private fun applyPremiumSelectedStyle() {
        // This restores white text and the blue background after any earlier taxi styling of the
        // premium card.
        itemView.findViewById<RelativeLayout>(R.id.cheapestPremium).background =
            LMUtils.getDrawable(homeActivity, R.drawable.button_solid_blue)
        itemView.findViewById<ImageView>(R.id.isTaxiPremium).visibility = View.GONE
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimePremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carNamePremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRatingPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRatePremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrencyPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.ratingTextPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedPremium)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
    }

    /*****
     * METHOD TO SHOW THE BOOKING CONFIRMATION DIALOG ONCE THE USER
     * SELECTS A CAR.
     *
     * @param bestPickUpCar - Holds the selected car information
     */
    private fun showBookingConfirmDialog(
        zoneId: Int,
        bestPickUpCar: LMDriver,
        data: LMActiveIncentiveResponse.Data,
        blockedDriversIds: ArrayList<String>?
    ) {
        // Start the booking confirmation timer
        startConfirmDismissTimer(bestPickUpCar)

        // Set the incentive Id
        homeActivity.setIncentiveId(if (data.getIncentive() != null) data.getIncentive()!!.id else null)

        // Show the confirmation dialog
        bookingConfirmDialog = Dialog(homeActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // The dismiss timer was started before this dialog existed. Its onFinish checks
        // bookingConfirmDialog for null, so it does nothing if the dialog is never built.
        bookingConfirmDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bookingConfirmDialog?.setContentView(R.layout.dialog_booking_confirm)
        // Back presses and outside taps do not close the dialog; only Yes, No or the 7 s timer do.
        bookingConfirmDialog?.setCancelable(false)

        bookingConfirmDialog?.window!!.setBackgroundDrawableResource(R.color.green_transparent)
        val wm = homeActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        // The window attributes are copied and then given the full display size, so the dialog
        // covers the whole screen.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(bookingConfirmDialog?.window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height
        bookingConfirmDialog?.window!!.attributes = layoutParams
        bookingConfirmDialog?.show()

        // Set the car name and model
        LMUtils.setValueToView(
            bookingConfirmDialog?.findViewById(R.id.carNameRequest),
            bestPickUpCar.vehicleMakeName + " " +
                    bestPickUpCar.vehicleModelName + "  " +
                    bestPickUpCar.vehicleYear
        )
        LMUtils.setValueToView(
            bookingConfirmDialog?.findViewById(R.id.carRateRequest),
            bestPickUpCar.amount
        )

        // Set the Booking Confirmation text in the dialog
        val bookingConfirmMessage1 =
            homeActivity.resources.getString(R.string.booking_confirm_message_1)
                .replace("@@", bestPickUpCar.fName + " " + bestPickUpCar.lName)
                .replace("##", bestPickUpCar.proofNumber.toString())
        // In the message strings, "@@" and "##" are placeholder tokens. In message 1, "@@" takes
        // the full name and "##" the proof number. In message 2, "##" takes the full name.
        val bookingConfirmMessage2 =
            homeActivity.resources.getString(R.string.booking_confirm_message_2)
                .replace("##", bestPickUpCar.fName + " " + bestPickUpCar.lName)
        LMUtils.setValueToView(
            bookingConfirmDialog?.findViewById(R.id.booking_confirm_message_1),
            bookingConfirmMessage1
        )
        LMUtils.setValueToView(
            bookingConfirmDialog?.findViewById(R.id.booking_confirm_message_2),
            bookingConfirmMessage2
        )

        // Set the ETA
        if (bestPickUpCar.ETAinSEC!! < 60) {
            LMUtils.setValueToView(bookingConfirmDialog?.findViewById(R.id.arrivedTimeRequest), "1")
            LMUtils.setValueToView(
                bookingConfirmDialog?.findViewById(R.id.arrivedTimeMinsRequest),
                homeActivity.resources.getString(R.string.min)
            )
        } else {
            var roundedEta = LMUtils.roundTwoDecimals(homeActivity, bestPickUpCar.ETAinSEC!!.toDouble())
            // Commas become dots so that BigDecimal(String) can parse the formatted seconds.
            roundedEta = roundedEta.replace(",".toRegex(), ".")
            // Same pickup rule as refreshEtaLabels: two-decimal minutes rounded up, so 125 s shows
            // 3. Anything under 60 s was already handled as 1 above.
            val eta = BigDecimal(roundedEta).divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)
            LMUtils.setValueToView(
                bookingConfirmDialog?.findViewById(R.id.arrivedTimeRequest),
                Math.ceil(eta.toDouble()).toInt().toString() + ""
            )
            LMUtils.setValueToView(
                bookingConfirmDialog?.findViewById(R.id.arrivedTimeMinsRequest),
                homeActivity.resources.getString(R.string.mins)
            )
        }

        // Show the wifi icon if the driver has wifi or not.
        if (bestPickUpCar.wifiEnabled) bookingConfirmDialog?.findViewById<View>(R.id.freeWifi)?.visibility =
            View.VISIBLE
        else bookingConfirmDialog?.findViewById<View>(R.id.freeWifi)?.visibility = View.GONE

        // Set the perfect Ride Icon
        val percentage = bestPickUpCar.completionPercentage
        val completePercentageInteger = percentage ?: 0
        // Same bands in the dialog: 1 to 49 red, 50 to 66 white, 67 and up green; 0 or a null
        // value hides the badge.
        if (completePercentageInteger > 0) {
            bookingConfirmDialog?.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutRequest)?.setVisibility(
                View.VISIBLE
            )
            LMUtils.setValueToView(
                bookingConfirmDialog?.findViewById<TextView>(R.id.perfectRidePercentageRequest),
                "$completePercentageInteger%"
            )

            if (completePercentageInteger < 50) {
                bookingConfirmDialog?.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutRequest)
                    ?.setBackground(
                        LMUtils.getDrawable(
                            homeActivity,
                            R.drawable.button_solid_red_small
                        )
                    )
            } else if (50 <= completePercentageInteger && 66 >= completePercentageInteger) {
                bookingConfirmDialog?.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutRequest)
                    ?.setBackground(
                        LMUtils.getDrawable(
                            homeActivity,
                            R.drawable.button_solid_white_small
                        )
                    )
            } else {
                bookingConfirmDialog?.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutRequest)
                    ?.setBackground(
                        LMUtils.getDrawable(
                            homeActivity,
                            R.drawable.button_solid_green_small
                        )
                    )
            }
        } else {
            // Perfect Ride is less than or equal to 0%. So hide the layout.
            bookingConfirmDialog?.findViewById<LinearLayout>(R.id.perfectRidePercentageLayoutRequest)?.setVisibility(
                View.GONE
            )
        }

        // Show the eco friendly icon
        if (bestPickUpCar.isEcoFriendly == 1) bookingConfirmDialog?.findViewById<View>(R.id.ecoFriendly)?.visibility =
            View.VISIBLE
        else bookingConfirmDialog?.findViewById<View>(R.id.ecoFriendly)?.visibility = View.GONE

        // Show the rating
        val allowRating = bestPickUpCar.allowRating
        if (allowRating == true) {
            bookingConfirmDialog?.findViewById<View>(R.id.notRatedRequest)?.visibility = View.GONE
            bookingConfirmDialog?.findViewById<View>(R.id.rateItemLayoutRequest)?.visibility =
                View.VISIBLE

            if (bestPickUpCar.rating > 0) {
                bookingConfirmDialog?.findViewById<View>(R.id.rateLayoutRequest)?.visibility =
                    View.VISIBLE
                LMUtils.setValueToView(
                    bookingConfirmDialog?.findViewById<TextView>(R.id.driverRatingRequest),
                    LMUtils.roundOneDecimals(homeActivity, bestPickUpCar.rating)
                )
            } else {
                bookingConfirmDialog?.findViewById<View>(R.id.rateLayoutRequest)?.visibility =
                    View.INVISIBLE
            }
        } else {
            bookingConfirmDialog?.findViewById<View>(R.id.notRatedRequest)?.visibility = View.VISIBLE
            bookingConfirmDialog?.findViewById<View>(R.id.rateItemLayoutRequest)?.visibility =
                View.GONE
        }

        // Set the incentive non clicked view
        bookingConfirmDialog?.findViewById<View>(R.id.useIncentive)?.setOnClickListener(NoOpClickListener.instance)
        // A null image URL leaves the layout's default image. Otherwise, a failed load falls back
        // to standard_car.
        val vehicleImageUrl = bestPickUpCar.vehicleImage
        vehicleImageUrl?.let {
            // Load the image with Glide Library.
            Glide.with(homeActivity)
                .load(vehicleImageUrl)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The dialog may already be dismissed and nulled by the timer when the
                        // image load fails.
                        if (bookingConfirmDialog != null) {
                            val image =
                                bookingConfirmDialog?.findViewById<ImageView>(R.id.carImageRequest)
                            if (image != null) image.setImageResource(R.drawable.standard_car)
                        }
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any,
                        target: Target<Drawable>, dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })
                .into(bookingConfirmDialog?.findViewById<ImageView>(R.id.carImageRequest)!!)
        }

        // Show the style according to the car being taxi or not
        val isTaxi = bestPickUpCar.isTaxi
        // A null isTaxi, or any value other than 1, gets the standard style.
        if (isTaxi == null || 1 != isTaxi) {
            applyStandardConfirmStyle(bookingConfirmDialog!!)
        } else {
            applyTaxiConfirmStyle(bookingConfirmDialog!!)
        }

        // Confirm pickup/source location details
        val pickUp = routeInfo?.pickUp
        // Without a pickup, the source field keeps its layout text. With one, the address is
        // shown, falling back to the name when the address is null.
        if (pickUp != null) {
            LMUtils.setValueToView(
                bookingConfirmDialog?.findViewById(R.id.sourceLocation),
                if (pickUp.getAddress() != null) pickUp.getAddress() else pickUp.getName()
            )
        }

        // Dropoff/destination location details
        val dropOff = routeInfo?.dropOff
        if (dropOff != null) {
            LMUtils.setValueToView(
                bookingConfirmDialog?.findViewById(R.id.destinationLocation),
                if (dropOff.getAddress() != null) dropOff.getAddress() else dropOff.getName()
            )
        }

        val activeAccount = LMPreference.getActiveAccount(homeActivity)
        // Gson returns null for a null or empty account string, in which case the payment row is
        // left as laid out.
        val group = Gson().fromJson(activeAccount, LMGroup::class.java)
        if (group != null) {
            // Payment mode 1 shows a red cash row with no card icon. Any other mode shows the card
            // summary and variant icon, and those require non-null response data.
            if (group.getPrefPaymentMode() == 1) {
                bookingConfirmDialog?.findViewById<View>(R.id.cardInfoContainer)?.background =
                    LMUtils.getDrawable(homeActivity, R.drawable.button_solid_red)
                bookingConfirmDialog?.findViewById<TextView>(R.id.paymentMethod)
                    ?.setTextColor(LMUtils.getColor(homeActivity, R.color.white))
                bookingConfirmDialog?.findViewById<TextView>(R.id.carNumber)
                    ?.setTextColor(LMUtils.getColor(homeActivity, R.color.white))
                bookingConfirmDialog?.findViewById<TextView>(R.id.carNumber)?.setText(
                    homeActivity.resources.getString(
                        R.string.cash
                    )
                )
                bookingConfirmDialog?.findViewById<ImageView>(R.id.paymentMethodIconImage)
                    ?.visibility = View.INVISIBLE
            } else {
                val paymentMethod = group.getPaymentMethod()
                if (paymentMethod != null) {
                    LMUtils.setValueToView(
                        bookingConfirmDialog?.findViewById(R.id.carNumber),
                        paymentMethod.responseData!!.cardSummary
                    )
                    LMUtils.setCardVariantImage(
                        bookingConfirmDialog?.findViewById<ImageView>(R.id.paymentMethodIconImage)!!,
                        paymentMethod.responseData!!.paymentMethodVariant!!
                    )
                }
            }
        }

        // Set the car time in the description.
        val message =
            homeActivity.resources.getString(R.string.car_arriving_in_minutes_confirm_ride)
                .replace(
                    "@@",
                    LMUtils.getValueFromView(bookingConfirmDialog?.findViewById<TextView>(R.id.arrivedTimeRequest)!!)
                        .toString()
                )
        // The message above reads the minutes back from arrivedTimeRequest. The ETA block must
        // therefore run before it, or the message would carry an empty or earlier value.
        LMUtils.setValueToView(bookingConfirmDialog?.findViewById(R.id.message), message)

        // Set the estimated price information
        LMUtils.setValueToView(
            bookingConfirmDialog?.findViewById(R.id.carRateCurrencyRequest),
            bestPickUpCar.currency
        )

        // Discount or Incentive applied indication.
        if (data.getHasIncentive()) {
            bookingConfirmDialog?.findViewById<View>(R.id.appliedPromotionLayout)?.visibility =
                View.VISIBLE
            val maximumDiscount = data.getIncentive()?.maximumIncentiveAmount
            val currency = data.getIncentive()?.currency
            // This builds the amount and currency text, such as "5 USD", which is inserted into
            // rebate_coupon_message and then rendered as HTML.
            val discountWithCurrency = "$maximumDiscount $currency"
            val promotionDiscount = bookingConfirmDialog?.findViewById<TextView>(R.id.appliedPromotion)
            if (promotionDiscount != null) {
                var promotionMessage = homeActivity.resources.getString(R.string.rebate_coupon_message)
                promotionMessage = String.format(promotionMessage, discountWithCurrency)
                promotionDiscount.setText(LMUtils.fromHtml(promotionMessage))
            }
        } else {
            bookingConfirmDialog?.findViewById<View>(R.id.appliedPromotionLayout)?.visibility =
                View.GONE
        }

        // On No we don't pick the car.
        bookingConfirmDialog?.findViewById<View>(R.id.dialog_no)
            ?.setOnClickListener(object : View.OnClickListener {
                // No restarts the refresh timer, blocks this driver for three searches, closes the
                // dialog and searches again with the cached request.
                override fun onClick(view: View) {
                    // Refresh the near driver list
                    setRefreshVehicleListTimer()

                    // Block this driver
                    var driverFound = false
                    for (blockedDriver in blockedNearByDrivers) {
                        if (blockedDriver.driverID.equals(
                                bestPickUpCar.driverID,
                                true
                            )
                        ) {
                            driverFound = true
                            break
                        }
                    }
                    if (driverFound) {
                        for (i in blockedNearByDrivers.indices) {
                            val blockedDriver = blockedNearByDrivers[i]
                            if (blockedDriver.driverID.equals(
                                    bestPickUpCar.driverID,
                                    true
                                )
                            ) {
                                // Every matching entry is reset to 4 instead of a second entry
                                // being added.
                                blockedNearByDrivers[i].blockedCount = 4
                            }
                        }
                    } else {
                        bestPickUpCar.blockedCount = 4
                        blockedNearByDrivers.add(bestPickUpCar)
                    }
                    // Dismissing fires the dismiss listener, which cancels the 7 s timer and
                    // empties bestCarList before the new search.
                    bookingConfirmDialog?.dismiss()
                    // This stops the timer started above, leaving the label showing "15" while the
                    // search runs.
                    stopRefreshVehicleListTimer()
                    getNearByBestCheapestCars(nearDriverRequest)
                }
            })

        // Yes we pick the car
        bookingConfirmDialog?.findViewById<View>(R.id.dialog_yes)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Dismissing first empties bestCarList through the dismiss listener. A
                    // releaseDrivers call after this point therefore has no IDs to send.
                    bookingConfirmDialog?.dismiss()
                    homeActivity.buildRequest(zoneId, bestPickUpCar, true)
                }
            })

        // Every way out of the dialog (Yes, No or timeout) goes through here, so the 7 s timer
        // never outlives it.
        bookingConfirmDialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {
                // On Dialog Dismiss
                clearConfirmDismissTimer()
            }
        })
    }

    /*****
     * METHOD TO APPLY STANDARD TAXI SELECTION STYLES
     */
    private fun applyStandardTaxiStyle() {
        // The standard taxi style touches the same views as applyStandardSelectedStyle, so either
        // one fully overrides the other.
        itemView.findViewById<RelativeLayout>(R.id.cheapestStandard).background =
            LMUtils.getDrawable(homeActivity, R.drawable.button_solid_taxi)
        itemView.findViewById<ImageView>(R.id.isTaxiStandard).visibility = View.VISIBLE
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carNameStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRatingStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrencyStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.ratingTextStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedStd)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
    }

    /*****
     * METHOD TO APPLY STANDARD SELECTION STYLE
     */
    private fun applyStandardSelectedStyle() {
        itemView.findViewById<RelativeLayout>(R.id.cheapestStandard).background =
            LMUtils.getDrawable(homeActivity, R.drawable.button_solid_theme)
        itemView.findViewById<ImageView>(R.id.isTaxiStandard).visibility = View.GONE
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBookTextView>(R.id.carNameStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.driverRatingStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.carRateCurrencyStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.ratingTextStandard)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.notRatedStd)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
    }

    /*****
     * METHOD TO BLOCK A DRIVER
     *
     * @param driver - Driver which has to be blocked
     */
    private fun blockDriver(driver: LMDriver) {
        // Find if the driver is present in the list
        var driverBlocked = false
        for (blockedDriver in blockedNearByDrivers) {
            // Kotlin's String?.equals treats two null IDs as equal and compares ignoring case.
            if (blockedDriver.driverID.equals(
                    driver.driverID,
                    true
                )
            ) {
                driverBlocked = true
                break
            }
        }

        // Add the driver if required
        if (driverBlocked) {
            for (i in blockedNearByDrivers.indices) {
                val blockedDriver = blockedNearByDrivers[i]
                if (blockedDriver.driverID.equals(
                        driver.driverID,
                        true
                    )
                ) {
                    // An already listed driver gets every matching entry reset to 4 instead of a
                    // second entry, which restarts the three-search block window.
                    blockedNearByDrivers[i].blockedCount = 4
                }
            }
        } else {
            // A new driver enters with count 4, so it is excluded from the next three near-best
            // searches.
            driver.blockedCount = 4
            blockedNearByDrivers.add(driver)
        }
    }

    /*****
     * METHOD TO GET THE BLOCKED DRIVER IDS
     */
    private fun collectBlockedDriverIds(): ArrayList<String> {
        // This is the only assignment of the lateinit blockedNearByDriversIds. refreshNearByCars
        // clears it, so a search must have run before the refresh timer first expires.
        blockedNearByDriversIds = ArrayList<String>()
        val finalBlockedDrivers = ArrayList<LMDriver>()
        for (blockedDriver in blockedNearByDrivers) {
            if (blockedDriver.blockedCount > 0) {
                finalBlockedDrivers.add(blockedDriver)
            }
        }
        // Drivers whose count reached 0 or below are dropped from the list itself, not just from
        // the outgoing IDs, so their block is forgotten.
        blockedNearByDrivers = finalBlockedDrivers
        for (blockedDriver in blockedNearByDrivers) {
            var driverFound = false
            for (driverId in blockedNearByDriversIds) {
                // IDs are compared ignoring case, so "AB1" and "ab1" are sent only once.
                if (driverId.equals(blockedDriver.driverID, true)) {
                    driverFound = true
                    break
                }
            }
            if (!driverFound) {
                val driverId = blockedDriver.driverID
                // Every kept driver must have a non-null ID; a null one throws here.
                blockedNearByDriversIds.add(driverId!!)
            }
        }

        return blockedNearByDriversIds
    }

    /*****
     * METHOD TO START THE CONFIRMATION DIALOG DISMISS TIMER
     *
     * @param bestPickUpCar - Holds the selected car information
     */
    private fun startConfirmDismissTimer(
        bestPickUpCar: LMDriver? = null,
        bestCarList: ArrayList<LMDriver>? = null
    ) {
        // The confirm dialog stays up for 7000 ms. Ticks are only required by CountDownTimer and
        // do nothing.
        confirmDialogDismissTimer = object : CountDownTimer(7000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Countdown is counting down each second...
                // Nothing to do here
            }

            // Blocking runs before clearConfirmDismissTimer, which empties this.bestCarList. If
            // that field were passed in as the list, reversing the order would block nothing.
            override fun onFinish() {
                // Timer finished
                // Check if the dialog is being shown.
                if (bookingConfirmDialog != null) {
                    // Block this driver
                    if (bestCarList != null) {
                        for (bestCar in bestCarList) {
                            blockDriver(bestCar)
                        }
                    } else if (bestPickUpCar != null) {
                        blockDriver(bestPickUpCar)
                    }

                    // Stop the confirmation timer and show the
                    // Best and Cheapest section
                    clearConfirmDismissTimer()
                    // Starting and then stopping the refresh timer leaves no countdown running and
                    // the label showing a visible "15" before the new search.
                    setRefreshVehicleListTimer()
                    // dismiss() fires the dismiss listener, which calls clearConfirmDismissTimer
                    // again. The timer is already null by then, so it only empties bestCarList
                    // again.
                    bookingConfirmDialog?.dismiss()
                    // This is the only place the dialog reference is cleared. Other dismissals
                    // leave it non-null.
                    bookingConfirmDialog = null
                    stopRefreshVehicleListTimer()
                    getNearByBestCheapestCars(nearDriverRequest)
                }
                // The field is nulled even when no dialog was showing, so clearConfirmDismissTimer
                // has nothing left to cancel.
                confirmDialogDismissTimer = null
            }
        }
        confirmDialogDismissTimer?.start()
    }

    /*****
     * METHOD TO START THE REQUEST FOR THE SELECTED CHEAPEST
     * PREMIUM CAR.
     */
    private fun startCheapestPremiumRequest() {
        // Check if the driver is not Null
        if (cheapestPremiumDriver != null) {
            // Start the request
            // Turn off the refresh vehicle list timer.
            stopRefreshVehicleListTimer(true)

            // Cancel the selection timer
            cancelSelectionTimer()

            // Set the category
            homeActivity.setIsPremium(true)
            // This is the premium ID from the last successful response, or 6 before any response.
            homeActivity.setVehicleTypeId(vehicleTypeIdPremium)
            // A mutable property cannot be smart-cast, so the null check above is followed by !!.
            homeActivity.onStartCheapestRequest(0, cheapestPremiumDriver!!)
        }
    }

    /*****
     * METHOD TO START THE REQUEST FOR THE SELECTED CHEAPEST
     * Standard CAR.
     */
    private fun startCheapestStandardRequest() {
        // Check if the driver is not Null
        if (cheapestStandardDriver != null) {

            // Start the request
            // Turn off the refresh vehicle list timer.
            stopRefreshVehicleListTimer(true)

            // Cancel the selection timer
            cancelSelectionTimer()

            // Set the category
            homeActivity.setIsPremium(false)
            homeActivity.setVehicleTypeId(vehicleTypeIdStandard)
            // As with premium, this relies on the null check above.
            homeActivity.onStartCheapestRequest(0, cheapestStandardDriver!!)
        }
    }

    /*****
     * METHOD TO CLEAR THE REFRESH ANIMATION FROM THE BUTTON.
     */
    fun clearRefreshAnimation() {
        itemView.findViewById<ImageView>(R.id.cheapestRefreshButton).clearAnimation()
    }

    /*****
     * METHOD TO START THE REFRESH ANIMATION ON THE REFRESH BUTTON.
     */
    private fun startRefreshAnimation() {
        // Show the animation on the refresh button
        val rotation = AnimationUtils.loadAnimation(
            homeActivity, R.anim.rotate
        )
        // fillAfter keeps the rotated state until clearRefreshAnimation removes it.
        rotation.fillAfter = true
        itemView.findViewById<ImageView>(R.id.cheapestRefreshButton).startAnimation(rotation)
    }

    /*****
     * METHOD TO SET THE SELECTED CATEGORY TO
     * PREMIUM AND GET THE NEAR BY ALL
     * VEHICLES
     */
    private fun selectPremiumCars() {
        // Track the event
        trackCheapestEvent("Premium")

        // Turn off the refresh vehicle list timer.
        stopRefreshVehicleListTimer(true)

        // Cancel the selection timer
        cancelSelectionTimer()

        // Set the category
        homeActivity.setIsPremium(true)
        homeActivity.setVehicleTypeId(vehicleTypeIdPremium)
        // Cars already shown in the cheapest section are passed on before the full nearby list is
        // fetched.
        homeActivity.addBestDriversToBlock(bestCarList)
        homeActivity.getNearByAllDrivers(true, false, true)
    }

    /*****
     * METHOD TO SET THE SELECTED CATEGORY TO
     * STANDARD AND GET THE NEAR BY ALL VEHICLES
     */
    private fun selectStandardCars() {
        // Track the event
        trackCheapestEvent("Standard")

        // Turn off the refresh vehicle list timer.
        stopRefreshVehicleListTimer(true)

        // Cancel the selection timer
        cancelSelectionTimer()

        // Set the category
        homeActivity.setIsPremium(false)
        homeActivity.setVehicleTypeId(vehicleTypeIdStandard)
        homeActivity.addBestDriversToBlock(bestCarList)
        homeActivity.getNearByAllDrivers(true, false, true)
    }

    /*****
     * METHOD TO START THE AUTOMATIC REFRESH TIMER TO AUTOMATICALLY REFRESH THE NEAR BY
     * CARS IN THE FOR ALL CATEGORY AT REGULAR DELAY INTERVALS i.e : 15 sec.
     */
    fun setRefreshVehicleListTimer() {
        // Initially remove any running timers
        stopRefreshVehicleListTimer(true)

        // Set the default timer delay
        refreshDelayMs = (15 * 1000).toLong()

        // If the timer is Null, create a new timer with the default refresh delay
        if (refreshBestCarCounter == null) {
            // stopRefreshVehicleListTimer above always nulls the field, so this branch always
            // creates a fresh timer and at most one countdown runs.
            refreshBestCarCounter =
                object : CountDownTimer(refreshDelayMs, 1000) {
                    // A cancelled timer leaves refreshBestCarCounter null, so a tick that still
                    // arrives does not overwrite the "15" label set by
                    // stopRefreshVehicleListTimer.
                    override fun onTick(millisUntilFinished: Long) {
                        // Show the remaining seconds
                        if (refreshBestCarCounter != null) {
                            itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cheapestRefreshTime)
                                .visibility = View.VISIBLE
                            // Shows whole seconds left, truncated; 14600 ms shows "14".
                            itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cheapestRefreshTime)
                                .text = (millisUntilFinished / 1000).toString()
                        }
                    }

                    // Clearing canRefreshVehicleList marks the list as expired. The next
                    // successful near-best response sees false, sets the flag back to true and
                    // restarts this timer, so each expiry restarts the countdown at most once.
                    override fun onFinish() {
                        //Can refresh vehicle list
                        canRefreshVehicleList = false

                        // Start the refresh animation
                        startRefreshAnimation()

                        // Show Timer Value of 0
                        itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cheapestRefreshTime)
                            .visibility = View.VISIBLE
                        itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cheapestRefreshTime).text =
                            "0"

                        // Refresh the near bys
                        refreshNearByCars()
                    }
                }.start()
        }
    }

    /*****
     * METHOD TO STOP THE REFRESH VEHICLES LIST TIMER
     *
     * @param isHideText - Flag to determine if the time has to be hide
     */
    fun stopRefreshVehicleListTimer(isHideText: Boolean = false) {
        // If the timer is not Null, stop it and make it null
        if (refreshBestCarCounter != null) refreshBestCarCounter?.cancel()
        refreshBestCarCounter = null
        // INVISIBLE keeps the label's space in the layout, while VISIBLE keeps the countdown shown
        // between refreshes.
        if (isHideText) itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cheapestRefreshTime).visibility =
            View.INVISIBLE
        else itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cheapestRefreshTime).visibility =
            View.VISIBLE
        // "15" matches the 15000 ms delay, so the label reads as a full countdown before the timer
        // starts.
        itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cheapestRefreshTime).text = "15" + ""
    }

    /*****
     * METHOD TO REFRESH THE NEAR BYS DRIVERS WITH THE VEHICLE TYPE AS PREMIUM/STANDARD.
     */
    private fun refreshNearByCars() {
        // Refresh for the first time
        searchRetryStage = 1
        // The refresh timer is stopped and the label is reset to a visible "15" before the state
        // is checked.
        stopRefreshVehicleListTimer()

        // Check if there is a request in progress
        val requestId = homeActivity.getHomeFireBaseListener()?.requestId
        // A blank or missing request ID, including a null listener, means no booking is in
        // progress. Only then are the block lists cleared.
        if (requestId.isNullOrBlank()) {
            //NO Request ID
            if (1 == searchRetryStage) {
                // Clear the blocked drivers
                blockedNearByDrivers.clear()
                // This requires blockedNearByDriversIds to have been assigned by an earlier
                // search, because the field is lateinit.
                blockedNearByDriversIds.clear()
                homeActivity.removeBestCarListAfterRefreshTime()
            } else {
                // Increment the search retry count
                searchRetryStage++

                // Make the request
                startRefreshAnimation()
                getNearByBestCheapestCars(nearDriverRequest)
            }
        } else {
            //Request Found
            clearRefreshAnimation()
        }
    }

    /*****
     * CALL TO GET THE NEAR BY TAXIS THAT HAVE BEEN CATEGORIZED AS CHEAPEST AND BEST.
     *
     * @param nearDriverRequest - Request parameters
     */
    fun getNearByBestCheapestCars(
        nearDriverRequest: LMGetNearDriverRequest?,
        skipProgress: Boolean = false
    ) {
        // Show the progress
        if (!skipProgress && homeActivity.isRunning()) homeActivity.requestDidStart()

        // Increment the retry count
        noVehicleRetryCount++

        // Decrement the blocked counts
        decrementBlockedCounts()

        // Set the block drivers
        nearDriverRequest?.blockDrivers = collectBlockedDriverIds()

        // Stop the refresh vehicle list timer
        stopRefreshVehicleListTimer()

        // Cache the request
        this.nearDriverRequest = nearDriverRequest!!

        // Get the near by drivers
        val apiService: LMAPIService = LMRetrofitClient.createNodeClient(homeActivity)
        // Before this call, blocked counts were lowered and only then collected. A driver reaching
        // 0 is therefore already left out of this request. The request object is cached because
        // the No button and the confirm timeout resend it. The argument must be non-null despite
        // its type, or the cache line throws.
        nearBestByApiCall = apiService.getNearByBestDrivers(this.nearDriverRequest)
        // On Android, Retrofit delivers these callbacks on the main thread, so views are updated
        // directly.
        nearBestByApiCall?.enqueue(object : Callback<LMNearBestCarResponse?> {
            override fun onResponse(
                call: Call<LMNearBestCarResponse?>,
                response: Response<LMNearBestCarResponse?>
            ) {
                clearRefreshAnimation()
                if (!skipProgress) homeActivity.requestDidFinish()

                // Retrofit returns a null body for non-2xx responses, so those end here with only
                // the animation and progress cleared.
                val vehicleResponse = response.body()
                // Status codes are handled as follows: 10000 is success, 30000 logs out, 90000
                // rechecks the trip, 20000 means no vehicle, and 50000 means payment is required.
                // A null or unlisted code passes every inequality and ends with only the progress
                // hidden.
                vehicleResponse?.let<LMNearBestCarResponse, Unit> { it ->

                    //Handle Status Code
                    if (null == it.getStatusCode() || 10000 != it.getStatusCode()) {
                        if (null == it.getStatusCode() || 30000 != it.getStatusCode()) {
                            if (null == it.getStatusCode() || 90000 != it.getStatusCode()) {
                                // Below, only 50000 with a positive amount opens the payment list,
                                // with the amount rounded to two decimals. Zero, negative or
                                // missing amounts do nothing.
                                if (null == it.getStatusCode() || 20000 != it.getStatusCode()) {

                                    // Payment Required
                                    if (null != it.getStatusCode() && 50000 == it.getStatusCode()) {

                                        // If the amount is greater than 0, show the payment page.
                                        if (null != it.data && null != it.data!!
                                                .amount && it.data!!.amount!!
                                                .toDouble() > 0
                                        ) homeActivity.getPaymentList(
                                            LMUtils.roundTwoDecimals(
                                                homeActivity,
                                                it.data!!.amount!!
                                                    .toDouble()
                                            ), it.data!!.currency
                                        )
                                    }
                                } else {
                                    // No vehicle found
                                    if (5 == noVehicleRetryCount) {

                                        // Cancel the countdown timer
                                        cancelSelectionTimer()

                                        // Reset the no car retry count
                                        noVehicleRetryCount = 0

                                        // Dismiss the Driver search dialog
                                        dismissDriverSearchDialog()

                                        // Slider menu
                                        homeActivity.enableDisableSliderMenu(false)

                                        // Sorry no vehicle available
                                        // Show the no vehicle on map.
                                        homeActivity.noVehicleFoundDialog(
                                            homeActivity.resources.getString(
                                                R.string.sorry_no_vehicle_available
                                            )
                                        )
                                    } else {
                                        // noVehicleRetryCount rises on every call, including calls
                                        // with other status codes. It is reset only by success or
                                        // by the count-5 branch above. Because that check is an
                                        // equality, a 20000 on any count other than exactly 5
                                        // lands here and switches the activity to the
                                        // standard/premium category view.
                                        setupCategoryClickListeners()
                                        homeActivity.resetBestCarsList()
                                        homeActivity.setStandardPremiumCars()
                                    }
                                }
                            } else {
                                // Remove the trip listener
                                homeActivity.getHomeFireBaseListener()?.removeTripListener()
                                //Check the status of the trip.
                                homeActivity.getHomeFireBaseListener()?.checkTripStatus()
                            }
                        } else {
                            // Log out the user
                            homeActivity.logout()
                            LMUtils.showToastOnTop(
                                homeActivity,
                                vehicleResponse.getMessage(),
                                Toast.LENGTH_LONG
                            )
                        }
                    } else {
                        // Success
                        // Reset the no car retry count
                        noVehicleRetryCount = 0

                        // Cancel the countdown timer
                        cancelSelectionTimer()

                        // Dismiss the Driver Search dialog
                        dismissDriverSearchDialog()

                        // Set the data
                        val data = vehicleResponse.data
                        // Premium and standard type IDs from the server replace the defaults of 6
                        // and 5. Later category selections send these values.
                        data?.let {
                            // Set the cassandra ID
                            homeActivity.setCassandraId(data.cassandraId)

                            // Set the vehicle type id
                            vehicleTypeIdPremium = data.premiumId
                            vehicleTypeIdStandard = data.standardId

                            // Get the drivers
                            val bestDrivers = data.drivers
                            // When the drivers object is null, the cards keep what they last
                            // showed.
                            bestDrivers?.let {
                                showBestCars(bestDrivers)
                            }
                        }

                        // Refresh the vehicle list on the screen if required.
                        if (!canRefreshVehicleList) {
                            // Reset the canRefreshVehicleList flag to true to avoid continuously refreshing the screen.
                            canRefreshVehicleList = true

                            // Set the refresh timer
                            setRefreshVehicleListTimer()
                        } else {
                            LMLog.log("", "")
                        }
                    }
                }
            }

            // A socket timeout shows the generic API error text. Other failures show the
            // throwable's own message.
            override fun onFailure(call: Call<LMNearBestCarResponse?>, t: Throwable) {
                // Remove the refresh animation from the button.
                clearRefreshAnimation()
                if (!skipProgress) homeActivity.requestDidFinish()

                // Socket Exception
                if (t is SocketTimeoutException) {
                    LMUtils.showToastOnTop(
                        homeActivity,
                        homeActivity.resources.getString(R.string.error_api_message),
                        Toast.LENGTH_LONG
                    )
                } else LMUtils.showToastOnTop(
                    homeActivity,
                    t.localizedMessage,
                    Toast.LENGTH_LONG
                )
            }
        })
    }

    /*****
     * CALL TO GET THE NEAR BY TAXIS THAT HAVE BEEN CATEGORIZED AS Auto Pick.
     *
     * @param nearDriverRequest - Request parameters
     */
    fun getNearByBestCheapestAutoPickCars(
        nearDriverRequest: LMGetNearDriverRequest?,
        skipProgress: Boolean = false
    ) {
        // Show the progress
        if (!skipProgress && homeActivity.isRunning()) homeActivity.requestDidStart()

        // Increment the retry count
        noVehicleRetryCount++

        // Decrement the blocked counts
        decrementBlockedCounts()

        // Set the block drivers
        nearDriverRequest?.blockDrivers = collectBlockedDriverIds()

        // Stop the refresh vehicle list timer
        stopRefreshVehicleListTimer()

        // Cache the request
        this.nearDriverRequest = nearDriverRequest!!

        // Get the near by drivers
        val apiService: LMAPIService = LMRetrofitClient.createNodeClient(homeActivity)
        // This path shares noVehicleRetryCount with getNearByBestCheapestCars but never resets it,
        // so auto-pick calls also push that count forward. Here a 20000 shows the server message
        // at once, with no retry threshold.
        apiService.getNearByBestAutoPickDrivers(this.nearDriverRequest)
            .enqueue(object : Callback<LMAutoPickDriverListResponse?> {
                override fun onResponse(
                    call: Call<LMAutoPickDriverListResponse?>,
                    response: Response<LMAutoPickDriverListResponse?>
                ) {
                    clearRefreshAnimation()
                    if (!skipProgress) homeActivity.requestDidFinish()

                    val vehicleResponse = response.body()
                    // A null body, as on non-2xx responses, ends with only the progress cleared.
                    if (vehicleResponse != null) {
                        //Handle Status Code
                        if (null == vehicleResponse.getStatusCode() || 10000 != vehicleResponse.getStatusCode()) {
                            if (null == vehicleResponse.getStatusCode() || 30000 != vehicleResponse.getStatusCode()) {
                                // The same code mapping applies as in getNearByBestCheapestCars,
                                // except that success hands the data to showAutoPickList.
                                if (null == vehicleResponse.getStatusCode() || 90000 != vehicleResponse.getStatusCode()) {
                                    if (null == vehicleResponse.getStatusCode() || 20000 != vehicleResponse.getStatusCode()) {
                                        // Payment Required
                                        if (null != vehicleResponse.getStatusCode() && 50000 == vehicleResponse.getStatusCode()) {
                                            // If the amount is greater than 0, show the payment page.
                                            if (null != vehicleResponse.data && null != vehicleResponse.data!!
                                                    .amount && vehicleResponse.data!!
                                                    .amount!!.toDouble() > 0
                                            ) homeActivity.getPaymentList(
                                                LMUtils.roundTwoDecimals(
                                                    homeActivity,
                                                    vehicleResponse.data!!.amount!!
                                                        .toDouble()
                                                ), vehicleResponse.data!!.currency
                                            )
                                        }
                                    } else {
                                        // No vehicle found
                                        homeActivity.noVehicleFoundDialog(vehicleResponse.getMessage())
                                    }
                                } else {
                                    // Remove the trip listener
                                    homeActivity.getHomeFireBaseListener()?.removeTripListener()
                                    //Check the status of the trip.
                                    homeActivity.getHomeFireBaseListener()?.checkTripStatus()
                                }
                            } else {
                                // Log out the user
                                homeActivity.logout()
                                LMUtils.showToastOnTop(
                                    homeActivity,
                                    vehicleResponse.getMessage(),
                                    Toast.LENGTH_LONG
                                )
                            }
                        } else {
                            // Show the Auto Pick List
                            homeActivity.showAutoPickList(vehicleResponse.data, true)
                        }
                    }
                }

                override fun onFailure(call: Call<LMAutoPickDriverListResponse?>, t: Throwable) {
                    // Remove the refresh animation from the button.
                    clearRefreshAnimation()
                    if (!skipProgress) homeActivity.requestDidFinish()

                    // Socket Exception
                    if (t is SocketTimeoutException) {
                        LMUtils.showToastOnTop(
                            homeActivity,
                            homeActivity.resources.getString(R.string.error_api_message),
                            Toast.LENGTH_LONG
                        )
                    } else LMUtils.showToastOnTop(
                        homeActivity,
                        t.localizedMessage,
                        Toast.LENGTH_LONG
                    )
                }
            })
    }

    /*****
     * METHOD TO DECREMENT THE BLOCKED COUNT OF ALL THE DRIVERS
     * IF BEST AND CHEAPEST DRIVERS REQUEST IS RUN
     */
    private fun decrementBlockedCounts() {
        val iterator = blockedNearByDrivers.iterator()
        while (iterator.hasNext()) {
            val blockedDriver = iterator.next()
            // Counts drop by one per search before collectBlockedDriverIds filters them. A driver
            // set to 4 is sent as blocked on the next three searches (3, 2, 1) and removed on the
            // fourth, when the count reaches 0.
            blockedDriver.blockedCount = blockedDriver.blockedCount - 1
        }
    }

    /*****
     * METHOD TO CLEAR THE BOOKING CONFIRMATION DIALOG DISMISS
     * TIMER ONCE THE USER CHOOSES A CATEGORY
     */
    fun clearConfirmDismissTimer() {
        // This is also called from the dialog's dismiss listener, so any dismissal empties
        // bestCarList.
        if (confirmDialogDismissTimer != null) {
            confirmDialogDismissTimer!!.cancel()
            confirmDialogDismissTimer = null
        }

        // Clear the best car list
        clearBestCarList()
    }

    /*****
     * METHOD TO CLEAR THE BEST CAR LIST
     */
    fun clearBestCarList() {
        // bestCarList is only ever appended to by showStandardCars and showPremiumCars and is
        // emptied only here, so it accumulates across refreshes until a dismissal.
        bestCarList.clear()
    }

    /*****
     * METHOD TO RELEASE ALL THE DRIVERS
     */
    fun releaseDrivers(selectedZoneId: Int) {
        // Trigger the API to release all the drivers
        val drivers = ArrayList<String>()
        // Drivers with a null ID are skipped.
        for (bestDriver in bestCarList) {
            val driverId = bestDriver.driverID
            if (driverId != null) drivers.add(driverId)
        }

        // Call the API
        releaseDriversRequest(drivers, selectedZoneId)
    }

    /*****
     * METHOD TO MAKE API CALL TO RELEASE THE DRIVERS
     *
     * @param driverIds - Holds the drivers which need to be released
     */
    private fun releaseDriversRequest(driverIds: ArrayList<String>, zoneId: Int) {
        // An empty list makes no network call.
        if (driverIds.isEmpty()) return

        // Call the API Service
        val releaseDriverRequest = LMReleaseDriverRequest()
        releaseDriverRequest.driversToRelease = driverIds
        // The block type sent is the literal "manual".
        releaseDriverRequest.blockType = "manual"
        releaseDriverRequest.zoneId = zoneId
        val apiService: LMAPIService = LMRetrofitClient.createNodeClient(homeActivity)
        apiService.releaseDrivers(releaseDriverRequest)
            .enqueue(ReleaseDriversCallback())
    }

    /*****
     * METHOD TO RESET THE SELECTION TIMER
     */
    fun cancelSelectionTimer() {
        if (selectionTimer != null) {
            selectionTimer!!.cancel()
            selectionTimer = null
        }
    }

    /*****
     * METHOD TO DISMISS THE DRIVER SEARCH DIALOG IF IT
     * IS BEING DISPLAYED.
     */
    fun dismissDriverSearchDialog() {
        if (null != dialogDriverSearch) {
            if (dialogDriverSearch != null) {
                // The reference is dropped after dismissing, so a second call does nothing.
                dialogDriverSearch!!.dismiss()
            }
            dialogDriverSearch = null
        }
    }

    fun rejectedOrTimeOutByDriver() {}

    /*****
     * METHOD TO SETUP THE CATEGORY SELECT CLICK LISTENERS FOR PREMIUM
     * AND CHEAPEST CARS
     */
    fun setupCategoryClickListeners() {
        // Premium View
        homeActivity.findViewById<View>(R.id.premiumView).setOnClickListener(object : View.OnClickListener {
            // These listeners are attached to activity views, not to itemView.
            override fun onClick(view: View) {
                // On Premium Click
                selectPremiumCars()
            }
        })

        // Standard View
        homeActivity.findViewById<View>(R.id.standardView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // On Standard Click
                selectStandardCars()
            }
        })
    }

    /*****
     * METHOD TO TRACK THE CHEAPEST AND BEST EVENTS
     *
     * @param category - Category Type
     */
    fun trackCheapestEvent(category: String?) {
        val application = LMApplication.getInstance()
        // The event name is "manual_cheapest_" plus the category, for example
        // "manual_cheapest_Premium". A null application instance sends nothing.
        application?.trackUxCamEvents("manual" + "_" + "cheapest" + "_" + category)
    }

    /*****
     * METHOD TO UPDATE THE ARRIVED TIME IN MINUTES
     */
    fun updateEtaMinutes() {
        // Cheapest Standard
        if (cheapestStandardDriver != null) {
            // Both durations must be non-null here.
            val durationTrafficSeconds: Long = cheapestStandardDriver!!.durationTrafficSeconds!!.toLong()
            val etaInSEC: Long = cheapestStandardDriver!!.ETAinSEC!!
            val dropOffEta = durationTrafficSeconds + etaInSEC
            // The quotient keeps two decimal places, so the Math.ceil below rounds up any part of
            // a minute. For example, 90 s gives 1.50, shown as 2; 150 s gives 2.50, shown as 3; 30
            // s gives 0.50, shown as 1.
            val duration = BigDecimal(dropOffEta).divide(BigDecimal(60.0), 2, RoundingMode.HALF_EVEN)
            LMUtils.setValueToView(
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeStandard),
                Math.ceil(duration.toDouble()).toInt().toString() + ""
            )
            // "mins" appears above one minute, so a total of 30 s reads "1 min".
            if (duration.compareTo(BigDecimal(1)) > 0) {
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsStandard),
                    homeActivity.resources.getString(R.string.mins)
                )
            } else {
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsStandard),
                    homeActivity.resources.getString(R.string.min)
                )
            }
        }

        // Cheapest Premium
        if (cheapestPremiumDriver != null) {
            val durationTrafficSeconds: Long = cheapestPremiumDriver!!.durationTrafficSeconds!!.toLong()
            val etaInSEC: Long = cheapestPremiumDriver!!.ETAinSEC!!
            val dropOffEta = durationTrafficSeconds + etaInSEC
            // Same rounding up as the standard card. Drop-off time is the traffic duration plus the
            // pickup ETA, so 600 s of driving plus 150 s of pickup gives 750 / 60 = 12.50, shown as
            // 13.
            val duration = BigDecimal(dropOffEta).divide(BigDecimal(60.0), 2, RoundingMode.HALF_EVEN)
            LMUtils.setValueToView(
                itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimePremium),
                Math.ceil(duration.toDouble()).toInt().toString() + ""
            )
            // Same label rule as the standard card: above one minute shows "mins".
            if (duration.compareTo(BigDecimal(1)) > 0) {
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsPremium),
                    homeActivity.resources.getString(R.string.mins)
                )
            } else {
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsPremium),
                    homeActivity.resources.getString(R.string.min)
                )
            }
        }
    }

    /*****
     * METHOD TO REFRESH THE ETA LABELS
     */
    fun refreshEtaLabels() {
        // Cheapest Standard
        if (null != cheapestStandardDriver) {
            // The pickup ETA must be non-null for a driver that is being shown.
            val etaInSeconds = cheapestStandardDriver!!.ETAinSEC!!
            // Any pickup ETA under 60 s is shown as "1 min" rather than going through the
            // division, so the card never reads 0.
            if (etaInSeconds < 60) {
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeStandard),
                    "1"
                )
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsStandard),
                    homeActivity.resources.getString(R.string.min)
                )
            } else {
                var etaDistance = LMUtils.roundTwoDecimals(homeActivity, etaInSeconds.toDouble())
                // BigDecimal(String) accepts only a dot as the decimal separator, so any comma in
                // the formatted text is turned into a dot before parsing.
                etaDistance = etaDistance.replace(",".toRegex(), ".")
                // The dividend text carries the decimals produced by roundTwoDecimals, and divide
                // keeps that scale before Math.ceil rounds up. With "125.00" the quotient is 2.08,
                // shown as 3. With "120.00" it is exactly 2.00, shown as 2.
                val eta = BigDecimal(etaDistance).divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeStandard),
                    Math.ceil(eta.toDouble()).toInt().toString() + ""
                )
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsStandard),
                    homeActivity.resources.getString(R.string.mins)
                )
            }
        }

        // Cheapest Premium
        if (null != cheapestPremiumDriver) {
            val etaInSeconds = cheapestPremiumDriver!!.ETAinSEC!!
            // Under 60 s the premium card also shows "1 min".
            if (etaInSeconds < 60) {
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimePremium),
                    "1"
                )
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsPremium),
                    homeActivity.resources.getString(R.string.min)
                )
            } else {
                var etaDistance = LMUtils.roundTwoDecimals(homeActivity, etaInSeconds.toDouble())
                etaDistance = etaDistance.replace(",".toRegex(), ".")
                // Rounds up to whole minutes like the standard card: 61 s gives 1.02, shown as 2.
                val eta = BigDecimal(etaDistance).divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimePremium),
                    "${Math.ceil(eta.toDouble()).toInt()}"
                )
                LMUtils.setValueToView(
                    itemView.findViewById<LMGothamRoundedBoldTextView>(R.id.arrivedTimeMinsPremium),
                    homeActivity.resources.getString(R.string.mins)
                )
            }
        }
    }

    /**
     * This sets the same views as applyStandardConfirmStyle, with medium_blue text and the taxi
     * icon shown.
     */
    private fun applyTaxiConfirmStyle(bookingConfirmDialog: Dialog) {
        bookingConfirmDialog.findViewById<View>(R.id.itemLayout).background =
            LMUtils.getDrawable(homeActivity, R.drawable.button_solid_taxi)
        bookingConfirmDialog.findViewById<View>(R.id.isTaxi).visibility = View.VISIBLE
        bookingConfirmDialog.findViewById<TextView>(R.id.arrivedTimeRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        bookingConfirmDialog.findViewById<TextView>(R.id.arrivedTimeMinsRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        bookingConfirmDialog.findViewById<TextView>(R.id.carNameRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        bookingConfirmDialog.findViewById<TextView>(R.id.driverRatingRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        bookingConfirmDialog.findViewById<TextView>(R.id.carRateRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        bookingConfirmDialog.findViewById<TextView>(R.id.carRateCurrencyRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        bookingConfirmDialog.findViewById<TextView>(R.id.ratingTextRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
        bookingConfirmDialog.findViewById<TextView>(R.id.notRatedRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.medium_blue))
    }

    private fun applyStandardConfirmStyle(bookingConfirmDialog: Dialog) {
        bookingConfirmDialog.findViewById<View>(R.id.itemLayout).background =
            LMUtils.getDrawable(homeActivity, R.drawable.button_solid_theme)
        bookingConfirmDialog.findViewById<View>(R.id.isTaxi).visibility = View.GONE
        bookingConfirmDialog.findViewById<TextView>(R.id.arrivedTimeRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        bookingConfirmDialog.findViewById<TextView>(R.id.carNameRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        bookingConfirmDialog.findViewById<TextView>(R.id.arrivedTimeMinsRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        bookingConfirmDialog.findViewById<TextView>(R.id.driverRatingRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        bookingConfirmDialog.findViewById<TextView>(R.id.carRateRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        bookingConfirmDialog.findViewById<TextView>(R.id.carRateCurrencyRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        bookingConfirmDialog.findViewById<TextView>(R.id.ratingTextRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
        bookingConfirmDialog.findViewById<TextView>(R.id.notRatedRequest)
            .setTextColor(LMUtils.getColor(homeActivity, R.color.white))
    }

    /*****
     * GET ACTIVE INCENTIVES
     */
    fun getActiveIncentives(zoneId: Int, driver: LMDriver, driverIds: ArrayList<String>) {
        // Get the active incentives
        homeActivity.requestDidStart()
        val apiService: LMAPIService = LMRetrofitClient.createNodeClient(homeActivity)
        val responseCall = apiService.activeIncentives()
        responseCall.enqueue(object : Callback<LMActiveIncentiveResponse?> {
            override fun onResponse(
                call: Call<LMActiveIncentiveResponse?>,
                response: Response<LMActiveIncentiveResponse?>
            ) {
                // Progress is hidden before any status handling, including when the body is null.
                homeActivity.requestDidFinish()
                val activeIncentivesResponse = response.body()
                activeIncentivesResponse?.let {

                    //Handle Status Codes
                    if (null == activeIncentivesResponse.getStatusCode() || 10000 != activeIncentivesResponse.getStatusCode()) {
                        // 30000 shows the message and then logs out. Any other non-success code,
                        // or a null one, only shows the message.
                        if (null == activeIncentivesResponse.getStatusCode() || 30000 != activeIncentivesResponse.getStatusCode()) {
                            LMUtils.showToastOnTop(
                                homeActivity,
                                activeIncentivesResponse.getMessage(),
                                Toast.LENGTH_LONG
                            )
                        } else {
                            // Log out the user
                            LMUtils.showToastOnTop(
                                homeActivity,
                                activeIncentivesResponse.getMessage(),
                                Toast.LENGTH_LONG
                            )
                            homeActivity.logout()
                        }
                    } else {
                        // Show the Booking Confirmation popup.
                        if (activeIncentivesResponse.getData() != null) {
                            // Show the booking confirmation dialog.
                            showBookingConfirmDialog(
                                zoneId,
                                driver,
                                activeIncentivesResponse.getData()!!,
                                driverIds
                            )
                        }
                    }
                }
            }

            // A failure only hides the progress; no dialog or message appears.
            override fun onFailure(call: Call<LMActiveIncentiveResponse?>, t: Throwable) {
                homeActivity.requestDidFinish()
            }
        })
    }

     /**
      * With a zero duration, start() goes straight to onFinish without ticking.
      */
     inner class TimerForRetryTheSearch : CountDownTimer(0L, 0L) {
       override fun onTick(millisUntilFinished: Long) {
        }

        /**
         * Reruns the nearby-driver search with the stored request, then cancels the selection
         * timer.
         */
        override fun onFinish() {
            val searchActivity = this@LMSearchCheapestBestCars
            searchActivity.getNearByBestCheapestCars(searchActivity.nearDriverRequest, true)
            this@LMSearchCheapestBestCars.cancelSelectionTimer()
        }
    }
}
