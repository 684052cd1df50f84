package com.torratec.lymouser.utils

import com.torratec.lymouser.models.LMRouteInfo

/**
 * Result of LMFireBaseManager.checkUserOnline for the given route.
 */
interface LMUserOnline {
    fun userOnline(routeInfo: LMRouteInfo)
    fun userOffline(routeInfo: LMRouteInfo)
}
