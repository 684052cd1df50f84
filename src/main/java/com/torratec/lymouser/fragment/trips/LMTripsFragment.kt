/*
 * Shows a month-by-month, paged list of the user's trips, lets the user change month or filter by
 * account, and emails reports or receipts. The month, year, page and selectedGroup fields form the
 * query that fetchTrips sends. The arrows, the month picker, the account spinner and scrolling to
 * the end each edit those fields and call fetchTrips, and only the call held in tripsCall may
 * update the screen. A successful response fills the adapter through showTrips and rebuilds the
 * account spinner through populateAccountSpinner. When an issue type is passed in, tapping a trip
 * leads to a lost-item dialog, a receipt dialog or a contact fragment instead of trip details.
 */
package com.torratec.lymouser.fragment.trips

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.trips.LMTripAccountsAdapter
import com.torratec.lymouser.adapter.trips.LMTripsAdapter
import com.torratec.lymouser.api.LMAPIService
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.LMTripReportRequest
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.trip.LMTripResponse
import com.torratec.lymouser.api.response.trip.LMTripResponse.AccountTypes
import com.torratec.lymouser.api.response.trip.LMTripResponse.Trip
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.dialogs.LMEditDialog
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.fragment.info.LMContactUsFragment
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMIssueTypeModel
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.LMSpinner
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import com.whiteelephant.monthpicker.MonthPickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click listener for the header controls, and as the spinner events listener that
 * swaps the dropdown arrow icon.
 */
class LMTripsFragment : LMBaseFragment(), View.OnClickListener, LMSpinner.OnSpinnerEventsListener {

