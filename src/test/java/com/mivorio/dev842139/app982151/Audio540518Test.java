/*
 * Runs the AudioPageTest checks for Audio540518, whose list is expandable and whose live stream is
 * row 2. Unlike most pages, its share hook fills author, publication date and duration rather than
 * artist, album and year.
 */
package com.mivorio.dev842139.app982151;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio540518Test extends AudioPageTest {

    @Override
    Class<? extends MivorioActivity> pageClass() {
        return Audio540518.class;
    }

    @Override
    int titlesArray() {
        return R.array.Audio540518_track_titles;
    }

    @Override
    int typesArray() {
        return R.array.Audio540518_track_types;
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
        item.author = "A";
        item.pubDate = "B";
        item.duration = "C";
    }
}
