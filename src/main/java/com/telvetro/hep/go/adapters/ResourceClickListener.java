/*
 * Click handler whose type code decides both what the item is and what a click does. Type 0 treats
 * the item as a reminder row holder and forwards a delete to the reminder adapter's
 * onDeleteClickListener. Type 1 treats it as a pathology, and type 2 or any other code treats it
 * as an exercise. For a pathology or exercise, the click clears the updated flag, saves a
 * CachedElement for the current episode, broadcasts RESOURCES_UPDATED and opens the matching
 * detail activity.
 */
package com.telvetro.hep.go.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.hep.go.activities.ExerciseDetailActivity;
import com.telvetro.hep.go.activities.PathologyActivity;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.Pathology;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.data.table.CachedElement;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.NotificationManager2;

public final class ResourceClickListener implements View.OnClickListener
{
  /**
   * Its runtime type must match type, or the casts in onClick throw ClassCastException.
   */
  public final Object item;
  public final RecyclerView.Adapter owner;
  public final int type;

  public ResourceClickListener(RecyclerView.Adapter reminderAdapter, Object holder, int type)
  {
    this.type = type;
    owner = reminderAdapter;
    item = holder;
  }

  @Override
  public final void onClick(View v)
  {
    switch (type)
    {
      case 1:
      {
        Pathology pathology = (Pathology)item;
        pathology.setUpdated(false);
        ExerciseAdapter exerciseAdapter = (ExerciseAdapter)owner;
        long pathologyId = pathology.getPathology_id();
        ProgramManager programManager = exerciseAdapter.programManager;
        long currentEpisode = programManager.getCurrentEpisode();
        Long updatedAt = pathology.getUpdatedAt();
        // Saving the element stores the pathology's updatedAt against the current episode, with
        // isExercise false.
        CachedElement element = new CachedElement();
        element.isExercise = false;
        element.episodeId = currentEpisode;
        element.elementId = pathologyId;
        element.updatedAt = updatedAt;
        element.save();
        NotificationManager2.notifyListeners(AppEvent.RESOURCES_UPDATED);
        Activity activity = exerciseAdapter.activity;
        Intent intent = new Intent(activity, PathologyActivity.class);
        // The detail screen receives the pathology id, the item's own id and the program id.
        intent.putExtra(PathologyActivity.pathologyIdKey, pathology.getPathology_id());
        intent.putExtra(PathologyActivity.mbIdKey, pathology.getId());
        intent.putExtra(PathologyActivity.programIdKey, programManager.getProgramId());
        activity.startActivity(intent);
        break;
      }

      // The position is read on click rather than at bind time, so the delete targets the row's
      // current reminder.
      case 0:
        ((ReminderAdapter)owner).onDeleteClickListener.onItemClick(null, v,
        ((ReminderViewHolder)item).getAdapterPosition(), v.getId());
        break;

      default:
      case 2:
      {
        Exercise exercise = (Exercise)item;
        exercise.setUpdated(false);
        ExerciseAdapter exerciseAdapter = (ExerciseAdapter)owner;
        long exerciseId = exercise.exercise_id;
        long currentEpisode = exerciseAdapter.programManager.getCurrentEpisode();
        long updatedAt = exercise.updatedAt;
        CachedElement element = new CachedElement();
        element.isExercise = true;
        element.episodeId = currentEpisode;
        element.elementId = exerciseId;
        element.updatedAt = updatedAt;
        element.save();
        NotificationManager2.notifyListeners(AppEvent.RESOURCES_UPDATED);
        Intent intent = new Intent(exerciseAdapter.activity, ExerciseDetailActivity.class);
        // Only program_exercise_id is passed, unlike the pathology case, which sends three extras.
        intent.putExtra(ExerciseDetailActivity.mbIdKey, exercise.program_exercise_id);
        exerciseAdapter.activity.startActivity(intent);
      }
    }
  }
}
