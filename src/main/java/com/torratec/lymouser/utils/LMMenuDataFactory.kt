/*
 * Builds the fixed list of menu groups, each with a title resolved from the context, an id, an
 * icon and an empty list of subgroups. makeMenuGroup is the only public entry point. It constructs
 * fresh groups on every call, so string lookups follow the context's current resources. The
 * notification group is the only one that also receives notificationCount from the constructor.
 */
package com.torratec.lymouser.utils

import android.content.Context

import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMMenuGroup
import com.torratec.lymouser.models.LMMenuSubGroup

import java.util.Arrays

class LMMenuDataFactory(
    private val context: Context,
    private val notificationCount: Int = 0
    ) {

    var cardExpired: Boolean = false

    /**
     * Arrays.asList() with no arguments gives an empty fixed-size list, so code that casts it to a
     * mutable list and adds to it would get UnsupportedOperationException.
     */
    private fun emptySubGroups(): List<LMMenuSubGroup> {
        return Arrays.asList()
    }
    /**
     * The trip and payment variants return the same empty list as emptySubGroups.
     */
    private fun emptyTripSubGroups(): List<LMMenuSubGroup> {
        return Arrays.asList()
    }

    private fun emptyPaymentSubGroups(): List<LMMenuSubGroup> {
        return Arrays.asList()
    }

    private fun tripsGroup(): LMMenuGroup {
        val groupName = context.resources.getString(R.string.menu_group_trips)
        val subGroups = emptyTripSubGroups()
        // Group ids are neither contiguous nor in list order: payment methods is 1, trips 3,
        // favourite locations 4, settings 5, info and help 6 and notifications 8.
        return LMMenuGroup(
            3,
            groupName, subGroups,
            R.drawable.menu_trip, false
        )
    }

    private fun favouriteLocationsGroup(): LMMenuGroup {
        val groupName = context.resources.getString(R.string.menu_favourite_locations)
        val subGroups = emptySubGroups()
        return LMMenuGroup(
            4,
            groupName, subGroups,
            R.drawable.menu_favourite_locations, false
        )
    }

    private fun settingsGroup(): LMMenuGroup {
        val groupName = context.resources.getString(R.string.settings)
        val subGroups = emptySubGroups()
        return LMMenuGroup(
            5,
            groupName, subGroups,
            R.drawable.menu_settings, false
        )
    }

    private fun infoAndHelpGroup(): LMMenuGroup {
        val groupName = context.resources.getString(R.string.menu_info_and_help)
        val subGroups = emptySubGroups()
        return LMMenuGroup(
            6, groupName,
            subGroups, R.drawable.menu_lymo_help, false
        )
    }

    private fun notificationGroup(): LMMenuGroup {
        val groupName = context.resources.getString(R.string.notification)
        val subGroups = emptySubGroups()
        // notificationCount is passed as the extra final argument; with the constructor default of
        // 0, the group gets a count of zero.
        return LMMenuGroup(
            8, groupName,
            subGroups, R.drawable.notification_menu, false, notificationCount
        )
    }

    private fun paymentMethodsGroup(): LMMenuGroup {
        // Context.getString reads from the same resources as the context.resources.getString calls
        // used by the other groups.
        val groupName = context.getString(R.string.my_payment_methods)
        val subGroups = emptyPaymentSubGroups()
        return LMMenuGroup(
            1,
            groupName, subGroups,
            R.drawable.menu_payment_method, false
        )
    }

    /**
     * The list order is fixed here and is not sorted by id; payment methods (id 1) comes first and
     * trips (id 3) second.
     */
    fun makeMenuGroup() = listOf(
        paymentMethodsGroup(),
        tripsGroup(),
        favouriteLocationsGroup(),
        settingsGroup(),
        infoAndHelpGroup(), notificationGroup()
    )
}
