/*
 * Exercises saved cards, the personal payment method and group accounts through the app's screens,
 * checking views, toasts and dialogs on the app side and requests and stored records on the
 * backend side. Screens are reached through home navigation calls, and the form shown inside a
 * container screen is found with top. Cards are entered through fillCard, which always ends by
 * tapping save, so each call is one validation attempt. Other riders, cards and group accounts are
 * seeded with direct requests before the UI is driven, and the app's requests are read back
 * through calls and body.
 */
package com.torratec.lymouser

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.adapter.LMMenuExpandableAdapter
import com.torratec.lymouser.fragment.account.LMAccountDetailsFragment
import com.torratec.lymouser.fragment.payment.LMAddNewCardFragment
import com.torratec.lymouser.utils.LMPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Saved cards, personal payment method, group accounts, invitations. */
@RunWith(RobolectricTestRunner::class)
class LMPaymentAccountsTest : LMStandInRun() {


    /**
     * Recorded backend calls whose first element ends with "/" plus the path, in recorded order.
     */
    private fun calls(path: String) = backend.calls.filter { it.first.endsWith("/$path") }
    /**
     * Parsed body of the latest matching call; last() throws when none was recorded.
     */
    private fun body(path: String) = JsonParser().parse(calls(path).last().second).asJsonObject

    /**
     * The form currently shown: the last fragment that is added and is not a DialogFragment, so an
     * open LMDialogOkCancel is skipped. The cast fails for an activity that is not an
     * AppCompatActivity.
     */
    private fun top(a: Activity): Fragment? =
        (a as AppCompatActivity).supportFragmentManager.fragments.lastOrNull { it.isAdded && it !is DialogFragment }

    private fun session() = LMPreference.getSessionId(app)!!

    /**
     * True when any TextView in the tree, EditText included, contains the text. Other view types
     * never match.
     */
    private fun findText(v: View, text: String): Boolean = when (v) {
        is TextView -> v.text.toString().contains(text)
        is android.view.ViewGroup -> (0 until v.childCount).any { findText(v.getChildAt(it), text) }
        else -> false
    }

    /**
     * Fills all four fields, always with the same holder name, and taps save. The caller checks
     * the outcome: a toast on rejection, a backend card on success.
     */
    private fun fillCard(v: View, number: String, expiry: String, cvv: String) {
        v.findViewById<EditText>(R.id.card_number).setText(number)
        v.findViewById<EditText>(R.id.name_on_card).setText("Anna Muster")
        v.findViewById<EditText>(R.id.expiry).setText(expiry)
        v.findViewById<EditText>(R.id.cvv).setText(cvv)
        v.findViewById<View>(R.id.new_card_save).performClick()
    }

