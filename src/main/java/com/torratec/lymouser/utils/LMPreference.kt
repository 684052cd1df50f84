/*
 * Keeps the app's small pieces of persistent state in one private SharedPreferences file, behind a
 * singleton of paired setters and getters. This state covers account and session identifiers, trip
 * and request ids, counters, flags and two Gson-encoded JSON blobs. Every accessor opens the same
 * file through getSharedPreferences(context). It then either reads with a typed getter and a fixed
 * default, or writes through edit() and apply(). The object holds no mutable fields, only key
 * constants, so any Context reaches the same store and values survive restarts. Setters treat null
 * in three ways: some remove the key, some write zero or false, and some do nothing, and each
 * getter's default decides what an absent key reads as.
 */
package com.torratec.lymouser.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.models.DeviceInfo
import com.torratec.lymouser.models.LMUserData
import java.lang.reflect.Type
import java.util.Calendar

/**
 * Being an object, it has one instance and keeps no Context; callers pass one on every call.
 */
object LMPreference {

    /**
     * Name of the file passed to Context.getSharedPreferences; changing it points every accessor
     * at a new, empty file, so every value would read back as its getter's default.
     */
    private const val preferencesFileName = "Preference"
    /**
     * These key strings are what is written to disk: renaming a constant is harmless, but changing
     * its string value orphans data already stored under the old key. The styles are mixed
     * (currentTripId, countryCode, zone_id), so match each string exactly.
     */
    private const val driverId = "DRIVER_ID"
    private const val userName = "USER_NAME"
    private const val userEmail = "USER_EMAIL"
    private const val userId = "USER_ID"
    private const val currentTripStatus = "TRIP_STATUS"
    private const val currentTripId = "currentTripId"
    private const val userMobile = "USER_MOBILE"
    private const val userCountry = "USER_COUNTRY"
    private const val apiToken = "API_TOKEN"
    private const val onBoardUrl = "ON_BOARD_URL"
    private const val channelUrl = "CHANNEL_URL"
    private const val sessionID = "SESSION_ID"
    private const val registerFirstTime = "FIRST_TIME"
    private const val userProfile = "USER_PROFILE"
    private const val deviceId = "DEVICE_ID"
    private const val mobileCode = "MOBILE_CODE"
    private const val countryCode = "countryCode"
    private const val actualNumber = "ACTUAL_NUMBER"
    private const val personalGroupId = "PERSONAL_GROUP_ID"
    private const val isAppRated = "IS_RATED"
    private const val overAllRating = "OVERALL_RATING"
    private const val isCardAdded = "CARD_ADDED"
    private const val appIsStart = "APP_START"
    private const val appBackgroundTime = "BACKGROUND_TIME"
    private const val prevTripId = "prevTripId"
    private const val chatConnected = "CHAT_CONNECTED"
    private const val tripCount = "TRIP_COUNT"
    private const val tripCountOffer = "TRIP_COUNT_OFFER"
    private const val currentZoneId = "zone_id"
    private const val googleApiCount = "API_COUNT"
    /**
     * This key constant shares its name with the setter below; inside that setter the bare name
     * still resolves to this String, because Kotlin keeps functions and properties in separate
     * namespaces.
     */
    private const val setIsOneSignalSubscribed = "setIsOneSignalSubscribed"
    private const val hereMap = "USE_HERE"
    private const val tncNumber = "TNC_NUMBER"
    private const val activeAccount = "activeAccount"
    private const val NEW_SESSION = "NEW_SESSION"
    private const val NOTIFICATION_COUNT = "NOTIFICATION_COUNT"
    private const val heartBeatUpdatedTime = "UPDATED_TIME"
    private const val firebaseOnline = "FIREBASE_ONLINE"
    private const val currentRequestId = "currentRequestId"
    private const val activeAccountType = "ACTIVE_ACCOUNT_TYPE"
    private const val activeAccountTypeId = "ACTIVE_ACCOUNT_TYPE_ID"
    private const val INVITATION_COUNT = "INVITATION_COUNT"
    private const val NOTIFICATION_PREFERENCE = "NOTIFICATION_PREFERENCE"
    private const val SELECTED_LANGUAGE = "SELECTED_LANGUAGE"
    private const val REAL_TIME_LOCATION = "REAL_TIME_LOCATION"
    private const val PERMISSION_FIRST_TIME = "PERMISSION_FIRST_TIME"
    private const val PREFERRED_ROUTE_COUNT = "PREFERRED_ROUTE_COUNT"
    private const val CREATED_AT = "CREATED_AT"
    private const val ACCEPTED_TIME = "ACCEPTED_TIME"
    private const val VEHICLE_TYPES = "VEHICLE_TYPES"
    private const val RECEIVE_PROMO_BY_EMAIL = "RECEIVE_PROMO_BY_EMAIL"
    private const val USER_DATA = "USER_DATA"
    private const val NETWORK_JSON = "NETWORK_JSON"

