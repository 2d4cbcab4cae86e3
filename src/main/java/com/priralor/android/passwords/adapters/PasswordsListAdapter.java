/*
 * Backs a sectioned, alphabetical ListView of passwords with fast-scroll sections and multiple
 * selection. The constructor strips HTML from titles and sorts all passwords by upper-cased title.
 * It keeps in visibleItems only those in the requested group and records where each new first
 * letter starts. getView, getSectionForPosition and getPositionForSection all read those section
 * starts. The selection is a shared list that rows compare by id; the select methods change it,
 * then tell the listener.
 */
package com.priralor.android.passwords.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.essentialpim.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PasswordsListAdapter extends BaseAdapter implements SectionIndexer, MultipleSelection<PasswordContainer> {

    static final private int TYPE_ITEM = 0;
    static final private int TYPE_SECTION = 1;
    /**
     * Returned as the view type count, covering TYPE_ITEM and TYPE_SECTION.
     */
    static final private int VIEW_TYPE_EXTRA = 2;

    private Context context;
    private LayoutInflater inflater;

    /**
     * The full sorted list given to the constructor; visibleItems is the group-filtered subset
     * actually shown.
     */
    private List<PasswordContainer> passwords;
    private ArrayList<PasswordContainer> visibleItems;
    /**
     * Index in visibleItems where each section begins, in the order the first letters were met.
     */
    private ArrayList<Integer> sectionPositions;
    private Character[] sectionLabels;
    public List<PasswordContainer> selectedItem;
    private OnSelectionChangeListener<PasswordContainer> selectionChangeListener;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    public PasswordsListAdapter(Context context,
            List<PasswordContainer> passwords, long groupID,
            List<PasswordContainer> selectedItem) {
        this.context = context;
        for (PasswordContainer pass : passwords) {
            // Html.fromHtml turns markup and entities into plain text, so sorting and first
            // letters use what the user reads; the caller's Password objects are changed.
            pass.password.setTitle(Html.fromHtml(pass.password.getTitle()).toString());
        }
        inflater = LayoutInflater.from(context);

        this.passwords = passwords;
        visibleItems = new ArrayList<>(passwords.size() * 2);
        sectionPositions = new ArrayList<>(passwords.size());

        List<Character> sections = new ArrayList<>(passwords.size());

        // Sorts the caller's list in place. String.compareTo compares char codes, so "bank" and
        // "Bank" tie once upper-cased, and digits come before letters.
        Collections.sort(passwords, new Comparator<PasswordContainer>() {
            @Override
            public int compare(PasswordContainer o1, PasswordContainer o2) {
                String title1 = o1.password.getTitle().toUpperCase();
                String title2 = o2.password.getTitle().toUpperCase();
                return title1.compareTo(title2);
            }
        });

        for (int i = 0; i < passwords.size(); i++) {
            PasswordContainer pass = passwords.get(i);

            // A groupID of 0 or less means no filtering; otherwise a password is kept only if its
            // groupsID contains that id.
            boolean groupsFit = groupID <= 0;
            if (!groupsFit) {
                for (long id : pass.groupsID) {
                    if (id == groupID) {
                        groupsFit = true;
                        break;
                    }
                }
                if (!groupsFit) {
                    continue;
                }
            }

            // An empty title is treated as a space, so it still gets a first character and a
            // section.
            String letter = pass.password.getTitle();
            if (letter.length() == 0) {
                letter = " ";
            }
            letter = letter.toUpperCase();
            // Example: visible titles Apple, Avis and Bank give section A starting at 0 and
            // section B starting at 2.
            if (!sections.contains(letter.charAt(0))) {
                sections.add(letter.charAt(0));
                sectionPositions.add(visibleItems.size());
            }
            visibleItems.add(pass);
        }
        // The titles were already ordered by the same upper-cased characters, so this sort keeps
        // the labels lined up with sectionPositions.
        Collections.sort(sections, CHARACTER_COMPARATOR);
        sectionLabels = sections.toArray(new Character[sections.size()]);

        // Kept by reference, so changes made through the select methods are seen by whoever passed
        // the list in.
        this.selectedItem = selectedItem;
        attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        PasswordRowHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the widget hierarchy needs it.
        if (convertView == null) {
            // Inflated against the parent without attaching it, so the parent's layout parameters
            // apply to the row.
            convertView = inflater.inflate(R.layout.pass_list_row, parent, false);
            holder = new PasswordRowHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (PasswordRowHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        holder.rowView.setBackgroundColor(Color.TRANSPARENT);

        // The grey selection colour replaces the transparent background set just above, which
        // clears any colour left on a recycled row; selection is matched by password id with
        // equals.
        Password password = getItem(position).password;
        String title = password.getTitle();
        for (PasswordContainer selected : selectedItem) {
            if (selected.password.getId().equals(password.getId())) {
                holder.rowView.setBackgroundColor(0x88888888);
                break;
            }
        }
        holder.titleView.setText(title);

        // Only the first row of a section shows its letter; other rows clear the header, so a
        // recycled view does not keep an old letter.
        if (getItemViewType(position) == TYPE_SECTION) {
            // Example: with sections A at 0 and B at 2, row 2 maps to section 1 and shows B.
            String sectionTitle = (sectionLabels[getSectionForPosition(position)]).toString();
            holder.sectionView.setText(sectionTitle);
        } else {
            holder.sectionView.setText("");
        }
        // One attachment query runs for each row drawn; the icon is GONE when the password has
        // none.
        if (attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(password.getGlobalId())).size() == 0) {
            holder.attachmentView.setVisibility(View.GONE);
        } else {
            holder.attachmentView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // A linear search of the section starts runs on every call.
        if (sectionPositions.contains(position)) {
            return TYPE_SECTION;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_EXTRA;
    }

    public int getCount() {
        return visibleItems.size();
    }

    public PasswordContainer getItem(int position) {
        return visibleItems.get(position);
    }

    public void removeItem(PasswordContainer password) {
        // Only the visible list shrinks and its sections are rebuilt. passwords stays as it is.
        visibleItems.remove(password);
        // The constructor's first-letter rule is applied again, so a section that held only the
        // removed row disappears and later starts shift down by one.
        sectionPositions.clear();
        List<Character> sections = new ArrayList<>(visibleItems.size());
        // visibleItems stays sorted after a removal, so one pass in order finds each section
        // start.
        for (int i = 0; i < visibleItems.size(); i++) {
            String letter = visibleItems.get(i).password.getTitle();
            if (letter.length() == 0) {
                letter = " ";
            }
            char first = letter.toUpperCase().charAt(0);
            if (!sections.contains(first)) {
                sections.add(first);
                sectionPositions.add(i);
            }
        }
        Collections.sort(sections, CHARACTER_COMPARATOR);
        sectionLabels = sections.toArray(new Character[sections.size()]);
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        // A row that reports itself disabled gets -1 instead of a password id.
        if (isEnabled(position)) {
            return visibleItems.get(position).password.getId();
        } else {
            return -1;
        }
    }

    public int getPositionForSection(int section) {
        // An out-of-range section gives -1 instead of throwing.
        if (section < 0 || section >= sectionPositions.size()) {
            return -1;
        }

        return sectionPositions.get(section);
    }

    /**
     * Scans the section starts in order: an exact match returns that section, and the first start
     * beyond the position means the previous section. Example: with starts 0 and 2, position 1
     * stops at start 2 and returns 0. With no sections the result is -1.
     */
    public int getSectionForPosition(int position) {
        for (int i = 0; i < sectionPositions.size(); i++) {
            if (sectionPositions.get(i) == position) {
                return i;
            }

            if (sectionPositions.get(i) > position) {
                return i - 1;
            }
        }
        // Positions after the start of the last section belong to the last section
        return sectionPositions.size() - 1;
    }

    public Object[] getSections() {
        return sectionLabels;
    }

    /**
     * Natural char-code order, the same order String.compareTo gave the sorted titles.
     */
    private static final Comparator<Character> CHARACTER_COMPARATOR = new Comparator<Character>() {
        public int compare(Character c0, Character c1) {
            return c0.compareTo(c1);
        }
    };


    /**
     * List of all {@link View#findViewById(int)} elements needed in each row of the list.
     * The purpose of this class is to reduce the number of calls to findViewById() during the
     * life of a ListView.
     */
    private static class PasswordRowHolder {
        public View rowView;
        public TextView titleView;
        public TextView sectionView;
        public ImageView attachmentView;

        public PasswordRowHolder(View view) {
            titleView = view.findViewById(R.id.title);
            sectionView = view.findViewById(R.id.row_section_header);
            attachmentView = view.findViewById(R.id.row_attachment_icon);
            rowView = view;
        }
    }

    /**
     * Returns the full, unfiltered list, not only the visible rows.
     */
    public List<PasswordContainer> getPasswords() {
        return passwords;
    }

    @Override
    public void setSelected(List<PasswordContainer> item) {
        // Replaces the selection list itself; the listener receives it along with the full
        // passwords list.
        selectedItem = item;
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(item, passwords);
        }
    }

    @Override
    public List<PasswordContainer> getSelected() {
        return selectedItem;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    @Override
    public void selectAll() {
        selectedItem.clear();
        // Adds every password passed to the constructor, including ones hidden by the group
        // filter.
        selectedItem.addAll(passwords);
        // Redraws so rows pick up the new background before the listener is told.
        notifyDataSetChanged();

        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selectedItem, passwords);
        }
    }

    @Override
    public void selectNone() {
        // Clears in place, so the list shared with the caller empties too.
        selectedItem.clear();
        notifyDataSetChanged();

        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectChange(selectedItem, passwords);
        }
    }
}
