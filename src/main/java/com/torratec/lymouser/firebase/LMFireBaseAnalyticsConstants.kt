/*
 * Holds the string names passed when analytics events are logged, grouped as workflow events,
 * funnel names, service-selection values, and booking and trip events. No method computes or sends
 * anything, so callers take a constant and hand its text on.
 */
package com.torratec.lymouser.firebase

/**
 * Implementation for firebase analytics constants
 * from welcome till driver details event is assigned and its event name assigned
 */
interface LMFireBaseAnalyticsConstants {

    /**
     * The companion object lets callers read LMFireBaseAnalyticsConstants.OPEN_APP without
     * implementing the interface. Because each value is a const val, its text is inlined into the
     * calling code at compile time.
     */
    companion object {

        //Work Flow Events
        const val OPEN_APP = "user_open_app"
        const val FIREBASE_CONNECTED = "firebase_connected"
        const val FIREBASE_DISCONNECTED = "firebase_disconnected"
        const val DEVICES =  "devices"
        const val NETWORK = "netowrk"
        const val APP_VERSION = "app_version"
        const val WELCOME_PAGE_APPEARED = "welcome_screen_appeared"
        const val MOBILE_NUMBER_ENTERED = "mobile_entered"
        const val UN_INSTALLATION = "un-installation"
        const val OTP_VERIFIED = "otp_verified"
        const val REGISTRATION_COMPLETED = "registration_completed"
        const val HOME_PAGE_APPEARED = "home_screen_appeared"
        const val ACTIVATED_RIDER = "activated_rider"
        const val ACTIVE_RIDER = "active_rider"
        const val DESTINATION_CHANGED = "destination_changed"
        const val BOOKING_ROUTE_SELECTED = "route_selected"
        const val BOOKING_SERVICE_SELECTION = "service_selected"

        const val CREDIT_CARD_ISSUE = "credit_card_issue"

        const val FUNNEL_REGISTRATION = "registration"
        const val FUNNEL_BOOKING = "booking"

        //Service Events
        const val FASTEST_SELECTED = "nearest"
        const val CHEAPEST_SELECTED = "cheapest"
        const val AUTO_PICK_SELECTED = "auto_pick"
        const val MANUAL_SELECTED = "manual"

        const val BOOKING_DRIVER_LIST = "driver_list_appeared"
        const val BOOKING_DRIVER_CONFIRMED = "driver_requested"
        const val REJECTED_BY_DRIVER = "request_rejected"
        const val CANCEL_REQUEST = "request_cancel_by_rider"
        const val REQUEST_TIME_OUT = "request_time_out"
        const val ACCEPT_REQUEST = "accept_request"

        const val ETA_PICKUP = "eta_pick_up"
        const val ACTUAL_TIME_FOR_PICKUP = "actual_time_pick_up"

        const val BOOKING_TRIP_CREATED = "trip_created"
        /**
         * The event text itself states the one-minute window, so it no longer describes the rule
         * if that window is changed anywhere else.
         */
        const val FREE_CANCELLATION = "free_cancellation_within_1_minute"
        const val TRIP_CANCEL_BY_RIDER = "trip_cancel_by_rider"
        const val RIDER_PAID_TIP = "tip"
        const val TRIP_COMPLETED = "trip_completed"
        const val REVENUE_PER_TRIP = "fare"
        const val USER_CALL_DRIVER = "user_call_driver"

        const val SESSION_FOR_AUTO_PICK = "session_auto_pick"
    }
}
