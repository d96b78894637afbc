/*
 * Feeds a fragment pager with ResourceFragment pages, built from the program's exercises or its
 * pathologies depending on which constructor ran. Each constructor sets pagerType, loads its list
 * from the activity's programManager, and finds the start page whose id matches the activity's
 * current id. getItem creates each fragment lazily with its id arguments and keeps it in
 * fragmentCache, so a position returns the same instance. getCount shows one page when the
 * exercise activity is in single-item mode.
 */
package com.telvetro.hep.go.activities;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.Pathology;
import com.telvetro.hep.go.fragments.ResourceFragment;

import java.util.List;

public final class ResourcePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
{
  /**
   * 0 for the exercise pager and 1 for the pathology pager; getItem and getCount branch on it and
   * cast host to match.
   */
  public final int pagerType;
  public final SparseArray<ResourceFragment> fragmentCache;
  public final List<?> items;
  /**
   * Index of the page whose id matches the activity's current id; it stays 0 when nothing matches
   * or the list is empty.
   */
  public int startPosition;
  public final HepGoObserverActivity host;

  public ResourcePagerAdapter(ExerciseDetailActivity activity, FragmentManager fragmentManager)
  {
    super(fragmentManager, 0);
    pagerType = 0;
    host = activity;
    startPosition = 0;
    fragmentCache = new SparseArray<>();
    items = activity.programManager.getAllExercises();
    for (int i = 0; i < items.size(); i++)
    {
      // Example: if mbId equals the program_exercise_id of the third exercise, startPosition
      // becomes 2 and the search stops at this first match.
      if (activity.mbId == ((Exercise) items.get(i)).program_exercise_id)
      {
        startPosition = i;
        break;
      }
    }
  }

  public ResourcePagerAdapter(PathologyActivity activity, FragmentManager fragmentManager)
  {
    super(fragmentManager, 0);
    pagerType = 1;
    host = activity;
    startPosition = 0;
    fragmentCache = new SparseArray<>();
    items = activity.programManager.getPathologies();
    for (int i = 0; i < items.size(); i++)
    {
      if (activity.pathologyId == ((Pathology) items.get(i)).getPathology_id())
      {
        startPosition = i;
        break;
      }
    }
  }

  @Override
  public final Fragment getItem(int position)
  {
    ResourceFragment fragment;

    switch (pagerType)
    {
      case 0:
        fragment = fragmentCache.get(position);
        if (fragment == null)
        {
          fragment = new ResourceFragment();
          Bundle args = new Bundle();
          ExerciseDetailActivity exerciseActivity = (ExerciseDetailActivity) host;
          if (exerciseActivity.showOneItem)
          {
            // In single-item mode getCount returns 1, so only position 0 is built, and it shows
            // the activity's own mbId rather than a list entry.
            args.putLong(ResourceFragment.ARG_PROGRAM_EXERCISE_ID, exerciseActivity.mbId);
          }
          else
          {
            args.putLong(ResourceFragment.ARG_PROGRAM_EXERCISE_ID, ((Exercise) items.get(position)).program_exercise_id);
          }
          fragment.setArguments(args);
          fragmentCache.put(position, fragment);
        }
        break;

      default:
        fragment = fragmentCache.get(position);
        if (fragment == null)
        {
          fragment = new ResourceFragment();
          Bundle args = new Bundle();
          args.putLong(ResourceFragment.ARG_PATHOLOGY_ID, ((Pathology) items.get(position)).getPathology_id());
          // Pathology pages also receive the program's access code.
          args.putString(ResourceFragment.ARG_ACCESS_CODE, ((PathologyActivity) host).programManager.getAccessCode());
          fragment.setArguments(args);
          fragmentCache.put(position, fragment);
        }
    }
    return fragment;
  }

  @Override
  public final int getCount()
  {
    switch (pagerType)
    {
      case 0:
        if (((ExerciseDetailActivity) host).showOneItem)
        {
          return 1;
        }
        else
        {
          return items.size();
        }

      default:
        return items.size();
    }
  }
}
