/*
 * Robolectric tests of the chat thread screen. signInPatient drives the launcher through the
 * intro, access-code and profile screens until it reaches Home, and messagesTab taps the Messages
 * tab and waits for its three threads. open taps a row and builds the ChatMessagesActivity that
 * the tap only recorded as an intent. waitFor polls the main looper so replies from
 * HostRunner.backend can arrive, and shown binds each adapter position into a fresh view holder to
 * read the rendered rows.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.fragments.MessagesFragment;
import com.telvetro.hep.go.model.ProgramMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import run.StartApp;
import stubs.host.HostRunner;

/**
 * A thread of episode 101 (KNEE2024, patient 1): opened from the Messages tab or from New message, with its
 * date headers, older pages, sending and the read mark. Each test uses its own thread, since the
 * stand-in keeps its state for the JVM.
 */
@RunWith(HostRunner.class)
public class ChatMessagesActivityTest {
    private HomeActivity home;

    /**
     * Polls up to 400 times, idling the main looper and sleeping 10 ms each round, so work from
     * other threads gets about 4 s to finish; the final assert fails the test with a message if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Signs in to the patient program KNEE2024 with its account (HEP lite sign-in turns messaging
     * off); a later test of this JVM relaunches and only signs in to the account again. Then taps
     * the Messages tab.
     */
    public static HomeActivity signInPatient() throws Exception {
        Activity screen = StartApp.follow(StartApp.launcherIntent());
        // At most four screens are handled, one per round; a screen it cannot move past fails the
        // Home assert below.
        for (int i = 0; i < 4 && !(screen instanceof HomeActivity); i++) {
            if (screen instanceof ProfileActivity) {
                ((TextView) screen.findViewById(R.id.profile_username_field)).setText("dana.rivers@example.org");
                ((TextView) screen.findViewById(R.id.profile_password_field)).setText("Stretch2024");
                screen.findViewById(R.id.button_sign_in).performClick();
                // A null from settle means sign-in started nothing yet, so the same screen is
                // tried again next round.
                Intent next = StartApp.settle(screen);
                screen = next == null ? screen : StartApp.follow(next);
            } else if (screen.findViewById(R.id.tokens) != null) {
                screen = StartApp.typeAccessCode(screen, "KNEE2024");
            } else {
                // Any other screen is passed by its only button, as on the intro.
                screen = StartApp.tapOnlyButton(screen);
            }
        }
        assertEquals(HomeActivity.class, screen.getClass());
        return (HomeActivity) screen;
    }

