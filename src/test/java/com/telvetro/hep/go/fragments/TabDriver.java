package com.telvetro.hep.go.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.SignIn;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.ProfileActivity;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.support.AdherenceManager;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import run.StartApp;
import stubs.host.HostRunner;

/** Drives the Home tabs of the My Activity and Resources tests. */
public final class TabDriver {
    private TabDriver() {
    }

    /** HEP lite LITE0002 (patient 3, program 501), or the patient program KNEE2024 through its account sign-in. */
    public static HomeActivity signIn(String code) throws Exception {
        Activity screen = SignIn.withCode(code);
        if (screen instanceof ProfileActivity) {
            ((TextView) screen.findViewById(R.id.profile_username_field)).setText("dana.rivers@example.org");
            ((TextView) screen.findViewById(R.id.profile_password_field)).setText("Stretch2024");
            screen.findViewById(R.id.button_sign_in).performClick();
            Intent next = StartApp.settle(screen);
            assertNotNull(next);
            screen = StartApp.follow(next);
        }
        assertEquals(HomeActivity.class, screen.getClass());
        return (HomeActivity) screen;
    }

    /**
     * Sends a session with every exercise of the program done, as manual entry does: for a past
     * day the engagement date is that day; waits until the stand-in has it.
     */
    public static void sendSession(Activity host, DateTime day) throws InterruptedException {
        sendSession(host, day, true);
    }

    /** As above; with done false no exercise is picked, so the required ones are sent skipped. */
    public static void sendSession(Activity host, DateTime day, boolean done) throws InterruptedException {
        ProgramManager pm = ProgramManager.getInstance(host);
        for (Exercise e : pm.getAllExercises()) {
            e.setSelected(done);
        }
        int before = HostRunner.backend.received("adherence").size();
        AdherenceManager adherence = AdherenceManager.getInstance();
        adherence.startManualLog(pm.getProgram().mb_id, pm.getAllExercises());
        if (day != null) {
            adherence.currentPost.setEngagement_date(ISODateTimeFormat.dateTimeNoMillis().print(day));
        }
        adherence.closeSession();
        waitFor(() -> HostRunner.backend.received("adherence").size() > before);
    }

    /** The user leaves the screen and comes back to it: it is paused, then resumed. */
    public static void leaveAndReturn(Activity screen) {
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "returned"));
    }

    /** Runs the main looper until the condition holds (network answers arrive after OkHttp's thread). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The visible content descriptions under a view, in layout order. */
    public static List<String> descriptions(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getContentDescription() != null) found.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The Resources tab of Home, open. */
    public static HomeActivity openResources(String code) throws Exception {
        HomeActivity home = signIn(code);
        home.findViewById(R.id.resources_button).performClick();
        StartApp.settle(home);
        return home;
    }

    /** Taps the Resources list's row with this title and returns the screen it opens. */
    public static Activity openResource(HomeActivity home, int listId, String title) throws Exception {
        row(home.findViewById(listId), title).performClick();
        return StartApp.follow(StartApp.settle(home));
    }

    public static View row(View list, String title) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (title.equals(((TextView) group.getChildAt(i).findViewById(R.id.ex_desc)).getText().toString())) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    public static List<String> titles(View list) {
        List<String> titles = new ArrayList<>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(((TextView) group.getChildAt(i).findViewById(R.id.ex_desc)).getText().toString());
        }
        return titles;
    }

    /** The title on the pager's current ResourceFragment page. */
    public static String pageTitle(androidx.viewpager.widget.ViewPager pager) {
        androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment)
                pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.requireView().findViewById(R.id.resource_title)).getText().toString();
    }
}
