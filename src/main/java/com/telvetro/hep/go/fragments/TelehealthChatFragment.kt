/*
 * The adapter holds no copy of the messages: it reads HepApplication.generalChatThread on every
 * count and bind, so a change to the thread only shows after a notify call. Sending trims the
 * input, wraps the text with a timestamp and the patient's participant id in a TelehealthSignal,
 * and sends it as JSON over the call's session. The sent message itself appears only through the
 * thread. telehealthCall must be assigned by the host before a message is bound or sent.
 */
package com.telvetro.hep.go.fragments

import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.model.ChatMessage
import com.telvetro.hep.go.model.SignalType
import com.telvetro.hep.go.model.TelehealthSignal
import com.telvetro.hep.go.support.TelehealthCall
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import org.joda.time.DateTime

/**
 * Chat of a video visit. It lists the visit's chat thread (HepApplication.generalChatThread, which
 * TelehealthCall fills from the message signals) and sends typed text as a message signal. A sent
 * message is shown when the service echoes it back, like any other.
 */
class TelehealthChatFragment : Fragment() {
    /**
     * lateinit: any bind or send before the host assigns it throws.
     */
    lateinit var telehealthCall: TelehealthCall
    var messagesView: RecyclerView? = null
    var inputView: EditText? = null
    var adapter: ChatAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_telehealth_chat, container, false)
        val list: RecyclerView = view.findViewById(R.id.telehealthChatMessages)!!
        list.layoutManager = LinearLayoutManager(context)
        messagesView = list
        inputView = view.findViewById(R.id.telehealthChatInput)
        view.findViewById<View>(R.id.telehealthChatSend)!!.setOnClickListener { sendMessage() }
        initAdapter()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, sendMessage and initAdapter return early and scrollToLast does nothing, so
        // late callbacks are harmless.
        messagesView = null
        inputView = null
    }

    /**
     * Shows the whole thread again, newest message in view. Reopening the chat rebuilds it, since
     * messages kept arriving while it was closed.
     */
    fun initAdapter() {
        val list = messagesView ?: return
        adapter = ChatAdapter()
        list.adapter = adapter
        scrollToLast()
    }

    /** A message that arrived while the chat is open; it is already in the thread. */
    fun updateUIWithMessages(message: ChatMessage) {
        val chatAdapter = adapter ?: return
        // Located by equality; if the message is not found, the whole list is rebound.
        val index = HepApplication.generalChatThread.messages.indexOf(message)
        if (index >= 0) {
            chatAdapter.notifyItemInserted(index)
        } else {
            chatAdapter.notifyDataSetChanged()
        }
        scrollToLast()
    }

    fun sendMessage() {
        val input = inputView ?: return
        // Whitespace-only input is not sent and stays in the field.
        val text = input.text.toString().trim()
        if (text.isEmpty()) {
            return
        }
        val session = telehealthCall.session
        // With no session, nothing is sent and the typed text stays in the field.
        if (session == null) {
            LogInstrumentation.e(TAG, "no session, message not sent")
            return
        }
        val signal = TelehealthSignal()
        signal.message = text
        // Joda's DateTime.toString gives an ISO 8601 timestamp in the device's time zone.
        signal.timestamp = DateTime().toString()
        signal.participantId = telehealthCall.patientParticipantId
        session.sendSignal(SignalType.MESSAGE.rawType, Gson().toJson(signal))
        // The field is cleared only after the signal has been handed to the session.
        input.setText("")
    }

    private fun scrollToLast() {
        // e.g. 5 messages scroll to position 4; an empty thread does not scroll.
        val count = adapter?.itemCount ?: 0
        if (count > 0) {
            messagesView?.scrollToPosition(count - 1)
        }
    }

    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val item: LinearLayout = view.findViewById(R.id.telehealthChatItem)!!
            val sender: TextView = view.findViewById(R.id.telehealthChatSender)!!
            val text: TextView = view.findViewById(R.id.telehealthChatText)!!
            val time: TextView = view.findViewById(R.id.telehealthChatTime)!!
        }

        override fun getItemCount(): Int = HepApplication.generalChatThread.messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_telehealth_chat_message, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = HepApplication.generalChatThread.messages[position]
            // The patient's own messages sit at the end, the clinician's at the start.
            val mine = message.user != null && message.user.id == telehealthCall.patientUser?.id
            holder.item.gravity = if (mine) Gravity.END else Gravity.START
            holder.sender.text = if (mine) {
                getString(R.string.telehealth_chat_you)
            } else {
                // Falls back to the default provider name when the clinician's name is null or
                // empty.
                telehealthCall.clinicianName.takeUnless { it.isNullOrEmpty() } ?: getString(R.string.telehealth_provider_default_name)
            }
            holder.text.text = message.text
            // The time follows the device's 12- or 24-hour setting; a message without createdAt
            // shows no time.
            holder.time.text = if (message.createdAt != null) DateFormat.getTimeFormat(holder.itemView.context).format(message.createdAt) else ""
        }
    }

    companion object {
        const val TAG = "MB-TelehealthChat"
    }
}
