/*
 * Shows a list of this app's activities, named by the class names in a string array and labelled
 * by each activity's manifest label, and starts the chosen one.
 */
package com.ValraDex.SurahYusuf;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens of R.array.activity_000_classes by their labels.
 */
public class MainActivity extends ListActivity {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classNames.length];
        PackageManager pm = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                // Each entry is a class name relative to the package; an entry with no matching
                // activity keeps its raw name as label instead of failing the screen.
                labels[i] = pm.getActivityInfo(new ComponentName(getPackageName(), getPackageName() + "." + classNames[i]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                labels[i] = classNames[i];
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // labels and classNames share indexes, so the clicked position picks the matching class.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
