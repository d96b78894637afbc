/*
 * Plain holder of one session's summary: label, time, notes, counts and a pain flag.
 */
package com.telvetro.hep.go.support;

public final class SessionStats {

    public String label = "";
    public long timestamp;
    public String notes = "";
    public int totalCount;
    public int skippedCount;
    public boolean hasPain;
    public int painCount;
}
