/*
 * Robolectric tests of the app's start-up and home page. They cover launch counting in the rating
 * library's preferences across two onCreate calls, and foreground and background logging when the
 * home activity is stopped and started again. They also cover the home list and the page it opens,
 * and how AspectRatioImageView derives its height from its width.
 */
package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startStoresInstallDateOnceAndCountsLaunches() throws Exception {
        // The rating library keeps the first application it is given, and the host makes a new
        // one for each test: let it take this test's application.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Setting the static field on a null target clears it, so the next onCreate hands this
        // test's application to the library.
        singleton.set(null, null);
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // Each onCreate counts one launch: the first stores a non-zero install date and a launch
        // count of 1.
        app.onCreate();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A second start keeps the stored install date and only raises the count to 2.
        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void goingToBackgroundAndBackReachesTheVisibilityHook() {
        // setup takes the activity through create, start and resume, so it is in the foreground
        // before the pause and stop move it to the background.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause().stop();
        controller.start().resume();
        StringBuilder seen = new StringBuilder();
        // The messages logged under the tag are joined with spaces in order: one foreground for
        // the first start, background after the stop, and foreground again after the restart.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppVisibilityHandler")) {
            seen.append(item.msg).append(' ');
        }
        assertEquals("foreground background foreground ", seen.toString());
    }

    @Test
    public void homeListsThePagesAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Mivorio", home.getSupportActionBar().getTitle());
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The home list has 14 rows, and the last, at index 13, is "Website".
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("Website", list.getAdapter().getItem(13));

        // Clicking position 2, with id 2, starts the next activity, which the shadow hands back to
        // check its class.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev842139.app982151.Audio540510", started.getComponent().getClassName());
    }

    @Test
    public void aspectRatioImageViewSizesTheHeightFromTheWidth() {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, "1").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ShapeDrawable drawable = new ShapeDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        // The width is exactly 300 and the height at most 1000, so a 200 by 100 drawable gives 300
        // × 100 / 200 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // limited by an ancestor id that no ancestor in the window carries: measured as without it
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, "1")
                .addAttribute(R.attr.parentId, "@id/home_list").addAttribute(R.attr.widthScale, "0.5").build();
        view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(drawable);
        // Making the view the whole content replaces the home layout, so the window no longer
        // holds home_list, and the 0.5 widthScale must leave the height at 150.
        Robolectric.buildActivity(HomeActivity.class).setup().get().setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
