/*
 * Runs a net promoter score survey. The user picks a rating from 0 to 10, may type a comment of up
 * to 500 characters, and then taps Done to post the result. onCreate builds the toolbar and views
 * and asks the network manager for the survey metrics through an ActivityResponseCallback. A
 * rating tap enables Done only after metrics has been set. onDoneNps builds an NpsSurveyPostData
 * from the metrics list, selectedRating and the comment text, submits it and finishes.
 * setListViewHeightBasedOnChildren grows the metrics list to the total height of its rows.
 */
package com.telvetro.hep.go.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.telvetro.core.etc.NameInputFilter;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.model.NpsMetrics;
import com.telvetro.hep.go.model.NpsSurveyPostData;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/**
 * Net promoter score survey screen.
 */
@Instrumented
@SuppressWarnings("deprecation")
public class NpsActivity extends HepGoObserverActivity {
    public Button doneButton;
    public TextView introMessage, metricsHeading, characterCount;
    public ListView metricsList;
    public NestedScrollView scrollView;
    public EditText commentsBox;
    public NpsMetrics metrics;
    /**
     * -1 means no rating button has been tapped yet.
     */
    public int selectedRating = -1;
    public Toolbar toolbar;


    /**
     * Ratings 0 to 10 map to buttons whose ids are looked up by the name nps_rating_ plus the
     * number. All eleven buttons are walked. The tapped one is selected with white text and its
     * number is stored, so tapping nps_rating_7 sets selectedRating to 7. The others are
     * deselected with dark text, so only one button stays highlighted.
     */
    public void onClickRating(View target) {
        LogInstrumentation.d(TAG, "got click rating");
        // onDoneNps reads metrics.getMetricsList(), so Done is enabled only after metrics has
        // arrived; a tap before then leaves the button as it was.
        if (metrics != null) doneButton.setEnabled(true);
        for(int i=0; i<=10; i++) {
            int rid = getResources().getIdentifier("nps_rating_" + i, "id", getPackageName());
            Button button = findViewById(rid);
            if (target.equals(button)) {
                button.setSelected(true);
                button.setTextColor(ContextCompat.getColor(this, R.color.colorButtonWhite));
                selectedRating = i;
                LogInstrumentation.d(TAG, "changing rating to " + selectedRating);
            } else {
                button.setSelected(false);
                button.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark54));
            }
        }
    }

    public void onDoneNps(View target) {
        LogInstrumentation.d(TAG,"got done button press");
        // The comment may be empty. The rating is whatever the last tap stored.
        NpsSurveyPostData npsSurveyPostData = NpsSurveyPostData.createFromMetrics(metrics.getMetricsList(), selectedRating, commentsBox.getText().toString());
        HepApplication.networkManager.submitNps(npsSurveyPostData);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nps);
        setEdgeToEdgePadding(findViewById(R.id.content_root));

        // set up toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = toolbar.findViewById(R.id.title);
        titleView.setText(HepApplication.getResourceString(R.string.title_nps));
        toolbar.setTitle("");
        toolbar.findViewById(R.id.title).setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.drawable.ic_clear);
        toolbar.setNavigationContentDescription(R.string.ada_close);
        setSupportActionBar(toolbar);
        findViewById(R.id.logo).setVisibility(View.GONE);

        doneButton = findViewById(R.id.nps_button_done);

        introMessage = findViewById(R.id.nps_intro_message);
        // The provider name in the intro text is filled from the default provider title string.
        introMessage.setText(getString(R.string.nps_title_recommend, getString(R.string.nps_default_provider_title)));

        metricsList = findViewById(R.id.nps_metrics_listview);

        metricsHeading = findViewById(R.id.nps_metrics_heading);
        scrollView = findViewById(R.id.nps_scrollview);

        characterCount = findViewById(R.id.nps_character_count);
        // The counter starts at the full 500 characters, the same limit the length filter sets
        // below.
        characterCount.setText(getString(R.string.nps_comment_chars_left, 500));
        commentsBox = findViewById(R.id.nps_comments_box);

        NameInputFilter inputFilter = new NameInputFilter();
        commentsBox.setFilters(new InputFilter[]{inputFilter});
        final InputFilter[] FilterArray = new InputFilter[1];
        // The LengthFilter stops input at 500 characters, which keeps the counter from going below
        // zero.
        FilterArray[0] = new InputFilter.LengthFilter(500);
        commentsBox.setFilters(FilterArray);
        // this is to let the user interact with the commentsBox
        commentsBox.setOnClickListener(v -> scrollView.requestDisallowInterceptTouchEvent(false));
        commentsBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The remaining count is recomputed from the whole text after each edit. For
                // example, 120 typed characters show 380 left.
                int numChars = 500 - s.length();
                String charactersLeft = getString(R.string.nps_comment_chars_left, numChars);
                characterCount.setText(charactersLeft);
            }
        });

        ProgramManager.getInstance(this);
        // load metrics: ActivityResponseCallback type 3 stores them and fills the list on the UI
        // thread (androidx.appcompat.app.k0 kinds 26, and 25 on failure)
        HepApplication.networkManager.getNpsMetrics(new ActivityResponseCallback(this, 3));

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close icon set as the navigation icon arrives as android.R.id.home and
                // finishes the screen without submitting anything.
                LogInstrumentation.d(TAG,"got eXit button press");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sizes the list view so that all of its rows are shown.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // get listview height
        int totalHeight = 0;
        // Each row is built through the adapter with no recycled view and measured with a zero
        // spec, which means UNSPECIFIED, so it takes its natural height; the heights are then
        // summed.
        for (int i = 0; i < metricsList.getCount(); i++) {
            View listItem = metricsList.getAdapter().getView(i, null, metricsList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // fix height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider is added between each pair of rows. For example, 4 rows of 100px with 2px
        // dividers give 400 + 2 * 3 = 406.
        params.height = totalHeight + (metricsList.getDividerHeight() * (metricsList.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
