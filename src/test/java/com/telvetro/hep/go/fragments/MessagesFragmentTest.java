/*
 * Signs in the patient account, opens the Messages tab and waits until the exercise thread list
 * has three rows. The rows helper flattens each row to name, visible unread count and last message
 * joined by bars, so whole lists compare as strings. The counts add up: the direct thread's 1 plus
 * the exercise threads' 1 and 2 gives the 4 on the new-message counter.
 */
package com.telvetro.hep.go.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.ChatMessagesActivityTest;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.model.ProgramMessages;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.HostRunner;

/**
 * The Messages tab lists the stand-in's threads of episode 101 (KNEE2024, signed in with its
 * patient account) with their unread counts.
 */
@RunWith(HostRunner.class)
public class MessagesFragmentTest {

    /** name|unread bubble (empty when hidden)|last message, for each row. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView bubble = row.findViewById(R.id.dialogUnreadBubble);
            // A hidden bubble leaves the middle field empty, which is why the Quad sets row has
            // two bars in a row.
            rows.add(((TextView) row.findViewById(R.id.dialogName)).getText() + "|"
                    + (bubble.getVisibility() == View.VISIBLE ? bubble.getText() : "") + "|"
                    + ((TextView) row.findViewById(R.id.dialogLastMessage)).getText());
        }
        return rows;
    }

    @Test
    public void theTabListsTheThreadsWithTheirUnreadCounts() throws Exception {
        HomeActivity home = ChatMessagesActivityTest.signInPatient();
        home.findViewById(R.id.messages_button).performClick();
        // Polls up to 400 times, 10 ms apart, until the fragment and its list exist with three
        // rows. It does not assert, so a timeout shows up as a failure in the checks below.
        for (int i = 0; i < 400 && (home.getMessagesFragment() == null || home.getMessagesFragment().threadsList == null
                || home.getMessagesFragment().threadsList.getChildCount() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        MessagesFragment tab = home.getMessagesFragment();
        assertEquals(View.VISIBLE, tab.contentView.getVisibility());
        // one new-message button; the other belongs to the empty view
        assertTrue(tab.actionButton.isShown());
        assertFalse(tab.secondaryActionButton.isShown());
        assertEquals(Arrays.asList(ProgramMessages.DIRECT_MESSAGE_THREAD + "|1|Welcome! Message me here with any questions."),
                rows(tab.generalThreadList));
        // exercise threads, newest first
        assertEquals(Arrays.asList("Straight leg raise|1|Skip this one if the knee is sore.",
                "Heel slides|2|Then ten slides, slowly.",
                "Quad sets||Keep the hold to 5 seconds."), rows(tab.threadsList));
        assertTrue(home.findViewById(R.id.new_message_count).getVisibility() == View.VISIBLE);
        // 4 is the sum of the unread counts listed above: 1 + 1 + 2.
        assertEquals("4", ((TextView) home.findViewById(R.id.new_message_count)).getText().toString());
    }
}
