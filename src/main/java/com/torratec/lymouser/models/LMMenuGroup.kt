package com.torratec.lymouser.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/**
 * One entry of the side menu, expandable into its LMMenuSubGroup rows.
 *
 * @param position menu id (1 payment methods, 3 trips, 4 favourites, 5 settings, 6 info and help,
 * 7 promotions, 8 notifications); the menu acts on it when the entry is tapped
 * @param iconResId drawable shown before the title
 * @param cardExpired true to flag an expired card on the entry
 * @param notificationCount badge count; 0 hides the badge
 */
class LMMenuGroup(
    val position: Int,
    title: String,
    items: List<LMMenuSubGroup>,
    @DrawableRes val iconResId: Int,
    val cardExpired: Boolean,
    var notificationCount: Int = 0
) : ExpandableGroup<LMMenuSubGroup>(title, items) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeTypedList(items)
        dest.writeInt(position)
        dest.writeInt(iconResId)
        dest.writeByte(if (cardExpired) 1 else 0)
        dest.writeInt(notificationCount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LMMenuGroup> = object : Parcelable.Creator<LMMenuGroup> {
            override fun createFromParcel(parcel: Parcel): LMMenuGroup {
                val title = parcel.readString() ?: ""
                val items = parcel.createTypedArrayList(LMMenuSubGroup.CREATOR) ?: ArrayList()
                return LMMenuGroup(
                    parcel.readInt(),
                    title,
                    items,
                    parcel.readInt(),
                    parcel.readByte() != 0.toByte(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<LMMenuGroup?> = arrayOfNulls(size)
        }
    }
}
