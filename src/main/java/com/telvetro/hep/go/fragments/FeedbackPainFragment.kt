/*
 * The pain page of the SelfReporting feedback flow, built the same way as the difficulty page. It
 * reads the brand colour and buildDoneItems(true) from the hosting SelfReporting activity, then
 * lists them through a FeedbackItemAdapter of kind 4 that is given this fragment. feedbackList,
 * tintColor and adapter are set only in onCreateView.
 */
package com.telvetro.hep.go.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.hep.go.R
import com.telvetro.hep.go.activities.FeedbackItemAdapter
import com.telvetro.hep.go.activities.SelfReporting
import com.telvetro.hep.go.support.FeedbackItem

/**
 * Feedback page listing the exercises done; a tap flags one as painful (adapter kind 4).
 */
class FeedbackPainFragment : MedBridgeFragment() {
    var feedbackList: ArrayList<FeedbackItem> = ArrayList()
    var tintColor = 0
    var adapter: FeedbackItemAdapter? = null

    /** The hosting SelfReporting screen. */
    val parent: Activity?
        get() = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_feedback_list, container, false)
        // The cast throws unless the host is SelfReporting.
        val host = activity as SelfReporting
        tintColor = host.brandColor
        // The difficulty page passes false; true builds this page's variant of the done list.
        feedbackList = host.buildDoneItems(true)
        view.findViewById<TextView>(R.id.feedback_heading)!!.setText(R.string.feedback_pain_heading)
        val list = view.findViewById<RecyclerView>(R.id.feedback_list)!!
        list.layoutManager = LinearLayoutManager(context)
        // Kind 4 sets this adapter apart from the difficulty page's kind 2.
        adapter = FeedbackItemAdapter(this, 4)
        list.adapter = adapter
        return view
    }
}