    fun useHere(context: Context, isHere: Boolean) {
        // apply() updates the in-memory map at once, so a following getter in this process sees
        // the new value, while the disk write happens in the background.
        getSharedPreferences(context).edit().putBoolean(hereMap, isHere).apply()
    }

    /**
     * With no stored value the result comes from LMConstants.IS_HERE, so the default is decided
     * outside this object.
     */
    fun isHere(context: Context): Boolean {
        return getSharedPreferences(context).getBoolean(hereMap, LMConstants.IS_HERE)

    }

    /**
     * The parameter shadows the key constant of the same name, so the LMPreference prefix is what
     * selects the key string; without it the Int argument would be passed as the key and the call
     * would not compile.
     */
    fun setTncNumber(context: Context, tncNumber: Int) {
        getSharedPreferences(context).edit().putInt(LMPreference.tncNumber, tncNumber).apply()
    }

    fun getTncNumber(context: Context): Int {
        // Reads 0 until setTncNumber has run.
        return getSharedPreferences(context).getInt(tncNumber, 0)

    }

    /**
     * This overwrites the count; it does not add to it. Counting means calling getGoogleApiCount,
     * adding, then calling this, and that read-modify-write sequence is not atomic across threads.
     */
    fun setGoogleApiCount(context: Context, apiCount: Int) {
        getSharedPreferences(context).edit().putInt(googleApiCount, apiCount).apply()
    }

    fun getGoogleApiCount(context: Context): Int {
        return getSharedPreferences(context).getInt(googleApiCount, 0)

    }


    fun setPreferredRouteCount(context: Context, preferredRouteCount: Int) {
        // Stored as an Int. Any reader must use getInt on PREFERRED_ROUTE_COUNT, because
        // SharedPreferences throws ClassCastException when a key is read as a different type than
        // it was written.
        getSharedPreferences(context).edit().putInt(PREFERRED_ROUTE_COUNT, preferredRouteCount).apply()
    }
    fun setPermissionFirstTime(context: Context, permissionFirstTime: Boolean) {
        getSharedPreferences(context).edit().putBoolean(PERMISSION_FIRST_TIME, permissionFirstTime).apply()
    }

    fun getPermissionFirstTime(context: Context): Boolean {
        // Reads false until setPermissionFirstTime has stored a value.
        return getSharedPreferences(context).getBoolean(PERMISSION_FIRST_TIME, false)
    }

    fun setRealTimeLocation(context: Context, realTimeLocation: Int) {
        // Stored as an Int, so it must be read back with getInt.
        getSharedPreferences(context).edit().putInt(REAL_TIME_LOCATION, realTimeLocation).apply()
    }
 /**
  * getSelectedLanguageName at the end of this object reads this key and falls back to "English".
  */
 fun setSelectedLanguageName(context: Context, language: String) {
        getSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply()
    }
    fun setNotificationPreference(context: Context, notificationPreference: String) {
        getSharedPreferences(context).edit().putString(NOTIFICATION_PREFERENCE, notificationPreference).apply()
    }

    fun getNotificationPreference(context: Context): String? {
        // The declared type is nullable, but with this non-null default an absent key reads as an
        // empty string, so callers cannot tell unset from a stored empty value.
        return getSharedPreferences(context).getString(NOTIFICATION_PREFERENCE, "")
    }

    @Synchronized
    fun saveUserData(context: Context, user: LMUserData?) {
        getSharedPreferences(context).edit().putString(USER_DATA, Gson().toJson(user)).apply()
    }
    /**
     * Returns null when the key is absent. A stored "null" string also yields null, because Gson
     * parses a JSON null literal to null. Otherwise each call builds a fresh LMUserData, so
     * changes to the returned object persist only after passing it back to saveUserData.
     */
    fun getUserData(context: Context): LMUserData? {
        val user =getSharedPreferences(context).getString(USER_DATA, null )
        return if (user != null) {
            Gson().fromJson(user,  LMUserData::class.java)
        } else {
            null
        }

    }




