/*
 * Checks on the host runner that choosing Heel slides under Resources for LITE0002 opens
 * ExerciseDetailActivity on that exercise's page, and that dragging the pager left by 70% of its
 * width moves to the next exercise's page.
 */
package com.telvetro.hep.go.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.telvetro.hep.go.R;
import com.telvetro.hep.go.fragments.TabDriver;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class ExerciseDetailActivityTest {
    @Test
    public void anExerciseOpensOnItsOwnPageAndSwipesToTheNext() throws Exception {
        HomeActivity home = TabDriver.openResources("LITE0002");
        Activity details = TabDriver.openResource(home, R.id.resources_exercises_list, "Heel slides");
        assertEquals(ExerciseDetailActivity.class, details.getClass());
        ViewPager pager = details.findViewById(R.id.pager);
        assertEquals("Heel slides", TabDriver.pageTitle(pager));

        pager.beginFakeDrag();
        // The negative offset drags the content to the left, which moves the pager forward one
        // page.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // Heel slides sits at index 1, so the page after it is index 2.
        TabDriver.waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals("Straight leg raise", TabDriver.pageTitle(pager));
    }
}
