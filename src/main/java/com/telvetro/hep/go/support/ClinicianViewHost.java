/*
 * Receives views for a clinician, a shared screen and the clinician thumbnail area.
 */
package com.telvetro.hep.go.support;

import android.view.View;

public interface ClinicianViewHost {
	void addClinician(View view);
	void addSharedScreen(View view);
	void addToClincianThumbnailView(View view);
}
