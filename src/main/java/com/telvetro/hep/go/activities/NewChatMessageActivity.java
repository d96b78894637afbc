/*
 * Lets the user pick what a new chat thread is about: a direct message, or one of the program's
 * exercises when the program has any. Both choices open ChatMessagesActivity with a program
 * exercise id and a name as string-keyed extras. A direct message uses -2 and its title string,
 * and an exercise uses the list row id and an empty name. The exercise list is backed by a
 * NewMessageAdapter that receives this activity and the ProgramManager through public fields. With
 * no exercises, the list and its heading are hidden.
 */
package com.telvetro.hep.go.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.adapters.NewMessageAdapter;
import com.telvetro.hep.go.data.ProgramManager;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Lets the user start a new thread.
 */
@Instrumented
@SuppressWarnings("deprecation")
public class NewChatMessageActivity extends HepGoObserverActivity {

    public static final int defaultIndex = 0;

    public Toolbar toolbar;
    public NewMessageAdapter exerciseAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        setEdgeToEdgePadding(findViewById(R.id.content_root));
        ProgramManager pm = ProgramManager.getInstance(this);

        ListView gv = findViewById(R.id.exercises_gridview);
        // With zero exercises, exerciseAdapter stays null and no click listener is set.
        if (pm.getTotalExerciseCount() > 0) {
            LogInstrumentation.d(TAG, "have exercises - show list of exercises to msg about");
            exerciseAdapter = new NewMessageAdapter();
            // Both fields are set before setAdapter so the adapter already has them when the list
            // first asks it for rows.
            exerciseAdapter.activity = this;
            exerciseAdapter.programManager = pm;
            getString(R.string.label_direct_message);
            gv.setAdapter(exerciseAdapter);
            // The row index is ignored. The row id that the adapter reports for the tapped row is
            // passed on as the program exercise id.
            gv.setOnItemClickListener((adapterView, view, index, id) -> selectedExercise(id));
        } else {
            // do not show anything related to starting a direct message via link from exercises.
            LogInstrumentation.d(TAG, "no exercises - hide heading");
            findViewById(R.id.new_exercise_message_label).setVisibility(View.GONE);
            gv.setVisibility(View.GONE);
        }


        // tint the direct message image with the program color
        CircleImageView dmImage = findViewById(R.id.new_direct_message_image);
        // The direct message avatar is tinted with the program's brand primary color.
        dmImage.setColorFilter(pm.getBrandPrimaryColor());

        // set up toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = toolbar.findViewById(R.id.title);
        titleView.setText(HepApplication.getResourceString(R.string.title_new_message));
        toolbar.setTitle("");
        toolbar.findViewById(R.id.title).setVisibility(View.VISIBLE);
        // With the toolbar set as the action bar, a tap on this clear icon arrives as
        // android.R.id.home and is handled as back below.
        toolbar.setNavigationIcon(R.drawable.ic_clear);
        toolbar.setNavigationContentDescription(R.string.ada_close);
        setSupportActionBar(toolbar);
        findViewById(R.id.logo).setVisibility(View.GONE);
    }

    public void onNewDirectMessage(View target) {
        Intent intent = new Intent(this, ChatMessagesActivity.class);
        // the direct message thread uses program exercise id -2
        LogInstrumentation.d(TAG, "opening direct msg thread:");
        // The -2 is a long literal because ChatMessagesActivity reads this key as a long, and
        // selectedExercise puts a long under the same key.
        intent.putExtra("ChatMessagesActivity_PROGRAM_EXERCISE_ID_KEY", -2L);
        intent.putExtra("ChatMessagesActivity_EXERCISE_NAME_KEY", getString(R.string.title_direct_message));
        startActivity(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Any other item is reported as unhandled without passing it to the superclass.
                return false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        checkForLaunchByPN();
    }

    /**
     * A list item was selected. Open the message thread for that exercise.
     * @param programExerciseId the program exercise to message about
     */
    private void selectedExercise(long programExerciseId) {
        Intent intent = new Intent(this, ChatMessagesActivity.class);
        LogInstrumentation.d(TAG, "opening threadid:" + programExerciseId);
        intent.putExtra("ChatMessagesActivity_PROGRAM_EXERCISE_ID_KEY", programExerciseId);
        String exerciseName = ""; // for now, don't show name of exercise for threaded msg
        intent.putExtra("ChatMessagesActivity_EXERCISE_NAME_KEY", exerciseName);
        startActivity(intent);
    }
}
