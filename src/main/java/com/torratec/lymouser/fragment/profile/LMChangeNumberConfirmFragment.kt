/*
 * Shows the change-number confirmation screen and opens the phone-change screen when its continue
 * button is tapped. After the layout is inflated, onViewCreated wires the button to onClick, which
 * calls openChangePhoneFragment to stack the next fragment with slide animations.
 */
package com.torratec.lymouser.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.fragment.LMBaseFragment
import kotlinx.android.synthetic.main.fragment_number_change_confirm.*

class LMChangeNumberConfirmFragment : LMBaseFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment manager; container only supplies
        // layout params.
        return inflater.inflate(
            R.layout.fragment_number_change_confirm,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener needs the inflated button, so it is set here rather than before
        // onCreateView returns.
        setContinueClickListener()

    }

    // The cast fails if the hosting activity is not an LMContainerActivity.
    fun setHeader()
    {
        (activityContext as LMContainerActivity).setHeaderName(
            activityContext.resources.getString(
                R.string.change_number
            )
        )
    }

    fun setContinueClickListener() {
        change_number_info_continue.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Only the continue button is handled; clicks with any other id do nothing.
            R.id.change_number_info_continue -> {
                openChangePhoneFragment()
            }
        }
    }

    fun openChangePhoneFragment() {
        val fragmentManager = activityContext.supportFragmentManager
        // The fragment is added on top of this one rather than replacing it. The back-stack entry
        // lets Back remove it, using the second animation pair.
        fragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up,
                R.anim.slide_out_down
            )
            .add(R.id.fragment_container, LMChangePhoneFragment(), "changeMobile")
            .addToBackStack("changeMobile")
            .commit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