    private MessagesFragment messagesTab() throws Exception {
        home = signInPatient();
        home.findViewById(R.id.messages_button).performClick();
        // Three rows is the thread count this episode's data gives the tab.
        waitFor(() -> home.getMessagesFragment() != null && home.getMessagesFragment().threadsList != null
                && home.getMessagesFragment().threadsList.getChildCount() == 3);
        return home.getMessagesFragment();
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the visible thread name, and only rows laid out in the list are searched.
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.dialogName)).getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails at once, naming the missing thread, rather than returning null.
        throw new AssertionError("no thread " + name);
    }

    private static String bubble(View row) {
        TextView bubble = row.findViewById(R.id.dialogUnreadBubble);
        // A hidden bubble reads as "", which is how a thread with nothing unread shows.
        return bubble.getVisibility() == View.VISIBLE ? bubble.getText().toString() : "";
    }

    /** Taps a thread's row and starts the thread screen the tap asked for. */
    private ChatMessagesActivity open(RecyclerView list, String name, int messages) throws Exception {
        row(list, name).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // activity itself.
        return start(shadowOf(home).getNextStartedActivity(), messages);
    }

    private static ChatMessagesActivity start(Intent intent, int messages) throws Exception {
        assertEquals(ChatMessagesActivity.class.getName(), intent.getComponent().getClassName());
        ChatMessagesActivity chat = Robolectric.buildActivity(ChatMessagesActivity.class, intent).setup().get();
        waitFor(() -> chat.messagesAdapter != null && chat.messagesAdapter.getMessagesCount() >= messages);
        return chat;
    }

    /** The rows as rendered, in adapter order (newest first): message texts and header texts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> shown(ChatMessagesActivity chat) {
        MessagesListAdapter adapter = chat.messagesAdapter;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position, so rows off screen are read
            // too.
            ViewHolder holder = (ViewHolder) adapter.onCreateViewHolder(chat.messagesList, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            // A date header's item view is itself a TextView, while a message row keeps its text
            // in messageText.
            TextView text = holder.itemView instanceof TextView ? (TextView) holder.itemView
                    : holder.itemView.findViewById(R.id.messageText);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void aThreadOpensWithOlderMessagesPagedInUnderDateHeaders() throws Exception {
        MessagesFragment tab = messagesTab();
        ChatMessagesActivity chat = open(tab.threadsList, "Heel slides", 4);
        // the tab held the newest message only; the three before it came in as the next page
        assertEquals(Arrays.asList("Then ten slides, slowly.", "Warm up with a short walk first.", "03/05/2024",
                "A bit stiff in the morning.", "03/03/2024", "How are the heel slides going?", "03/02/2024"), shown(chat));
        // Dates relative to today: yesterday formats as the yesterday string, and three days back
        // formats as its full weekday name in US English.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        assertEquals(chat.getString(R.string.date_header_yesterday), chat.format(day.getTime()));
        day.add(Calendar.DATE, -2);
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(day.getTime()), chat.format(day.getTime()));
    }

    @Test
    public void openingAThreadMarksItRead() throws Exception {
        MessagesFragment tab = messagesTab();
        assertEquals("1", bubble(row(tab.threadsList, "Straight leg raise")));
        open(tab.threadsList, "Straight leg raise", 1);
        // This is the object held before the refresh; a new one shows that the refresh has
        // replaced the messages.
        ProgramMessages before = HepApplication.getProgramMessages();
        tab.startRefresh();
        waitFor(() -> HepApplication.getProgramMessages() != null && HepApplication.getProgramMessages() != before);
        waitFor(() -> bubble(row(tab.threadsList, "Straight leg raise")).isEmpty());
        // The refreshed model, not only the row, reports no unread messages for the thread.
        assertEquals(0, HepApplication.getProgramMessages().getThreadByProgramExerciseId(9003).getUnreadCount());
    }

    @Test
    public void aSentMessageReachesTheServerAndShowsUnderToday() throws Exception {
        // The direct-message thread is listed in generalThreadList, apart from threadsList.
        ChatMessagesActivity chat = open(messagesTab().generalThreadList, ProgramMessages.DIRECT_MESSAGE_THREAD, 1);
        MessageInput input = chat.findViewById(R.id.newMessageInput);
        EditText box = input.getInputEditText();
        assertEquals(View.VISIBLE, input.getVisibility());
        // the user taps into the box (Robolectric's activity reports focus as the test sets it)
        assertTrue(box.requestFocus());
        shadowOf(chat).setCurrentFocus(box);
        box.setText("Hold it for five now?");
        input.getButton().performClick();
        // The wait ends once the backend has recorded a body posted to the message endpoint.
        waitFor(() -> !HostRunner.backend.received("message").isEmpty());
        JsonObject posted = HostRunner.backend.received("message").get(0).getAsJsonObject();
        assertEquals("Hold it for five now?", posted.get("content").getAsString());
        assertEquals(1, posted.get("entity_type").getAsInt());
        // type_id carries episode 101 as a string.
        assertEquals("101", posted.get("type_id").getAsString());
        // Two messages: the thread's welcome and the one just sent, which lands under a Today
        // header.
        waitFor(() -> chat.messagesAdapter.getMessagesCount() == 2);
        assertEquals(Arrays.asList("Hold it for five now?", chat.getString(R.string.date_header_today),
                "Welcome! Message me here with any questions.", "01/03/2024"), shown(chat));
        // Sending empties the input box.
        assertEquals("", box.getText().toString());
    }

    @Test
    public void newMessageOpensTheChosenExercisesThread() throws Exception {
        MessagesFragment tab = messagesTab();
        tab.actionButton.performClick();
        // The tap is recorded on Home, so the next started intent is read from Home's shadow.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NewChatMessageActivity.class.getName(), next.getComponent().getClassName());
        NewChatMessageActivity pick = Robolectric.buildActivity(NewChatMessageActivity.class, next).setup().get();
        ListView exercises = pick.findViewById(R.id.exercises_gridview);
        int quadSets = -1;
        // Each item view is built through the adapter to read its label; if several rows are
        // labelled Quad sets, the last one wins.
        for (int i = 0; i < exercises.getAdapter().getCount(); i++) {
            View item = exercises.getAdapter().getView(i, null, exercises);
            if ("Quad sets".contentEquals(((TextView) item.findViewById(R.id.new_message_label)).getText())) {
                quadSets = i;
            }
        }
        assertTrue(quadSets >= 0);
        shadowOf(exercises).performItemClick(quadSets);
        Intent thread = shadowOf(pick).getNextStartedActivity();
        // The picked row's program exercise id travels in this extra; -1 is read when it is
        // absent.
        assertEquals(9001L, thread.getLongExtra("ChatMessagesActivity_PROGRAM_EXERCISE_ID_KEY", -1));
        ChatMessagesActivity chat = start(thread, 1);
        // The thread opens on its one message under its date header.
        assertEquals(Arrays.asList("Keep the hold to 5 seconds.", "01/04/2024"), shown(chat));
    }
}
