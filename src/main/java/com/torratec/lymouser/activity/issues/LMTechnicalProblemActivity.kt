/*
 * Screen for reporting a technical issue, optionally linked to a trip passed in the "TRIP_DATA"
 * extra. The user can attach screenshots. Tapping an upload cell checks camera permission and
 * opens a square cropper, whose result comes back through onActivityResult to setImageUri, which
 * starts an upload. recordList backs the three-column grid, and uploadedImageIds holds the ids
 * sent with the report; setUploadImage and deleteRecord() keep the two in step. Submitting posts a
 * contact-us request and reacts to the returned status code.
 */
package com.torratec.lymouser.activity.issues

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.fondesa.kpermissions.extension.listeners
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.LMFileUploadAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMContactUsRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.trip.LMTripDetailsResponse
import com.torratec.lymouser.models.LMRecord
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import kotlinx.android.synthetic.main.activity_technical_problem.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMTechnicalProblemActivity : LMBaseActivity(), View.OnClickListener {

    private var adapter: LMFileUploadAdapter? = null
    private var recordList: ArrayList<LMRecord>? = null
    /**
     * Image ids sent as imageIds on submit; deleteRecord() rebuilds this list from recordList.
     */
    private var uploadedImageIds: ArrayList<String>? = arrayListOf()
    /**
     * Starts at -1 and is set by the adapter callbacks, so it must hold a valid index before
     * deleteRecord() runs.
     */
    private var selectedPosition = -1
    private var tripData: LMTripDetailsResponse.Data? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        setContentView(R.layout.activity_technical_problem)

        setHeaderText()

        (intent.getSerializableExtra("TRIP_DATA") as LMTripDetailsResponse.Data?)?.let {
            tripData = it
        }

        // setupViews reads tripData, so the extra has to be read first.
        setupViews()
        setClickListeners()
    }

    /** The crop screen (CropImage, request 203) hands back the screenshot to upload. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            // A missing crop result yields a null uri, which setImageUri ignores.
            setImageUri(CropImage.getActivityResult(data)?.uri)
        }
    }

    fun setImageUri(resultUri: Uri?) {
        resultUri ?: return
        // Uses the same "technicalIssue" category as the delete call in onClickClose.
        uploadRecord(File(LMUtils.getRealPathFromURI(activityContext, resultUri)), resultUri, "technicalIssue", null, null)
    }

    /**
     * Inserts at index 0, ahead of the empty seed record, so [seed] becomes [A, seed] after
     * uploading A.
     */
    fun setUploadImage(record: LMRecord) {
        uploadedImageIds?.add(record.id)
        recordList!!.add(0, record)
        adapter!!.setRecordList(recordList!!)
    }

    /**
     * Removes the tapped cell and re-adds an empty record if the list becomes empty. It then
     * rebuilds the id list, skipping records without an id: for [A, B, seed] at position 0 it
     * leaves [B, seed] with ids [B].
     */
    fun deleteRecord() {
        recordList!!.removeAt(selectedPosition)
        if (recordList == null || recordList!!.isEmpty()) {
            recordList!!.add(LMRecord())
        }
        adapter!!.setRecordList(recordList!!)
        uploadedImageIds?.clear()
        recordList?.forEach {
            it.id?.let { it1 ->
                uploadedImageIds?.add(it1)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            submit -> submitReport()
            header_back -> finish()
        }
    }


    private fun submitReport() {
        // A null value means the message box is empty, and no request is sent.
        if (LMUtils.getValueFromView(message_box) == null) {
            showToast(getString(R.string.please_add_message), 4)
            return
        }

        val reportRequest = LMContactUsRequest()

        reportRequest.sessionId = LMPreference.getSessionId(activityContext)

        reportRequest.message = LMUtils.getValueFromView(message_box)

        reportRequest.issueType = 6

        // tripId is only filled when a trip was passed in.
        tripData?.let {
            reportRequest.tripId = it.id
        }

        reportRequest.imageIds = uploadedImageIds

        // Each outcome of the call below ends with requestDidFinish to balance this.
        requestDidStart()

        LMRetrofitClient.create(activityContext).contactUs(reportRequest).enqueue(
                object : Callback<LMBaseResponse> {
                    override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                        requestDidFinish()

                        showToast(t.localizedMessage, 1)
                    }

                    override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                        requestDidFinish()

                        val data = response.body()
                        // Retrofit gives a null body for unsuccessful responses, and nothing is
                        // shown in that case.
                        if (data != null) {
                            when (data.statusCode) {
                                // 10000 shows the message and closes the screen, 30000 shows it
                                // and logs out, and any other code only shows it.
                                10000 -> {
                                    showToast(data.message, 2)
                                    finish()
                                }

                                30000 -> {
                                    showToast(data.message, 1)
                                    logout()
                                }

                                else -> {
                                    showToast(data.message, 1)
                                }
                            }
                        }
                    }
                }
        )
    }

    private fun setupViews() {
        tripData?.let {
            it.driver?.let { driver ->
                LMUtils.setValueToView(
                        accountName, "${activityContext.resources.getString(R.string.driver_account) }${driver.name}"
                )

                // Combines the tel label, country code, number, the no_prof label and the VTC
                // number into one line.
                val proofNoText = "${activityContext.resources.getString(R.string.tel)}${driver.mobileVoiceCountryCode}${driver.mobileVoice} - ${activityContext.resources.getString(R.string.no_prof)}${driver.vtcNumber}"
                LMUtils.setValueToView(proofNo, proofNoText)
            }
        }

        // Three columns of thumbnails; the grid takes no part in nested scrolling.
        screenShotFile.layoutManager = GridLayoutManager(activityContext, 3)

        ViewCompat.setNestedScrollingEnabled(screenShotFile, false)

        adapter = LMFileUploadAdapter(activityContext!!)

        recordList = arrayListOf()
        // Seeds one empty record so the grid has a cell to tap for upload.
        recordList!!.add(LMRecord())

        adapter!!.setRecordList(recordList!!)

        screenShotFile.adapter = adapter
        adapter!!.setFileUploadListener(object : LMFileUploadAdapter.FileUploadListener {
            override fun onClickUpload(position: Int) {
                selectedPosition = position
                pickImage()
            }


            override fun onClickClose(record: LMRecord, position: Int) {
                selectedPosition = position
                // Calls the two-argument deleteRecord with the record's id; the !! throws if that
                // record has no id.
                deleteRecord("technicalIssue", record.id!!)
            }

            override fun onClickView(record: LMRecord, position: Int) {

            }
        })
    }

    /**
     * Opens the cropper straight away when camera permission is held; otherwise it asks for
     * permission and opens it only on acceptance, while every denial outcome does nothing.
     */
    private fun pickImage() {
        when {
            checkCameraPermissionGranted() -> openImageCropper()

            else -> {
                cameraRequest.send()
                cameraRequest.listeners {
                    onAccepted {
                        openImageCropper()
                    }
                    onDenied {

                    }
                    onPermanentlyDenied {

                    }
                    onShouldShowRationale { _, _ ->

                    }
                }
            }
        }
    }


    private fun setHeaderText() {
        LMUtils.setValueToView(header_text, activityContext.resources.getString(R.string.report_technical_issue))
    }

    private fun setClickListeners() {
        submit.setOnClickListener(this)
        header_back.setOnClickListener(this)
    }

    /**
     * Crops to a 1:1 ratio with guidelines shown; the result arrives in onActivityResult.
     */
    private fun openImageCropper() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .start(activityContext)
    }
}
