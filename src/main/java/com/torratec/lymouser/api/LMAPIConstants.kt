/*
 * Gathers the app's networking settings in one place. The hosts and base URLs are vars that can be
 * reassigned at run time. The endpoint paths, response status codes and fixed request values are
 * const vals. Every endpoint path is relative, with no leading slash, so it resolves beneath
 * whatever base it is joined to.
 */
package com.torratec.lymouser.api

/**
 * The interface declares nothing to implement and serves only as a namespace, so members are read
 * as LMAPIConstants.NAME without any instance.
 */
interface LMAPIConstants {
    companion object {
        /**
         * Unlike the hosts below, this base already ends with a slash, so a relative path can be
         * joined to it without adding a separator.
         */
        var BASE_URL: String = "https://bootstrap.api.booking.example/"
        /**
         * Both slashes matter. BOOTSTRAP_HOST plus this value gives a base ending in /api/, and
         * BOOT_CONFIG then resolves to /api/getBootConfig. Without the trailing slash, the
         * relative path would replace the api segment instead.
         */
        var API: String = "/api/"
        var BASE_URL_PLACE: String = "https://maps.googleapis.com/"
        /**
         * Settings a run may reassign (e.g. to a stand-in on http://127.0.0.1:PORT) before the
         * clients are built. Hosts carry no trailing slash; API is appended to the bootstrap host.
         */
        var BOOTSTRAP_HOST: String = "https://bootstrap.api.app.example"
        /**
         * These HERE hosts have no trailing slash, so joining one to a GET_HERE_* path by plain
         * concatenation would fuse the host and path unless a slash is placed between them.
         */
        var HERE_AUTOSUGGEST_HOST: String = "https://autosuggest.search.hereapi.com"
        var HERE_REVGEOCODE_HOST: String = "https://revgeocode.search.hereapi.com"
        var HERE_GEOCODE_HOST: String = "https://geocode.search.hereapi.com"
        /** Adyen client-side encryption public key ("exponent|modulus" in hex) used to encrypt cards. */
        var ADYEN_CSE_PUBLIC_KEY: String = "YOUR_ADYEN_CSE_PUBLIC_KEY"
        var WEB_URL: String = "http://dev.admin.rides.example/rider"
        var LIVE_URL_DEBUG: String = "https://semi.api.booking.example"
        var LIVE_URL_API: String =
            "http://php-api-test.example"
        /**
         * Build-type names are vars and, like the URLs above, can be reassigned at run time.
         */
        var BUILD_TYPE_LIVE: String = "live"
        var BUILD_TYPE_STAG: String = "stag"

        /**
         * Everything from here on is const val, which the compiler inlines into each reader, so an
         * edit takes effect only once callers are recompiled.
         */
        const val PUSH_PROVIDER = "one_signal"
        const val DEVICE_TYPE = "Android"
        /**
         * These are response status codes. All seven values are distinct, so a received code
         * matches at most one of them.
         */
        const val SUCCESS_CODE = 10000
        const val PAYMENT_ADYEN_ISSUE = 35000
        const val FAILURE_CODE = 20000
        const val SESSION_OUT_CODE = 30000
        const val NO_TRIP_CODE = 40000
        const val PAYMENT_PENDING_CODE = 50000
        const val REQUEST_EXIST = 90000
        const val BOOT_CONFIG = "getBootConfig"
        /**
         * HERE paths carry their own version segment. For example, HERE_GEOCODE_HOST, a slash and
         * GET_HERE_GEOCODE give host/v1/geocode.
         */
        const val GET_HERE_DIRECTION = "routing/7.2/calculateroute.json"
        const val GET_HERE_REV_GEOCODE = "v1/revgeocode"
        const val GET_HERE_GEOCODE = "v1/geocode"
        const val GET_HERE_PLACE = "v1/autosuggest"
        const val EDIT_ADDRESS = "editAddressBook"
        const val DELETE_ADDRESS = "deleteAddress"
        const val FETCH_ADDRESS = "fetchAddressBook"
        const val ADD_ADDRESS = "addToAddressBook"
        const val GET_TRIP_DETAILS = "tripDetails"
        /**
         * Multi-segment paths like this one still lack a leading slash, so they resolve under the
         * base's path rather than from the host root.
         */
        const val GET_TRIP_ETA = "trip/v2/user/eta/calibrated"
        const val GET_OFFER_RIDE_DETAILS = "getOfferRideDetails"
        const val FETCH_ACCOUNT_TYPE = "getUserAccounts"
        const val DELETE_RECORD = "deleteDocument"
        const val UPLOAD_RECORD = "uploadDocuments"
        const val UPDATE_PROFILE = "editProfile"
        const val GET_TRIPS = "fetchTrips"
        const val VERSION_CHECK = "versionCheck"
        const val REGISTER = "userRegister"
        const val UPDATE_DEVICE_ID = "updateDeviceId"
        const val CHANGE_APP_LANGUAGE = "changeMyAppLanguage"
        const val RELEASE_DRIVERS = "request/drivers/release"
        const val CREATE_USER_ACCOUNT = "createUserAccount"
        const val USER_ACCOUNT_DETAILS = "userAccountDetails"
        const val EDIT_USER_ACCOUNT = "editUserAccount"
        const val DELETE_USER_ACCOUNT = "deleteUserAccount"
        const val DELETE_GROUP_MEMBER = "deleteMembersFromUserAccount"
        const val ADD_MEMBERS_USER_ACCOUNT = "addMembersToUserAccount"
        const val ACCEPT_REJECT_USER_ACCOUNT = "joinOrRejectUserAccount"
        const val EXIT_FROM_GROUP = "exitFromUserAccount"
        const val CHANGE_ACCOUNT_TYPE = "changeMyAccountType"
        const val CHANGE_MEMBER_PAYMENT_MODE = "changeMemberPaymentMode"
        const val ENABLE_DISABLE_CASH = "memberEnableDisableCash"
        const val GET_SPLIT_USER = "user/splitusers"
        const val SPLIT_USER_ACCEPT = "user/splitfare/request/accept"
        const val SPLIT_USER_REJECT = "user/splitfare/request/reject"
        const val FINISH_TRIP = "user/finishTrip"
        const val GET_SPLIT_FARE_REQUESTS = "user/splitrequest"
        const val SPLIT_FARE_REQUEST = "user/splitfare/request"
        const val REVIEW_TRIP = "user/trip/review"
        const val PAY_OUTSTANDING_AMOUNT = "user/payfare/amount"
        const val LOST_ITEM = "lostItem"
        /**
         * CONTACT_US and POST_ISSUE hold the same string, so both name one endpoint, and editing
         * one leaves the other unchanged.
         */
        const val CONTACT_US = "postIssue"
        /**
         * This holds the same string as NOTIFICATION_LIST further down, so the two names are
         * interchangeable.
         */
        const val GET_NOTIFICATIONS = "notificationLists"
        const val GET_NOTIFICATIONS_COUNT = "notificationsCount"
        const val NOTIFICATIONS_READ = "notificationsMarkRead"
        const val CHANGE_MOBILE = "changeMobile"
        const val CHANGE_COUNTRY = "changeCountry"
        const val VALIDATE_OTP = "validateOTP"
        const val CREATE_OTP = "createOTP"
        const val NEAR_BY_DRIVERS = "request/v2/driver/list"
        const val NEAR_BY_BEST_CARS = "request/v2/best/cars"
        const val NEAR_BY_BEST_DRIVERS_AUTOPICK = "request/v2/best/drivers/all"
        const val REQUEST_BUILD = "request/build"
        const val ADD_NETWORK_LOG = "user/add/network-log"
        const val GET_PAYMENT_METHODS = "getPaymentMethods"
        const val ADD_CARD = "addCard"
        const val EDIT_CARD = "editCard"
        const val DELETE_CARD = "disableCard"
        const val GET_PROFILE = "getProfile"
        const val UPDATE_MOBILE = "updateMobile"
        const val UPDATE_IMAGE = "updateImage"
        const val ADD_TIP = "user/v1/tip/pay"
        const val GET_PROMOTION = "getPromoStatus"
        const val SET_PROMOTION = "setPromoStatus"
        const val GET_PICK_UP_ZONE = "user/zoneInfo"
        const val CANCEL_TRIP = "user/cancelTrip"
        const val NOTIFICATION_LIST = "notificationLists"
        const val GET_TRIP_RECEIPT = "user/email"
        const val GET_REBATES_AND_COUPONS = "getRebatesAndCoupons"
        const val GET_REFERRAL_DETAILS = "getReferralDetails"
        const val DELETE_ACCOUNT = "deleteMyAccount"
        const val TWILIO_BINDING_TYPE = "fcm"
        const val GET_AIRPORT_PICKUP = "getAirportDetails"
        const val GET_CAR_TYPES = "user/cars/type"
        const val GET_HEALP = "getHelp"
        const val ONLINE = "user/makeOnline"
        const val ACTIVATE_INCENTIVES = "activateIncentive"
        const val POST_ISSUE = "postIssue"
        const val GET_ACTIVE_INCENTIVES = "user/active/incentives"
        /**
         * This is a flavor name, not a path, and unlike the build-type names above it cannot be
         * reassigned.
         */
        const val FLAVOR_SEMI_LIVE = "semiLive"
        const val CASH_FAILURE_REJECT = "user/cashfail/reject"
        const val CASH_FAILURE_ACCEPT = "user/cashfail/accept"
        const val UPDATE_CHANGE_DESTINATION = "user/v1/create/changedestination/details"
        const val CHANGE_DESTINATION_ESTIMATE = "user/v1/changedestination/estimate"
        const val CHANGE_DESTINATION_CONFIRM = "user/v1/changedestination/confirm"
        const val NOTIFY_INCENTIVE = "notifyIncentiveRiders"

        /**
         * This final group follows the same form as the paths above: relative, with no leading
         * slash.
         */
        const val GET_VEHICLE_OPTIONS = "vehicleFeatures"
        const val GET_TRIPS_REPORT = "createTripReport"
        const val CANCEL_REQUEST = "user/cancel/request"
        const val CANCEL_REQUEST_DETAILS = "user/cancel/details"


    }
}
