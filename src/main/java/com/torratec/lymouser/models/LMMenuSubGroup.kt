package com.torratec.lymouser.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One row under a side-menu group: an account (personal, family, business, group) the rider can
 * switch to, or the "create" / "invitations" entries of the accounts group.
 *
 * Parcelable because the expandable-list library keeps its groups' children as Parcelables.
 */
class LMMenuSubGroup(
    var name: String? = null,
    /**
     * Account type: 1 personal, 2 family, 3 business, 4 group.
     */
    var type: Int? = null,
    /**
     * The account behind the row; an empty one for the create and invitation entries.
     */
    var group: LMGroup? = null,
    /**
     * True for the active account (shown with a checked radio button).
     */
    var isDefault: Boolean = false,
    /**
     * The "create an account" entry.
     */
    var isCreate: Boolean = false,
    /**
     * The "invitations" entry, with the invitation count.
     */
    var isInvite: Boolean = false
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readSerializable() as LMGroup?,
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeValue(type)
        dest.writeSerializable(group)
        dest.writeByte(if (isDefault) 1 else 0)
        dest.writeByte(if (isCreate) 1 else 0)
        dest.writeByte(if (isInvite) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LMMenuSubGroup> = object : Parcelable.Creator<LMMenuSubGroup> {
            override fun createFromParcel(parcel: Parcel): LMMenuSubGroup = LMMenuSubGroup(parcel)

            override fun newArray(size: Int): Array<LMMenuSubGroup?> = arrayOfNulls(size)
        }
    }
}
