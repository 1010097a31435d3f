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
public class Audio540512Test extends AudioPageTest {

    @Override
    Class<? extends MivorioActivity> pageClass() {
        return Audio540512.class;
    }

    @Override
    int titlesArray() {
        return R.array.Audio540512_track_titles;
    }

    @Override
    int typesArray() {
        return R.array.Audio540512_track_types;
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
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTrackAsListed() throws Exception {
        open(new Intent(app, pageClass()));
        // the page shares its playlist with the service; its assets are looked for in another folder
        host.audioService.getPlaylist().folder = "Missing";
        AudioItem asset = item(1);
        assertTrue(contextItem(6, 1));
        View dialog = infoDialog();
        assertEquals(asset.title, shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals(asset.description, shown(dialog, R.id.description_text));
    }
}
