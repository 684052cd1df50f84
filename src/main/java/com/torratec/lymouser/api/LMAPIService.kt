/*
 * Declares the backend and map-service HTTP calls as a Retrofit interface; Retrofit builds the
 * implementation at runtime from the annotations, and the interface itself holds no state. Each
 * method only describes a request and returns an unstarted Call, which the caller runs once with
 * execute on a background thread or with enqueue, and whose body is parsed into the named response
 * type by the converter the Retrofit instance was built with. Many endpoints share a small set of
 * request classes, so one class such as LMBaseRequest or LMTripRequest may carry fields that only
 * some endpoints read. Nothing here enforces an order between calls; any sequence, such as
 * creating and then validating a code, is up to the callers.
 */
package com.torratec.lymouser.api

import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.LMBootstrapRequest
import com.torratec.lymouser.api.request.LMCancelRequest
import com.torratec.lymouser.api.request.LMChangePhoneNumberRequest
import com.torratec.lymouser.api.request.LMContactUsRequest
import com.torratec.lymouser.api.request.LMDeleteRecordRequest
import com.torratec.lymouser.api.request.LMOTPRequest
import com.torratec.lymouser.api.request.LMRegisterRequest
import com.torratec.lymouser.api.request.LMSetPromoRequest
import com.torratec.lymouser.api.request.LMTipRequest
import com.torratec.lymouser.api.request.LMTripReportRequest
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.request.LMUpdateProfileRequest
import com.torratec.lymouser.api.request.address.LMAddAddressRequest
import com.torratec.lymouser.api.request.address.LMAddressDeleteRequest
import com.torratec.lymouser.api.request.booking.LMCancelTripRequest
import com.torratec.lymouser.api.request.booking.LMPickupZoneRequest
import com.torratec.lymouser.api.request.booking.LMReleaseDriverRequest
import com.torratec.lymouser.api.request.booking.LMRequestBuildRequest
import com.torratec.lymouser.api.request.booking.LMTripEtaRequest
import com.torratec.lymouser.api.request.changedestination.LMChangeDestinationRequest
import com.torratec.lymouser.api.request.group.LMAddMemberRequest
import com.torratec.lymouser.api.request.group.LMCreateGroupRequest
import com.torratec.lymouser.api.request.group.LMGroupDetailsRequest
import com.torratec.lymouser.api.request.group.LMUserEnableCashRequest
import com.torratec.lymouser.api.request.node.LMGetNearDriverRequest
import com.torratec.lymouser.api.request.node.LMUserOnlineRequest
import com.torratec.lymouser.api.request.payment.LMAddCardRequest
import com.torratec.lymouser.api.request.payment.LMEditCardRequest
import com.torratec.lymouser.api.request.payment.LMPaymentRequest
import com.torratec.lymouser.api.request.splitfare.LMSplitFareAcceptRejectRequest
import com.torratec.lymouser.api.request.splitfare.LMSplitFareUserRequest
import com.torratec.lymouser.api.response.LMActiveIncentiveResponse
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMBootStrapResponse
import com.torratec.lymouser.api.response.LMGeoCoderResponse
import com.torratec.lymouser.api.response.LMHelpResponse
import com.torratec.lymouser.api.response.LMOTPResponse
import com.torratec.lymouser.api.response.LMPlacesResponse
import com.torratec.lymouser.api.response.LMPromoResponse
import com.torratec.lymouser.api.response.LMRebateAndCouponsResponse
import com.torratec.lymouser.api.response.LMUpdateImageResponse
import com.torratec.lymouser.api.response.LMUserAccountResponse
import com.torratec.lymouser.api.response.LMUserDataResponse
import com.torratec.lymouser.api.response.LMVehicleOptionsResponse
import com.torratec.lymouser.api.response.LMVersionUpdateResponse
import com.torratec.lymouser.api.response.address.LMAddressResponse
import com.torratec.lymouser.api.response.booking.LMAirportPickupResponse
import com.torratec.lymouser.api.response.booking.LMAutoPickDriverListResponse
import com.torratec.lymouser.api.response.booking.LMNearBestCarResponse
import com.torratec.lymouser.api.response.booking.LMNearDriverListResponse
import com.torratec.lymouser.api.response.booking.LMPickUpZoneResponse
import com.torratec.lymouser.api.response.booking.LMRequestCancellationResponse
import com.torratec.lymouser.api.response.booking.LMTripEtaResponse
import com.torratec.lymouser.api.response.changedestination.LMChangeDestinationEstimateResponse
import com.torratec.lymouser.api.response.eta.ETAResponse
import com.torratec.lymouser.api.response.eta.LMHereDirectionResponse
import com.torratec.lymouser.api.response.group.LMAccountChangeResponse
import com.torratec.lymouser.api.response.group.LMAddMemberResponse
import com.torratec.lymouser.api.response.group.LMCreateGroupResponse
import com.torratec.lymouser.api.response.group.LMGroupDetailsResponse
import com.torratec.lymouser.api.response.group.LMInvitationResponse
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse
import com.torratec.lymouser.api.response.hereplace.LMPlaceGeocodeResponse
import com.torratec.lymouser.api.response.notification.LMNotificationCountResponse
import com.torratec.lymouser.api.response.notification.LMNotificationResponse
import com.torratec.lymouser.api.response.offerrides.LMOfferRideResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.api.response.payment.LMCreditCardAddResponse
import com.torratec.lymouser.api.response.splitfare.LMSplitFareRequestResponse
import com.torratec.lymouser.api.response.splitfare.LMSplitFareUserListResponse
import com.torratec.lymouser.api.response.trip.LMTripDetailsResponse
import com.torratec.lymouser.api.response.trip.LMTripResponse
import com.torratec.lymouser.models.DeviceInfoRequest

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths here are relative, so they resolve against the base URL of whichever Retrofit instance
 * creates the proxy. A Call only fails outright on network or parse errors; an HTTP error status
 * still reaches the caller as a Response whose body is null and whose errorBody holds the payload,
 * so callers must check isSuccessful before reading the typed result. A Call can run only once;
 * clone it to retry the same request.
 */
