/*
 * Sets up the to-do settings screen. It applies the theme, turns on the Up arrow and, on first
 * creation only, adds the settings fragment under a fixed tag. Up is handled as Back. The pro
 * mark's click is looked up through the same tag and passed to that fragment.
 */
package com.priralor.android.todo.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

/**
 * To-do settings: hosts ToDoPreferenceFragment, which reads this activity's intent extra
 * "action" (ToDoPreferenceFragment.EXTRA_ACTION).
 */
public class ToDoPreferenceActivity extends EpimActivity {
    /**
     * Used both when the fragment is added and when it is looked up. If the two differ, the lookup
     * returns null and the pro click is silently dropped.
     */
    private static final String FRAGMENT_TAG = "ToDoPreferenceFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that every view inflated afterwards uses it.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_todo_pref);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.td_pref_container, new ToDoPreferenceFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The pro mark's click (android:onClick of pro_widget_prefs). */
    public void onProClick(View view) {
        ToDoPreferenceFragment fragment = (ToDoPreferenceFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onProClick(view);
        }
    }
}
