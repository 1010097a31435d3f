/*
 * Points the shared AudioPageTest checks at Audio540488 and its own track title and type arrays.
 * Here row 2 is the live stream and the list is expandable, and the share hook fills album, artist
 * and year.
 */
package com.mivorio.dev842139.app982151;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio540488Test extends AudioPageTest {

    @Override
    Class<? extends MivorioActivity> pageClass() {
        return Audio540488.class;
    }

    @Override
    int titlesArray() {
        return R.array.Audio540488_track_titles;
    }

    @Override
    int typesArray() {
        return R.array.Audio540488_track_types;
    }

    @Override
    int liveStreamRow() {
        return 2;
    }

    @Override
    boolean expandable() {
        return true;
    }

    @Override
    void setShareFields(AudioItem item) {
        item.album = "A";
        item.artist = "B";
        item.year = "C";
    }
}
