/*
 * Checks the shared pieces the audio pages build on, one test each: the time text, the half-second
 * blinker on the main looper, theme-derived control colours, the default player type, and that the
 * audio layouts and menu define every id the pages look up. Everything runs under Robolectric
 * against the application context wrapped in the app's theme. The tests share nothing but that
 * context, so they may run in any order.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCommonTest {

    /**
     * Wrapped in AppTheme so theme attributes such as toolbar_theme and colorPrimary resolve as
     * they would on a themed activity.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void timeFormatterRules() {
        // A negative time shows as zero rather than with a minus sign.
        assertEquals("0:00", TimeFormatter.format(-1));
        // Milliseconds are dropped, not rounded: 5999 ms is 5 s, so "0:05".
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // Below an hour the minutes take no padding: 3599000 ms is 59 min 59 s.
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // From an hour on, minutes and seconds are padded to two digits: 36125000 ms = 36000000
        // (10 h) + 120000 (2 min) + 5000 (5 s).
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }

    @Test
    public void blinkerTicksOnTheMainLooperUntilStopped() {
        final int[] ticks = new int[1];
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start must not add a second schedule; two schedules would make the count 2
        // after 500 ms.
        blinker.start();
        shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Ticks fall every 500 ms from the start, the first at 500.
        assertEquals(1, ticks[0]);
        shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // That is 1500 ms in all, with ticks at 500, 1000 and 1500.
        assertEquals(3, ticks[0]);
        blinker.stop();
        shadowOf(context.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After stop no more ticks arrive, however long the looper runs.
        assertEquals(3, ticks[0]);
    }

    @Test
    public void controlColoursComeFromTheToolbarTheme() {
        int toolbarTheme = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        // An attribute the theme does not set resolves to 0.
        assertEquals(0, ThemeUtils.resolveResourceId(context, R.attr.parentId));

        Context themed = ThemeUtils.getThemedContext(context, toolbarTheme);
        assertEquals(Color.WHITE, ThemeUtils.getControlColor(themed));
        assertNotEquals(Color.WHITE, ThemeUtils.getControlColor(context));
        // The inactive colour is the given colour with its alpha lowered to 0xb3.
        assertEquals(0xb3ffffff, ThemeUtils.getInactiveColor(themed, Color.WHITE));
        assertEquals(ContextCompat.getColor(context, R.color.primary), ThemeUtils.resolveColor(context, R.attr.colorPrimary));
    }

    @Test
    public void playerTypeDefaultsToStream() {
        // With no stored preference, the player type falls back to STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(context));
    }

    @Test
    public void audioLayoutsHoldEveryViewThePagesLookUp() {
        View page = LayoutInflater.from(context).inflate(R.layout.audio_main, null);
        ViewStub stub = (ViewStub) page.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the id the inflated root has in its own layout, so the lookup below finds
        // music_controls only if that layout's root carries that id.
        stub.setInflatedId(View.NO_ID);
        assertNotNull(stub.inflate());
        assertTrue(page.findViewById(R.id.music_controls) instanceof LinearLayout);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(page.findViewById(id) instanceof ImageButton);
        }
        assertTrue(page.findViewById(R.id.seekbar) instanceof SeekBar);
        for (int id : new int[] {R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertTrue(page.findViewById(id) instanceof TextView);
        }
        assertTrue(page.findViewById(R.id.recycler) instanceof RecyclerView);
        assertTrue(page.findViewById(R.id.contentAdLayout) instanceof LinearLayout);

        Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.audio_list_options_menu);
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.share).getIcon());
        for (int id : new int[] {R.id.refresh, R.id.goto_current_track, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
        Menu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        // The shuffle and repeat submenus act as single-choice groups: checking one item unchecks
        // its siblings.
        shuffle.findItem(R.id.shuffle_mode_on).setChecked(true);
        repeat.findItem(R.id.repeat_mode_all).setChecked(true);
        // Checking single after all must leave all unchecked, as the assertion below shows.
        repeat.findItem(R.id.repeat_mode_single).setChecked(true);
        assertTrue(shuffle.findItem(R.id.shuffle_mode_on).isChecked() && !shuffle.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(!repeat.findItem(R.id.repeat_mode_all).isChecked() && !repeat.findItem(R.id.repeat_mode_off).isChecked());

        View info = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        assertTrue(info.findViewById(R.id.title_text) instanceof TextView);
        // The heading and line views need only exist; their types are not checked.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.album_heading, R.id.album_line,
                R.id.year_heading, R.id.year_line, R.id.shoutcast_heading, R.id.shoutcast_line,
                R.id.description_heading, R.id.description_line}) {
            assertNotNull(info.findViewById(id));
        }
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            assertTrue(info.findViewById(id) instanceof TextView);
        }
    }
}
