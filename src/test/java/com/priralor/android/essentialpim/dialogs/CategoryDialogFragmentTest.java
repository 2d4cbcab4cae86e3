/*
 * Drives CategoryDialogFragment inside a host activity that records each category it is given. The
 * dialog is shown with a preselected id, and the main looper is idled so that it appears. Then a
 * row is tapped and OK pressed, and the dialog is reopened with the picked id and cancelled. The
 * host's list ends up holding the picked category and then null.
 */
package com.priralor.android.essentialpim.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.models.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The category picker of the to-do, agenda and tag-search screens: it lists the stored categories
 * with the current one checked, and OK hands the picked one to the screen that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryDialogFragmentTest {

    @Before
    public void forgetSingletons() throws Exception {
        AppSingletons.forget();
    }

    /**
     * The fragment reports to this activity through CategoryDialogFragmentListener, and picked
     * keeps each argument it receives in call order, null included.
     */
    public static class HostActivity extends AppCompatActivity
            implements CategoryDialogFragment.CategoryDialogFragmentListener {
        final List<Category> picked = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme, and it must be set before
            // super.onCreate.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCategorySelected(Category category) {
            picked.add(category);
        }
    }

    /**
     * Sets the id that should appear checked, shows the fragment, and idles the main looper so the
     * fragment transaction runs and getDialog returns the shown dialog.
     */
    private static AlertDialog open(HostActivity activity, long selectedId) {
        CategoryDialogFragment fragment = new CategoryDialogFragment();
        fragment.setSelectedItemId(selectedId);
        fragment.show(activity.getSupportFragmentManager(), "CategoryDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void okGivesTheTappedCategoryAndCancelGivesNone() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        String[] defaults = activity.getResources().getStringArray(R.array.Contacts_Default_Categories);

        // The default categories: None (id 1) first, then the defaults in their stored order.
        AlertDialog dialog = open(activity, 1L);
        ListView list = dialog.getListView();
        // One row for None plus one per default string; for example, four defaults give five rows.
        assertEquals(defaults.length + 1, list.getCount());
        // Id 1 is None, which sits at position 0.
        assertEquals(0, list.getCheckedItemPosition());

        // Position 2 is defaults[1], because None takes position 0.
        shadowOf(list).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the OK click posted to the main looper before picked is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.picked.size());
        assertEquals(defaults[1], activity.picked.get(0).getText());

        dialog = open(activity, activity.picked.get(0).getId());
        // Reopening with the picked category's id checks the same row, position 2.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, activity.picked.size());
        // Cancel still calls the listener, passing null.
        assertNull(activity.picked.get(1));
    }
}
