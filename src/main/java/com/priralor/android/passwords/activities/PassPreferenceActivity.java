package com.priralor.android.passwords.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;

/**
 * Hosts PassPreferenceFragment, which reads the extra "action" of this activity's intent. The
 * fragment asks for the master password itself where it needs it.
 */
public class PassPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getNoActionBarThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockable);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_lockable_container, new PassPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
