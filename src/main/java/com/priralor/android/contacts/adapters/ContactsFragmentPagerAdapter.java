/*
 * Supplies the two pages of a contacts view pager: the contact list and the group list. Both are
 * created with the same selectContact flag, and each tab title is an icon rather than text.
 * Fragments currently alive are tracked in a SparseArray keyed by position: they are added in
 * instantiateItem and removed in destroyItem, so getRegisteredFragment returns null for a page
 * that is not instantiated. Both notifyDataSetChanged and getItemPosition ask page fragments to
 * refresh themselves through Updateable.
 */
package com.priralor.android.contacts.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.priralor.android.contacts.fragments.ContactsListFragment;
import com.priralor.android.contacts.fragments.GroupsListFragment;
import com.priralor.android.essentialpim.R;

public class ContactsFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page count and tab icons both come from this array, indexed by page position.
     */
    private static final int[] iconResIds = {
            R.drawable.contacts_tab_list_icon,
            R.drawable.contacts_tab_groups_icon,
    };

    private Context context;
    private boolean selectContact;
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public ContactsFragmentPagerAdapter(FragmentManager fm, Context context, boolean selectContact) {
        super(fm);
        this.context = context;
        this.selectContact = selectContact;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Drops the reference before the fragment state is torn down, so the registry never
        // returns a destroyed fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return iconResIds.length;
    }

    public int getIconResId(int index){
        return iconResIds[index];
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the contact list; every other position gives the group list.
        if (position == 0) {
            return ContactsListFragment.newInstance(selectContact);
        } else {
            return GroupsListFragment.newInstance(selectContact);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Casts every page object to Updateable and refreshes it in place. It then returns the
        // inherited result, so pages keep their position and are not recreated.
        Updateable f = (Updateable) object;
        if (f != null) {
            f.update();
        }
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The drawable needs explicit bounds for ImageSpan to draw it. A single space carries the
        // span, so the tab shows only the icon.
        Drawable drawable = ContextCompat.getDrawable(context, getIconResId(position));
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a restored or a newly created fragment; both are recorded under
        // their position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Iterates by index and reads each key with keyAt, since positions in the sparse array
        // need not be contiguous.
        for (int i = 0; i < registeredFragments.size(); i++) {
            Fragment fragment = registeredFragments.get(registeredFragments.keyAt(i));
            if (fragment instanceof Updateable) {
                ((Updateable) fragment).update();
            }
        }
    }

    public interface Updateable {
        void update();
    }
}
