/*
 * Fills a ListView from one string-array resource. On a tap it starts the activity whose class
 * name sits at the same index in a second array. As a top-level page it shows a toolbar with no Up
 * arrow and has no parents.
 */
package com.mivorio.dev842139.app982151;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's pages by their titles and opens the one tapped.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.home_list);
        // The titles array and home_page_classes must keep the same length and order, since the
        // tapped position indexes both.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_page_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName uses this context's package, so each entry must be a full class name of an
        // activity in this app. A position past the end of the classes array throws.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_page_classes)[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // False, together with the empty parent list below, keeps the Up arrow hidden.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
