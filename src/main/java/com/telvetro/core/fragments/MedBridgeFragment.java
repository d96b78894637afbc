package com.telvetro.core.fragments;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamite.g;

/**
 * Base of the app's fragments: a log tag named after the fragment class.
 */
public abstract class MedBridgeFragment extends Fragment {
    public final String TAG = g.i0(getClass().getSimpleName());
}