    /**
     * Created by the first non-empty result in showTrips and reused for every later result, so it
     * stays null until trips have been shown once.
     */
    private var tripAdapter: LMTripsAdapter? = null
    /**
     * When set, trips are being picked to report an issue, so taps go to onTripSelected instead of
     * opening trip details.
     */
    private var issueData: LMIssueTypeModel? = null
    private var headerTitle: String? = null
    /**
     * Total trip count from the last successful response; the scroll listener compares the adapter
     * size against it to decide whether another page exists.
     */
    private var totalCount: Int = 0
    private var lastVisiblePosition: Int = 0
    private var linearLayoutManager: LinearLayoutManager? = null
    private var request: LMBaseRequest = LMBaseRequest()
    /**
     * Calendar.MONTH counts from 0, so one is added to keep month in 1..12, the range the request
     * and the "MM-yyyy" strings use; in March MONTH is 2 and month becomes 3.
     */
    private var month: Int = Calendar.getInstance().get(Calendar.MONTH) + 1
    private var year: Int = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Replaced only when the user taps an entry in the account spinner; its id, and for reports
     * its type, go into every request.
     */
    private var selectedGroup: LMGroup = LMGroup()
    /**
     * 1-based page of the trip list; reset to 1 whenever the month or account changes and advanced
     * only by the scroll listener.
     */
    private var page = 1
    /**
     * The pending trip-list call, or null when none is running; a non-null value blocks further
     * paging, and responses from any other call are dropped.
     */
    private var tripsCall: Call<LMTripResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments are optional; without ISSUE_DATA the fragment acts as plain trip history.
        arguments?.let {
            val data = it.getSerializable("ISSUE_DATA")
            if (data != null) {
                issueData = data as LMIssueTypeModel
            }
            val title = it.getString("title", "")
            if (title != null) {
                headerTitle = title
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_trips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initTripList needs the inflated view through requireView, so it runs here rather than in
        // onCreate; it also starts the first fetch.
        initTripList()
        setClickListeners()
    }

    override fun onClick(v: View?) {
        // Compares the clicked view with each registered view by identity; the profile container
        // forwards its click to the spinner so the whole row opens the dropdown.
        if (v == requireView().findViewById<View>(R.id.profile_container)) {
            requireView().findViewById<Spinner>(R.id.profile_spinner).performClick()
        } else if (v == requireView().findViewById<View>(R.id.send_report)) {
            showSendReportDialog(false, null)
        } else if (v == requireView().findViewById<View>(R.id.monthView)) {
            showMonthPicker()
        } else if (v == requireView().findViewById<View>(R.id.prevDate)) {
            showPreviousMonth()
        } else if (v == requireView().findViewById<View>(R.id.nextDate)) {
            showNextMonth()
        }
    }

    /**
     * Sets up the list, its spacing and its paging, then labels the header and loads the current
     * month.
     */
    fun initTripList() {
        LMApplication.getInstance()?.tagScreenName("Trip History")
        val llm = LinearLayoutManager(activityContext)
        llm.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.trips).layoutManager = llm
        requireView().findViewById<RecyclerView>(R.id.trips).addItemDecoration(
            LMVerticalSpaceItemDecoration(
                LMUtils.getDimen(activityContext, R.dimen.margin_medium)
            )
        )

        // Kept in a field so the scroll callback can ask for the last fully visible position
        // directly.
        linearLayoutManager = requireView().findViewById<RecyclerView>(R.id.trips).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.trips).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                lastVisiblePosition = linearLayoutManager!!.findLastCompletelyVisibleItemPosition()
                // Paging fires only when the last adapter item is completely visible, fewer than
                // totalCount trips are loaded and no trip call is pending; with 20 of 45 loaded
                // and nothing in flight, reaching index 19 bumps page to 2 and fetches again.
                if (lastVisiblePosition == (tripAdapter!!.itemCount - 1)) {
                    if (tripAdapter!!.itemCount < totalCount && tripsCall == null) {
                        page++
                        fetchTrips(month, year)
                    }
                }
                // Logs on every scroll event, not only when a page is requested.
                LMLog.logError(
                    LMTripsFragment::class.java.simpleName,
                    "Page: $page lastVisibleItem: $lastVisiblePosition"
                )
            }
        })

        // A fresh request object that every later fetchTrips call reuses, overwriting its fields
        // each time.
        request = LMBaseRequest()
        // The month is not zero-padded here; the string goes to LMUtils.getDate with "MM-yyyy" as
        // input pattern and "MMM yyyy" as output pattern for the header label.
        val date = "$month-$year"
        LMUtils.setValueToView(
            requireView().findViewById(R.id.monthView), LMUtils.getDate(
                activityContext, date, "MM-yyyy", "MMM yyyy"
            )
        )

        // Loads page 1 of the current month; the next-month arrow is then hidden because the
        // current month is shown.
        fetchTrips(month, year)
        updateNextDateVisibility()
    }

    /**
     * Hides the next arrow (INVISIBLE, so its space in the layout is kept) only while the shown
     * month equals today's month, which stops the arrows from moving into future months.
     */
    fun updateNextDateVisibility() {
        val currentDate = SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(Date())
        // Pads month to two digits so the string has the same "MM-yyyy" shape as currentDate;
        // month 3 becomes "03", so the two strings match when both name the same month and year.
        val date = (if (month < 10) "0$month" else "$month") + "-" + year
        if (currentDate.equals(date, ignoreCase = true)) {
            requireView().findViewById<LinearLayout>(R.id.nextDate).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.nextDate).visibility = View.VISIBLE
        }
    }

    /**
     * Moves one month ahead and wraps December into January; month 12 becomes 1 and year goes up
     * by one.
     */
    fun showNextMonth() {
        // Hides the empty-state view first; showTrips shows it again if the new month returns no
        // trips.
        requireView().findViewById<LinearLayout>(R.id.noTrips).visibility = View.GONE
        if (month > 11) {
            month = 1
            year++
        } else {
            month++
        }
        LMUtils.setValueToView(
            requireView().findViewById(R.id.monthView),
            LMUtils.getDate(activityContext, "$month-$year", "MM-yyyy", "MMM yyyy")
        )
        // The adapter is not cleared here; the page-1 response clears it in showTrips before
        // setting the new trips.
        page = 1
        fetchTrips(month, year)
        updateNextDateVisibility()
    }

    /**
     * Mirror of showNextMonth: month 1 wraps to 12 and year goes down by one.
     */
    fun showPreviousMonth() {
        requireView().findViewById<LinearLayout>(R.id.noTrips).visibility = View.GONE
        if (month <= 1) {
            month = 12
            year--
        } else {
            month--
        }
        LMUtils.setValueToView(
            requireView().findViewById(R.id.monthView),
            LMUtils.getDate(activityContext, "$month-$year", "MM-yyyy", "MMM yyyy")
        )
        page = 1
        fetchTrips(month, year)
        updateNextDateVisibility()
    }

    /**
     * Every control goes through onClick, and the spinner reports open and close events to
     * onSpinnerOpened and onSpinnerClosed.
     */
    fun setClickListeners() {
        requireView().findViewById<RelativeLayout>(R.id.profile_container).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.send_report).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.prevDate).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.nextDate).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.monthView).setOnClickListener(this)
        requireView().findViewById<LMSpinner>(R.id.profile_spinner).setSpinnerEventsListener(this)
    }

    /**
     * Opens a month-and-year picker that spans the whole previous year up to the current month of
     * this year.
     */
    fun showMonthPicker() {
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activityContext.resources.configuration.locales.get(0)
        } else {
            activityContext.resources.configuration.locale
        }
        // Sets the process-wide default Locale to the app's configured locale, so the picker and
        // later SimpleDateFormat calls that use Locale.getDefault() follow it.
        Locale.setDefault(locale)
        val today = Calendar.getInstance()
        // The picker reports a 0-based month, like Calendar.MONTH, so a choice is rejected only
        // when it is in the current year and after today's month; any month of an earlier year is
        // accepted.
        val builder = MonthPickerDialog.Builder(activityContext, MonthPickerDialog.OnDateSetListener { selectedMonth, selectedYear ->
            //check current month and year
            if (selectedYear == today.get(Calendar.YEAR) && selectedMonth > today.get(Calendar.MONTH)) {
                showToast(getString(R.string.please_select_a_valid_date), 1)
            } else {
                // Unlike the arrow buttons, the picker path clears the adapter at once before
                // loading page 1.
                if (tripAdapter != null) {
                    tripAdapter!!.clearList()
                }
                page = 1
                LMUtils.setValueToView(
                    requireView().findViewById(R.id.monthView),
                    LMUtils.getDate(
                        activityContext,
                        "${selectedMonth + 1}-$selectedYear",
                        "MM-yyyy",
                        "MMM yyyy"
                    )
                )
                // fetchTrips gets the new month and year directly; the fields are updated right
                // after and before any response arrives, so paging and updateNextDateVisibility
                // see the new values.
                fetchTrips(selectedMonth + 1, selectedYear)
                month = selectedMonth + 1
                year = selectedYear

                updateNextDateVisibility()
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH))
        // Max year and max month bound the grid at the current month, and min year opens the whole
        // previous year.
        builder.setActivatedMonth(Calendar.getInstance().get(Calendar.MONTH))
            .setMinYear(today.get(Calendar.YEAR) - 1)
            .setActivatedYear(today.get(Calendar.YEAR))
            .setMaxYear(today.get(Calendar.YEAR))
            .setMaxMonth(Calendar.getInstance().get(Calendar.MONTH))
            .setMonthRange(Calendar.JANUARY, Calendar.DECEMBER)
            .build()
            .show()
    }

    /**
     * Rebuilds the spinner on every successful trip response, so its entries follow the latest
     * accountTypes.
     */
    fun populateAccountSpinner(accountTypes: AccountTypes) {
        val groupList = arrayListOf<LMGroup>()
        // Synthetic first entry with id "0", labelled with the all-profiles string; its name is
        // shown until the user picks another account.
        val group = LMGroup()
        group.name = activityContext.resources.getString(R.string.all_profiles)
        group.id = "0"
        groupList.add(group)
        // Personal accounts are relabelled with the localized personal string, replacing the name
        // in the response; the other groups keep their names and are appended as family, business,
        // then general groups.
        accountTypes.personal?.forEach { accountType ->
            accountType.name = activityContext.resources.getString(R.string.personal)
            groupList.add(accountType)
        }
        accountTypes.familyGroup?.let {
            groupList.addAll(it)
        }
        accountTypes.businessGroup?.let {
            groupList.addAll(it)
        }
        accountTypes.groups?.let {
            groupList.addAll(it)
        }

        // Keeps the label on the user's earlier choice across rebuilds; before any choice
        // selectedGroup has no name, so the all-profiles text is shown.
        val selectedName = selectedGroup.name
        if (selectedName != null) {
            LMUtils.setValueToView(
                requireView().findViewById(R.id.profile_name), selectedName
            )
        } else {
            LMUtils.setValueToView(requireView().findViewById(R.id.profile_name), group.name)
        }
        val spinner = requireView().findViewById<Spinner>(R.id.profile_spinner)
        // Choosing an account resets paging and reloads the same month for that account; the
        // dropdown is closed explicitly because the adapter handles the tap itself.
        spinner.adapter = LMTripAccountsAdapter(activityContext, R.layout.spinner_item, groupList, object : LMTripAccountsAdapter.SelectAccount {
            override fun clickTitle(account: LMGroup) {
                selectedGroup = account
                LMUtils.setValueToView(requireView().findViewById(R.id.profile_name), account.name)
                LMUtils.hideSpinnerDropDown(requireView().findViewById(R.id.profile_spinner))
                page = 1
                fetchTrips(month, year)
            }
        })
    }

    /**
     * Reusable listener that only dismisses the dialog it was built with; the lost-item cancel
     * button uses it.
     */
    class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * Fills the shared request with session, month, year, page and account, then runs it
     * asynchronously; later results go through showTrips and populateAccountSpinner.
     */
    fun fetchTrips(month: Int, year: Int) {
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.month = month
        request.year = year
        request.page = page
        request.accountId = selectedGroup.id
        requestDidStart()
        val apiService: LMAPIService = LMRetrofitClient.create(activityContext)
        val resp: Call<LMTripResponse> = apiService.getTrips(request)
        // page is captured now because the scroll listener or a month change may alter the field
        // before the response arrives; showTrips uses this value to decide whether to clear the
        // list.
        val requestPage = page
        // Recording the call marks a fetch as in flight, which stops the scroll listener from
        // asking for more pages until the callback clears it.
        tripsCall = resp
        resp.enqueue(object : Callback<LMTripResponse> {
            override fun onResponse(call: Call<LMTripResponse>, response: Response<LMTripResponse>) {
                // requestDidFinish runs for every callback, including stale ones, so each one
                // matches the requestDidStart above.
                requestDidFinish()
                // Only the latest call may touch the UI. When the user changes month twice
                // quickly, the first response carries a call that is no longer tripsCall and is
                // dropped; after onDestroyView tripsCall is null, so nothing reaches requireView.
                if (call != tripsCall) return
                tripsCall = null
                val tripResponse: LMTripResponse? = response.body()
                if (tripResponse != null) {
                    val statusCode: Int? = tripResponse.statusCode
                    // Status 10000 is handled as success: totalCount is taken from the page block
                    // when present, and trips and account types are each applied only if the
                    // response carries them.
                    if (statusCode != null && 10000 == statusCode) {
                        if (tripResponse.page != null) {
                            totalCount = tripResponse.page!!.totalCount!!
                        }
                        tripResponse.data?.let {
                            it.trips?.let { trips ->
                                showTrips(trips, requestPage)
                            }
                            it.accountTypes?.let { accountTypes ->
                                populateAccountSpinner(accountTypes)
                            }

                            requireView().findViewById<RelativeLayout>(R.id.trips_layout).visibility = View.VISIBLE
                        }
                    } else if (statusCode != null && 30000 == statusCode) {
                        // A 30000 status shows the server message and then logs out through the
                        // container activity; any other status only shows the message.
                        showToast(tripResponse.message!!, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else {
                        showToast(tripResponse.message!!, 1)
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }

            override fun onFailure(call: Call<LMTripResponse>, t: Throwable) {
                requestDidFinish()
                // Retrofit also calls onFailure for a cancelled call; since onDestroyView nulls
                // tripsCall first, that callback returns here without touching the view.
                if (call != tripsCall) return
                tripsCall = null
                showToast(t.localizedMessage, 1)
            }
        })
    }

    /**
     * Sends one trip's receipt to the given address through the node client; no session id is set,
     * and the call is not tracked, so overlapping sends each report back.
     */
    fun sendTripReceipt(email: String, tripId: String?) {
        val request: LMTripRequest = LMTripRequest()
        request.emailId = email
        request.tripId = tripId
        requestDidStart()
        val apiService: LMAPIService = LMRetrofitClient.createNodeClient(activityContext)
        val resp: Call<LMBaseResponse> = apiService.sendTripReceipt(request)
        resp.enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                val tripReportResponse: LMBaseResponse? = response.body()
                if (tripReportResponse != null) {
                    val statusCode: Int? = tripReportResponse.statusCode
                    // 10000 shows the message as toast type 2, 20000 as type 1, and 30000 shows it
                    // and logs out; other statuses show nothing, and a null message skips the
                    // toast, and for 30000 the logout too.
                    if (statusCode != null && 10000 == statusCode) {
                        if (tripReportResponse.message != null) {
                            showToast(tripReportResponse.message!!, 2)
                        }
                    } else if (statusCode != null && 20000 == statusCode) {
                        if (tripReportResponse.message != null) {
                            showToast(tripReportResponse.message!!, 1)
                        }
                    } else if (statusCode != null && 30000 == statusCode) {
                        if (tripReportResponse.message != null) {
                            showToast(tripReportResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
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
     * pData is the page this response was requested for; only page 1 clears the adapter before
     * setTripList.
     */
    fun showTrips(tripData: List<Trip>, pData: Int) {
        if (tripData.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.trips).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.noTrips).visibility = View.GONE
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.send_report).visibility = View.GONE
            if (1 == pData) {
                tripAdapter?.clearList()
            }
            // Update list
            if (tripAdapter != null) {
                tripAdapter!!.setTripList(tripData as ArrayList<Trip>)
            } else {
                tripAdapter = LMTripsAdapter(activityContext, R.drawable.card_view_white)
                requireView().findViewById<RecyclerView>(R.id.trips).adapter = tripAdapter
                tripAdapter!!.setTripList(tripData as ArrayList<Trip>)
            }
            // The click handler is reassigned on every result; it goes to issue reporting when
            // issueData is set and to trip details otherwise.
            tripAdapter?.onItemClick = object : LMTripsAdapter.OnItemClick {
                override fun onItemClick(tripData: Trip) {
                    if (issueData != null) {
                        onTripSelected(tripData)
                    } else {
                        openTripDetails(tripData)
                    }
                }
            }
        } else {
            // An empty result hides the list and shows the no-trips view; the adapter contents are
            // left as they were.
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.send_report).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.noTrips).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.trips).visibility = View.GONE
        }
        if (issueData != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.send_report).visibility = View.GONE
        }
    }

    /**
     * Opens LMTripDetailsFragment over this one with the trip as a serializable argument; add
     * rather than replace keeps this fragment underneath, and the back stack entry lets Back
     * return here.
     */
    fun openTripDetails(tripData: Trip) {
        val tripDetailsFragment = LMTripDetailsFragment()
        val data = Bundle()
        data.putSerializable("TRIP_DATA", tripData)
        tripDetailsFragment.arguments = data

        // Add the Fragment
        val fm = (context as FragmentActivity).supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_up,
            R.anim.slide_out_down,
            R.anim.slide_in_up,
            R.anim.slide_out_down
        )
        transaction.add(R.id.fragment_container, tripDetailsFragment, "tripDetails")
            .addToBackStack("tripDetails").commit()
    }

    /**
     * Emails a trip report for the shown month and the selected account, including the account
     * type, to the given address.
     */
    fun emailTripsReport(email: String) {
        val emailReportRequest = LMTripReportRequest()
        emailReportRequest.sessionId = LMPreference.getSessionId(activityContext)
        emailReportRequest.month = month
        emailReportRequest.year = year
        emailReportRequest.email = email
        emailReportRequest.accountId = selectedGroup.id
        emailReportRequest.accountType = selectedGroup.type
        requestDidStart()
        val apiService: LMAPIService = LMRetrofitClient.create(activityContext)
        val resp: Call<LMBaseResponse> = apiService.getTripsReport(emailReportRequest)
        resp.enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                val tripReportResponse: LMBaseResponse? = response.body()
                if (tripReportResponse != null) {
                    val statusCode: Int? = tripReportResponse.statusCode
                    // Same status handling as sendTripReceipt, except that 30000 logs out even
                    // when the message is null.
                    if (statusCode != null && 10000 == statusCode) {
                        if (tripReportResponse.message != null) {
                            showToast(tripReportResponse.message!!, 2)
                        }
                    } else if (statusCode != null && 20000 == statusCode) {
                        if (tripReportResponse.message != null) {
                            showToast(tripReportResponse.message!!, 1)
                        }
                    } else if (statusCode != null && 30000 == statusCode) {
                        if (tripReportResponse.message != null) {
                            showToast(tripReportResponse.message!!, 1)
                        }
                        (activityContext as LMContainerActivity).logout()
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
     * Pushes the title argument to the container's header; headerTitle is empty when the arguments
     * have no title and null when there are no arguments.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(headerTitle)
    }

    /**
     * Routes a trip picked for an issue by issue id: 1 opens the lost-item dialog, 6 opens the
     * email dialog in receipt mode for that trip, and any other id opens LMContactUsFragment with
     * both the issue and the trip.
     */
    fun onTripSelected(tripData: Trip) {
        if (1 == issueData!!.id) {
            showLostItemDialog(tripData)
        } else if (6 == issueData!!.id) {
            showSendReportDialog(true, tripData.id)
        } else {
            val fragment = LMContactUsFragment()
            val data = Bundle()
            data.putSerializable("ISSUE_DATA", issueData)
            data.putSerializable("TRIP_DATA", tripData)
            fragment.arguments = data
            // Add the fragment
            val mFragmentManager = activityContext.supportFragmentManager
            val mFragmentTransaction = mFragmentManager.beginTransaction()
            mFragmentTransaction.setCustomAnimations(
                R.anim.slide_in_up,
                R.anim.slide_out_down,
                R.anim.slide_in_up,
                R.anim.slide_out_down
            )
            mFragmentTransaction.add(R.id.fragment_container, fragment, "contactUs")
                .addToBackStack("contactUs")
                .commit()
        }
    }

    /**
     * Shows a dialog nearly the size of the screen that asks for a contact number before reporting
     * a lost item.
     */
    fun showLostItemDialog(tripData: Trip) {
        val lostItemDialog = Dialog(activityContext)
        lostItemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        lostItemDialog.setContentView(R.layout.dialog_lost_an_item)
        val window: Window? = lostItemDialog.window
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val windowManager = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // The dialog size is the display size in pixels minus 40 in width and 80 in height; on a
        // 1080x1920 display it becomes 1040x1840.
        val width = size.x - 40
        val height = size.y - (80)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window.attributes)
        layoutParams.width = width
        layoutParams.height = height
        window.attributes = layoutParams

        lostItemDialog.show()

        // The string resource holds "**" and "##" placeholders, which are replaced with the lost
        // item's charge and currency before the text is rendered as HTML.
        var message = activityContext.resources.getString(R.string.lost_item_message)
        message = message.replace("**", "${tripData.lostItem!!.charge}")
        message = message.replace("##", "${tripData.lostItem!!.currency!!}")

        lostItemDialog.findViewById<TextView>(R.id.lost_item_message).text = LMUtils.fromHtml(message)

        lostItemDialog.findViewById<TextView>(R.id.reportItemCancel).setOnClickListener(
            DismissClickListener(
                lostItemDialog
            )
        )
        lostItemDialog.findViewById<TextView>(R.id.reportItemSend).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The dialog closes and submits only when getValueFromView returns a value;
                    // otherwise the tap does nothing and the dialog stays open.
                    if (LMUtils.getValueFromView(lostItemDialog.findViewById(R.id.lost_item_contact_number)) != null) {
                        lostItemDialog.dismiss()
                        submitLostItem(LMUtils.getValueFromView(lostItemDialog.findViewById(R.id.lost_item_contact_number))!!, tripData.id!!)
                    }
                }
            }
        )
    }

    /**
     * Reports a lost item for the trip with the entered contact number; 10000 shows the message as
     * type 2, 30000 shows it and logs out, and other statuses show it as type 1.
     */
    fun submitLostItem(contactNumber: String, tripId: String?) {
        val request = LMTripRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.tripId = tripId
        request.contactNumber = contactNumber
        requestDidStart()
        val apiService: LMAPIService = LMRetrofitClient.create(activityContext)
        apiService.lostItem(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()

                val byLawResponse: LMBaseResponse? = response.body()
                // A missing body is ignored here without a toast, unlike the other calls in this
                // fragment.
                if (byLawResponse != null) {
                    val statusCode: Int? = byLawResponse.statusCode
                    if (statusCode != null && 10000 == statusCode) {
                        showToast(byLawResponse.message!!, 2)
                    } else if (statusCode != null && 30000 == statusCode) {
                        showToast(byLawResponse.message!!, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else {
                        showToast(byLawResponse.message!!, 1)
                    }
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                // Failures here use LMUtils.showToastOnTop instead of the fragment's showToast.
                LMUtils.showToastOnTop(activityContext, t.localizedMessage, 1)
            }
        })
    }

    /**
     * One email dialog serves two cases: with sendForTrip true it sends that trip's receipt,
     * otherwise a report for the shown month; it is prefilled with the stored user email.
     */
    fun showSendReportDialog(sendForTrip: Boolean, tripId: String?) {
        val editDialog = LMEditDialog()
        editDialog.buttonText = getString(R.string.send)
        editDialog.titleMessage = getString(R.string.send_report)
        editDialog.dialogType = "EMAIL"
        editDialog.setValue(LMPreference.getUserEmail(activityContext))
        editDialog.dialogListener = object : LMEditDialog.DialogListener {
            override fun onEdit(emailAddress: String) {
                if (sendForTrip) {
                    sendTripReceipt(emailAddress, tripId)
                } else {
                    emailTripsReport(emailAddress)
                }
            }
        }
        editDialog.show(activityContext.supportFragmentManager, "LMEditDialog")
    }

    /**
     * Points the label's right-hand arrow up while the profile dropdown is open; onSpinnerClosed
     * turns it back down.
     */
    override fun onSpinnerOpened(spin: Spinner) {
        if (spin == requireView().findViewById<Spinner>(R.id.profile_spinner)) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.profile_name).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.up_arrow,
                0
            )
        }
    }

    override fun onSpinnerClosed(spin: Spinner) {
        if (spin == requireView().findViewById<Spinner>(R.id.profile_spinner)) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.profile_name).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.arrow_down,
                0
            )
        }
    }

    /**
     * Cancelling the pending trip call before the view goes away means its callback hits the
     * stale-call check and never reaches requireView.
     */
    override fun onDestroyView() {
        tripsCall?.cancel()
        tripsCall = null
        super.onDestroyView()
    }
}