    @Test
    fun addEditAndDeleteCardFromPaymentMethods() {
        val me = signIn()
        val (intent, screen) = fromHome { it.showPayment() }
        // Payment methods open as FRAGMENT_ID 8.
        assertEquals(8, intent.getIntExtra("FRAGMENT_ID", 0))
        waitUntil { calls("getPaymentMethods").isNotEmpty() }
        screen.findViewById<View>(R.id.payment_method_add).performClick()
        waitUntil { top(screen) is LMAddNewCardFragment }
        // Expiry "03/39" is expected to be stored as 3/2039, and the card summary as the last four
        // digits, 1111.
        fillCard(top(screen)!!.requireView(), "4111111111111111", "03/39", "737")
        waitUntil { backend.cards(me).isNotEmpty() && top(screen) !is LMAddNewCardFragment }
        // The stand-in could decrypt what the app encrypted with its key.
        val card = backend.cards(me).single().getAsJsonObject("responseData")
        assertEquals("1111", card.get("cardSummary").asString)
        assertEquals("3/2039", card.get("expiryDate").asString)
        // No recorded request body may contain the full card number in plain form.
        assertTrue(backend.calls.none { it.second.contains("4111111111111111") })
        // The new card becomes the active account; the stored value must contain the card's
        // backend id.
        waitUntil { LMPreference.getActiveAccount(app)?.contains(backend.cards(me).single().get("id").asString) == true }

        // Edit: only expiry and CVV; the list screen reloads with the card.
        val list = screen.findViewById<RecyclerView>(R.id.payment_list)
        waitUntil { list.adapter?.itemCount == 1 }
        row(list, 0).findViewById<View>(R.id.editCard).performClick()
        waitUntil { top(screen) is LMAddNewCardFragment }
        val edit = top(screen)!!.requireView()
        // When editing, the number field is disabled. Expiry "1142" is read as November 2042 and
        // must be stored as 11/2042.
        assertFalse(edit.findViewById<EditText>(R.id.card_number).isEnabled)
        edit.findViewById<EditText>(R.id.expiry).setText("1142")
        edit.findViewById<EditText>(R.id.cvv).setText("12")
        edit.findViewById<View>(R.id.new_card_save).performClick()
        // A two-digit CVV is rejected with the enter_cvv toast before any request is sent; "123"
        // then passes.
        assertEquals(screen.getString(R.string.enter_cvv), ShadowToast.getTextOfLatestToast())
        edit.findViewById<EditText>(R.id.cvv).setText("123")
        edit.findViewById<View>(R.id.new_card_save).performClick()
        waitUntil { backend.cards(me).single().getAsJsonObject("responseData").get("expiryDate").asString == "11/2042" }

        // Delete after confirming.
        waitUntil { top(screen) !is LMAddNewCardFragment }
        // Delete opens an LMDialogOkCancel fragment, whose ok button is pressed once the fragment
        // is added. After that, both the backend's cards and the list must be empty.
        row(list, 0).findViewById<View>(R.id.deleteCard).performClick()
        waitUntil { (screen as AppCompatActivity).supportFragmentManager.findFragmentByTag("LMDialogOkCancel")?.isAdded == true }
        (screen as AppCompatActivity).supportFragmentManager.findFragmentByTag("LMDialogOkCancel")!!
            .requireView().findViewById<View>(R.id.dialog_ok).performClick()
        waitUntil { backend.cards(me).isEmpty() && list.adapter!!.itemCount == 0 }
    }

