/*
 * Minimal handle for a dialog: its id, plus show, cancel and dismiss.
 */
package com.telvetro.hep.go.support;

public interface DialogHandle {
	int getId();
	void show();
	void cancel();
	void dismiss();
}
