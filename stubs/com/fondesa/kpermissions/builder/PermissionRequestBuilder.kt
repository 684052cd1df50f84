// Stand-in for KPermissions (com.fondesa:kpermissions, not served here): builds a request for the
// permissions given to permissionsBuilder(...), bound to the Activity (or Fragment) that made it.
package com.fondesa.kpermissions.builder

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fondesa.kpermissions.request.PermissionRequest
import com.fondesa.kpermissions.request.runtime.nonce.PermissionNonce

class PermissionRequestBuilder(
    private val permissions: Array<out String>,
    private val activityProvider: () -> Activity?
) {

    init {
        require(permissions.isNotEmpty()) { "At least one permission must be requested." }
    }

    fun build(): PermissionRequest = StatePermissionRequest(permissions.copyOf(), activityProvider)
}

/**
 * Answers from the permission state Android reports when the answer is delivered
 * (ContextCompat.checkSelfPermission): all granted -> accepted; otherwise rationale when
 * Activity.shouldShowRequestPermissionRationale says so for a missing one and a rationale listener
 * is set, else denied. No system dialog is shown: under Robolectric the state is set with
 * ShadowApplication.grantPermissions / denyPermissions.
 */
internal class StatePermissionRequest(
    private val permissions: Array<out String>,
    private val activityProvider: () -> Activity?
) : PermissionRequest {

    private val handler = Handler(Looper.getMainLooper())

    private var acceptedListener: PermissionRequest.AcceptedListener? = null
    private var deniedListener: PermissionRequest.DeniedListener? = null
    private var permanentlyDeniedListener: PermissionRequest.PermanentlyDeniedListener? = null
    private var rationaleListener: PermissionRequest.RationaleListener? = null

    override fun acceptedListener(listener: PermissionRequest.AcceptedListener?) {
        acceptedListener = listener
    }

    override fun deniedListener(listener: PermissionRequest.DeniedListener?) {
        deniedListener = listener
    }

    override fun permanentlyDeniedListener(listener: PermissionRequest.PermanentlyDeniedListener?) {
        permanentlyDeniedListener = listener
    }

    override fun rationaleListener(listener: PermissionRequest.RationaleListener?) {
        rationaleListener = listener
    }

    override fun send() {
        handler.post { deliver() }
    }

    private fun deliver() {
        // A fragment that is no longer attached has nobody to answer.
        val activity = activityProvider() ?: return
        if (activity.isFinishing) return

        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            acceptedListener?.onPermissionsAccepted(permissions)
            return
        }
        val missingArray = missing.toTypedArray()
        val rationale = rationaleListener
        if (rationale != null &&
            missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        ) {
            rationale.onPermissionsShouldShowRationale(missingArray, ResendNonce(this))
            return
        }
        deniedListener?.onPermissionsDenied(missingArray)
    }

    private class ResendNonce(private val request: PermissionRequest) : PermissionNonce {
        private var used = false

        override fun use() {
            if (used) return
            used = true
            request.send()
        }
    }
}