    fun setCurrentTripId(context: Context, userId: String?) {
        // SharedPreferences treats putString with a null value as remove, so passing null clears
        // the key and getCurrentTripId then returns null.
        getSharedPreferences(context).edit().putString(currentTripId, userId).apply()

    }

    fun getCurrentTripId(context: Context): String? {
        return getSharedPreferences(context).getString(currentTripId, null)
    }

    fun setPrevTripId(context: Context, userId: String?) {
        // Unlike setCurrentTripId, a null argument here writes nothing, so the last stored
        // previous-trip id stays in place.
        userId?.let {
            getSharedPreferences(context).edit().putString(prevTripId, it).apply()
        }

    }

    fun getPrevTripId(context: Context): String? {
        return getSharedPreferences(context).getString(prevTripId, null)
    }





    fun setUserId(context: Context, userId: String?) {
        // The prefix picks the key constant over the shadowing parameter; a null argument removes
        // the stored user id.
        getSharedPreferences(context).edit().putString(LMPreference.userId, userId).apply()

    }

    fun getPersonalGroupId(context: Context): String? {
        return getSharedPreferences(context).getString(personalGroupId, null)
    }

    /**
     * Like the other String setters that pass their argument straight to putString, a null
     * argument deletes the key instead of storing anything.
     */
    fun setPersonalGroupId(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(personalGroupId, language).apply()

    }
    fun setUserName(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(userName, language).apply()

    }

    fun getUserName(context: Context): String? {
        return getSharedPreferences(context).getString(userName, null)
    }
    fun setUserEmail(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(userEmail, language).apply()

    }

    fun getUserEmail(context: Context): String? {
        return getSharedPreferences(context).getString(userEmail, null)
    }


    fun getUserId(context: Context): String? {
        // Null both when never set and after setUserId was called with null.
        return getSharedPreferences(context).getString(userId, null)
    }

    fun setUserMobile(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(userMobile, language).apply()
    }

    fun getUserMobile(context: Context): String? {
        return getSharedPreferences(context).getString(userMobile, null)

    }

    fun setUserCountry(context: Context, userCountry: String?) {
        getSharedPreferences(context).edit().putString(LMPreference.userCountry, userCountry).apply()
    }

    fun getUserCountry(context: Context): String {
        // Falls back to "ae" when unset. The elvis is needed only because Kotlin sees getString as
        // returning String?, and it keeps this getter's type non-null.
        return getSharedPreferences(context).getString( userCountry,"ae")?:"ae"

    }
    /**
     * A null zone is written as 0, the same value getCurrentZoneId returns for an absent key. For
     * example, setCurrentZoneId(ctx, null) followed by getCurrentZoneId(ctx) gives 0, as on a
     * fresh install.
     */
    fun setCurrentZoneId(context: Context, zoneId: Int?) {
        zoneId?.let {
            getSharedPreferences(context).edit().putInt(currentZoneId, it).apply()
        }?: kotlin.run {
            getSharedPreferences(context).edit().putInt(currentZoneId, 0).apply()
        }

    }

    fun getCurrentZoneId(context: Context): Int {
        return getSharedPreferences(context).getInt(currentZoneId, 0)

    }
    fun setCurrentTripStatus(context: Context, tripStatus: Long?) {
        // Null is stored as 0L, so a cleared status and an unset one both read back as 0.
        getSharedPreferences(context).edit().putLong(currentTripStatus, tripStatus?:0L).apply()

    }

    /**
     * Declared Long?, but getLong with a primitive default never yields null; callers receive 0
     * for unset or cleared.
     */
    fun getCurrentTripStatus(context: Context): Long? {
        return getSharedPreferences(context).getLong(currentTripStatus, 0)
    }


    fun setApiToken(context: Context, apiToken: String?) {
        // A null token removes the key, so getApiToken returns null afterwards.
        getSharedPreferences(context).edit().putString(LMPreference.apiToken, apiToken).apply()
    }

    fun getApiToken(context: Context): String? {
        return getSharedPreferences(context).getString(apiToken, null)

    }


    fun setOnBoardUrl(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(onBoardUrl, language).apply()
    }

    fun getOnBoardUrl(context: Context): String? {
        return getSharedPreferences(context).getString(onBoardUrl, null)

    }