    @Test
    fun cardChecksByTypeAndExpiredBanner() {
        val me = signIn()
        // The seeded card expired in January 2020, so the list is expected to show the expired
        // banner mentioning 4444.
        seedCard(session(), month = "1", year = "2020")
        val (_, screen) = fromHome { it.showPayment() }
        val list = screen.findViewById<RecyclerView>(R.id.payment_list)
        waitUntil { list.adapter?.itemCount == 1 }
        // row is called for its layout side effect, binding the row before the banner is read.
        row(list, 0)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.creditCardExpiredMessageLayout).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.creditCardExpiredMessage).text.contains("4444"))

        screen.findViewById<View>(R.id.payment_method_add).performClick()
        waitUntil { top(screen) is LMAddNewCardFragment }
        val v = top(screen)!!.requireView()
        // The addCard count must not change across the rejections below, because each one is
        // decided on the device with a toast.
        val before = calls("addCard").size
        // Refills the same form view v with one bad field and expects the toast for that field.
        fun rejected(number: String, expiry: String, cvv: String, message: Int) {
            fillCard(v, number, expiry, cvv)
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast())
        }
        rejected("", "1239", "123", R.string.enter_card_number)
        // Expiry digits are read as MMYY. "123" is too short, "0039" and "1339" give months 00 and
        // 13, and "1220", December 2020, is past. "1239" passes every check.
        rejected("4111111111111111", "123", "123", R.string.enter_card_expiry)
        rejected("4111111111111111", "0039", "123", R.string.enter_validity)   // no month 00
        rejected("4111111111111111", "1339", "123", R.string.enter_validity)
        rejected("4111111111111111", "1220", "123", R.string.enter_validity)
        rejected("4111111111111111", "1239", "12", R.string.enter_cvv)
        rejected("378282246310005", "1239", "123", R.string.enter_cvv)   // Amex needs four digits
        assertEquals(before, calls("addCard").size)
        // With a four-digit CVV, the Amex number is accepted, leaving the rider with two cards.
        fillCard(v, "378282246310005", "1239", "1234")
        waitUntil { backend.cards(me).size == 2 }
    }

    @Test
    fun personalPaymentMethodSwitchesBetweenCardAndCash() {
        signIn()
        val cardId = seedCard(session())
        val (intent, screen) = fromHome { it.goToPersonalAccount() }
        // The personal account opens as FRAGMENT_ID 2. Its list holds cash and the seeded card.
        assertEquals(2, intent.getIntExtra("FRAGMENT_ID", 0))
        val list = screen.findViewById<RecyclerView>(R.id.payment_list)
        waitUntil { list.adapter?.itemCount == 2 }          // cash first, then the card
        // Choosing cash sends editUserAccount with paymentType 1 and accountType 1.
        row(list, 0).findViewById<View>(R.id.cardLayout).performClick()
        waitUntil { calls("editUserAccount").isNotEmpty() }
        assertEquals(1, body("editUserAccount").get("paymentType").asInt)
        assertEquals(1, body("editUserAccount").get("accountType").asInt)
        // A lambda, so each wait fetches the active account anew instead of checking an old
        // object.
        val accounts = { post("getUserAccounts", json("sessionId" to session())).getAsJsonObject("data").getAsJsonObject("activeAccount") }
        waitUntil { accounts().get("paymentType").asInt == 1 }
        // Choosing the card must give paymentType 2, with the card's id as paymentMethodId.
        row(list, 1).findViewById<View>(R.id.cardLayout).performClick()
        waitUntil { accounts().get("paymentType").asInt == 2 && accounts().get("paymentMethodId").asString == cardId }

        // Delete the selected card, then tap cash: the switch to cash is still sent.
        val fm = (screen as AppCompatActivity).supportFragmentManager
        row(list, 1).findViewById<View>(R.id.deleteCard).performClick()
        waitUntil { fm.findFragmentByTag("LMDialogOkCancel")?.isAdded == true }
        fm.findFragmentByTag("LMDialogOkCancel")!!.requireView().findViewById<View>(R.id.dialog_ok).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        // Counting the edits first lets the wait below require exactly one new request.
        val sent = calls("editUserAccount").size
        row(list, 0).findViewById<View>(R.id.cardLayout).performClick()
        waitUntil { calls("editUserAccount").size == sent + 1 }
        assertEquals(1, body("editUserAccount").get("paymentType").asInt)
    }

    @Test
    fun createFamilyAccountOpensItsDetails() {
        signIn()
        val cardId = seedCard(session())
        val (intent, screen) = fromHome { it.addGroups() }
        // Group creation opens as FRAGMENT_ID 15.
        assertEquals(15, intent.getIntExtra("FRAGMENT_ID", 0))
        val list = screen.findViewById<RecyclerView>(R.id.payment_list)
        waitUntil { list.adapter?.itemCount == 1 }
        screen.findViewById<View>(R.id.createGroup).performClick()
        // Checks run in order: an empty name gives enter_your_group_name, then a name with no
        // chosen card gives select_default_credit_card. Neither sends createUserAccount.
        assertEquals(screen.getString(R.string.enter_your_group_name), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.groupName).setText("Mustermann")
        screen.findViewById<View>(R.id.createGroup).performClick()
        assertEquals(screen.getString(R.string.select_default_credit_card), ShadowToast.getTextOfLatestToast())
        assertTrue(calls("createUserAccount").isEmpty())
        // Family is the last account type tapped, and the request below is expected to carry
        // accountType 2.
        screen.findViewById<View>(R.id.businessAccount).performClick()
        screen.findViewById<View>(R.id.familyAccount).performClick()
        screen.findViewById<EditText>(R.id.groupName).setText("Mustermann")
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.editDeleteLayout).visibility)   // cards are chosen here, not edited
        row(list, 0).findViewById<View>(R.id.cardLayout).performClick()
        row(list, 0)                                  // the layout pass that rebinds the chosen row
        // Two contacts are offered. Index 1 picks only Max Muster, whose number must be sent
        // exactly as written, spaces included.
        phoneBook("Lea Muster" to "+41 79 555 00 05", "Max Muster" to "+41 79 555 00 06")
        screen.findViewById<View>(R.id.addNewMembers).performClick()
        pickContacts(screen, 1)
        val chosen = screen.findViewById<RecyclerView>(R.id.memberList)
        waitUntil { chosen.adapter!!.itemCount == 1 && findText(row(chosen, 0), "Max Muster") }
        screen.findViewById<View>(R.id.createGroup).performClick()
        waitUntil { top(screen) is LMAccountDetailsFragment }
        // The request must list only "+41 79 555 00 06", accountType 2, the chosen card's id and
        // the typed name.
        val sent = body("createUserAccount")
        assertEquals("[\"+41 79 555 00 06\"]", sent.get("contacts").toString())
        assertEquals(2, sent.get("accountType").asInt)
        assertEquals(cardId, sent.get("paymentMethodId").asString)
        assertEquals("Mustermann", sent.get("name").asString)
        // After creation, the details fragment replaces the form and shows the owner layout with
        // the group name.
        waitUntil { screen.findViewById<View>(R.id.ownerLayout).visibility == View.VISIBLE }
        assertEquals("Mustermann", top(screen)!!.requireView().findViewById<EditText>(R.id.groupName).text.toString())
    }

    /** The admin's side: rename, remove a member, pay-by-cash mode, delete the account. */
    @Test
    fun adminManagesGroup() {
        val member = backend.registerUser("+41795550000", email = "other0@example.org")
        signIn()
        val cardId = seedCard(session())
        // A group with accountType 4, paid with the seeded card, is created for the signed-in
        // admin and invites the member registered above.
        val groupId = post("createUserAccount", json("sessionId" to session(), "name" to "Team", "accountType" to 4,
            "paymentType" to 2, "paymentMethodId" to cardId, "contacts" to listOf("+41795550000")))
            .getAsJsonObject("data").get("id").asString
        val home = Robolectric.buildActivity(LMHomeActivity::class.java, Intent(app, LMHomeActivity::class.java)).setup()
        // A lambda, so each wait reads the adapter's first group anew.
        val accounts = { (home.get().findViewById<RecyclerView>(R.id.menuList).adapter as LMMenuExpandableAdapter).groups[0].itemCount }
        waitUntil { accounts() == 4 }                      // personal, Team, add group, invites
        // getGroupDetails only starts an intent; launching it gives the details screen with
        // FRAGMENT_ID 16.
        home.get().getGroupDetails(4, groupId)
        val intent = nextStarted(home.get())!!
        val screen = launch(intent)
        assertEquals(16, intent.getIntExtra("FRAGMENT_ID", 0))
        val v = { top(screen)!!.requireView() }
        waitUntil { v().findViewById<View>(R.id.ownerLayout).visibility == View.VISIBLE }
        assertFalse(v().findViewById<View>(R.id.memberLayout).visibility == View.VISIBLE)
        assertFalse(v().findViewById<View>(R.id.exitFromProfile).isShown)   // leaving is the members' control
        val members = v().findViewById<RecyclerView>(R.id.memberList)
        assertEquals(1, members.adapter!!.itemCount)   // the invitee; the admin is left out

        v().findViewById<EditText>(R.id.groupName).setText("Team Blue")
        // Renaming sends editUserAccount with the new name and the group id.
        v().findViewById<View>(R.id.updateGroup).performClick()
        waitUntil { calls("editUserAccount").isNotEmpty() }
        assertEquals("Team Blue", body("editUserAccount").get("name").asString)
        assertEquals(groupId, body("editUserAccount").get("groupId").asString)

        // The owner's pay-by-cash control asks for confirmation, then sends prefPaymentMode 1.
        v().findViewById<View>(R.id.payByCashOwner).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { calls("changeMemberPaymentMode").isNotEmpty() }
        assertEquals(1, body("changeMemberPaymentMode").get("prefPaymentMode").asInt)

        v().findViewById<View>(R.id.deleteProfile).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        // After delete is confirmed, the screen must finish. A details request for the group must
        // then answer statusCode 20000.
        waitUntil { calls("deleteUserAccount").isNotEmpty() && screen.isFinishing }
        assertEquals(20000, post("userAccountDetails", json("sessionId" to session(), "groupId" to groupId, "accountType" to 4)).get("statusCode").asInt)
        home.pause().resume()                              // back on home, the menu lists the accounts anew
        // The first menu group must drop from 4 children to 3 once the account is gone.
        waitUntil { accounts() == 3 }
        assertNotNull(member)
    }

    /** The admin invites a rider from the phone book; an unregistered number gets the server's message. */
    @Test
    fun adminInvitesFromThePhoneBook() {
        // The friend is registered, so the first phone-book number belongs to a rider; the second
        // number stays unregistered.
        val friend = backend.registerUser("+41795550002", fName = "Mia", lName = "Keller", email = "other2@example.org")
        signIn()
        val groupId = post("createUserAccount", json("sessionId" to session(), "name" to "Team", "accountType" to 4, "paymentType" to 1))
            .getAsJsonObject("data").get("id").asString
        val (_, screen) = fromHome { it.getGroupDetails(4, groupId) }
        val v = { top(screen)!!.requireView() }
        waitUntil { v().findViewById<View>(R.id.ownerLayout).visibility == View.VISIBLE }
        val book = arrayOf("Mia Keller" to "+41 79 555 00 02", "Tom Gast" to "+41 79 555 00 09")
        phoneBook(*book)
        v().findViewById<View>(R.id.addNewMembers).performClick()
        // Picking both contacts must yield the server's message for the unregistered number as a
        // toast.
        pickContacts(screen, 0, 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "+41 79 555 00 09 is not registered as a rider yet" }
        phoneBook(*book)
        v().findViewById<View>(R.id.addNewMembers).performClick()
        // Picking Mia alone must list her as a member, marked pending.
        pickContacts(screen, 0)
        val members = v().findViewById<RecyclerView>(R.id.memberList)
        waitUntil { members.adapter!!.itemCount == 1 }
        assertTrue(findText(row(members, 0), "Mia Keller") && findText(row(members, 0), screen.getString(R.string.pending)))
        // The friend's FRIEND_REQUEST list must hold one invitation whose dataId is the group id.
        val invites = post("notificationLists", json("sessionId" to friend.get("sessionId").asString, "filterBy" to "FRIEND_REQUEST"))
        assertEquals(groupId, invites.getAsJsonArray("data").single().asJsonObject.get("dataId").asString)
    }

    /** An invitee accepts from the invites screen, then sees the member layout, picks cash and leaves. */
    @Test
    fun memberAcceptsInvitationChoosesModeAndLeaves() {
        val admin = backend.registerUser("+41795550001", email = "other1@example.org")
        val adminSession = admin.get("sessionId").asString
        val adminCard = seedCard(adminSession)
        val me = signIn()
        // The admin creates Family (accountType 2) and Club (accountType 4). Both list
        // +41791234567, which the test expects to reach the signed-in rider, so the invites screen
        // shows two rows.
        val groupId = post("createUserAccount", json("sessionId" to adminSession, "name" to "Family", "accountType" to 2,
            "paymentType" to 2, "paymentMethodId" to adminCard, "contacts" to listOf("+41791234567")))
            .getAsJsonObject("data").get("id").asString
        post("createUserAccount", json("sessionId" to adminSession, "name" to "Club", "accountType" to 4,
            "paymentType" to 2, "paymentMethodId" to adminCard, "contacts" to listOf("+41791234567")))

        val (intent, invites) = fromHome { it.goToInvites() }
        // Invites open as FRAGMENT_ID 1 and request notificationLists filtered by FRIEND_REQUEST.
        assertEquals(1, intent.getIntExtra("FRAGMENT_ID", 0))
        val list = invites.findViewById<RecyclerView>(R.id.invitation_list)
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals("FRIEND_REQUEST", body("notificationLists").get("filterBy").asString)
        val first = row(list, 0)
        // Row order is not assumed: the Family row is accepted and the other row rejected, so the
        // joined account is Family in either order.
        val acceptFamily = findText(first, "Family")
        first.findViewById<View>(if (acceptFamily) R.id.invitation_accept else R.id.invitation_reject).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        row(list, 0).findViewById<View>(if (acceptFamily) R.id.invitation_reject else R.id.invitation_accept).performClick()
        waitUntil { list.adapter!!.itemCount == 0 }
        // One join and one reject must be sent. They are compared sorted because their order
        // follows the row order.
        assertEquals(listOf("join", "reject").sorted(), calls("joinOrRejectUserAccount").map { JsonParser().parse(it.second).asJsonObject.get("status").asString }.sorted())
        val joined = post("getUserAccounts", json("sessionId" to session())).getAsJsonObject("data")
        // The rider must then belong to one family group and to no other group.
        assertEquals(1, joined.getAsJsonArray("familyGroup").size())
        assertEquals(0, joined.getAsJsonArray("groups").size())

        // Opening Family as accountType 2 must show the member layout with its name, and no delete
        // or update controls.
        val (_, screen) = fromHome { it.getGroupDetails(2, groupId) }
        val v = { top(screen)!!.requireView() }
        waitUntil { v().findViewById<View>(R.id.memberLayout).visibility == View.VISIBLE }
        assertEquals("Family", v().findViewById<TextView>(R.id.groupNameMember).text.toString())
        assertFalse(v().findViewById<View>(R.id.deleteProfile).isShown || v().findViewById<View>(R.id.updateGroup).isShown)
        // A member's pay-by-cash also sends prefPaymentMode 1 after confirmation.
        v().findViewById<View>(R.id.payByCash).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { calls("changeMemberPaymentMode").isNotEmpty() }
        assertEquals(1, body("changeMemberPaymentMode").get("prefPaymentMode").asInt)
        // Leaving after confirmation must send exitFromUserAccount, finish the screen and leave
        // familyGroup empty.
        v().findViewById<View>(R.id.exitFromProfile).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { calls("exitFromUserAccount").isNotEmpty() && screen.isFinishing }
        assertEquals(0, post("getUserAccounts", json("sessionId" to session())).getAsJsonObject("data").getAsJsonArray("familyGroup").size())
        assertNotNull(me)
    }

    /** The side menu lists the rider's accounts under "My payment methods"; ticking another makes it active. */
    @Test
    fun switchActiveAccountFromSideMenu() {
        signIn()
        // A cash-paid group with accountType 4 gives the menu a second account to select.
        val groupId = post("createUserAccount", json("sessionId" to session(), "name" to "Team", "accountType" to 4, "paymentType" to 1))
            .getAsJsonObject("data").get("id").asString
        val home = launch(Intent(app, LMHomeActivity::class.java))
        val menu = home.findViewById<RecyclerView>(R.id.menuList)
        // Four children, as in adminManagesGroup: personal, Team, create and invitations.
        waitUntil { (menu.adapter as LMMenuExpandableAdapter).groups[0].itemCount == 4 }
        row(menu, 0).performClick()                         // "My payment methods" opens on the accounts
        // Once expanded, the adapter counts 10 rows. The accounts are rows 1 and 2, followed by
        // the create and invitations rows at 3 and 4.
        waitUntil { menu.adapter!!.itemCount == 10 }
        // A lambda, so each check reads the radio button of the row as currently bound.
        val radio = { pos: Int -> row(menu, pos).findViewById<RadioButton>(R.id.defaultProfile) }
        assertTrue(findText(row(menu, 1), home.getString(R.string.personal)) && radio(1).isChecked)
        assertTrue(findText(row(menu, 2), "Team") && !radio(2).isChecked)
        // Ticking Team must send changeMyAccountType with the group id. The group then becomes
        // active both in LMPreference and at the backend, and the two radio buttons swap.
        radio(2).performClick()
        waitUntil { LMPreference.getActiveAccount(app)?.contains(groupId) == true }
        assertEquals(groupId, body("changeMyAccountType").get("accountId").asString)
        assertEquals(groupId, post("getUserAccounts", json("sessionId" to session())).getAsJsonObject("data")
            .getAsJsonObject("activeAccount").get("id").asString)
        assertTrue(radio(2).isChecked && !radio(1).isChecked)
        // The rows under the accounts: create one, and the invitations.
        row(menu, 3).findViewById<View>(R.id.menu_name_sub).performClick()
        // Row 3 opens the same FRAGMENT_ID 15 as addGroups, and row 4 the FRAGMENT_ID 1 of
        // goToInvites.
        assertEquals(15, nextStarted(home)!!.getIntExtra("FRAGMENT_ID", 0))
        row(menu, 4).findViewById<View>(R.id.menu_name_sub).performClick()
        assertEquals(1, nextStarted(home)!!.getIntExtra("FRAGMENT_ID", 0))
    }
}
