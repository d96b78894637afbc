/*
 * Exercises the settings screen reached from Home's menu. openSettings signs in and opens it, idle
 * advances the main looper half a second, and waitFor polls for background sends. title reads the
 * heading that shows which page is open. The tests cover the playlist page and its stored rest and
 * voice-over values, how those values shape an exercise session, reminder edits with undo,
 * removing the current program, communication preferences sent to the server, turning analytics
 * off, and signing out. After each test, app state is reset to a fresh install.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.telvetro.hep.go.FreshInstall;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.data.table.Program;
import com.telvetro.hep.go.data.table.Reminder;
import com.telvetro.hep.go.support.PrefKey;
import com.telvetro.hep.go.support.WorkoutController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import run.StartApp;
import sdk.pendo.io.Pendo;
import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class SettingActivityTest {

    @After
    public void theNextTestStartsAsAFreshInstall() throws Exception {
        FreshInstall.next();
    }

    /** Signs in with the code and opens Settings from Home's menu. */
    static SettingActivity openSettings(String code) throws Exception {
        Activity home = SignIn.withCode(code);
        assertEquals(HomeActivity.class, home.getClass());
        return openSettingsFrom(home);
    }

    /**
     * Home's settings menu handler starts the screen; the activity is built from the intent settle
     * returns, so it gets any extras Home set.
     */
    static SettingActivity openSettingsFrom(Activity home) throws Exception {
        ((HomeActivity) home).onSettingClick(new RoboMenuItem(R.id.settingsMenu));
        Intent next = StartApp.settle(home);
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        // The half-second idle lets delayed UI work finish before callers read views.
        idle();
        return settings;
    }

    static void idle() {
        // idleFor also runs tasks posted with a delay of up to 500 ms of looper time, which a
        // plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String title(SettingActivity settings) {
        return settings.titleText.getText().toString();
    }

    @Test
    public void thePlaylistPageStartsAtTheDefaultsAndKeepsChanges() throws Exception {
        SettingActivity settings = openSettings("LITE0002");
        settings.onPlaylistSettings(null);
        idle();
        assertEquals(settings.getString(R.string.title_playlist_settings), title(settings));
        // Progress 4 is the 5-second default rest, since the stored seconds are progress plus one:
        // setting 29 below stores and shows 30.
        assertEquals(4, settings.restSeekBar.getProgress());
        settings.restSeekBar.setProgress(29);
        // The switch starts on, so one click turns voice-overs off.
        settings.voiceOverSwitch.performClick();
        assertTrue(StartApp.texts(settings).contains(settings.getString(R.string.label_rest_seconds, "30")));
        assertEquals(30, PrefKey.REST_SECONDS.getInt());
        assertFalse(PrefKey.VOICE_OVERS_ENABLE.getBoolean());

        // Back closes the page; a new settings screen shows the stored values.
        settings.onBackPressed();
        // Back on a sub-page returns to the main settings list instead of closing the screen, and
        // empties the right container.
        idle();
        assertEquals(settings.getString(R.string.title_settings), title(settings));
        assertEquals(0, settings.rightContainer.getChildCount());
        // A new screen built with no intent reads the stored values, which shows they were
        // persisted rather than only held in views.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        again.onPlaylistSettings(null);
        assertEquals(29, again.restSeekBar.getProgress());
        assertFalse(again.voiceOverSwitch.isChecked());

        // Restore defaults resets both the stored values and the visible switch.
        again.onRestoreDefaults(null);
        assertEquals(5, PrefKey.REST_SECONDS.getInt());
        assertTrue(PrefKey.VOICE_OVERS_ENABLE.getBoolean());
        assertTrue(again.voiceOverSwitch.isChecked());
    }

    @Test
    public void theSessionRestsAndStaysSilentAsSetInSettings() throws Exception {
        // Gives the session's videos a duration, reusing the setup from the exercise session
        // tests.
        new ExerciseSessionTest().videosHaveADuration();
        // Players behave as on a device: a start before a source is set is an error, not a crash.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        HomeActivity home = (HomeActivity) SignIn.withCode("LITE0002");
        SettingActivity settings = openSettingsFrom(home);
        settings.onPlaylistSettings(null);
        settings.restSeekBar.setProgress(29);
        settings.voiceOverSwitch.performClick();
        // The first back closes the playlist page, and the second closes settings.
        settings.onBackPressed();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // The session needs the program's videos on hand, and vid1003 being known marks the
        // download as done.
        ExerciseSessionTest.await("the videos are downloaded",
                () -> ProgramManager.getInstance(home).getVideoByToken("vid1003") != null);
        home.onGo(home.findViewById(R.id.go_button));
        SelectExercisesActivity select = (SelectExercisesActivity) ExerciseSessionTest.start(ExerciseSessionTest.next(home));
        assertTrue(select.startSessionButton.isEnabled());
        select.startSessionButton.performClick();
        ExerciseActivity workout = (ExerciseActivity) ExerciseSessionTest.start(ExerciseSessionTest.next(select));
        WorkoutController session = workout.getSession();
        int rests = 0;
        // Step 0 is skipped. Each later rest step (the take-a-rest track) must end at 30000 ms,
        // the 30 s set above, and at least one rest must exist.
        for (int i = 1; i < session.getSteps().size(); i++) {
            if (session.getSteps().get(i).trackIndex == R.raw.takearest) {
                assertEquals(30000L, session.getSteps().get(i).endPlay);
                rests++;
            }
        }
        assertTrue(rests > 0);
        // After half a second of play, the voice player still has no data source, since
        // voice-overs were turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // No voice-over was loaded into the player.
        assertEquals(null, shadowOf(session.getVoicePlayer()).getDataSource());
    }

    @Test
    public void aReminderIsAddedEditedAndDeletedWithUndo() throws Exception {
        // Reminders schedule exact alarms, so the shadow alarm manager is told they are allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SettingActivity settings = openSettings("LITE0002");
        settings.onShowReminders(null);
        idle();
        assertEquals(settings.getString(R.string.settings_sub_header_reminders), title(settings));
        // With no reminders stored, the empty view shows.
        assertEquals(View.VISIBLE, settings.remindersView.findViewById(R.id.empty).getVisibility());

        // Add: the toolbar's + opens the editor; save stores 08:30 on every day.
        settings.toolbar.findViewById(R.id.additional).performClick();
        // The + button opens the time editor, which is the latest dialog.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = editor.findViewById(R.id.time_picker);
        picker.setHour(8);
        picker.setMinute(30);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Reminder> stored = new Reminder().getAllReminders();
        assertEquals(1, stored.size());
        assertEquals(8, stored.get(0).hours);
        assertEquals(30, stored.get(0).minutes);
        assertEquals(1, settings.reminderAdapter.getItemCount());

        // Edit: tapping the row opens it; the new time replaces the old one.
        RecyclerView list = settings.remindersView.findViewById(R.id.reminder_list);
        // The list is measured and laid out by hand so that view holders exist for
        // findViewHolderForAdapterPosition. The layout is repeated after each data change so that
        // positions match the adapter.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) editor.findViewById(R.id.time_picker)).setHour(19);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        stored = new Reminder().getAllReminders();
        assertEquals(1, stored.size());
        assertEquals(19, stored.get(0).hours);

        // Swipe deletes it and shows undo; undo brings it back.
        ItemTouchHelper.Callback swipe = new ReminderSwipeCallback(new android.os.Handler(Looper.getMainLooper()),
                android.view.animation.AnimationUtils.loadAnimation(settings, R.anim.slide_down_out),
                settings.remindersView.findViewById(R.id.reminder_undo_layout), settings);
        // The callback gets the screen's own undo layout and the activity, so onSwiped acts on the
        // real list and database as a user's swipe would.
        list.layout(0, 0, 1000, 2000);
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // A swipe removes the reminder from storage at once, and the undo control re-inserts it.
        assertTrue(new Reminder().getAllReminders().isEmpty());
        settings.remindersView.findViewById(R.id.reminder_undo).performClick();
        idle();
        assertEquals(1, new Reminder().getAllReminders().size());
        assertEquals(1, settings.reminderAdapter.getItemCount());

        // Delete from the editor.
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The editor's negative button deletes the reminder.
        idle();
        assertTrue(new Reminder().getAllReminders().isEmpty());
        assertEquals(0, settings.reminderAdapter.getItemCount());

        // A new one, deleted with the row's delete button.
        settings.toolbar.findViewById(R.id.additional).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving an untouched editor adds a reminder at the picker's starting time.
        idle();
        list.layout(0, 0, 1000, 2000);
        // The row's delete button removes the reminder at once, with no undo step.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        assertTrue(new Reminder().getAllReminders().isEmpty());
        assertEquals(0, settings.reminderAdapter.getItemCount());
    }

    @Test
    public void removingTheCurrentProgramSignsInTheNextOne() throws Exception {
        SettingActivity settings = openSettings("LITE0002");
        // Add a second program from settings with its access code.
        settings.onAddNewToken(null);
        // Adding a program goes through the access-code screen; typing LITE0003 makes it current
        // and leads to Home.
        Intent add = StartApp.settle(settings);
        Activity home = StartApp.typeAccessCode(StartApp.follow(add), "LITE0003");
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("LITE0003", PrefKey.CURRENT_ACCESS_CODE.getString());
        // Both programs are now stored.
        assertEquals(2, new Program().getAllProgramsAsList().size());

        settings = openSettingsFrom(home);
        settings.onShowManageProgram(null);
        idle();
        assertEquals(settings.getString(R.string.label_manage), title(settings));
        RecyclerView list = settings.rightContainer.findViewById(R.id.program_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, settings.programAdapter.getItemCount());
        // The list order is not assumed; the row index of LITE0003 is looked up instead.
        int current = settings.programAdapter.programs.get(0).token.equals("LITE0003") ? 0 : 1;

        // Swiping the current program asks for confirmation. Confirming deletes it, makes the
        // remaining program current and starts Home for it.
        new SwipeToDeleteCallback(settings).onSwiped(list.findViewHolderForAdapterPosition(current), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = StartApp.settle(settings);
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LITE0002", PrefKey.CURRENT_ACCESS_CODE.getString());
        List<Program> left = new Program().getAllProgramsAsList();
        assertEquals(1, left.size());
        assertEquals("LITE0002", left.get(0).token);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void communicationPreferencesReachTheServer() throws Exception {
        SettingActivity settings = openSettings("LITE0002");
        settings.onCommunicationPrefs(null);
        idle();
        assertEquals(settings.getString(R.string.comm_preferences_title), title(settings));
        // The starting value is read so the test works whichever way the switch begins, since one
        // click must send the opposite.
        boolean text = settings.textSwitch.isChecked();
        settings.textSwitch.performClick();
        waitFor(() -> !HostRunner.backend.received("communication_preference").isEmpty());
        // The preferences arrive nested under a communication_preference object, with the text and
        // email flags sent together.
        JsonObject sent = HostRunner.backend.received("communication_preference").get(0).getAsJsonObject()
                .getAsJsonObject("communication_preference");
        assertEquals(!text, sent.get("text").getAsBoolean());
        assertEquals(settings.emailSwitch.isChecked(), sent.get("email").getAsBoolean());
    }

    @Test
    public void analyticsOffStopsTracking() throws Exception {
        SettingActivity settings = openSettings("LITE0002");
        settings.onAnalyticsSettings(null);
        idle();
        assertEquals(settings.getString(R.string.title_analytics_settings), title(settings));
        assertFalse(settings.disableAnalyticsSwitch.isChecked());
        // While analytics is on, tracked events reach the analytics library's recorded list.
        HepApplication.getAnalytics().track("before");
        assertTrue(Pendo.events.contains("before"));

        settings.disableAnalyticsSwitch.performClick();
        HepApplication.getAnalytics().track("after");
        assertFalse(Pendo.events.contains("after"));
        // The opt-out is also stored in the primary shared prefs. Reading it with a default of
        // true makes the assert fail if the key was never written.
        assertFalse(settings.getSharedPreferences("com.telvetro.core.primary_shared_prefs", 0)
                .getBoolean("com.telvetro.core.pref_analytics_allowed", true));

        // A recreated screen (e.g. after a rotation) comes back on the same page.
        Bundle saved = new Bundle();
        // State is saved through the instrumentation, then a new screen is built from that bundle
        // and the same intent to mimic recreation. The title shows the analytics page came back.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(settings, saved);
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, settings.getIntent()).setup(saved).get();
        assertEquals(settings.getString(R.string.title_analytics_settings), title(again));
    }

    @Test
    public void signOutReturnsToTheAccessCodeScreen() throws Exception {
        SettingActivity settings = openSettings("LITE0002");
        // Signing out finishes settings, logs the account out and starts the access-code screen,
        // which must show its token fields.
        settings.buttonSignOut.performClick();
        Intent next = StartApp.settle(settings);
        assertEquals(AccessCodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(HepApplication.patientAccountManager.isLoggedIn);
        Activity screen = StartApp.follow(next);
        assertNotNull(screen.findViewById(R.id.tokens));
    }
}
