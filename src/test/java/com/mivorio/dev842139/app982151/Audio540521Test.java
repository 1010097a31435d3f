package com.mivorio.dev842139.app982151;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio540521Test extends AudioPageTest {

    @Override
    Class<? extends MivorioActivity> pageClass() {
        return Audio540521.class;
    }

    @Override
    int titlesArray() {
        return R.array.Audio540521_track_titles;
    }

    @Override
    int typesArray() {
        return R.array.Audio540521_track_types;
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
        item.artist = "A";
        item.album = "B";
        item.year = "C";
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnText() throws Exception {
        open(new Intent(app, pageClass()));
        AudioItem asset = item(0);
        // the page's playlist, which the service was handed on connecting, names a missing folder
        host.audioService.getPlaylist().folder = "Missing";
        assertTrue(contextItem(6, 0));
        View dialog = infoDialog();
        assertEquals(asset.title, shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals(asset.description, shown(dialog, R.id.description_text));
    }
}
