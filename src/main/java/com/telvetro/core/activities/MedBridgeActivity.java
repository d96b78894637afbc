package com.telvetro.core.activities;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.transition.Fade;
import androidx.transition.Slide;

import com.google.android.gms.dynamite.g;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.telvetro.hep.go.activities.HepGoActivity;

/**
 * Base of every screen: a log tag, edge-to-edge padding, network error handling and the fragment
 * switchers the screens use to move between pages in a container.
 */
public abstract class MedBridgeActivity extends AppCompatActivity {
    public final String TAG = g.i0(getClass().getSimpleName());
    public final String tag = TAG;
    public final String logTag = TAG;

    /**
     * Pads the view by the system bars, so content laid out edge to edge stays clear of the status
     * and navigation bars.
     */
    public void setEdgeToEdgePadding(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * A request failed for want of a network: the app's screens tell the user why they could not
     * connect.
     */
    public void processNetworkError() {
        LogInstrumentation.e(TAG, "processNetworkError");
        if (this instanceof HepGoActivity) {
            ((HepGoActivity) this).showNoConnectionDialog();
        }
    }

    public static void slideLeftToFragment(FragmentActivity activity, Fragment fragment, int containerId) {
        showFragment(activity, fragment, containerId, SlideDirection.LEFT);
    }

    public static void slideRightToFragment(FragmentActivity activity, Fragment fragment, int containerId) {
        showFragment(activity, fragment, containerId, SlideDirection.RIGHT);
    }

    public static void switchToFragment(FragmentActivity activity, Fragment fragment, int containerId) {
        showFragment(activity, fragment, containerId, SlideDirection.INPLACE);
    }

    public static void showFragmentSlideLeft(FragmentActivity activity, Fragment fragment, int containerId) {
        showFragment(activity, fragment, containerId, SlideDirection.LEFT);
    }

    public static void showFragmentSlideRight(FragmentActivity activity, Fragment fragment, int containerId) {
        showFragment(activity, fragment, containerId, SlideDirection.RIGHT);
    }

    public static void showFragmentRefresh(FragmentActivity activity, Fragment fragment, int containerId) {
        showFragment(activity, fragment, containerId, SlideDirection.REFRESH);
    }

    /**
     * Replaces the fragment shown in the container. LEFT brings the new fragment in from the end
     * while the old one leaves toward the start; RIGHT is the reverse.
     */
    private static void showFragment(FragmentActivity activity, Fragment fragment, int containerId, SlideDirection direction) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment current = manager.findFragmentById(containerId);
        switch (direction) {
            case LEFT:
                fragment.setEnterTransition(new Slide(Gravity.END));
                if (current != null) {
                    current.setExitTransition(new Slide(Gravity.START));
                }
                break;
            case RIGHT:
                fragment.setEnterTransition(new Slide(Gravity.START));
                if (current != null) {
                    current.setExitTransition(new Slide(Gravity.END));
                }
                break;
            case REFRESH:
                fragment.setEnterTransition(new Fade());
                if (current != null) {
                    current.setExitTransition(new Fade());
                }
                break;
            default:
                fragment.setEnterTransition(null);
                if (current != null) {
                    current.setExitTransition(null);
                }
                break;
        }
        manager.beginTransaction().replace(containerId, fragment).commit();
    }
}
