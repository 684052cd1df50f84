/*
 * Lists help questions in a RecyclerView, taken either from a list in the "HELP_QUESTIONS"
 * argument or, when there is none, from the getHelp endpoint. Tapping a row adds another instance
 * of this fragment holding that row's subQuestion list, so each nested level stacks on the back
 * stack. The send-help action instead opens LMHelpSubmitFragment for that row. Whichever path
 * supplies the list, setupRecycler builds the layout manager and adapter and routes both adapter
 * callbacks back to onClick and sendHelp.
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
import com.torratec.lymouser.adapter.LMQuestionAnswersAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.LMHelpResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.LMQuestion
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Class for displaying Help Questions and Answer list
 */
class LMQuestionAndAnswersFragment : LMBaseFragment() {

    /**
     * Null until onViewCreated. After that it holds either the argument list or an empty list that
     * loadHelp fills.
     */
    internal var questions: ArrayList<LMQuestion>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_questions_answers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            if (bundle.getSerializable("HELP_QUESTIONS") != null)
                // The unchecked cast trusts the sender to have stored an ArrayList of LMQuestion.
                questions = bundle.getSerializable("HELP_QUESTIONS") as ArrayList<LMQuestion>?
        }
        initViews()
    }


    internal fun initViews() {
        LMApplication.getInstance()?.tagScreenName("Q&A")
        // The empty list is created before the request so that the callback's questions!! can add
        // to it. If the view is recreated later, questions is already non-null, so the stored list
        // is shown and no fetch is made.
        if (questions == null) {
            questions = ArrayList()
            loadHelp()
        } else
            setupRecycler(questions!!)
    }

    private fun loadHelp() {
        // The request carries only the session id.
        val helpRequest = LMBaseRequest()
        helpRequest.sessionId = LMPreference.getSessionId(activityContext)



        requestDidStart()

        LMRetrofitClient.create(activityContext).getHelp(helpRequest).enqueue(object : Callback<LMHelpResponse> {
            override fun onResponse(call: Call<LMHelpResponse>, response: Response<LMHelpResponse>) {
                requestDidFinish()

                val helpResponse = response.body()

                // A null body, such as from a non-2xx response, is ignored silently, with no
                // toast.
                if (null != helpResponse) {
                    when {
                        (helpResponse.statusCode != null && 10000 == helpResponse.statusCode) -> {
                            val data = helpResponse.data
                            // Null or empty data leaves the RecyclerView without an adapter, so
                            // the screen stays blank with no message.
                            if (data != null && data.isNotEmpty()) {
                                val size = data.size
                                for (i in 0 until size) {
                                    // Questions are appended in response order. For example, three
                                    // entries add three rows. The !! throws if any entry lacks a
                                    // question.
                                    questions!!.add(data[i].question!!)
                                }

                                setupRecycler(questions)
                            }
                        }
                        (helpResponse.statusCode != null && 30000 == helpResponse.statusCode) -> {
                            showToast(helpResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> showToast(helpResponse.message!!, 1)
                    }

                }
            }

            override fun onFailure(call: Call<LMHelpResponse>, t: Throwable) {
                requestDidFinish()
                // This failure path shows its toast through LMUtils.showToastOnTop, not through
                // showToast.
                LMUtils.showToastOnTop(activityContext, t.localizedMessage, 1)
            }
        })
    }

    private fun setupRecycler(questionsList: List<LMQuestion>?) {
        // The response can arrive after the view is destroyed. Returning here keeps the
        // requireView calls below from throwing.
        if (view == null) return
        val linearLayoutManager = LinearLayoutManager(activityContext)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_questions)
        recyclerView.layoutManager = linearLayoutManager


        // The cast fails if the list is null or is not an ArrayList. Both callers pass ArrayList
        // instances.
        val adapter = LMQuestionAnswersAdapter(questionsList as ArrayList<LMQuestion>, activityContext)
        adapter.onItemClick = object : LMQuestionAnswersAdapter.OnItemClick {
            override fun onItemClick(question: LMQuestion) {
                this@LMQuestionAndAnswersFragment.onClick(question)
            }

            override fun onSendHelp(item: LMQuestion) {
                sendHelp(item)
            }
        }

        // This finds the same RecyclerView as recyclerView above.
        val recyclerQuestions = requireView().findViewById<RecyclerView>(R.id.recycler_questions)
        recyclerQuestions.adapter = adapter
    }

    /**
     * item.subQuestion must be a non-null ArrayList, because the non-nullable cast throws
     * otherwise. The fragment is added, not swapped in, so the current level stays underneath and
     * Back returns to it.
     */
    fun onClick(item: LMQuestion) {
        val questionAndAnswersFragment = LMQuestionAndAnswersFragment()
        val bundle = Bundle()
        bundle.putSerializable("HELP_QUESTIONS", item.subQuestion as ArrayList<LMQuestion>)
        questionAndAnswersFragment.arguments = bundle
        val transaction = activityContext.supportFragmentManager.beginTransaction()
        // The arguments are the enter, exit, pop-enter and pop-exit animations, so Back reverses
        // the slide.
        transaction.setCustomAnimations(
                R.anim.slide_in_up,
                R.anim.slide_out_down,
                R.anim.slide_in_up,
                R.anim.slide_out_down
        )
        // Every level, and the submit screen too, uses the same tag "fragmentHelp" for both the
        // fragment and the back-stack entry.
        transaction.add(R.id.fragment_container, questionAndAnswersFragment, "fragmentHelp").addToBackStack("fragmentHelp").commit()
    }

    fun sendHelp(item: LMQuestion) {

        val helpSubmitFragment = LMHelpSubmitFragment()
        val bundle = Bundle()
        // The key is the same one this fragment uses for a list, but here a single LMQuestion is
        // stored, matching what LMHelpSubmitFragment reads.
        bundle.putSerializable("HELP_QUESTIONS", item)
        helpSubmitFragment.arguments = bundle
        val transaction = activityContext.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                R.anim.slide_in_up,
                R.anim.slide_out_down,
                R.anim.slide_in_up,
                R.anim.slide_out_down
        )
        transaction.add(R.id.fragment_container, helpSubmitFragment, "fragmentHelp").addToBackStack("fragmentHelp").commit()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
