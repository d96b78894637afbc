/*
 * Shows a program's pathology resources in a ViewPager and reports adherence for them through the
 * network manager. onCreate reads the program, pathology and item ids from the intent, sets up the
 * toolbar and a ResourcePagerAdapter, and moves to the adapter's start position. Whenever a page
 * settles, onPageScrolled saves adherence for the previously recorded page if it had a video. It
 * then points hasVideo and mbId at the settled page, resets progress and completion, and saves
 * again. saveAdherence also runs on pause, and it skips when an id is zero or the episode is
 * archived.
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.data.Pathology;
import com.telvetro.hep.go.data.PathologyCompletion;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.List;

@Instrumented
@SuppressWarnings("deprecation")
public class PathologyActivity extends HepGoObserverActivity implements ViewPager.OnPageChangeListener {
    public Menu menu;
    public ViewPager pager;
    public ResourcePagerAdapter contentAdapter;
    public ProgramManager programManager;

    public static final String pathologyIdKey = PathologyActivity.class.getName() + "PATHOLOGY_ID_KEY";
    public static final String programIdKey = PathologyActivity.class.getName() + "PROGRAM_ID_KEY";
    public static final String mbIdKey = PathologyActivity.class.getName() + "MB_ID_KEY";

    /**
     * -1 marks a missing intent extra, and a zero programId or mbId makes saveAdherence skip. mbId
     * is replaced by the current page's pathology id each time a page settles.
     */
    public long programId, pathologyId, mbId;
    /**
     * hasVideo, completed and videoProgress describe the page that was recorded last.
     * onPageScrolled resets the last two to false and 0 for each settled page.
     */
    public boolean hasVideo;
    public boolean completed;
    public long videoProgress;

    /**
     * A video page sends its progress and completion flag, and any other page sends only the
     * program and item ids. For example, with programId 5 and mbId 0, which comes from an
     * out-of-range page, nothing is sent.
     */
    public final void saveAdherence() {
        if(mbId == 0 || programId == 0 || programManager.isEpisodeArchived()) {
            // episode archived or pathology details missing: don't log
            LogInstrumentation.w(TAG,"episode archived or lost PE details, don't log adherence");
            return;
        }
        PathologyCompletion completion;
        if(hasVideo) {
            completion = new PathologyCompletion(programId, mbId, videoProgress, completed);
            LogInstrumentation.d(TAG,"saving pathology adherence for VIDEO now:" + videoProgress + " completed:" + completed);
        } else {
            completion = new PathologyCompletion(programId, mbId);
            LogInstrumentation.d(TAG,"saving pathology adherence for FILE now");
        }
        HepApplication.networkManager.savePathology(completion);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // An offset of 0 means a page sits fully in place. This callback can report that more than
        // once for the same page, and each report saves adherence again.
        if(positionOffset == 0) {
            // hasVideo still describes the previously recorded page, so that page is saved before
            // the fields move on.
            if(hasVideo) {
                // leaving a video page, so this is a good time to record adherence
                saveAdherence();
            }
            // a page has a video when its pathology has a token
            List pathologies = contentAdapter.items;
            boolean video;
            // An index past the adapter's items falls back to no video and id 0, and id 0 then
            // makes saveAdherence skip.
            if (position < pathologies.size()) {
                String token = ((Pathology) pathologies.get(position)).getToken();
                // A null or empty token marks a file resource, which saveAdherence sends without
                // progress.
                video = token != null && token.length() > 0;
            } else {
                LogInstrumentation.e(((PathologyActivity) contentAdapter.host).TAG,
                        "hasVideo: programmer error, index outside of pathology array");
                video = false;
            }
            hasVideo = video;
            List pagePathologies = contentAdapter.items;
            long id;
            if (position < pagePathologies.size()) {
                id = ((Pathology) pagePathologies.get(position)).getId();
            } else {
                LogInstrumentation.e(((PathologyActivity) contentAdapter.host).TAG,
                        "getPathologyId: programmer error, index outside of pathology array");
                id = 0L;
            }
            mbId = id;
            // The progress values belong to the page just left, so they are cleared before the new
            // page is saved.
            completed = false;
            videoProgress = 0;
            // save adherence for the next item regardless
            saveAdherence();
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // stop the video if / when the user swipes to the next page
        NotificationManager2.notifyListeners(AppEvent.STOP_VIDEO_PLAYER);
        // update nav buttons
        updateNavButtons();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // not used
    }

    /**
     * Uses the same icon rules as the exercise pager: item 0 dims on the first page and item 1 on
     * the last. With 2 pages, page 1 is not below 2 - 1, so next is dimmed.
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
        // programId is only read here; only a missing mbId or pathologyId shows the error toast
        // and calls finish().
        programId = intent.getLongExtra(programIdKey, -1);
        mbId = intent.getLongExtra(mbIdKey, -1);
        if (mbId == -1) {
            Toast.makeText(getApplicationContext(), R.string.error_exercise_could_not_be_loaded, Toast.LENGTH_LONG).show();
            finish();
        }
        pathologyId = intent.getLongExtra(pathologyIdKey, -1);
        if (pathologyId == -1) {
            Toast.makeText(getApplicationContext(), R.string.error_exercise_could_not_be_loaded, Toast.LENGTH_LONG).show();
            finish();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MBSimpleDialogTheme);
        builder.setPositiveButton(android.R.string.ok, new DialogClickListener(0));
        builder.create();

        // set up toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        TextView titleView = myToolbar.findViewById(R.id.title);
        titleView.setText(HepApplication.getResourceString(R.string.label_resources));
        myToolbar.findViewById(R.id.title).setVisibility(View.VISIBLE);
        myToolbar.setTitle("");
        myToolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        setSupportActionBar(myToolbar);

        // set up back-button in toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setElevation(10.0F);
        }
        // set up and attach the viewpager
        pager = findViewById(R.id.pager);
        programManager = ProgramManager.getInstance(this);
        contentAdapter = new ResourcePagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(contentAdapter);
        pager.addOnPageChangeListener(this);
        // This screen always jumps to startPosition; the exercise screen skips the jump in
        // single-item mode.
        pager.setCurrentItem(contentAdapter.startPosition);
        updateNavButtons();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details, menu);
        this.menu = menu;
        updateNavButtons();
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Records the current page when the screen leaves the foreground, using whatever progress
        // values the fields hold at that moment.
        saveAdherence();
    }

    @Override
    public final void onResume() {
        super.onResume();
        checkForLaunchByPN();
    }

    public void onNextClick(MenuItem item) {
        // ViewPager clamps the index, so on the last page this leaves the pager where it is.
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
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
