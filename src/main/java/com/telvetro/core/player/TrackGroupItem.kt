/*
 * Pairs the Tracks group at groupIndex with a track index.
 */
package com.telvetro.core.player

import androidx.media3.common.Tracks

class TrackGroupItem(
    tracks: Tracks,
    groupIndex: Int,
    val index: Int
) {
    val group: Tracks.Group = tracks.groups[groupIndex]
}
