// Stand-in for KPermissions (com.fondesa:kpermissions, not served here): the permissionsBuilder
// entry points the app calls, on an Activity (AudioMessageManager) and on a Fragment (LMBaseFragment).
package com.fondesa.kpermissions.extension

import android.app.Activity
import androidx.fragment.app.Fragment
import com.fondesa.kpermissions.builder.PermissionRequestBuilder

/** Builder of a request for [permissions], answered for this Activity. */
fun Activity.permissionsBuilder(vararg permissions: String): PermissionRequestBuilder {
    val activity = this
    return PermissionRequestBuilder(permissions) { activity }
}

/**
 * Builder of a request for [permissions], answered for the Activity this Fragment is attached to
 * when the request is sent (nothing is answered while detached).
 */
fun Fragment.permissionsBuilder(vararg permissions: String): PermissionRequestBuilder {
    val fragment = this
    return PermissionRequestBuilder(permissions) { fragment.activity }
}
