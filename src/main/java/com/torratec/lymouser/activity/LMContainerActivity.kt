/*
 * Hosts many screens of the app as fragments stacked in one container, with the first screen
 * chosen by a numeric id read from the launching intent. Trip, group, fare and issue data from the
 * intent are kept in fields and handed to the screens as fragment arguments. Every screen is added
 * on top of fragment_container and pushed onto the back stack under the same string as its tag, so
 * currentFragment can find the top screen by looking up the last back stack entry's name as a tag.
 * A back stack listener reapplies the header of whichever screen is now on top, and reloads data
 * when shared flags in LMConstants say a card or cash setting changed. Image pick, camera and crop
 * results, picked contacts, record uploads and deletions are all routed to the top screen
 * according to its type.
 */
package com.torratec.lymouser.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.offerrides.LMOfferRideResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.fragment.LMContactSelectFragment
import com.torratec.lymouser.fragment.LMNotificationFragment
import com.torratec.lymouser.fragment.LMTechnicalProblemFragment
import com.torratec.lymouser.fragment.account.LMAccountDetailsFragment
import com.torratec.lymouser.fragment.account.LMAddAccountsFragment
import com.torratec.lymouser.fragment.booking.LMRideCompleteFragment
import com.torratec.lymouser.fragment.booking.LMSplitFareFragment
import com.torratec.lymouser.fragment.info.LMContactUsFragment
import com.torratec.lymouser.fragment.info.LMQuestionAndAnswersFragment
import com.torratec.lymouser.fragment.info.LMReportAnIssueFragment
import com.torratec.lymouser.fragment.invites.LMInvitesFragment
import com.torratec.lymouser.fragment.offer_rides.LMOfferRidesDetailsFragment
import com.torratec.lymouser.fragment.offer_rides.LMOfferRidesFragment
import com.torratec.lymouser.fragment.payment.LMAddNewCardFragment
import com.torratec.lymouser.fragment.payment.LMAddPaymentMethodTypeFragment
import com.torratec.lymouser.fragment.payment.LMPaymentMethodFragment
import com.torratec.lymouser.fragment.personal.LMPersonalAccountFragment
import com.torratec.lymouser.fragment.profile.LMChangeNumberConfirmFragment
import com.torratec.lymouser.fragment.profile.LMChangePhoneFragment
import com.torratec.lymouser.fragment.profile.LMEditProfileFragment
import com.torratec.lymouser.fragment.profile.LMMobileNumberOTPFragment
import com.torratec.lymouser.fragment.promotion.LMRebatesAndCouponFragment
import com.torratec.lymouser.fragment.search.LMMapSearchFragment
import com.torratec.lymouser.fragment.trips.LMTripDetailsFragment
import com.torratec.lymouser.fragment.trips.LMTripsFragment
import com.torratec.lymouser.models.ContactModel
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMIssueTypeModel
import com.torratec.lymouser.models.LMRecord
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.models.LMSplitFareUser
import com.torratec.lymouser.models.LMTripReceipt
import com.torratec.lymouser.models.LMTripSummery
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File

class LMContainerActivity : LMBaseActivity(), View.OnClickListener {
    /**
     * These fields are filled from intent extras in readIntentExtras and passed on as arguments by
     * the goTo methods. Each one is null when its extra is absent, except group and issueData,
     * which are only assigned when their extra is present.
     */
    var groupId: String? = null
    var group: LMGroup? = null
    var tripSummary: LMTripSummery? = null
    var driverDetails: DriverDetails? = null
    var startedOn: Long? = null
    var endedOn: Long? = null
    var tripId: String? = null
    var fareEstimate: String? = null
    var fareCurrency: String? = null
    /**
     * Set from the pick result for request code 200. The camera branch of onActivityResult and
     * onRequestPermissionsResult read it again, so it must already hold a value before a camera
     * result arrives, or the !! there throws.
     */
    var pickedImageUri: Uri? = null
    var receipt: LMTripReceipt? = null
    var routeInfo: LMRouteInfo? = null
    var issueData: LMIssueTypeModel? = null
    /**
     * readIntentExtras overwrites this default with the FRAGMENT_ID extra. When that extra is
     * missing the value becomes 0, which matches no branch of openFragmentById.
     */
    var fragmentId = 1
    /**
     * Shown as the header title through setHeaderName once the extras are read.
     */
    var fragmentName = ""

