package com.telvetro.hep.go.activities;

/**
 * Marker interface.
 */
public interface ActivityListenerMarker { }