    fun setChannelUrl(context: Context, channelUrl: String) {
        getSharedPreferences(context).edit().putString(LMPreference.channelUrl, channelUrl).apply()
    }

    fun getChannelUrl(context: Context): String {
        // The parameter is non-null, so the key is removed only by other means; when absent the
        // getter returns an empty string rather than null.
        return getSharedPreferences(context).getString( channelUrl,"")?:""
    }


    fun setSessionId(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(sessionID, language).apply()
    }

    fun getSessionId(context: Context): String? {
        return getSharedPreferences(context).getString(sessionID, null)

    }

    fun setDeviceId(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(deviceId, language).apply()

    }

    fun getDeviceId(context: Context): String? {
        return getSharedPreferences(context).getString(deviceId, null)


    }

    fun setMobileCode(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(mobileCode, language).apply()

    }

    fun getMobileCode(context: Context): String? {
        return getSharedPreferences(context).getString(mobileCode, null)


    }
    fun setCountryCode(context: Context, countryCode: String?) {
        // A null country code is ignored and the previous value kept. The stored key is the
        // camelCase string "countryCode", unlike the upper-case MOBILE_CODE key used by
        // setMobileCode.
        countryCode?.let {
            getSharedPreferences(context).edit().putString(LMPreference.countryCode, it).apply()
        }
    }

    fun getCountryCode(context: Context): String? {
        return getSharedPreferences(context).getString( countryCode,null)


    }
    fun setActualNumber(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(actualNumber, language).apply()
    }

    fun getActualNumber(context: Context): String? {
        return getSharedPreferences(context).getString(actualNumber, null)


    }

    /**
     * An Int flag that reads 0 until set. Its setter skips null, so once written it can only be
     * replaced by another Int.
     */
    fun getIsOneSignalSubscribed(context: Context): Int {
        return getSharedPreferences(context).getInt(setIsOneSignalSubscribed, 0)


    }

    fun setIsOneSignalSubscribed(context: Context, isSubscribed: Int?) {
        isSubscribed?.let {
            getSharedPreferences(context).edit().putInt(setIsOneSignalSubscribed,
                    it).apply()
        }
    }
    fun setDriverId(context: Context, driverId: String?) {
        getSharedPreferences(context).edit().putString(LMPreference.driverId, driverId).apply()
    }

    fun getDriverId(context: Context): String? {
        // Null when unset or after setDriverId was given null.
        return getSharedPreferences(context).getString( driverId,null)
    }
    fun getUserProfile(context: Context): String? {

        return getSharedPreferences(context).getString(userProfile, null)
    }
    /**
     * Reads 0L when unset; setAcceptedTime stores 0L for null, so the two cases cannot be told
     * apart here.
     */
    fun getAcceptedTime(context: Context): Long {

        return getSharedPreferences(context).getLong(ACCEPTED_TIME, 0L)
    }

    fun setAcceptedTime(context: Context, acceptedTime: Long?) {
        getSharedPreferences(context).edit().putLong(ACCEPTED_TIME, acceptedTime?:0L).apply()
    }

    fun setUserProfile(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(userProfile, language).apply()
    }
    fun getCreatedAt(context: Context): String? {

        return getSharedPreferences(context).getString(CREATED_AT, null)
    }

    fun setCreatedAt(context: Context, language: String?) {
        getSharedPreferences(context).edit().putString(CREATED_AT, language).apply()
    }
    fun setCurrentRequestId(context: Context, userId: String?) {
        // Null is ignored, so the last request id survives until a non-null id replaces it.
        userId?.let {

            getSharedPreferences(context).edit().putString(currentRequestId, it).apply()
        }
    }

    fun getCurrentRequestId(context: Context): String? {
        return getSharedPreferences(context).getString(currentRequestId, null)
    }

    /**
     * Stores the caller's Long as given; the getter returns 0 when nothing has been saved.
     */
    fun setAppBackgroundTime(context: Context, time: Long) {
        getSharedPreferences(context).edit().putLong(appBackgroundTime, time).apply()
    }

    fun getAppBackgroundTime(context: Context): Long {
        return getSharedPreferences(context).getLong(appBackgroundTime, 0)
    }

    fun setFirebaseOnline(context: Context, online: Boolean) {
        getSharedPreferences(context).edit().putBoolean(firebaseOnline, online).apply()

    }