interface LMAPIService {

    /**
     * This is the only body-carrying POST declared without the explicit JSON Content-Type header,
     * so its content type is whatever the configured converter assigns to the serialized
     * DeviceInfoRequest.
     */
    @POST("user/add/network-log")
    fun sendDeviceLog(@Body request: DeviceInfoRequest): Call<LMBaseResponse>

    /**
     * The Content-Type annotation repeated on most methods below fixes the JSON media type and
     * UTF-8 charset on the request rather than leaving them to the converter; keep it when adding
     * a sibling endpoint so the backend sees the same header.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getBootConfig")
    fun getBootstrapApi(@Body bootstrapRequest: LMBootstrapRequest): Call<LMBootStrapResponse>

    /**
     * Registration answers with the same LMUserDataResponse type as getProfile and updateProfile,
     * so code that stores the user after any of the three can read all of them with one parser.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("userRegister")
    fun register(@Body registerRequest: LMRegisterRequest): Call<LMUserDataResponse>

    /**
     * Takes and returns the same types as createOTP below; only the path tells the backend whether
     * to check a submitted code or issue a new one.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("validateOTP")
    fun validateOTP(@Body createOTPRequest: LMOTPRequest): Call<LMOTPResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("createOTP")
    fun createOTP(@Body createOTPRequest: LMOTPRequest): Call<LMOTPResponse>

    /**
     * Reads the promo state with a plain LMBaseRequest; writing it goes through setPromoStatus
     * with its own LMSetPromoRequest.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getPromoStatus")
    fun getPromoStatus(@Body promoRequest: LMBaseRequest): Call<LMPromoResponse>

    /**
     * Answers with only the base response, so the caller gets a success flag and message but no
     * updated user data.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("deleteMyAccount")
    fun deleteAccount(@Body baseRequest: LMBaseRequest): Call<LMBaseResponse>

    /**
     * Fetching, adding, editing and deleting address-book entries are four separate endpoints;
     * only the fetch returns data, the other three return the base response.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("fetchAddressBook")
    fun fetchAddress(@Body baseRequest: LMBaseRequest): Call<LMAddressResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("addToAddressBook")
    fun addAddress(@Body addAddressRequest: LMAddAddressRequest): Call<LMBaseResponse>

    /**
     * Uses the same request class as addAddress, so the class carries whatever field the backend
     * needs to tell which entry to edit.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("editAddressBook")
    fun editAddress(@Body addAddressRequest: LMAddAddressRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("deleteAddress")
    fun deleteAddress(@Body addressDeleteRequest: LMAddressDeleteRequest): Call<LMBaseResponse>

    /**
     * Activation is a POST with a body, while the listing below is a GET with no arguments at all.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("activateIncentive")
    fun activateIncentive(@Body baseRequest: LMBaseRequest): Call<LMBaseResponse>

    /**
     * Has no body and no query, so anything that identifies the caller must be added outside this
     * declaration, for example by the client configuration.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("user/active/incentives")
    fun activeIncentives(): Call<LMActiveIncentiveResponse>

    /**
     * Reuses LMCreateGroupRequest, the same body class as the user-account endpoints further down,
     * rather than a dedicated request type.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("changeMemberPaymentMode")
    fun changeMemberPaymentMode(@Body changePaymentModeRequest: LMCreateGroupRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("changeMyAccountType")
    fun changeAccountType(@Body baseRequest: LMBaseRequest): Call<LMAccountChangeResponse>

    /**
     * Answers with the OTP response type, and updateMobile below takes the OTP request type, so
     * changing the number is split across two calls that share the types of the OTP endpoints.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("changeMobile")
    fun changeMobile(@Body phoneNumberRequest: LMChangePhoneNumberRequest): Call<LMOTPResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("updateMobile")
    fun updateMobile(@Body otpRequest: LMOTPRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("changeMyAppLanguage")
    fun changeMyAppLanguage(@Body languageRequest: LMBaseRequest): Call<LMBaseResponse>

    /**
     * The version check sends the generic base request and gets its own LMVersionUpdateResponse
     * back.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("versionCheck")
    fun checkVersionUpdate(@Body versionUpdateRequest: LMBaseRequest): Call<LMVersionUpdateResponse>

    /**
     * Posts to the same postIssue path as the postIssue method further down, but with an
     * LMContactUsRequest body instead of an LMTripRequest, so the backend sees two JSON shapes at
     * one path.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("postIssue")
    fun contactUs(@Body contactUsRequest: LMContactUsRequest): Call<LMBaseResponse>

    /**
     * Create, edit and join-or-reject return LMCreateGroupResponse, while delete, member removal
     * and exit return only the base response; all of them reuse LMCreateGroupRequest as the body.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("createUserAccount")
    fun createUserAccount(@Body createGroupRequest: LMCreateGroupRequest): Call<LMCreateGroupResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("editUserAccount")
    fun editUserAccount(@Body updateGroupRequest: LMCreateGroupRequest): Call<LMCreateGroupResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("deleteUserAccount")
    fun deleteUserAccount(@Body deleteGroupRequest: LMCreateGroupRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("deleteMembersFromUserAccount")
    fun deleteMembersFromUserAccount(@Body deleteGroupMemberRequest: LMCreateGroupRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("joinOrRejectUserAccount")
    fun joinOrRejectUserAccount(@Body acceptRejectRequest: LMCreateGroupRequest): Call<LMCreateGroupResponse>

    /**
     * Adding members is the one user-account change with its own request and response classes.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("addMembersToUserAccount")
    fun addMembersToUserAccount(@Body addMemberRequest: LMAddMemberRequest): Call<LMAddMemberResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("exitFromUserAccount")
    fun exitFromUserAccount(@Body exitRequest: LMCreateGroupRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getUserAccounts")
    fun getUserAccounts(@Body baseRequest: LMBaseRequest): Call<LMUserAccountResponse>

    /**
     * Details use LMGroupDetailsRequest, while the list call just above needs only the base
     * request.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("userAccountDetails")
    fun userAccountDetails(@Body detailsGroupRequest: LMGroupDetailsRequest): Call<LMGroupDetailsResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getPaymentMethods")
    fun getPaymentMethods(@Body baseRequest: LMBaseRequest): Call<LMCardListResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getHelp")
    fun getHelp(@Body helpRequest: LMBaseRequest): Call<LMHelpResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("vehicleFeatures")
    fun getVehicleOptions(@Body baseRequest: LMBaseRequest): Call<LMVehicleOptionsResponse>

    /**
     * Posts to the same notificationLists path as getNotificationList below, but parses the reply
     * as LMNotificationResponse; the other method reads the same endpoint as LMInvitationResponse,
     * so both classes must match what the server returns there.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("notificationLists")
    fun getNotifications(@Body referralRequest: LMBaseRequest): Call<LMNotificationResponse>

    /**
     * The count comes from a separate endpoint from the lists, so it can differ from the size of a
     * list fetched at another moment.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("notificationsCount")
    fun getNotificationCount(@Body referralRequest: LMBaseRequest): Call<LMNotificationCountResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("notificationLists")
    fun getNotificationList(@Body baseRequest: LMBaseRequest): Call<LMInvitationResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getOfferRideDetails")
    fun getOfferRideDetails(@Body referralRequest: LMBaseRequest): Call<LMOfferRideResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getProfile")
    fun getProfile(@Body profileRequest: LMBaseRequest): Call<LMUserDataResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getRebatesAndCoupons")
    fun getRebatesAndCoupons(@Body referralRequest: LMBaseRequest): Call<LMRebateAndCouponsResponse>

    /**
     * LMReferralResponse is used without an import, so it must be visible from this package for
     * the interface to compile.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getReferralDetails")
    fun getReferralDetails(@Body referralRequest: LMBaseRequest): Call<LMReferralResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("fetchTrips")
    fun getTrips(@Body baseRequest: LMBaseRequest): Call<LMTripResponse>

    /**
     * Marks notifications read with a base request; which notifications are marked depends only on
     * the fields set in that request.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("notificationsMarkRead")
    fun readNotification(@Body referralRequest: LMBaseRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("deleteDocument")
    fun deleteRecord(@Body deleteRecordRequest: LMDeleteRecordRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("changeCountry")
    fun changeCountry(@Body baseRequest: LMBaseRequest): Call<LMBaseResponse>

    /**
     * The order of the Headers and POST annotations has no effect; Retrofit reads both regardless.
     * Adding a split-fare user returns the updated user list type, the same type the GET below
     * returns.
     */
    @POST("user/splitfare/request")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun addSpitFareUser(@Body spitFareUserRequest: LMSplitFareUserRequest): Call<LMSplitFareUserListResponse>

