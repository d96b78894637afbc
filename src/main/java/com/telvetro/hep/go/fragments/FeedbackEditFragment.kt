package com.telvetro.hep.go.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.DeferredAction
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.FeedbackItemAdapter
import com.telvetro.hep.go.activities.SelfReporting
import com.telvetro.hep.go.support.FeedbackItem

/**
 * Feedback page with the sets completed per exercise (adapter kind 3); the pencil opens
 * FeedbackEditSets (request 56487) and the list is rebuilt when it returns.
 */
class FeedbackEditFragment : MedBridgeFragment() {
    var feedbackList: ArrayList<FeedbackItem> = ArrayList()
    var tintColor = 0
    var brandColor = 0
    var adapter: FeedbackItemAdapter? = null
    var rootView: View? = null

    /** The hosting SelfReporting screen. */
    val parent: Activity?
        get() = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_feedback_list, container, false)
        val host = activity as SelfReporting
        brandColor = host.brandColor
        tintColor = host.brandColor
        view.findViewById<TextView>(R.id.feedback_heading)!!.setText(R.string.feedback_edit_heading)
        rootView = view
        bindRootView(view)
        return view
    }

    /**
     * Fills the list from the post as it stands now.
     */
    fun bindRootView(view: View?) {
        if (view == null || !isAdded) return
        feedbackList = (activity as SelfReporting).buildEditItems()
        val list = view.findViewById<RecyclerView>(R.id.feedback_list)!!
        list.layoutManager = LinearLayoutManager(context)
        adapter = FeedbackItemAdapter(this, 3)
        list.adapter = adapter
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 56487 && isAdded) {
            // FeedbackEditSets writes the sets into the post when it pauses, so the list is
            // rebuilt once that has run
            rootView?.post(DeferredAction(this, 22))
        }
    }
}
