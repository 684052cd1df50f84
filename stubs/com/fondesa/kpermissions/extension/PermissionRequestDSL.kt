// Stand-in for KPermissions (com.fondesa:kpermissions, not served here): the listeners { } DSL the
// app uses to attach onAccepted / onDenied / onPermanentlyDenied / onShouldShowRationale.
package com.fondesa.kpermissions.extension

import com.fondesa.kpermissions.request.PermissionRequest
import com.fondesa.kpermissions.request.runtime.nonce.PermissionNonce

/**
 * Sets the listeners declared in [block] on this request, replacing those set before. Callbacks
 * left out of the block are cleared.
 */
fun PermissionRequest.listeners(block: PermissionRequestDSL.() -> Unit) {
    val dsl = PermissionRequestDSL().apply(block)
    val accepted = dsl.accepted
    val denied = dsl.denied
    val permanentlyDenied = dsl.permanentlyDenied
    val rationale = dsl.rationale
    acceptedListener(accepted?.let { callback ->
        object : PermissionRequest.AcceptedListener {
            override fun onPermissionsAccepted(permissions: Array<out String>) = callback(permissions)
        }
    })
    deniedListener(denied?.let { callback ->
        object : PermissionRequest.DeniedListener {
            override fun onPermissionsDenied(permissions: Array<out String>) = callback(permissions)
        }
    })
    permanentlyDeniedListener(permanentlyDenied?.let { callback ->
        object : PermissionRequest.PermanentlyDeniedListener {
            override fun onPermissionsPermanentlyDenied(permissions: Array<out String>) = callback(permissions)
        }
    })
    rationaleListener(rationale?.let { callback ->
        object : PermissionRequest.RationaleListener {
            override fun onPermissionsShouldShowRationale(permissions: Array<out String>, nonce: PermissionNonce) =
                callback(permissions, nonce)
        }
    })
}

class PermissionRequestDSL internal constructor() {
    internal var accepted: ((Array<out String>) -> Unit)? = null
    internal var denied: ((Array<out String>) -> Unit)? = null
    internal var permanentlyDenied: ((Array<out String>) -> Unit)? = null
    internal var rationale: ((Array<out String>, PermissionNonce) -> Unit)? = null

    fun onAccepted(callback: (Array<out String>) -> Unit) {
        accepted = callback
    }

    fun onDenied(callback: (Array<out String>) -> Unit) {
        denied = callback
    }

    fun onPermanentlyDenied(callback: (Array<out String>) -> Unit) {
        permanentlyDenied = callback
    }

    fun onShouldShowRationale(callback: (Array<out String>, PermissionNonce) -> Unit) {
        rationale = callback
    }
}
