/*
 * Drives an expandable side menu in a RecyclerView, where each top row is an LMMenuGroup and its
 * rows beneath are LMMenuSubGroup entries, and every tap is routed to methods of the hosting
 * LMHomeActivity. Group rows show a title, icon, arrow and badge; tapping one either expands it
 * or, if it has no children, opens the matching screen by its position number. Child rows list
 * accounts with a radio button for the default account and entries for adding groups or viewing
 * invites. Badge counts reach the rows through setNotificationCount, which writes them into the
 * group models and then rebinds everything. The adapter-wide selectedChildIndex links the binding
 * of child rows to the radio taps that later change the default.
 */
package com.torratec.lymouser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMMenuGroup
import com.torratec.lymouser.models.LMMenuSubGroup
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

/**
 * Both the group and the child bind methods cast their models to LMMenuGroup and LMMenuSubGroup,
 * so the list passed in must hold only those types.
 */
class LMMenuExpandableAdapter(val context: Context, groups: List<ExpandableGroup<*>>) :
    ExpandableRecyclerViewAdapter<LMMenuExpandableAdapter.SliderGroupViewHolder,
            LMMenuExpandableAdapter.SubViewHolder>(groups) {

    /**
     * Holds the last group holder that expanded with children; it is set only in expand().
     */
    var sliderGroupViewHolder: LMMenuExpandableAdapter.SliderGroupViewHolder? = null
    /**
     * Captured once from the constructor list and not refreshed later; setGenreTitle uses it to
     * recognise the last group row.
     */
    internal var groupCount: Int = groups!!.size
    var onChildClickListener: OnChildClickListener? = null
    /**
     * Shared by every child row: it holds the index of the last bound child marked default, and
     * the radio tap uses it to clear that child before marking the new one.
     */
    private var selectedChildIndex = 0
    /**
     * The cast runs at construction, so building this adapter with any other Context throws
     * ClassCastException.
     */
    var homeActivity: LMHomeActivity = context as LMHomeActivity
    /**
     * Only delegates to the library, whose group holder calls expand() or collapse() depending on
     * the returned value.
     */
    override fun onGroupClick(flatPos: Int): Boolean {
        return super.onGroupClick(flatPos)
    }

    /**
     * Every group gets a count: the two numbered positions take the passed values and all others
     * are reset to 0. For example, setNotificationCount(3, 0) gives position 8 a badge showing 3
     * and hides the badge at position 7, because setGenreTitle shows a badge only for counts above
     * 0.
     */
    fun setNotificationCount(notificationCount: Int, rebateCount: Int) {
        var groups = groups
        groups?.let {
            for (group in groups) {
                if (group is LMMenuGroup) {
                    val menuGroup: LMMenuGroup = group
                    // Position 7 is the promotions entry, position 8 the notifications entry
                    when (menuGroup.position) {

                        7 -> {
                            group.notificationCount = rebateCount
                        }

                        8 -> {
                            group.notificationCount = notificationCount
                        }

                        else -> {
                            group.notificationCount = 0
                        }
                    }
                }
            }
        }
        // Rebinding every row is what makes setGenreTitle read the new counts; changing the models
        // alone would not update what is shown.
        notifyDataSetChanged()


    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): SliderGroupViewHolder {

        var inflater = LayoutInflater.from(parent.getContext())
        // attachToRoot is false because the RecyclerView attaches the row itself.
        var view = inflater.inflate(R.layout.menu_list_category_cell, parent, false)
        return SliderGroupViewHolder(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): SubViewHolder {
        var inflater = LayoutInflater.from(parent.getContext())
        var view = inflater.inflate(R.layout.menu_list_sub_category_cell, parent, false)
        return SubViewHolder(view)
    }


    override fun onBindGroupViewHolder(holder: SliderGroupViewHolder, flatPosition: Int, group: ExpandableGroup<*>) {

        var menuGroup: LMMenuGroup = group as LMMenuGroup

        // The tag must be set before the row can be expanded, because expand() reads the group
        // back from itemView.tag.
        holder.setTag(menuGroup)
        holder.setGenreTitle(menuGroup, flatPosition)


    }

    override fun onBindChildViewHolder(holder: SubViewHolder, flatPosition: Int, group: ExpandableGroup<*>, childIndex: Int) {

        var menuGroup: LMMenuGroup = group as LMMenuGroup

        // childIndex counts within this group's own items, not across the whole flattened list.
        var item = menuGroup.getItems().get(childIndex)

        var subGroup: LMMenuSubGroup = item as LMMenuSubGroup

        holder.setSubMenuName(subGroup, menuGroup, childIndex)


    }


    inner class SubViewHolder(itemView: View) : ChildViewHolder(itemView) {

        /**
         * Initialised before the first init block, which needs it for the click listener.
         */
        val nameView: TextView = itemView.findViewById(R.id.menu_name_sub)

        internal val typeView: TextView
        internal val creditCardInfoView: ImageView
        val dividerView: View
        val notificationLayout: RelativeLayout
        val notificationCountView: TextView

        init {
            typeView = itemView.findViewById<TextView>(R.id.menu_group_type)
            creditCardInfoView = itemView.findViewById<ImageView>(R.id.creditCardExpiryInfo)
            dividerView = itemView.findViewById(R.id.sub_divider_view)
            notificationLayout = itemView.findViewById<RelativeLayout>(
                    R.id.notification_count_layout_sub)
            notificationCountView = itemView.findViewById<TextView>(R.id.notification_count_text_sub)

            // Chooses the screen by comparing the row's name, ignoring case, with localized
            // strings; any other name is treated as a real group and needs a non-null group with a
            // non-null id, otherwise the !! throws.
            nameView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    (v.getTag() as LMMenuSubGroup).let {
                        if (context.resources.getString(R.string.add_group).equals(it.name, true)) {
                            homeActivity.addGroups()
                        } else if (context.resources.getString(R.string.invites).equals(it.name, true)) {
                            homeActivity.goToInvites()
                        } else if (context.resources.getString(R.string.personal).equals(it.name, true)) {
                            homeActivity.goToPersonalAccount(it.group)
                        } else
                            homeActivity.getGroupDetails(
                                    it.type, it.group!!.id!!)
                    }

                }
            })


        }


        /**
         * Kotlin runs property initialisers and init blocks in declaration order, so these three
         * must stay above the init block that uses editGroupIcon.
         */
        internal val defaultRadio: RadioButton = itemView.findViewById<RadioButton>(R.id.defaultProfile)
        internal val addGroupIcon: ImageView = itemView.findViewById<ImageView>(R.id.addNewGroup)
        internal val editGroupIcon: ImageView = itemView.findViewById<ImageView>(R.id.editGroup)

        init {
            // The "add group" and "invites" entries have no edit action
            editGroupIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    (v.getTag() as LMMenuSubGroup).let {
                        if (context.resources.getString(R.string.add_group).equals(it.name, true)) {

                        } else if (context.resources.getString(R.string.invites).equals(it.name, true)) {

                        } else if (context.resources.getString(R.string.personal).equals(it.name, true)) {
                            homeActivity.goToPersonalAccount(it.group)
                        } else
                            homeActivity.getGroupDetails(
                                    it.type, it.group!!.id!!)
                    }
                }
            })
        }


        /**
         * Fills one child row and replaces its click listeners on every bind, so each listener
         * acts on the subGroup and group bound most recently. Tags set here (the child index on
         * the radio, the model on the name and edit icon) are what the click handlers read back.
         */
        fun setSubMenuName(subGroup: LMMenuSubGroup, group: ExpandableGroup<*>, childIndex: Int) {
            defaultRadio.setTag(childIndex)
            if (subGroup.isDefault) {
                // Remembering the default here lets a later radio tap find and clear it.
                selectedChildIndex = childIndex
                defaultRadio.setChecked(true)
            } else {
                defaultRadio.setChecked(false)
            }
            nameView.text = subGroup.name
            typeView.visibility = View.VISIBLE
            // Type 2 is labelled family, 3 business and 4 group; any other type hides the label
            // completely.
            if (2 == subGroup.type) {
                typeView.text = context.resources.getString(R.string.family)
            } else if (3 == subGroup.type) {
                typeView.text = context.resources.getString(R.string.business)
            } else if (4 == subGroup.type) {
                typeView.text = context.resources.getString(R.string.group)
            } else {
                typeView.visibility = View.GONE
            }
            nameView.tag = subGroup
            editGroupIcon.tag = subGroup
            // The create entry shows the add icon and no radio, badge, edit icon or divider.
            if (subGroup.isCreate) {
                notificationLayout.visibility = View.GONE
                defaultRadio.visibility = View.GONE
                addGroupIcon.visibility = View.VISIBLE
                nameView.setTextColor(LMUtils.getColor(context, R.color.medium_blue))
                editGroupIcon.visibility = View.GONE
                dividerView.visibility = View.GONE

            } else if (subGroup.isInvite) {

                notificationLayout.visibility = View.VISIBLE
                // The badge is shown whatever the stored count is, so a count of 0 is displayed
                // too.
                notificationCountView.setText(LMPreference.getInvitationCount(context).toString())
                defaultRadio.visibility = View.GONE
                addGroupIcon.visibility = View.VISIBLE
                addGroupIcon.setImageResource(R.drawable.myinvitation_menu)

                nameView.setTextColor(LMUtils.getColor(context, R.color.medium_blue))
                editGroupIcon.visibility = View.GONE
                dividerView.visibility = View.GONE

            } else {
                // Ordinary account rows undo the create and invite styling, since a recycled view
                // may still carry it.
                nameView.setTextColor(LMUtils.getColor(context, R.color.text_color))
                defaultRadio.visibility = View.VISIBLE
                addGroupIcon.visibility = View.GONE
                editGroupIcon.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
                notificationLayout.visibility = View.GONE
            }
            // Runs for every child, create and invite entries included, so each needs a non-null
            // group; a payment method must have a non-null expiryStatus or the !! throws.
            subGroup.group!!.paymentMethod?.let {
                if (it.expiryStatus!!) {

                    editGroupIcon.setImageResource(R.drawable.edit_orange)
                    typeView.setTextColor(LMUtils.getColor(context, R.color.orange))
                    // An expired card turns the edit icon and type label orange and shows the info
                    // icon, which explains the expiry in a tooltip.
                    creditCardInfoView.visibility = View.VISIBLE
                } else {
                    editGroupIcon.setImageResource(R.drawable.edit_blue)
                    typeView.setTextColor(LMUtils.getColor(context, R.color.theme_color))
                    creditCardInfoView.visibility = View.GONE

                }
            } ?: run {
                editGroupIcon.setImageResource(R.drawable.edit_blue)
                typeView.setTextColor(LMUtils.getColor(context, R.color.theme_color))
                creditCardInfoView.visibility = View.GONE
            }

            creditCardInfoView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val message = context.resources.getString(R.string.credit_card_expiry_tool_message)
                    LMUtils.showToolTip(v, message, R.color.orange)

                }
            })
            // With the default at child 0, tapping child 2 clears isDefault on item 0, sets
            // selectedChildIndex to 2 and marks item 2. The rebind then leaves only child 2
            // checked. onChildClickListener must be set before any radio tap, or the !! throws.
            defaultRadio.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    (group.items.get(selectedChildIndex) as LMMenuSubGroup).isDefault = false
                    selectedChildIndex = v.tag as Int

                    (group.items.get(selectedChildIndex) as LMMenuSubGroup).isDefault = true
                    notifyDataSetChanged()

                    // Reports the newly chosen child's group together with the type of this bound
                    // row, which is the row that was tapped.
                    onChildClickListener!!.onChangeAccount((group.items.get(selectedChildIndex) as LMMenuSubGroup).group, subGroup.type!!)


                }
            })


        }


    }


    /**
     * Holds one top-level menu row; the library calls its expand() and collapse() when the row is
     * toggled.
     */
    inner class SliderGroupViewHolder(itemView: View) : GroupViewHolder(itemView) {


        internal val nameView: TextView = itemView.findViewById<TextView>(R.id.menu_name)
        internal val arrowView: ImageView = itemView.findViewById<ImageView>(R.id.menu_group_arrow)
        internal val iconView: ImageView= itemView.findViewById<ImageView>(R.id.menu_image)
        private val dividerTop: View = itemView.findViewById(R.id.group_divider_top)
        /**
         * The edit profile icon is only made visible on the first row, so in practice this
         * listener only fires there.
         */
        private val editProfileIcon: ImageView = itemView.findViewById<ImageView>(R.id.editProfile).also {
            it.setOnClickListener { homeActivity.goToEditProfile() }
        }
        private val dividerBottom: View = itemView.findViewById(R.id.group_divider_bottom)
        private val expiryImage: ImageView = itemView.findViewById(R.id.cardExpiryImage)
        private val notificationLayout: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.notificationLayout)
        private val notificationCountView: TextView = itemView.findViewById<TextView>(R.id.notificationCount)

        fun setTag(menuGroup: LMMenuGroup) {
            itemView.tag = menuGroup
        }

        fun animateExpand() {
            // Turns the arrow half a turn around its centre over 300 ms; setFillAfter keeps it
            // upside down once the animation ends.
            var rotate = RotateAnimation(360F, 180F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.setDuration(300)
            rotate.setFillAfter(true)
            arrowView.setAnimation(rotate)

        }

        fun animateCollapse() {
            // Reverses the expand rotation and brings the arrow back to its starting angle.
            var rotate = RotateAnimation(180F, 360F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.setDuration(300)
            rotate.setFillAfter(true)
            arrowView.setAnimation(rotate)

        }

        override fun collapse() {
            LMLog.logError("adapter", "collapse: ")

            animateCollapse()
            dividerBottom.visibility = View.INVISIBLE

        }

        /**
         * Does the same visual steps as collapse() without logging, so it can be called directly,
         * for example on the holder kept in sliderGroupViewHolder.
         */
        fun collapseView() {
            animateCollapse()
            dividerBottom.visibility = View.INVISIBLE

        }

        override fun expand() {


            var menuGroup = itemView.tag as LMMenuGroup
            // Only groups with children really expand; this branch also records the holder in the
            // adapter.
            if ((menuGroup.getItems() != null) && (menuGroup.getItems()!!.size > 0)) {
                animateExpand()
                dividerBottom.visibility = View.VISIBLE
                sliderGroupViewHolder = this@SliderGroupViewHolder
            } else {
                // Groups without children open their screen directly, once: the group is not kept
                // open, so redrawing the menu (e.g. new badge counts) does not open it again.
                expandableList.expandedGroupIndexes[expandableList.groups.indexOf(menuGroup)] = false
                // Positions 1 to 8 each open one screen, and any other position does nothing. The
                // numbers match those used by setNotificationCount.
                if (menuGroup?.title != null) {
                    when (menuGroup?.position) {
                        1 -> {
                            homeActivity.goToPersonalAccount()
                        }
                        2 -> {
                            homeActivity.showPayment()
                        }
                        3 -> {

                            homeActivity.showMyTrips()
                        }
                        4 -> {
                            homeActivity.showMyFavorites()

                        }
                        5 -> {
                            homeActivity.showSettings()

                        }
                        6 -> {
                            homeActivity.showInfoAndHelp()
                        }
                        7 -> {

                            homeActivity.goToPromotion()

                        }
                        8 -> {

                            homeActivity.goToNotification()

                        }
                    }
                }
            }
        }

        /**
         * Fills a group row from its model, then sets the edit icon and dividers from
         * flatPosition: row 0 shows the edit icon and no top divider, and the row at groupCount -
         * 1 shows both dividers.
         */
        fun setGenreTitle(sliderGroup: ExpandableGroup<*>, flatPosition: Int) {

            if (sliderGroup is LMMenuGroup) {
                nameView!!.tag = sliderGroup
                var lmMenuGroup = sliderGroup
                nameView!!.text = lmMenuGroup.getTitle()
                iconView!!.setImageResource(lmMenuGroup.iconResId)
                if (lmMenuGroup.getItemCount() == 0) {
                    // INVISIBLE keeps the arrow's space, so titles stay aligned with the rows that
                    // have an arrow.
                    arrowView.visibility = View.INVISIBLE
                } else {
                    arrowView.visibility = View.VISIBLE
                    arrowView.setImageResource(R.drawable.arrow_down)
                }
                if (lmMenuGroup.cardExpired) {
                    expiryImage.visibility = View.VISIBLE
                } else {
                    expiryImage.visibility = View.GONE
                }
                if ((lmMenuGroup.notificationCount) > 0) {
                    notificationLayout.visibility = View.VISIBLE
                    LMUtils.setValueToView(notificationCountView, lmMenuGroup.notificationCount.toString())
                } else {

                    notificationLayout.visibility = View.GONE
                }
            }
            // With 9 groups and none expanded, flatPosition 8 is treated as the last row. The
            // middle rows leave the bottom divider to expand and collapse.
            if (flatPosition == 0) {
                editProfileIcon.visibility = View.VISIBLE
                dividerTop.visibility = View.GONE
            } else if (flatPosition == (groupCount - 1)) {
                editProfileIcon.visibility = View.GONE
                dividerTop.visibility = View.VISIBLE
                dividerBottom.visibility = View.VISIBLE
            } else {
                editProfileIcon.visibility = View.GONE
                dividerTop.visibility = View.VISIBLE
            }
        }

        /**
         * Only passes the library's listener on to the superclass, which calls it when the row is
         * clicked.
         */
        override fun setOnGroupClickListener(listener: OnGroupClickListener) {
            super.setOnGroupClickListener(listener)
        }

    }


    /**
     * Implemented by whoever sets onChildClickListener; it is called after the default account
     * changes and receives the chosen child's group and its type.
     */
    interface OnChildClickListener {
        fun onChangeAccount(group: LMGroup?, type: Int)
    }


}
