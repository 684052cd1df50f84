/*
 * Collects the key names used to address nodes and fields in the Firebase data store, such as user
 * sessions, trips, requests, driver locations, fares and route details. It also holds two search
 * radii and two numeric status codes. The keys are plain strings shared by whatever reads and
 * writes those nodes, so a changed value must still match the names stored on the other side.
 * Several constants share one string, which lets different call sites refer to the same field
 * under their own names.
 */
package com.torratec.lymouser.firebase

/**
 * Implementation for FirebaseConstants
 */

interface LMFireBaseConstants {

    /**
     * Companion-object members are reachable as LMFireBaseConstants.TRIP without an implementing
     * class, and const val values are inlined wherever they are used.
     */
    companion object{
        const val USER_SESSION = "userSession"
        const val TRIP = "trip"
        const val HEART_BEAT = "userHeartbeat"
        const val USER = "user"
        const val ORDER_BY = "orderBy"
        const val FIRE_BASE_DRIVER_NODE = "driver"
        const val REQUEST = "request"
        const val FIRE_BASE_COUNTRY_CODE = "countryCode"
        const val USER_LOCATION = "_userLocation"
        const val DRIVER_LOCATION = "_location"
        const val GEO_FIRE_REF = "_geofire"
        const val NEAR_BY_DETAILS = "nearByDetails"
        /**
         * Both radii are plain Doubles with no unit attached here. GEOFIRE_UPDATED_RADIUS is 150
         * times GEOFIRE_RADIUS (1500.0 / 10.0).
         */
        const val GEOFIRE_RADIUS = 10.0
        const val GEOFIRE_UPDATED_RADIUS = 1500.0
        const val DRIVER_ID = "driverId"
        const val TRIP_ETA = "tripETAs"
        const val ESTIMATE = "estimate"
        /**
         * This holds the same text as DRIVER_ID, so both constants address the identical driverId
         * field. Likewise, REQUEST_STATUS and TRIP_STATUS below both hold status.
         */
        const val REQUEST_DRIVER_ID = "driverId"
        const val REQUEST_STATUS = "status"
        const val TRIP_STATUS = "status"
        const val SERVER_TIME = "time"
        const val CURRENT_TRIP = "currentTrip"
        /**
         * The status codes are typed Long, so equals against a boxed Int of the same number
         * returns false. Compare them with Long values such as 1L.
         */
        const val REQUEST_DETAIL_STATUS_PING = 1L
        const val ACCEPTED_REQUEST_STATUS_PING = 2L
        const val REQUEST_REJECTED_STATUS = "requestRejected"
        const val REQUEST_TIME_OUT_STATUS = "requestTimeout"
        const val CANCEL_STATUS = "cancelStatus"
        const val FARE_DETAILS = "fareDetails"
        const val RECEIPT_DETAILS = "receiptDetails"
        const val DRIVER_DETAILS = "driverDetails"
        const val ROUTE_INFO = "routeInfo"
        const val ROUTE_STATUS = "routeStatus"
        const val VEHICLE_COST = "vehicleCost"
        const val ACCEPTED_ON = "acceptedOn"
        const val ARRIVED_ON = "arrivedOn"
        const val STARTED_ON = "startedOn"
        const val ENDED_ON = "endedOn"
        const val CANCEL_FARE = "cancelFareDetails"
        const val NO_ACCEPTANCE_STATUS = "noAcceptStatus"
        const val NO_DRIVER_ACCEPTANCE = "noDriverAcceptance"
        const val ALL_DRIVER_REJECTED = "allDriversRejected"
        const val ALL_DRIVER_REJECTION_ACCEPTANCE_STATUS = "allDriversRejectionAcceptance"
        const val USER_CANCELLATION_ACCEPTANCE = "userCancellationAcceptance"
        const val USER_CANCEL_ACCEPTANCE = "userCancelAcceptance"
        const val AVAILABLE_VEHICLE_TYPE = "availableVehicleTypes"
        const val LANGUAGE_EN = "english"
        const val MENU_UPDATED_AT = "menuUpdatedAt"
        const val STARTED_AT = "startedAt"
        const val CHANGE_DESTINATION_DETAILS = "changedDestinationRequestDetails"
        const val PICK_UP_ADDRESS = "pickUpAreas"
        const val CASH_TO_CARD_STATUS = "cashToCardChangeStatus"
        const val PREFERRED_PICKUP = "isPreferredPickUp"
        const val PAYMENT_FAILURE = "paymentFailure"
        /**
         * This holds the same string as CURRENT_TRIP, so both constants read or write the same
         * currentTrip key.
         */
        const val CURRENT_TRIP_ID = "currentTrip"
    }
}
