/*
 * Drives every page's setup from onCreate through abstract hooks. The subclass supplies its
 * layout, says whether it has a toolbar and an Up arrow, and lists candidate parent class names.
 * onPostCreate then reports the toolbar colour to onToolbarSwatchReady. The Up button walks the
 * parent list with findParentClass, starts the first class that loads and finishes the current
 * page.
 */
package com.mivorio.dev842139.app982151;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout, puts its Toolbar up as the action bar and takes
 * Up to the first parent class that exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a page has a parent to go Up to. */
    public static class NavigationHelper {
        public boolean isReachable(Activity activity, String style) {
            // Casts the activity, so any other kind of activity throws ClassCastException. Returns
            // true as soon as one listed parent class loads.
            return findParentClass(((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * Stays null when the page disables the toolbar; onPostCreate checks for that.
     */
    private Toolbar toolbar;

    /** Sets the page's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the page is created, with the toolbar colour (-1 for none) and -1 for the text colour. */
    protected void onToolbarSwatchReady(int barColor, int bodyTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, since findViewById searches it.
        setContentView();
        if (isToolbarEnabled()) {
            // A page with the toolbar enabled must have a Toolbar with id toolbar in its layout,
            // or getSupportActionBar below returns null.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The page has inflated its own views by now.
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a solid ColorDrawable background yields a colour; any other background, or no
        // toolbar, gives -1.
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        getSupportActionBar().setTitle(stringResId);
    }

    /** Ends a page's onCreateOptionsMenu after it has inflated its own menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(getParentClassNamesArray());
            // With no loadable parent, the page just finishes, uncovering whatever is below it in
            // the task.
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and
                // closes the pages above it, rather than stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Runs even after starting the parent, so this page leaves the stack either way.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static Class<?> findParentClass(String[] classNames) {
        for (String className : classNames) {
            try {
                // Returns at the first name that loads, so the array is in order of preference; an
                // empty array gives null.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Try the next one.
            }
        }
        return null;
    }
}
