// Stand-in for KPermissions (com.fondesa:kpermissions, not served here): the token handed to a
// rationale listener; using it sends the request again.
package com.fondesa.kpermissions.request.runtime.nonce

interface PermissionNonce {
    /** Sends the request again. Only the first call has an effect. */
    fun use()
}
