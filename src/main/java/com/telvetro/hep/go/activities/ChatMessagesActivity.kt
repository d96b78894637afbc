/*
 * Shows one chat thread of a program exercise in ChatKit's list and input views, and sends, pages
 * and marks read its messages through HepApplication.networkManager. onCreate reads the exercise
 * id and name from the intent and builds the toolbar, then initAdapter fills the adapter from the
 * thread held in HepApplication.programMessages and marks the thread read. Sending, paging and
 * marking read all pass the current episode from ProgramManager, and reads of the shared thread
 * data are wrapped in HepApplication.lock. Spinner and list updates are posted to the UI thread as
 * ChatUpdateRunnable with codes 0, 1 and 2, and network replies come back through
 * ActivityResponseCallback and ChatSendCallback.
 */
package com.telvetro.hep.go.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.support.CustomIncomingTextMessageViewHolder
import com.telvetro.hep.go.support.CustomOutgoingTextMessageViewHolder
import com.telvetro.hep.go.support.DateHelper
import com.telvetro.hep.go.model.ChatMessage
import com.telvetro.hep.go.model.ChatThread
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.stfalcon.chatkit.utils.DateFormatter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Instrumented
class ChatMessagesActivity : HepGoObserverActivity(), MessageInput.InputListener, DateFormatter.Formatter, MessagesListAdapter.OnLoadMoreListener
{
    companion object
    {
        const val defaultCode = 0
    }

    var messageIdGenerator: com.google.firebase.messaging.o? = null
    var programManager : ProgramManager? = null
    lateinit var messagesList: MessagesList
    // -1 means the intent carried no id and -2 selects the general thread; @JvmField exposes it to
    // Java as a plain field without getter or setter.
    @JvmField
    var programExerciseId : Long = 0L

    // Stays null until initAdapter runs, which is why onOptionsItemSelected checks it for null.
    @JvmField
    var messagesAdapter: MessagesListAdapter<ChatMessage>? = null
    lateinit var messageInput: MessageInput
    lateinit var archivedEpisodeText: TextView

    // Refreshing messages views
    lateinit var refreshingMessagesSpinner: ProgressSpinner
    lateinit var refreshingMessagesView: View
    lateinit var toolbar: Toolbar

    // Builds the header ChatKit shows above each day's messages: the today string, then the
    // yesterday string, else, depending on g.T, the full weekday name from "EEEE" in Locale.US
    // (for example Monday) or g.I's text. A null date throws at the !!.
    override fun format(date: Date?): String {
        return if (DateHelper.isSameDay(date!!, Calendar.getInstance().time)) {
            getString(R.string.date_header_today)
        } else {
            // Yesterday is found by taking one calendar day off now, so if today is the 10th the
            // date is compared against the 9th.
            val cal = Calendar.getInstance()
            cal.add(Calendar.DATE, -1)
            if (DateHelper.isSameDay(date, cal.time)) {
                getString(R.string.date_header_yesterday)
            } else {
                if (com.google.android.gms.dynamite.g.T(Date(), date)) {
                    SimpleDateFormat("EEEE", Locale.US).format(date)
                } else {
                    com.google.android.gms.dynamite.g.I(date)
                }
            }
        }
    }