    fun getFirebaseOnline(context: Context): Boolean {
        // False until setFirebaseOnline(context, true) is called.
        return getSharedPreferences(context).getBoolean(firebaseOnline, false)
    }

    fun setFirstTime(context: Context, firstTime: Boolean) {
        // Written under the FIRST_TIME key; no getter for it exists in this object.
        getSharedPreferences(context).edit().putBoolean(registerFirstTime, firstTime).apply()
    }

    fun setHeartBeatUpdatedTime(context: Context, updatedTime: Long) {
        getSharedPreferences(context).edit().putLong(heartBeatUpdatedTime, updatedTime).apply()
    }

    fun getHeartBeatUpdatedTime(context: Context): Long {
        // The default is the current wall-clock time in milliseconds, so before any heartbeat is
        // saved, now minus this result is about 0 and the heartbeat looks just updated.
        // Comparisons against that default assume callers store milliseconds too.
        return getSharedPreferences(context).getLong(heartBeatUpdatedTime, Calendar.getInstance().timeInMillis)
    }

    /**
     * Overwrites the stored trip count; getTripCount reads 0 until this runs.
     */
    fun setTripCount(context: Context, tripCount: Int) {
        getSharedPreferences(context).edit().putInt(LMPreference.tripCount, tripCount).apply()
    }

    fun setInvitationCount(context: Context, familyNotificationCount: Int?) {
        // A null count leaves the stored invitation count untouched instead of resetting it to 0.
        familyNotificationCount?.let {
            getSharedPreferences(context).edit().putInt(INVITATION_COUNT, it).apply()
        }
    }
    fun setTripCountOffer(context: Context, tripCount: Int) {
        getSharedPreferences(context).edit().putInt(tripCountOffer, tripCount).apply()
    }
    fun getInvitationCount(context: Context): Int {
        return getSharedPreferences(context).getInt(INVITATION_COUNT, 0)

    }
    fun getTripCount(context: Context): Int {
        return getSharedPreferences(context).getInt(tripCount, 0)

    }
    fun getTripCountOffer(context: Context): Int {
        return getSharedPreferences(context).getInt(tripCountOffer, 0)

    }


    /**
     * Never returns null: an absent key yields a new empty ArrayList, so callers can add to it and
     * pass it to saveNetworkInfoJson.
     */
    fun getNetworkInfoJson(context: Context): java.util.ArrayList<DeviceInfo> {
        val documentsJson = getSharedPreferences(context).getString(NETWORK_JSON, null)

        // a stored "null" string counts as no data
        if (documentsJson == null || "null".equals(documentsJson, true)) {
            return java.util.ArrayList()
        } else {
            // The anonymous TypeToken subclass carries the full generic type at runtime; with a
            // raw ArrayList class Gson would not build DeviceInfo elements.
            val listType: Type = object : TypeToken<java.util.ArrayList<DeviceInfo>>() {}.type
            return Gson().fromJson<java.util.ArrayList<DeviceInfo>>(documentsJson, listType)
        }
    }
    /**
     * Replaces the whole stored list on each call, so updates follow a get, modify, save sequence.
     * An empty list is encoded as "[]" and reads back as an empty list.
     */
    fun saveNetworkInfoJson(context: Context, data: java.util.ArrayList<DeviceInfo>) {
        getSharedPreferences(context).edit().putString(NETWORK_JSON,
                Gson().toJson(data, object : TypeToken<java.util.ArrayList<DeviceInfo?>?>() {}.type)).apply()
    }


    fun setVehicleTypes(context: Context, vehicleTypes: String?) {
        getSharedPreferences(context).edit().putString(VEHICLE_TYPES, vehicleTypes).apply()

    }

    fun getVehicleTypes(context: Context): String? {
        return getSharedPreferences(context).getString(VEHICLE_TYPES, null)


    }

    fun setIsAppRated(context: Context, isRated: Boolean?) {
        // A null argument stores false, the same as the getter's default, so null and unset both
        // read as not rated.
        isRated?.let {
            getSharedPreferences(context).edit().putBoolean(isAppRated, it).apply()
        }?:kotlin.run {
            getSharedPreferences(context).edit().putBoolean(isAppRated, false).apply()
        }
    }
    fun setIsCardAdded(context: Context, isSet: Boolean?) {
        // Null is written as false, matching isCardAdded's default for an absent key.
        isSet?.let {
            getSharedPreferences(context).edit().putBoolean(isCardAdded, it).apply()
        }?: kotlin.run {
            getSharedPreferences(context).edit().putBoolean(isCardAdded, false).apply()
        }
    }


