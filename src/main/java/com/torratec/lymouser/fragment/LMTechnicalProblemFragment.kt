/*
 * Lets the user report a technical issue by typing a message, attaching screenshots and sending
 * both as a contact-us request with issue type 6, linked to a trip when one was passed in.
 * onCreate reads the optional trip, and onViewCreated builds a three-column screenshot grid that
 * starts with one empty record as the upload slot. Tapping a slot or its close button stores
 * selectedPosition and hands the upload or delete to the container activity. setUploadImage and
 * deleteRecord then update the shared records list and imageIds, and submitTechnicalIssue sends
 * those ids with the message.
 */
package com.torratec.lymouser.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fondesa.kpermissions.extension.listeners
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.LMFileUploadAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMContactUsRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.trip.LMTripResponse
import com.torratec.lymouser.models.LMRecord
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMTechnicalProblemFragment : LMBaseFragment(), View.OnClickListener {

    private var trip: LMTripResponse.Trip? = null
    private var fileUploadAdapter: LMFileUploadAdapter? = null
    private var records: ArrayList<LMRecord>? = null
    private var imageIds: ArrayList<String>? = ArrayList()
    private var selectedPosition = -1

    fun submitTechnicalIssue() {
        // A null value from the message box stops submission with an error toast before any
        // request is built or sent.
        if (LMUtils.getValueFromView(requireView().findViewById<LMGothamRoundedBookEditText>(R.id.message_box)) == null) {
            showToast(activityContext.resources.getString(R.string.oops),
                getString(R.string.please_add_message),
                4)
            return
        }

        val request = LMContactUsRequest().apply {
            sessionId = LMPreference.getSessionId(activityContext)
            message = LMUtils.getValueFromView(requireView().findViewById<LMGothamRoundedBookEditText>(R.id.message_box))
            issueType = 6
            // tripId stays unset when the fragment was opened without trip data.
            if (trip != null) tripId = trip!!.id
            // The qualified reference is needed because the request has its own imageIds inside
            // apply, so a bare name would assign the request's property to itself.
            imageIds = this@LMTechnicalProblemFragment.imageIds
        }

        // Every path out of the call, whether response or failure, calls requestDidFinish to match
        // this start.
        requestDidStart()
        LMRetrofitClient.create(activityContext).contactUs(request)
            .enqueue(object : Callback<LMBaseResponse> {
                override fun onResponse(
                    call: Call<LMBaseResponse>,
                    response: Response<LMBaseResponse>,
                ) {
                    requestDidFinish()
                    val baseRes = response.body()
                    // A null body sends nothing to the screen, because none of the branches below
                    // runs; Retrofit gives a null body for non-2xx responses.
                    baseRes?.let { body ->
                        // 10000 closes the screen, 30000 forces a logout
                        when(body.statusCode) {
                            10000 -> {
                                showToast(activityContext.resources.getString(R.string.success), baseRes.message, 2)
                                (activityContext as LMContainerActivity).onBack()
                            }
                            30000 -> {
                                showToast(activityContext.resources.getString(R.string.oops), baseRes.message, 1)
                                (activityContext as LMContainerActivity).logout()
                            }
                            else -> {
                                showToast(activityContext.resources.getString(R.string.oops), baseRes.message, 1)
                            }
                        }
                    }
                }
                override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(activityContext.resources.getString(R.string.oops),  t.localizedMessage, 1)
                }
            })
    }

    /**
     * Setup screen shot list and initialize adapter for handle click events
     * */
    fun setupScreenshotList() {
        // Three columns, so a list of four records fills one row of three and one cell of a second
        // row.
        requireView().findViewById<RecyclerView>(R.id.screenShotFile).layoutManager =
            GridLayoutManager(activityContext, 3)

        // The grid does not scroll on its own and instead moves with its scrolling parent.
        ViewCompat.setNestedScrollingEnabled(
            requireView().findViewById<RecyclerView>(R.id.screenShotFile),
            false
        )
        fileUploadAdapter = LMFileUploadAdapter(activityContext!!)
        // The list never starts empty; this blank record is the slot that offers the upload
        // action.
        records = ArrayList()
        records!!.apply {
            add(LMRecord())
        }
        fileUploadAdapter!!.recordList = records!!
        requireView().findViewById<RecyclerView>(R.id.screenShotFile).adapter = fileUploadAdapter

        fileUploadAdapter!!.setFileUploadListener(object : LMFileUploadAdapter.FileUploadListener {
            override fun onClickUpload(position: Int) {
                // The chosen slot is stored here; the close path sets it too, so deleteRecord
                // later removes the right entry.
                selectedPosition = position
                pickImage()
            }

            override fun onClickView(record: LMRecord, position: Int) {

            }

            override fun onClickClose(record: LMRecord, position: Int) {
                selectedPosition = position
                (activityContext as LMContainerActivity).deleteRecords(
                    "technicalIssue",
                    record.id!!
                )
            }

        })
    }

    fun pickImage() {
        // With permission already granted the crop screen opens at once; otherwise only an
        // accepted request opens it, and denial or rationale does nothing.
        if (checkCameraPermissionGranted()) {
            startCropImageActivity()
        } else {
            cameraRequest.send()
            cameraRequest.listeners {
                onAccepted {
                    startCropImageActivity()
                }

                onDenied {

                }

                onPermanentlyDenied {

                }

                onShouldShowRationale { permissions, nonce ->

                }
            }
        }
    }

    fun setSubmitClickListener() {
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.submit)
            .setOnClickListener(this)
    }

    fun deleteRecord() {
        // Example: records [A(id a), B(id b), blank] with selectedPosition 1 leaves [A, blank] and
        // rebuilds imageIds as [a].
        records!!.removeAt(selectedPosition)
        // Removing the last record puts a blank slot back, so the grid always has something to
        // tap.
        if (records.isNullOrEmpty()) records!!.add(LMRecord())
        fileUploadAdapter!!.recordList = records!!

        // imageIds is rebuilt from the remaining records rather than edited, so records without an
        // id are skipped.
        imageIds?.clear()
        records?.forEach {
            it.id?.let { id -> imageIds?.add(id) }
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // The tapped view is matched by identity against the submit view, so any other view
            // that uses this listener is ignored.
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.submit) -> {
                submitTechnicalIssue()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The trip comes from the "TRIP_DATA" argument and stays null when that argument is
        // absent.
        arguments?.getSerializable("TRIP_DATA")?.let { serializable ->
            trip = serializable as LMTripResponse.Trip
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_technical_problem, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The grid and adapter must exist before any upload or delete result reaches this
        // fragment.
        setupScreenshotList()
        setSubmitClickListener()
    }

    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.report_technical_issue))
    }

    fun setImageUri(resultUri: Uri?) {
        resultUri?.let {
            // The Uri is turned into a file path, and the file is uploaded under the same
            // "technicalIssue" key that deletion uses.
            val file = File(LMUtils.getRealPathFromURI(activityContext, it))
            (activityContext as LMContainerActivity).uploadRecords(file, resultUri, "technicalIssue", null, null)
        }
    }

    fun setUploadImage(record: LMRecord) {
        imageIds?.add(record.id)
        // Inserting at index 0 keeps the blank upload slot last: [blank] becomes [new, blank].
        records!!.add(0, record)
        fileUploadAdapter!!.recordList = records!!
    }
}