    // Scrolling up to the oldest message shown asks for the page before it.
    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        loadNextPage()
    }

    // Requests more history using the number of messages already held as the offset, so a thread
    // holding 20 messages asks from item 20 on. The count is read under HepApplication.lock
    // because programMessages is shared, and the reply goes to ActivityResponseCallback with code
    // 0.
    fun loadNextPage() {
        val manager = HepApplication.networkManager
        val episode = programManager!!.currentEpisode
        val id = programExerciseId
        val numItems: Long = synchronized(HepApplication.lock) {
            HepApplication.programMessages!!.getThreadByProgramExerciseId(id).messages.size.toLong()
        }
        manager.getNextPageByEpisodeId(episode, id, numItems, ActivityResponseCallback(this, 0))
    }

    // Tells the server the thread is read for the current episode, then clears the stored unread
    // count under the shared lock so local data matches.
    fun markThreadRead() {
        HepApplication.networkManager.markThreadRead(programExerciseId, programManager!!.currentEpisode)
        val id = programExerciseId
        synchronized(HepApplication.lock) {
            HepApplication.programMessages!!.getThreadByProgramExerciseId(id).clearUnreadCount()
        }
    }

    // Called by ChatKit's MessageInput when send is pressed; returning true lets it clear the box,
    // while false leaves the text in place. The keyboard is hidden first, and currentFocus!!
    // throws if no view has focus.
    override fun onSubmit(input: CharSequence): Boolean {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        // initAdapter hides the input for an ended episode, so this branch only logs and refuses.
        if (!programManager!!.isEpisodeActive) {
            LogInstrumentation.e(logTag, "programmer error - should not be able to send a message for an ended program")
            return false
        }

        //If string is empty return. Button will not send message.
        if (input.toString().trim().isEmpty())
        {
            showMessageDialog(this@ChatMessagesActivity.getString(R.string.message_blanks_not_allowed))
            return false;
        }
        val id = programExerciseId
        val manager = programManager!!
        // The spinner starts before the request goes out; ChatSendCallback is given the exercise
        // id and the original text.
        startSpinning()
        HepApplication.networkManager.sendMessage(input, id, manager.currentEpisode, ChatSendCallback(this, id, input))
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_layout_messages)
        setEdgeToEdgePadding(findViewById(R.id.content_root))
        overridePendingTransition(R.anim.slide_left_in, R.anim.fade_out)
        messagesList = findViewById<View>(R.id.messagesList) as MessagesList
        // A missing name gives an empty title rather than null.
        val exerciseName: String = intent.getStringExtra("ChatMessagesActivity_EXERCISE_NAME_KEY") ?: ""
        programExerciseId = intent.getLongExtra("ChatMessagesActivity_PROGRAM_EXERCISE_ID_KEY", -1L)
        // finish() only schedules closing and does not leave onCreate, so the setup below still
        // runs with the -1 id.
        if (programExerciseId == -1L) {
            // programming error
            Toast.makeText(applicationContext,
                R.string.error_exercise_could_not_be_loaded, 3).show()
            finish()
        }
        refreshingMessagesView = findViewById<View>(R.id.refreshingMessagesView)!!
        refreshingMessagesSpinner = (findViewById<View>(R.id.refreshingMessagesSpinner) as ProgressSpinner)
        // Later methods use programManager!! and rely on this assignment having happened.
        programManager = ProgramManager.getInstance(this)

        //Customize Toolbar
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.findViewById<TextView>(R.id.title)!!.setText(exerciseName)
        // The name is shown in the custom title view, so the toolbar's own title is blanked to
        // leave only that text.
        toolbar.title = ""
        toolbar.findViewById<View>(R.id.title)!!.visibility = View.VISIBLE
        // Navigation Icon
        toolbar.setNavigationIcon(R.drawable.ic_clear)
        toolbar.setNavigationContentDescription(R.string.ada_back)
        toolbar.findViewById<View>(R.id.logo)!!.contentDescription = programManager!!.brandName
        // If the program has ended, remove the menu button
        val refreshMenuButton = toolbar.findViewById<View>(R.id.refreshMessagesMenuButton)
        // Tapping refresh loads more history; the button is hidden when the episode has ended.
        if (refreshMenuButton != null) {
            if (programManager!!.isEpisodeActive) {
                refreshMenuButton.visibility = View.VISIBLE
                refreshMenuButton.setOnClickListener { loadNextPage() }
            } else {
                refreshMenuButton.visibility = View.GONE
            }

        }
        setSupportActionBar(toolbar)

        // Hide the brand logo, if it is used in toolbar
        findViewById<View>(R.id.logo)!!.visibility = View.GONE

        // Incoming and outgoing text messages each use a custom holder class with its own layout.
        val holdersConfig = MessageHolders()
        holdersConfig.setIncomingTextConfig(CustomIncomingTextMessageViewHolder::class.java, R.layout.item_custom_incoming_text_message)
        holdersConfig.setOutcomingTextConfig(CustomOutgoingTextMessageViewHolder::class.java, R.layout.item_custom_outcoming_text_message)

        // Without loaded program messages there is no thread to show, so the screen closes.
        if (HepApplication.getProgramMessages() != null) {
            initAdapter(holdersConfig)
        } else {
            LogInstrumentation.e(logTag, "initAdapter: no messages, skip creating")
            LogInstrumentation.w(logTag, "don't have messages, bail out")
            finish()
        }
    }

    private fun initAdapter(holdersConfig: MessageHolders) {
        // A program exercise id of -2 stands for the general thread.
        val threadMessages: ChatThread = if (programExerciseId == -2L) {
            HepApplication.getProgramMessages()!!.generalThread
        } else {
            HepApplication.getProgramMessages()!!.getThreadByProgramExerciseId(programExerciseId)
        }

        LogInstrumentation.d(logTag, "initAdapter: have message count=" + (threadMessages.messages?.size ?: 0 ))
        // Sender id "1" tells ChatKit which messages are the user's own, shown with the outgoing
        // holder.
        val adapter = MessagesListAdapter<ChatMessage>(1L.toString(), holdersConfig, messageIdGenerator)
        messagesAdapter = adapter
        adapter.setLoadMoreListener(this)
        adapter.setDateHeadersFormatter(this)

        // add existing messages
        adapter.addToEnd(threadMessages.messages, false)
        // Messages are added before the adapter is attached, so the list first draws already
        // filled.
        messagesList.setAdapter(adapter)

        // update the list view only when the thread already has messages
        if ((threadMessages.messages?.size ?: 0) > 0) {
            // Update code 0 is posted only when the thread already holds messages; an empty thread
            // skips it.
            runOnUiThread(ChatUpdateRunnable(this, 0))
        }
        messageIdGenerator = com.google.firebase.messaging.o(13)

        messageInput = findViewById<View>(R.id.newMessageInput) as MessageInput
        archivedEpisodeText = findViewById<View>(R.id.archivedEpisodeText) as TextView

        messageInput.setInputListener(this)
        messageInput.button
        // For an ended episode the input box is swapped for the archived notice, so nothing can be
        // sent.
        if (!programManager!!.isEpisodeActive) {
            LogInstrumentation.d(logTag, "episode is no longer active, hide start message box")
            messageInput.visibility = View.GONE
            archivedEpisodeText.visibility = View.VISIBLE
        }
        // Opening the thread counts as reading it, both on the server and in the stored unread
        // count.
        markThreadRead()
    }

    // Home opens HomeActivity when messages are shown and otherwise goes back; every other item
    // goes back, and all items are consumed by returning true.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // With no adapter or no items shown, simply go back
                if (messagesAdapter == null || messagesAdapter!!.items.isEmpty()) {
                    onBackPressed()
                } else {
                    val home = Intent(this, HomeActivity::class.java)
                    startActivity(home)
                }
            }
            else -> {
                onBackPressed()
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // The spinner is stopped so it is not left running while the screen is in the background.
        stopSpinner()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate.
        checkForLaunchByPN()
    }

    // The message that could not be sent goes back into the input box, so it can be sent again.
    fun sendErrorMessageToUser(message: CharSequence) {
        showMessageDialog(getString(R.string.message_send_failed))
        messageInput.inputEditText.setText(message)
    }

    // Posting through runOnUiThread lets network callbacks call this from other threads; code 1
    // starts the spinner and stopSpinner uses code 2.
    private fun startSpinning() {
        LogInstrumentation.d(logTag, "startSpinning:")
        runOnUiThread(ChatUpdateRunnable(this, 1))
    }

    fun stopSpinner() {
        LogInstrumentation.d(logTag, "stopSpinner:")
        runOnUiThread(ChatUpdateRunnable(this, 2))
    }
}