    fun isAppRated(context: Context): Boolean {
        return getSharedPreferences(context).getBoolean(isAppRated, false)

    }

    fun isCardAdded(context: Context): Boolean {
        return getSharedPreferences(context).getBoolean(isCardAdded, false)

    }

    fun setAppIsStart(context: Context, isStart: Boolean) {
        getSharedPreferences(context).edit().putBoolean(appIsStart, isStart).apply()

    }

    fun getAppIsStart(context: Context): Boolean {
        return getSharedPreferences(context).getBoolean(appIsStart, false)

    }

    fun setChatConnected(context: Context, chatConnected: Boolean) {
        getSharedPreferences(context).edit().putBoolean(LMPreference.chatConnected, chatConnected).apply()

    }

    fun getChatConnected(context: Context): Boolean {
        return getSharedPreferences(context).getBoolean(chatConnected, false)

    }

    fun setOverAllRating(context: Context, overAllRating: String) {
        // The rating is kept as text; getOverAllRating returns "0.0" when nothing is stored, so
        // callers parse it themselves.
        getSharedPreferences(context).edit().putString(LMPreference.overAllRating, overAllRating).apply()
    }

    fun getOverAllRating(context: Context): String {
        return getSharedPreferences(context).getString( overAllRating,"0.0")?:"0.0"
    }

    fun setReceivePromotionsAndOffersByEmail(context: Context, isSet: Boolean) {
        getSharedPreferences(context).edit().putBoolean(RECEIVE_PROMO_BY_EMAIL, isSet).apply()
    }

    fun getReceivePromotionsAndOffersByEmail(context: Context): Boolean {
        return getSharedPreferences(context).getBoolean(RECEIVE_PROMO_BY_EMAIL, false)
    }

    fun getNotificationCount(context: Context): Int {
        return getSharedPreferences(context).getInt(NOTIFICATION_COUNT, 0)
    }

    fun setNotificationCount(context: Context, count: Int?) {
        // Null stores 0 rather than leaving the old count, the same value getNotificationCount
        // returns for an absent key.
        count?.let { getSharedPreferences(context).edit().putInt(NOTIFICATION_COUNT, it).apply() }?: run {
            getSharedPreferences(context).edit().putInt(NOTIFICATION_COUNT, 0).apply()
        }
    }

    /**
     * Every accessor routes through here, opening the private file by name. Android caches the
     * SharedPreferences instance per name within a process, so repeated calls share one in-memory
     * map.
     */
    fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE)
    }

    fun setActiveAccount(context: Context, activeAccount: String?) {
        // Null is ignored, keeping the previously stored account.
        activeAccount?.let { getSharedPreferences(context).edit().putString(LMPreference.activeAccount, it).apply() }
    }

    fun getActiveAccount(context: Context): String? {
        return getSharedPreferences(context).getString(activeAccount,null)

    }

    /**
     * Stored as an Int under ACTIVE_ACCOUNT_TYPE; any reader must use getInt.
     */
    fun setActiveAccountType(context: Context, activeAccountType: Int) {
        getSharedPreferences(context).edit().putInt(LMPreference.activeAccountType, activeAccountType ).apply()

    }
    fun setActiveAccountTypeId(context: Context, activeAccountTypeId: String?) {
        // Stored as a String, separate from the Int written by setActiveAccountType; a null
        // argument removes this key.
        getSharedPreferences(context).edit().putString(LMPreference.activeAccountTypeId, activeAccountTypeId ).apply()

    }

    fun getActiveAccountTypeId(context: Context): String? {
        return getSharedPreferences(context).getString(activeAccountTypeId,null)

    }
    fun setIsNewSession(context: Context, newSession: Boolean) {
        getSharedPreferences(context).edit().putBoolean(NEW_SESSION, newSession).apply()
    }

    fun isNewSession(context: Context): Boolean {
        // Reads false until setIsNewSession stores true.
        return getSharedPreferences(context).getBoolean(NEW_SESSION, false)
    }






    /**
     * Falls back to "English" when setSelectedLanguageName has never run; the elvis keeps the
     * return type non-null.
     */
    fun getSelectedLanguageName(context: Context): String {
        return getSharedPreferences(context).getString(SELECTED_LANGUAGE,"English")?:"English"
    }


}
