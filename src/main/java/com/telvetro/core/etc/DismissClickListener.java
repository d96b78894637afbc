/*
 * Dialog button listener whose integer mode picks what a click does. Modes 0, 1, 2, 4, 5, 6, 11
 * and unknown values cancel the dialog, and modes 3, 7, 8, 9, 10, 13 and 14 dismiss it. Mode 7
 * first stores a fresh PushNotificationData in HepApplication, mode 8 then clears its conference
 * fields, and mode 12 calls the patient account manager.
 */
package com.telvetro.core.etc;

import android.content.DialogInterface;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.activities.HepGoActivity;
import com.telvetro.hep.go.activities.HepGoObserverActivity;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.activities.ProfileActivity;
import com.telvetro.hep.go.activities.SelectExercisesActivity;
import com.telvetro.hep.go.data.PushNotificationData;

public final class DismissClickListener
  implements DialogInterface.OnClickListener
{
  public final int mode;

  public DismissClickListener(int mode)
  {
    this.mode = mode;
  }

  /**
   * The activity argument is not stored; only the mode is kept.
   */
  public DismissClickListener(ProfileActivity activity, int mode)
  {
    this.mode = mode;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i)
  {
    switch (this.mode) {
    // Cancel also fires the dialog's cancel listener, if one is set, before dismissing; dismiss
    // skips that listener.
    default:
      dialogInterface.cancel();
      return;
    case 0:
      dialogInterface.cancel();
      return;
    case 1:
      dialogInterface.cancel();
      return;
    case 2: {
      int sessionDepth = HepGoActivity.sessionDepth;
      dialogInterface.cancel();
      return;
    }
    case 3: {
      int sessionDepth = HepGoActivity.sessionDepth;
      dialogInterface.dismiss();
      return;
    }
    case 4: {
      int sessionDepth = HepGoActivity.sessionDepth;
      dialogInterface.cancel();
      return;
    }
    case 5: {
      int sessionDepth = HepGoActivity.sessionDepth;
      dialogInterface.cancel();
      return;
    }
    case 6: {
      int sessionDepth = HepGoActivity.sessionDepth;
      dialogInterface.cancel();
      return;
    }
    case 7: {
      int noFlags = HepGoObserverActivity.NO_FLAGS;
      HepApplication.setPushNotificationForPromptToChangeEpisode(new PushNotificationData());
      dialogInterface.dismiss();
      return;
    }
    case 8: {
      int noFlags = HepGoObserverActivity.NO_FLAGS;
      dialogInterface.dismiss();
      HepApplication.clearConferenceFields();
      return;
    }
    case 9: {
      String selectedIdKey = HomeActivity.SELECTED_ID_KEY;
      dialogInterface.dismiss();
      return;
    }
    case 10: {
      String selectedIdKey = HomeActivity.SELECTED_ID_KEY;
      dialogInterface.dismiss();
      return;
    }
    case 11: {
      String profileTag = ProfileActivity.TAG;
      dialogInterface.cancel();
      return;
    }
    // Unlike every other mode, this one neither cancels nor dismisses the dialog.
    case 12: {
      String profileTag = ProfileActivity.TAG;
      HepApplication.patientAccountManager.onProfileDialogConfirmed();
      return;
    }
    case 13: {
      int selectionNone = SelectExercisesActivity.SELECTION_NONE;
      dialogInterface.dismiss(); return;
    }
    // Mode 14 has no body and falls out of the switch to the dismiss below.
    case 14:
    }dialogInterface.dismiss();
  }
}
