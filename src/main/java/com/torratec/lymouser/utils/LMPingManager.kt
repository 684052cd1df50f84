package com.torratec.lymouser.utils

/**
 * Network reachability notices for the trip screen.
 */
object LMPingManager {

    interface PingUpdate {
        /**
         * [networkInfo] is true when the network is reachable.
         */
        fun updateNetworkInfo(networkInfo: Boolean)
    }
}