    /**
     * Opens the crop screen on an existing image, fixed to a 1:1 rectangle. Its outcome comes back
     * to onActivityResult as a crop result.
     */
    private fun startCropActivity(uri: Uri) {
        CropImage.activity(uri)
                .setAspectRatio(1,1)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .start(this)
    }

    /**
     * Like the other goTo methods, this adds the new screen over the current one rather than
     * replacing it. The tag and the back stack name are the same string, which currentFragment
     * depends on.
     */
    fun goToTechnicalProblem() {
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMTechnicalProblemFragment(), "technicalProblemFragment")
                .addToBackStack("technicalProblemFragment").commit()
    }


    /**
     * Turns the status bar and the normal header green, the back icon blue and the title medium
     * blue. applyThemeHeader undoes all of this, so any later setHeaderName call restores the
     * theme colours.
     */
    fun changeHeaderColor() {
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        findViewById<RelativeLayout>(R.id.normal_header).setBackground(ColorDrawable(LMUtils.getColor(activityContext, R.color.green)))
        findViewById<ImageView>(R.id.header_back).setImageResource(R.drawable.back_blue)
        findViewById<LMGothamRoundedMediumTextView>(R.id.header_text).setTextColor(LMUtils.getColor(activityContext, R.color.medium_blue))
    }

    /**
     * Acts only when the technical problem screen is on top; with any other screen, or with an
     * empty stack, nothing happens.
     */
    fun deleteRecord() {
        val frag = currentFragment
        if (frag is LMTechnicalProblemFragment) {
            frag.deleteRecord()
        }
    }

    /**
     * Passes type and id straight to the two-argument deleteRecord overload. The no-argument
     * deleteRecord above is a separate path that goes through the technical problem screen.
     */
    fun deleteRecords(type: String, id: String) {
        deleteRecord(type, id)
    }

    /**
     * The change phone screen is registered under the tag "myProfileFragment". Request code 1002
     * in onActivityResult finds it by its type, not by this tag.
     */
    fun goToChangePhone() {
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMChangePhoneFragment(), "myProfileFragment")
                .addToBackStack("myProfileFragment").commit()
    }


    // Opens the screen selected by the FRAGMENT_ID extra
    fun openFragmentById() {
        // Id 9 maps to emptyAction, which adds nothing. Any id without a branch, such as 10 or the
        // 0 used when the extra is absent, also adds no screen and leaves the container empty.
        when (fragmentId) {
            1 -> goToInvites()
            2 -> goToPersonalAccount()
            3 -> goToChangePhone()
            4 -> goToTrips()
            5 -> goToMapSearch()
            6 -> goToSplitFare()
            7 -> goToRideComplete()
            8 -> showPayment()
            9 -> emptyAction()
            11 -> goToEditProfile()
            12 -> goToContactUs()
            13 -> goToQuestionAndAnswers()
            14 -> goToReportAnIssue()
            15 -> goToAddAccounts()
            16 -> goToAccountDetails()
            17 -> goToPromotion()
            18 -> goToNotification()
            19 -> goToOfferRides()
            20 -> goToTechnicalProblem()
        }
    }

    /**
     * Used by closeCurrentScreen and onBackPressed when the last screen on the stack is being
     * left.
     */
    fun finishActivity() {
        finish()
    }

    /**
     * Switches to the normal header and hides the map header before the map search screen is
     * added.
     */
    fun goToMapSearch() {
        findViewById<RelativeLayout>(R.id.normal_header).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.map_header).visibility = View.GONE
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMMapSearchFragment(), "mapFragment")
                .addToBackStack("mapFragment").commit()
    }

    fun goToNotification() {
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMNotificationFragment(), "notificationFragment")
                .addToBackStack("notificationFragment").commit()
    }

    /**
     * putSerializable needs a Serializable value, so the list is cast to ArrayList. A null list,
     * or a List of another implementation, stores null under OFFER_RIDES_DATA.
     */
    fun goToOfferRidersDetails(friendsDetail: List<LMOfferRideResponse.FriendsDetail>?) {
        val offerRidesDetails: Fragment = LMOfferRidesDetailsFragment()
        val passArgument = Bundle()
        passArgument.putSerializable("OFFER_RIDES_DATA", friendsDetail as? ArrayList<LMOfferRideResponse.FriendsDetail>)
        offerRidesDetails.arguments = passArgument
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, offerRidesDetails, "offerRidesDetailsFragment")
                .addToBackStack("offerRidesDetailsFragment").commit()
    }

    /**
     * GROUP_ID is stored with putSerializable, whereas goToAccountDetails stores the same id with
     * putString. The group object is passed whole, and it is null when the intent had no group
     * extra.
     */
    fun goToPersonalAccount() {
        val personalAccount: Fragment = LMPersonalAccountFragment()
        val passArgument = Bundle()
        passArgument.putSerializable("group", group)
        passArgument.putSerializable("GROUP_ID", groupId)
        personalAccount.arguments = passArgument
        val fragmentManager = supportFragmentManager
        fragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, personalAccount, "personalAccount")
                .addToBackStack("personalAccount").commit()
    }

    fun goToPromotion() {
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMRebatesAndCouponFragment(), "rebatesAndCouponFragment")
                .addToBackStack("rebatesAndCouponFragment").commit()
    }

    /**
     * Hides the soft keyboard first, and only logs a failure there so the screen still closes.
     * With a single screen left, the activity finishes instead of popping, since a pop would leave
     * an empty container. With two or more, only the top screen is removed.
     */
    fun closeCurrentScreen() {
        try {
            LMUtils.hideSoftKeyboard(this, window.decorView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (backStackCount == 1) finishActivity() else popFragment()
    }

    /**
     * The normal header stays hidden until applyThemeHeader, called from setHeaderName, makes it
     * visible again.
     */
    fun hideHeader() {
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        findViewById<RelativeLayout>(R.id.normal_header).visibility = View.GONE
    }

    /**
     * Always passes a fresh LMIssueTypeModel with id 5 as ISSUE_DATA. It does not use the
     * issueData field read from the intent.
     */
    fun goToContactUs() {
        val model = LMIssueTypeModel()
        model.id = 5
        val contactUs: Fragment = LMContactUsFragment()
        val bundle = Bundle()
        bundle.putSerializable("ISSUE_DATA", model)
        contactUs.arguments = bundle
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, contactUs, "contactUs")
                .addToBackStack("contactUs").commit()
    }

    fun goToAddAccounts() {
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMAddAccountsFragment(), "addAccountsFragment")
                .addToBackStack("addAccountsFragment").commit()
    }

    /**
     * The listener runs after every back stack change, pushes as well as pops. It reapplies the
     * header of the screen now on top, because screens added over it may have changed the header.
     * Screens whose type has no branch here, such as invites, notification, map search or contact
     * select, get no header call.
     */
    fun registerBackStackListener() {
        supportFragmentManager.addOnBackStackChangedListener {
            setHeartBeat()
            val currentFrag = currentFragment
            if (currentFrag is LMPaymentMethodFragment) {
                currentFrag.setHeader()
                // CARD_ADDED is not cleared here. A payment list shown again keeps reloading on
                // later back stack changes until personal account, add accounts or account details
                // clears the flag.
                if (LMConstants.CARD_ADDED) {
                    currentFrag.getPaymentList()
                }
            } else if (currentFrag is LMAddNewCardFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMChangeNumberConfirmFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMMobileNumberOTPFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMChangePhoneFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMEditProfileFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMRideCompleteFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMTripsFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMTripDetailsFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMPersonalAccountFragment) {
                currentFrag.setHeader()
                // Both flags are cleared before the reload, so the group details reload once per
                // change. For example, after a card is added and that screen is popped back to
                // personal account, getGroupDetails runs a single time.
                if (LMConstants.USER_CASH_ENABLED || LMConstants.CARD_ADDED) {
                    LMConstants.USER_CASH_ENABLED = false
                    LMConstants.CARD_ADDED = false
                    currentFrag.getGroupDetails()
                }
            } else if (currentFrag is LMSplitFareFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMAddAccountsFragment) {
                currentFrag.setHeader()
                // Only CARD_ADDED is cleared here; USER_CASH_ENABLED is left for personal account
                // or account details to consume.
                if (LMConstants.CARD_ADDED) {
                    LMConstants.CARD_ADDED = false
                    currentFrag.getPaymentList()
                }
            } else if (currentFrag is LMAccountDetailsFragment) {
                currentFrag.setHeader()
                if (LMConstants.CARD_ADDED || LMConstants.USER_CASH_ENABLED) {
                    LMConstants.CARD_ADDED = false
                    LMConstants.USER_CASH_ENABLED = false
                    currentFrag.getGroupDetails(true)
                }
            } else if (currentFrag is LMReportAnIssueFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMAddPaymentMethodTypeFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMContactUsFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMOfferRidesFragment) {
                currentFrag.setHeader()
            } else if (currentFrag is LMTechnicalProblemFragment) {
                currentFrag.setHeader()
            }
        }
    }

    /**
     * Looks up the top back stack entry's name as a fragment tag, which works because every
     * transaction in this class uses one string for both. For example, after goToTrips followed by
     * goToContactSelect, the top entry "contactSelect" resolves to the contact picker. It returns
     * null when the stack is empty or when the fragment found is not an LMBaseFragment.
     */
    val currentFragment: LMBaseFragment?
        get() {
            val fragmentManager = supportFragmentManager
            if (fragmentManager != null) {
                if (fragmentManager.backStackEntryCount == 0) {
                    return null
                }
                val fragmentName = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name
                return supportFragmentManager.findFragmentByTag(fragmentName) as? LMBaseFragment
            }
            return null
        }

    /**
     * Both non-null branches return the entry count, so this equals backStackEntryCount, with 0
     * for an empty stack.
     */
    val backStackCount: Int
        get() {
            val fragmentManager = supportFragmentManager
            if (fragmentManager != null) {
                if (fragmentManager.backStackEntryCount == 0) {
                    return 0
                }
                return fragmentManager.backStackEntryCount
            }
            return 0
        }

    /**
     * Set from GROUP_TYPE, which defaults to 1 in readIntentExtras when the extra is missing, and
     * passed to the account details screen.
     */
    var groupType = 0
    fun goToAccountDetails() {
        val manageAccountDetails: Fragment = LMAccountDetailsFragment()
        val passArgument = Bundle()
        passArgument.putString("GROUP_ID", groupId)
        passArgument.putInt("GROUP_TYPE", groupType)
        manageAccountDetails.arguments = passArgument
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, manageAccountDetails, "accountDetailsFragment")
                .addToBackStack("accountDetailsFragment").commit()
    }

    /**
     * No id in openFragmentById maps to this screen.
     */
    fun goToContactSelect() {
        supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMContactSelectFragment(), "contactSelect")
                .addToBackStack("contactSelect").commit()
    }

    fun goToInvites() {
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMInvitesFragment(), "invitesFragment")
                .addToBackStack("invitesFragment").commit()
    }

    // 200: image picked, 1: camera capture, 1002: forwarded to the change phone screen, 203: crop result
    @SuppressLint("NewApi")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If reading the picked URI needs storage permission, it is requested with code 201, and
        // onRequestPermissionsResult resumes the crop once the permission is granted. Otherwise
        // cropping starts at once.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == RESULT_OK) {
            pickedImageUri = CropImage.getPickImageResultUri(this, data)
            when {
                CropImage.isReadExternalStoragePermissionsRequired(this, pickedImageUri!!) -> {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
                }
                else -> {
                        startCropActivity(pickedImageUri!!)
                    }
            }
        }
        else if (requestCode == 1) {
            // The camera result carries no URI of its own, so the previously stored pickedImageUri
            // is cropped. A cancel and any other non-OK code show the same toast.
            when (resultCode) {
                RESULT_OK -> when {
                    CropImage.isReadExternalStoragePermissionsRequired(this, pickedImageUri!!) -> {
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
                    }
                    else -> {
                            startCropActivity(pickedImageUri!!)
                        }
                }
                RESULT_CANCELED -> {
                    showToast("Picture was not taken " , 4)
                }
                else -> showToast("Picture was not taken " , 4)
            }
        } else if (requestCode == 1002) {
            // Forwarded only when the change phone screen is on top; otherwise the result is
            // dropped.
            val frag = currentFragment
            if (frag is LMChangePhoneFragment) {
                frag.onActivityResult(requestCode, resultCode, data)
            }
        } else if (requestCode == 203) {
            // The crop result is read before the result code is checked. A cancel, or any code
            // other than OK and 204, does nothing.
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val resultUri = result.uri
                val fragment = currentFragment
                // The cropped image goes to the edit profile or technical problem screen; with any
                // other screen on top the result is discarded.
                if (fragment is LMEditProfileFragment) {
                    fragment.setImage(resultUri)
                } else if (fragment is LMTechnicalProblemFragment) {
                    fragment.setImageUri(resultUri)
                }

            } else if (resultCode == 204) {
                    // On 204 the crop error's message is shown, with a fixed text when the error
                    // has no message.
                    val error = result.error
                    showToast(error?.message ?: "Image could not be cropped", 4)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 201 is handled, and only the first grant result is checked. On denial nothing
        // happens, and pickedImageUri keeps its value.
        if (requestCode == 201 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickedImageUri?.let { startCropActivity(it) }
        }
    }

    // Method to handle the back stack and navigate back to the previous fragment or finish the activity
    fun onBack() {
        // Unlike closeCurrentScreen, this sets RESULT_CANCELED for the caller before finishing and
        // does not hide the keyboard.
        if (backStackCount == 1) {
            setResult(RESULT_CANCELED)
            finish()
        } else {
            popFragment()
        }
    }

    /**
     * With one screen left, the activity finishes unless that screen is ride complete, where the
     * back key does nothing. With zero or two or more entries, the default handling runs: it pops
     * the top screen, or finishes when the stack is empty.
     */
    override fun onBackPressed() {
        if (backStackCount == 1) {
                if (currentFragment !is LMRideCompleteFragment) {
                    finishActivity()
                }
            } else {
                super.onBackPressed()
            }
}

    /**
     * Both header back buttons, normal and map, close the current screen in the same way.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.header_back, R.id.header_back_map -> closeCurrentScreen()
        }
    }

    /**
     * The layout must be set before readIntentExtras, because that method sets header views and
     * adds the first screen into fragment_container. setupClickListeners likewise needs the header
     * views to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lm_container)
        readIntentExtras()
        setupClickListeners()
    }

    fun goToOfferRides() {
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMOfferRidesFragment(), "offerRidesFragment")
                .addToBackStack("offerRidesFragment").commit()
    }

    /**
     * No source URI is given, so the crop library handles picking the image itself. The result
     * comes back through the crop result branch of onActivityResult. The square option adds a 1:1
     * aspect ratio.
     */
    fun pickImage(isSquareImage: Boolean = false) {
        if(isSquareImage) {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1,1)
                    .start(this)
        } else {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this)
        }
    }

    // removes the top most fragment from the back stack
    fun popFragment() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // popBackStackImmediate runs the pop synchronously, so currentFragment and backStackCount
        // already reflect it when this returns, and the back stack listener fires.
        fragmentManager.popBackStackImmediate()
        fragmentTransaction.commit()
    }

    fun readIntentExtras() {
        // A missing FRAGMENT_ID gives 0 here, which opens no screen.
        fragmentId = intent.getIntExtra("FRAGMENT_ID", 0)
        fragmentName = intent.getStringExtra("FRAGMENT_NAME")
        if (intent.getSerializableExtra("group") != null) {
            group = intent.getSerializableExtra("group") as LMGroup?
        }
        if (intent.getSerializableExtra("ISSUE_DATA") != null) {
            issueData = intent.getSerializableExtra("ISSUE_DATA") as LMIssueTypeModel?
        }
        groupId = intent.getStringExtra("GROUP_ID")
        // A missing GROUP_TYPE gives 1 here, not the field's initial 0.
        groupType = intent.getIntExtra("GROUP_TYPE", 1)
        tripSummary = intent.getSerializableExtra("TRIP_SUMMARY") as? LMTripSummery
        driverDetails = intent.getSerializableExtra("DRIVER_DETAILS") as? DriverDetails
        // The safe cast leaves startedOn and endedOn null when the extra is absent or is not a
        // Long.
        startedOn = intent.getSerializableExtra("STARTED_ON") as? Long
        endedOn = intent.getSerializableExtra("ENDED_ON") as? Long
        routeInfo = intent.getSerializableExtra("ROUTE_INFO") as? LMRouteInfo
        receipt = intent.getSerializableExtra("RECEIPT_DETAILS") as? LMTripReceipt
        tripId = intent.getStringExtra("TRIP_ID")
        fareEstimate = intent.getStringExtra("FARE_ESTIMATE")
        fareCurrency = intent.getStringExtra("FARE_CURRENCY")
        setHeaderName(fragmentName)
        // The first screen is added only on an empty back stack. After the activity is recreated,
        // the restored stack already holds its screens, so nothing is added on top of them.
        if (supportFragmentManager.backStackEntryCount == 0) openFragmentById()
        // Registered once per onCreate, after the first screen's transaction has been committed.
        registerBackStackListener()
    }

    fun goToQuestionAndAnswers() {
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMQuestionAndAnswersFragment(), "questionAndAnswers")
                .addToBackStack("questionAndAnswers").commit()
    }

    fun goToReportAnIssue() {
        val fragmentManager = activityContext.supportFragmentManager
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMReportAnIssueFragment(), "reportAnIssue")
                .addToBackStack("reportAnIssue").commit()
    }

    /**
     * Acts only when the split fare screen is on top and CONTACT_SELECTED is set. The flag is
     * cleared before the fare user is added, so each time the flag is set it adds exactly one
     * user. When another screen is on top, the flag stays set.
     */
    fun setFareSplitData(fareSplitData: LMSplitFareUser) {
        val frag = currentFragment
        if (frag is LMSplitFareFragment) {
            if (LMConstants.CONTACT_SELECTED) {
                LMConstants.CONTACT_SELECTED = false
                frag.addSplitFare(fareSplitData)
            }
        }
    }

    // The contacts picked in LMContactSelectFragment go to the screen it was opened from, on top
    // again once the picker is popped.
    fun setContacts(contacts: ArrayList<ContactModel>) {
        val frag = currentFragment
        if (frag is LMAccountDetailsFragment) {
            frag.addMembers(contacts)
        } else if (frag is LMAddAccountsFragment) {
            frag.addContacts(contacts)
        } else {
            // The flag is set again before every call, so each contact becomes a split fare user.
            // For example, three contacts give three addSplitFare calls when the split fare screen
            // is on top, and none otherwise.
            for (contact in contacts) {
                val user = LMSplitFareUser()
                user.name = contact.contactName
                user.mobile = contact.contactNumber
                LMConstants.CONTACT_SELECTED = true
                setFareSplitData(user)
            }
        }
    }

    /**
     * applyThemeHeader runs first and undoes any colours from changeHeaderColor or a hidden header
     * from hideHeader. The title is then written to both the normal and the map header.
     */
    fun setHeaderName(title: String?) {
        applyThemeHeader()
        LMUtils.setValueToView(findViewById<LMGothamRoundedMediumTextView>(R.id.header_text), title)
        LMUtils.setValueToView(findViewById<LMGothamRoundedMediumTextView>(R.id.header_text_map), title)
    }

    /**
     * Only the technical problem screen receives the URI; with any other screen on top it is
     * ignored.
     */
    fun setImageData(resultUri: Uri) {
        val frag = currentFragment
        if (frag is LMTechnicalProblemFragment) {
            frag.setImageUri(resultUri)
        }
    }

    /**
     * currentFragment is looked up again for the cast; both lookups read the same top back stack
     * entry.
     */
    fun setUploadImage(record: LMRecord) {
        if (currentFragment is LMTechnicalProblemFragment) {
            val frag = currentFragment as LMTechnicalProblemFragment
            frag.setUploadImage(record)
        }
    }

    fun showPayment() {
        val paymentFragment = supportFragmentManager
        paymentFragment.beginTransaction()
                .add(R.id.fragment_container, LMPaymentMethodFragment(), "paymentMethod")
                .addToBackStack("paymentMethod").commit()
    }

    /**
     * Both header back buttons share this activity as their click listener, which dispatches them
     * in onClick.
     */
    fun setupClickListeners() {
        findViewById<View>(R.id.header_back).setOnClickListener(this)
        findViewById<View>(R.id.header_back_map).setOnClickListener(this)
    }

    /**
     * Passes every argument unchanged to uploadRecord.
     */
    fun uploadRecords(imageFile: File, resultUri: Uri, type: String, vehicleId: String?, name: Int?) {
        uploadRecord(imageFile, resultUri, type, vehicleId, name)
    }

    /**
     * Registered under the tag "LMEditProfileFragment", which the crop result branch finds through
     * currentFragment.
     */
    fun goToEditProfile() {
        val supportFragmentManager = supportFragmentManager
        supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, LMEditProfileFragment(), "LMEditProfileFragment")
                .addToBackStack("LMEditProfileFragment").commit()
    }

    /**
     * Resets the status bar and normal header to the theme colour, shows the header, and restores
     * the white title and the default back icon.
     */
    fun applyThemeHeader() {
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.theme_color))
        findViewById<RelativeLayout>(R.id.normal_header).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.normal_header).background = ColorDrawable(LMUtils.getColor(activityContext, R.color.theme_color))
        findViewById<ImageView>(R.id.header_back).setImageResource(R.drawable.back_button)
        findViewById<LMGothamRoundedMediumTextView>(R.id.header_text).setTextColor(LMUtils.getColor(activityContext, R.color.white))
    }

    /**
     * Returns early so that a second ride complete screen is never stacked on the first. The
     * header back arrow is made invisible, keeping its layout space, and onBackPressed also
     * ignores the back key while this is the only screen.
     */
    fun goToRideComplete() {
        if (currentFragment is LMRideCompleteFragment)
            return
        findViewById<View>(R.id.header_back).visibility = View.INVISIBLE
        val rideComplete: Fragment = LMRideCompleteFragment()
        val passArgument = Bundle()
        passArgument.putSerializable("TRIP_SUMMARY", tripSummary)
        passArgument.putSerializable("DRIVER_DETAILS", driverDetails)
        passArgument.putSerializable("RECEIPT_DETAILS", receipt)
        passArgument.putSerializable("ROUTE_INFO", routeInfo)
        passArgument.putSerializable("STARTED_ON", startedOn)
        passArgument.putSerializable("ENDED_ON", endedOn)
        passArgument.putString("TRIP_ID", tripId)
        rideComplete.arguments = passArgument
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_container, rideComplete, "rideComplete").addToBackStack("rideComplete").commit()
    }

    fun goToTrips() {
        val myTrips: Fragment = LMTripsFragment()
        val passArgument = Bundle()
        // With an ISSUE_DATA extra, the trips list is passed the issue and the "for which trip"
        // title. Without it, the list gets the plain trips title.
        if (issueData != null) {
            passArgument.putSerializable("ISSUE_DATA", issueData)
            passArgument.putString("title", activityContext.resources.getString(R.string.for_which_trip))
        } else
            passArgument.putString("title", activityContext.resources.getString(R.string.trips))
        myTrips.arguments = passArgument
        val myTripsFragment = supportFragmentManager
        myTripsFragment.beginTransaction()
                .add(R.id.fragment_container, myTrips, "tripsFragment")
                .addToBackStack("tripsFragment").commit()
    }

    /**
     * Trip id, fare estimate and currency come straight from intent strings and are passed on as
     * is, null when absent.
     */
    fun goToSplitFare() {
        val transaction = supportFragmentManager.beginTransaction()
        val splitFareFragment = LMSplitFareFragment()
        val passArgument = Bundle()
        passArgument.putString("TRIP_ID", tripId)
        passArgument.putString("FARE_ESTIMATE", fareEstimate)
        passArgument.putString("FARE_CURRENCY", fareCurrency)
        splitFareFragment.arguments = passArgument
        transaction.add(R.id.fragment_container, splitFareFragment, "splitFare").addToBackStack("splitFare").commit()
    }

    /**
     * Target of fragment id 9 in openFragmentById; it adds no screen.
     */
    fun emptyAction() {

    }
}