    /**
     * Accept and reject share one request class and differ only in path.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/splitfare/request/accept")
    fun acceptSplitFare(@Body fareAcceptRejectRequest: LMSplitFareAcceptRejectRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/splitfare/request/reject")
    fun rejectSplitFare(@Body fareAcceptRejectRequest: LMSplitFareAcceptRejectRequest): Call<LMBaseResponse>

    /**
     * The two split-fare GETs take no arguments, so they rely on caller identity supplied outside
     * this declaration.
     */
    @GET("user/splitusers")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun getSplitFareUsers(): Call<LMSplitFareUserListResponse>

    @GET("user/splitrequest")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun getSplitFareRequest(): Call<LMSplitFareRequestResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("memberEnableDisableCash")
    fun memberEnableDisableCash(@Body userEnableRequest: LMUserEnableCashRequest): Call<LMBaseResponse>

    /**
     * Cancelling sends LMCancelRequest, while reading the cancellation details is an argument-free
     * GET that returns LMRequestCancellationResponse.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/cancel/request")
    fun cancelRequest(@Body cancelRequest: LMCancelRequest): Call<LMBaseResponse>

    @GET("user/cancel/details")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun cancelRequestDetails(): Call<LMRequestCancellationResponse>


    /**
     * LMTripRequest is the body for issue posting, driver review, trip details, finishing a trip,
     * lost items and receipts, so each of those endpoints reads only the trip fields it needs from
     * that one class.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("postIssue")
    fun postIssue(@Body tripRequest: LMTripRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/trip/review")
    fun reviewDriver(@Body reviewRequest: LMTripRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("tripDetails")
    fun getTripDetails(@Body tripRequest: LMTripRequest): Call<LMTripDetailsResponse>

    /**
     * Building a request returns only the base response, so any result of the build must reach the
     * app some other way than this Call's body.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("request/build")
    fun requestBuild(@Body requestBuilder: LMRequestBuildRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/cancelTrip")
    fun cancelTrip(@Body cancelTripRequest: LMCancelTripRequest): Call<LMBaseResponse>

    /**
     * Releasing drivers has its own request class, separate from cancelTrip's LMCancelTripRequest.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("request/drivers/release")
    fun releaseDrivers(@Body releaseDriverRequest: LMReleaseDriverRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("updateDeviceId")
    fun updateDeviceId(@Body baseRequest: LMBaseRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/finishTrip")
    fun finishTrip(@Body lmCreateRequest: LMTripRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("lostItem")
    fun lostItem(@Body lostItemRequest: LMTripRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/makeOnline")
    fun makeUserOnline(@Body lmUserOnlineRequest: LMUserOnlineRequest): Call<LMBaseResponse>

    /**
     * Despite the get prefix this posts to createTripReport and returns only the base response, so
     * no report data comes back in the body.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("createTripReport")
    fun getTripsReport(@Body tripReportRequest: LMTripReportRequest): Call<LMBaseResponse>

    /**
     * The backend ETA endpoint takes LMTripEtaRequest and returns its own response type, separate
     * from the map-provider ETA calls at the end of this interface.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("trip/v2/user/eta/calibrated")
    fun getTripEta(@Body etaRequest: LMTripEtaRequest): Call<LMTripEtaResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/email")
    fun sendTripReceipt(@Body tripRequest: LMTripRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("setPromoStatus")
    fun setPromoStatus(@Body promoRequest: LMSetPromoRequest): Call<LMBaseResponse>

    /**
     * Adding and editing a card both answer with LMCreditCardAddResponse, while disableCard only
     * returns the base response.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("addCard")
    fun addCard(@Body addCardRequest: LMAddCardRequest): Call<LMCreditCardAddResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("editCard")
    fun editCard(@Body editCardRequest: LMEditCardRequest): Call<LMCreditCardAddResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("disableCard")
    fun disableCard(@Body baseRequest: LMBaseRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("editProfile")
    fun updateProfile(@Body updateProfileRequest: LMUpdateProfileRequest): Call<LMUserDataResponse>

    /**
     * Multipart form: the unnamed part must be a MultipartBody.Part that carries its own form name
     * and file name, while each named part takes a RequestBody stored under the given name. The
     * token and session travel as form fields here instead of in a JSON body.
     */
    @Multipart
    @POST("updateImage")
    fun updateImage(
        @Part file: MultipartBody.Part,
        @Part("language") language: RequestBody,
        @Part("api_token") apiToken: RequestBody,
        @Part("sessionId") sessionId: RequestBody
    ): Call<LMUpdateImageResponse>


