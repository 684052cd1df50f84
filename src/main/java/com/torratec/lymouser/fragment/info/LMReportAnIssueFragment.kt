/*
 * Shows a fixed vertical list of issue categories built from string resources. Tapping one opens a
 * trip picker that carries the chosen category. onViewCreated drives the flow: setupIssueList
 * fills issueTypes, binds the adapter and wires its click callback to openTripsFragment, which
 * pushes the trips screen onto the back stack.
 */
package com.torratec.lymouser.fragment.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.LMReportIssueAdapter
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.fragment.trips.LMTripsFragment
import com.torratec.lymouser.models.LMIssueTypeModel

class LMReportAnIssueFragment : LMBaseFragment() {
    var issueAdapter: LMReportIssueAdapter? = null
    /**
     * Backing list handed to the adapter; setupIssueList appends its entries, so display order is
     * insertion order.
     */
    var issueTypes: ArrayList<LMIssueTypeModel> = ArrayList()


    /**
     * Casts the host to LMContainerActivity, so it works only when the fragment sits in that
     * activity; nothing in this class calls it.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.report_issue))
    }

    fun setupIssueList() {

        LMApplication.getInstance()?.tagScreenName("Report An Issue")

        // Ids are set by hand and do not follow display order: rows show ids 6, 2, 3, 4 top to
        // bottom, so a row's position cannot stand in for its id.
        var issueData = LMIssueTypeModel()
        issueData.id = 6
        issueData.name = activityContext.resources.getString(R.string.need_a_receipt)
        issueTypes.add(issueData)

        var issueData1 = LMIssueTypeModel()
        issueData1.id = 2
        issueData1.name = activityContext.resources.getString(R.string.issue_with_fare)
        issueTypes.add(issueData1)

        var issueData2 = LMIssueTypeModel()
        issueData2.id = 3
        issueData2.name = activityContext.resources.getString(R.string.issue_with_driver)
        issueTypes.add(issueData2)

        var issueData3 = LMIssueTypeModel()
        issueData3.id = 4
        issueData3.name = activityContext.resources.getString(R.string.another_issue)
        issueTypes.add(issueData3)

        val layoutManager = LinearLayoutManager(activityContext)
        layoutManager.orientation = RecyclerView.VERTICAL

        // The layout manager goes on before the adapter, so the RecyclerView can lay out rows as
        // soon as it has data.
        requireView().findViewById<RecyclerView>(R.id.recycler_questions).layoutManager = layoutManager

        issueAdapter = LMReportIssueAdapter(issueTypes)
        issueAdapter?.onItemClick = object : LMReportIssueAdapter.OnItemClick {
            override fun onItemClick(issueData: LMIssueTypeModel) {
                openTripsFragment(issueData)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_questions).adapter = issueAdapter

    }

    /**
     * Uses add rather than replace, so this fragment stays in the container under the trips screen
     * and back returns to it. The model is stored with putSerializable, so LMIssueTypeModel must
     * be Serializable. The keys are plain strings, so any reader has to use the same spelling.
     */
    fun openTripsFragment(modelIssue: LMIssueTypeModel) {
        val fragment = LMTripsFragment()
        val bundle = Bundle()
        bundle.putSerializable("ISSUE_DATA", modelIssue)
        bundle.putString("title", activityContext.resources.getString(R.string.for_which_trip))
        fragment.arguments = bundle
        activityContext.supportFragmentManager
            .beginTransaction().add(R.id.fragment_container, fragment, "tripsFragment")
            .addToBackStack("tripsFragment")
            .commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_questions_answers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so requireView() in setupIssueList finds the inflated
        // RecyclerView.
        setupIssueList()

    }
}
