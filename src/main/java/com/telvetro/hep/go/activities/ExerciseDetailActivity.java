/*
 * Shows a program's exercises as swipeable pages in a ViewPager filled by a ResourcePagerAdapter,
 * with previous and next items in the toolbar menu. onCreate reads the exercise id and a
 * single-item flag from the launching intent, builds the toolbar and pager, and jumps to the
 * adapter's start position unless only one item is shown. A page change broadcasts a stop-video
 * event and refreshes the nav icons. updateNavButtons is called from onCreate, onCreateOptionsMenu
 * and onPageSelected, and does nothing until the menu exists, which happens only when the menu is
 * inflated in multi-item mode.
 */
package com.telvetro.hep.go.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Shows the program's exercises in a pager.
 */
@Instrumented
@SuppressWarnings("deprecation")
public class ExerciseDetailActivity extends HepGoObserverActivity implements ViewPager.OnPageChangeListener {
    /**
     * Extra keys are prefixed with the full class name so they stay distinct from extras used by
     * other screens; both keys are read in onCreate.
     */
    public static final String mbIdKey = ExerciseDetailActivity.class.getName() + "MB_ID_KEY";
    public static final String showOneItemKey = ExerciseDetailActivity.class.getName() + "SHOW_ONE_ITEM";
    /**
     * Taken from the intent; -1 is the default when the extra is absent and is treated as a load
     * failure.
     */
    public long mbId;
    /**
     * When true the options menu is not inflated, so menu stays null and the nav icons are never
     * updated.
     */
    public boolean showOneItem = false;
    public ViewPager pager;
    /**
     * Assigned only in onCreateOptionsMenu; while it is null, updateNavButtons returns at once.
     */
    public Menu menu;
    public ProgramManager programManager;

    /**
     * Menu item 0 is treated as previous and item 1 as next, and each gets the dim black26 icon at
     * its own end of the pager. With 3 pages: page 0 dims previous, page 1 enables both, and page
     * 2 is not below 3 - 1, so it dims next.
     */
    public final void updateNavButtons() {
        if (menu == null) return;
        if (pager.getCurrentItem() == 0) {
            menu.getItem(0).setIcon(R.drawable.ic_skip_previous_black26);
            androidx.media3.common.audio.g.K(menu.getItem(0), getString(R.string.ada_previous_button_disabled));
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_skip_previous_black87);
            androidx.media3.common.audio.g.K(menu.getItem(0), getString(R.string.ada_previous_button));
        }
        if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            menu.getItem(1).setIcon(R.drawable.ic_skip_next_black87);
            androidx.media3.common.audio.g.K(menu.getItem(1), getString(R.string.ada_next_button));
        } else {
            menu.getItem(1).setIcon(R.drawable.ic_skip_next_black26);
            androidx.media3.common.audio.g.K(menu.getItem(1), getString(R.string.ada_next_button_disabled));
        }
    }

    // Lifecycle methods

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out);
        setContentView(R.layout.activity_exercise_details);
        setEdgeToEdgePadding(findViewById(R.id.content_root));

        // grab exercise id out of the intent
        Intent intent = getIntent();
        // A missing id shows a toast and calls finish().
        mbId = intent.getLongExtra(mbIdKey, -1);
        if (mbId == -1) {
            Toast.makeText(getApplicationContext(), R.string.error_exercise_could_not_be_loaded, Toast.LENGTH_LONG).show();
            finish();
        }

        // Defaults to false, which gives the full pager with nav buttons.
        showOneItem = intent.getBooleanExtra(showOneItemKey, false);

        // set up toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        TextView titleView = myToolbar.findViewById(R.id.title);
        titleView.setText(HepApplication.getResourceString(R.string.label_exercises_camel));
        myToolbar.findViewById(R.id.title).setVisibility(View.VISIBLE);
        // The empty title, together with setDisplayShowTitleEnabled(false) below, leaves the
        // custom title view as the only text in the toolbar.
        myToolbar.setTitle("");
        myToolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        setSupportActionBar(myToolbar);

        // set up back-button in toolbar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null. The up arrow it enables arrives as
        // android.R.id.home and is handled as back in onOptionsItemSelected.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
        }

        // set up and attach the viewpager
        pager = findViewById(R.id.pager);
        programManager = ProgramManager.getInstance(this);

        // The adapter gets this activity as its host and supplies the pages and startPosition;
        // updateNavButtons reads its page count through pager.getAdapter().
        ResourcePagerAdapter pagerAdapter = new ResourcePagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Registered before setCurrentItem so that a jump to a nonzero start position reports
        // onPageSelected, as later swipes do.
        pager.addOnPageChangeListener(this);

        // if we're not looking at a specific one, choose the next one in line to do.
        if (!showOneItem) pager.setCurrentItem(pagerAdapter.startPosition);

        // Called directly because a start position of 0 is no page change. The menu is usually not
        // created yet, so this returns early and onCreateOptionsMenu repeats the call.
        updateNavButtons();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Both branches return true, but only the multi-item branch inflates items and stores the
        // menu for updateNavButtons.
        if (!showOneItem) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.details, menu);
            this.menu = menu;
            updateNavButtons();
            return true;
        } else {
            // show one item? no nav
            return true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        checkForLaunchByPN();
    }

    @Override
    public final void onPageSelected(int position) {
        // stop the video if / when the user swipes to the next page
        NotificationManager2.notifyListeners(AppEvent.STOP_VIDEO_PLAYER);
        // update nav buttons
        updateNavButtons();
    }

    public void onNextClick(MenuItem item) {
        // ViewPager clamps the index to its last page, so on the last page this leaves the pager
        // where it is.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void onPrevClick(MenuItem item) {
        // Guards page 0 so the index never goes to -1.
        if (pager.getCurrentItem() == 0) return;
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves exactly like the system back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not used
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // not used
    }
}