    /**
     * Every argument is nullable; Retrofit leaves a part out of the form when its argument is
     * null, so the server may receive any subset of file, sessionId, type and tripId. It reuses
     * the image-upload response type.
     */
    @Multipart
    @POST("uploadDocuments")
    fun uploadRecord(
        @Part file: MultipartBody.Part?,
        @Part("sessionId") sessionId: RequestBody?,
        @Part("type") typeBody: RequestBody?,
        @Part("tripId") tripId: RequestBody?
    ): Call<LMUpdateImageResponse>


    /**
     * Zone info and airport details take the same LMPickupZoneRequest, so one built request can be
     * sent to both paths.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/zoneInfo")
    fun getPickUpZone(@Body pickUpZoneRequest: LMPickupZoneRequest): Call<LMPickUpZoneResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("getAirportDetails")
    fun getAirportPickup(@Body pickUpZoneRequest: LMPickupZoneRequest): Call<LMAirportPickupResponse>


    /**
     * The three nearby-driver calls share LMGetNearDriverRequest and differ only in path and in
     * how the answer is parsed: best cars, a driver list, or all best drivers for automatic
     * picking.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("request/v2/best/cars")
    fun getNearByBestDrivers(@Body nearDriverRequest: LMGetNearDriverRequest): Call<LMNearBestCarResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("request/v2/driver/list")
    fun getNearByDrivers(@Body nearDriverRequest: LMGetNearDriverRequest): Call<LMNearDriverListResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("request/v2/best/drivers/all")
    fun getNearByBestAutoPickDrivers(@Body nearDriverRequest: LMGetNearDriverRequest): Call<LMAutoPickDriverListResponse>

    /**
     * Tip payment returns only the base response, so the caller learns success or failure but no
     * updated fare.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/v1/tip/pay")
    fun payTip(@Body payTipRequest: LMTipRequest): Call<LMBaseResponse>

    /**
     * Confirm and estimate below take the same LMChangeDestinationRequest, so the request built
     * for an estimate can be sent unchanged to confirm; only the estimate returns figures.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/v1/changedestination/confirm")
    fun changeDestinationConfirm(@Body changeDestinationRequest: LMChangeDestinationRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/v1/changedestination/estimate")
    fun changeDestinationEstimate(@Body changeDestinationRequest: LMChangeDestinationRequest): Call<LMChangeDestinationEstimateResponse>

    /**
     * A GET with no arguments under a path containing create that returns only the base response,
     * so the caller gets a status and message but no destination data.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("user/v1/create/changedestination/details")
    fun changeDestinationUpdate(): Call<LMBaseResponse>

    /**
     * Paying an outstanding amount and accepting a failed cash payment both send LMPaymentRequest.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/payfare/amount")
    fun payOutstandingAmount(@Body paymentMethodRequest: LMPaymentRequest): Call<LMBaseResponse>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("user/cashfail/accept")
    fun cashFailAccept(@Body paymentMethodRequest: LMPaymentRequest): Call<LMBaseResponse>

    /**
     * Rejecting a failed cash payment is a GET with no arguments, unlike the accept call above,
     * which posts a payment body.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @GET("user/cashfail/reject")
    fun cashFailReject(): Call<LMBaseResponse>

    /**
     * The last backend endpoint; the map-service calls that follow use their own query parameters
     * instead of a JSON body.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("notifyIncentiveRiders")
    fun notifyIncentiveRiders(@Body notifyRequest: LMBaseRequest): Call<LMBaseResponse>


    // Google Places autocomplete
    @GET("maps/api/place/queryautocomplete/json")
    fun getPlacesSortByLocation(
        @Query("input") input: String,
        @Query("location") location: String,
        @Query("radius") radius: String,
        @Query("key") key: String,
        @Query("language") language: String,
    ): Call<LMPlacesResponse>

    // HERE autosuggest
    @GET("v1/autosuggest")
    fun getHerePlaces(
        @Query("at") at: String?,
        @Query("q") q: String,
        @Query("apiKey") key: String = "YOUR_HERE_API_KEY",
        @Query("lang") lang: String = "en",
    ): Call<LMHerePlaceResponse>

    // HERE reverse geocoding from a location
    @GET("v1/revgeocode")
    fun getHereLocationFromLatLng(
        @Query("at") at: String?,
        @Query("apiKey") key: String = "YOUR_HERE_API_KEY",
        @Query("lang") lang: String = "en",
    ): Call<LMPlaceGeocodeResponse>

    // Google geocoding from an address
    @GET("maps/api/geocode/json")
    fun getGeoCodeFromAddress(
        @Query("address") address: String?,
        @Query("sensor") sensor: Boolean,
        @Query("key") key: String,
    ): Call<LMGeoCoderResponse>

    // HERE geocoding from an address
    @GET("v1/geocode")
    fun getHereLocationFromAddress(
        @Query("q") q: String?,
        @Query("apiKey") key: String = "YOUR_HERE_API_KEY",
        @Query("lang") lang: String = "en",
    ): Call<LMPlaceGeocodeResponse>

    // Google reverse geocoding from lat lng
    @GET("maps/api/geocode/json")
    fun getGeoCodeFromLocation(
        @Query("latlng") latlng: String,
        @Query("sensor") sensor: Boolean,
        @Query("key") key: String,
    ): Call<LMGeoCoderResponse>




    // HERE routing ETA
    @GET("routing/7.2/calculateroute.json")
    fun getHereEta(
        @Query("waypoint0") wayPoint0: String,
        @Query("waypoint1") wayPoint1: String,
        @Query("mode") mode: String = "fastest;car;traffic:enabled",
        @Query("departure") departure: String = "now",
        @Query("apiKey") key: String = "YOUR_HERE_API_KEY",
        @Query("lang") lang: String = "en",
    ): Call<LMHereDirectionResponse>


    // Google distance matrix ETA
    @GET("distancematrix")
    fun getEta(
        @Query("origins") origin: String,
        @Query("destinations") destination: String,
        @Query("mode") mode: String="driving",
        @Query("departure_time") departure_time: String="now",
        @Query("key") key: String,
    ): Call<ETAResponse>

    // Google distance matrix route
    @GET("distancematrix")
    fun getRoute(
        @Query("origins") origin: String,
        @Query("destinations") destination: String,
        @Query("key") key: String,
    ): Call<ETAResponse>

}
