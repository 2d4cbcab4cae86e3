/*
 * Supplies the two tabs of the passwords screen, a password list and a group list, as fragments
 * with icon-only titles. The page count comes from the icon array. Pages are built on demand in
 * getItem and recorded in a sparse array between instantiateItem and destroyItem, so callers can
 * reach a live page by position. getItemPosition also asks each page to refresh itself through the
 * Updateable interface.
 */
package com.priralor.android.passwords.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.fragments.GroupsListFragment;
import com.priralor.android.passwords.fragments.PasswordsListFragment;

public class PasswordsFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The array length sets the page count, so index 0 is the list tab and 1 the groups tab;
     * getItem must follow the same order.
     */
    private static final int[] ICON_RES_IDS = {
            R.drawable.passwords_tab_list_icon,
            R.drawable.passwords_tab_groups_icon
    };

    private SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private Context context;

    public PasswordsFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(final int position) {
        if (position == 0) {
            return new PasswordsListFragment();
        } else {
            // Any position other than 0 yields the groups page.
            return new GroupsListFragment();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // ViewPager calls this for each page after notifyDataSetChanged, so every page refreshes
        // here; the cast needs each page fragment to implement Updateable.
        Updateable fragment = (Updateable) object;
        if (fragment != null) {
            fragment.update();
        }
        // The default answer keeps the page where it is, so the fragment is refreshed in place
        // rather than rebuilt.
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Drawable image = ContextCompat.getDrawable(context, getIconResId(position));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // A one-space string carries the icon as an ImageSpan, so the tab title shows only the
        // image.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public int getCount() {
        return ICON_RES_IDS.length;
    }

    public int getIconResId(int index) {
        return ICON_RES_IDS[index];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Recorded so getRegisteredFragment can return the live page; for a position not currently
        // instantiated the sparse array gives null.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped here so the map never hands out a fragment that the pager has destroyed.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    public interface Updateable {
        void update();
    }

}
