// Stand-in for KPermissions (com.fondesa:kpermissions, not served here): the request interface the
// app holds and sends, with the listener setters it attaches (directly or through listeners {}).
package com.fondesa.kpermissions.request

import com.fondesa.kpermissions.request.runtime.nonce.PermissionNonce

/**
 * A request for one or more runtime permissions. [send] answers asynchronously, on the main
 * thread, so listeners attached right after send() are still told. Setting a listener replaces the
 * one set before.
 */
interface PermissionRequest {

    fun acceptedListener(listener: AcceptedListener?)

    fun deniedListener(listener: DeniedListener?)

    fun permanentlyDeniedListener(listener: PermanentlyDeniedListener?)

    fun rationaleListener(listener: RationaleListener?)

    fun send()

    interface AcceptedListener {
        fun onPermissionsAccepted(permissions: Array<out String>)
    }

    interface DeniedListener {
        fun onPermissionsDenied(permissions: Array<out String>)
    }

    interface PermanentlyDeniedListener {
        fun onPermissionsPermanentlyDenied(permissions: Array<out String>)
    }

    interface RationaleListener {
        fun onPermissionsShouldShowRationale(permissions: Array<out String>, nonce: PermissionNonce)
    }
}
