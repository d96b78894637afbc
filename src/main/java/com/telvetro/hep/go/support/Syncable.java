/*
 * Reports its last sync time and accepts a replacement list of items.
 */
package com.telvetro.hep.go.support;

import java.util.List;

public interface Syncable {
    long getLastSyncTime();
    void setItems(List items);
}
