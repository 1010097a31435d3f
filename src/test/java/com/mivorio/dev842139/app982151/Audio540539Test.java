/*
 * Aims the AudioPageTest checks at Audio540539, giving the base its class and its track arrays.
 * Row 2 holds the live stream, the list is not expandable, and album, artist and year are set for
 * sharing.
 */
package com.mivorio.dev842139.app982151;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio540539Test extends AudioPageTest {

    @Override
    Class<? extends MivorioActivity> pageClass() {
        return Audio540539.class;
    }

    @Override
    int titlesArray() {
        return R.array.Audio540539_track_titles;
    }

    @Override
    int typesArray() {
        return R.array.Audio540539_track_types;
    }

    @Override
    int liveStreamRow() {
        return 2;
    }

    @Override
    boolean expandable() {
        return false;
    }

    @Override
    void setShareFields(AudioItem item) {
        item.album = "A";
        item.artist = "B";
        item.year = "C";
    }
}
