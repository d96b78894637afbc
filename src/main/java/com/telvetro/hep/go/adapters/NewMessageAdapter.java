/*
 * List adapter that shows one row per program exercise, each with its image loaded through Picasso
 * into a circular view and its name. The count, ids and rows all come from programManager and
 * activity. No constructor sets those fields, so they must be assigned before the list asks for
 * data. getItem returns null, so callers identify rows by getItemId.
 */
package com.telvetro.hep.go.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.dynamite.g;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.NewChatMessageActivity;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.ProgramManager;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public final class NewMessageAdapter extends BaseAdapter
{
  public static final String TAG = g.i0(NewMessageAdapter.class.getSimpleName());
  public ProgramManager programManager;
  public NewChatMessageActivity activity;

  @Override
  public final int getCount()
  {
    return programManager.getTotalExerciseCount();
  }

  @Override
  public final Object getItem(int position)
  {
    return null;
  }

  @Override
  public final long getItemId(int position)
  {
    // The activity opens the thread of this id, so it is the exercise's program exercise id.
    return ((Exercise) programManager.getAllExercises().get(position)).program_exercise_id;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view;
    if (convertView == null) {
      // A recycled row is reused as it is; only a new row is inflated, and it is inflated without
      // a parent.
      view = (inflater).inflate(R.layout.item_new_message, null);
    } else {
      view = convertView;
    }

    CircleImageView imgMBResource = view.findViewById(R.id.new_message_image);
    TextView txtMBResourceTitle = view.findViewById(R.id.new_message_label);
    Exercise exercise = null;
    // Example: with 5 exercises, position 5 exceeds 4, so the error is logged and the row keeps
    // whatever image and title it showed before.
    if (position > programManager.getTotalExerciseCount() - 1)
    {
      String errStr = "programmer error, exercise not found";
      LogInstrumentation.e(TAG, errStr);
    }
    else
    {
      exercise = (Exercise) programManager.getAllExercises().get(position);
    }

    if (exercise != null)
    {
      imgMBResource.setVisibility(View.VISIBLE);
      Picasso.get().load(exercise.image_file).into(imgMBResource);
      txtMBResourceTitle.setText(exercise.name);
    }
    else
    {
      LogInstrumentation.e(TAG, "error getting exercise");
    }

    return view;
  }
}
