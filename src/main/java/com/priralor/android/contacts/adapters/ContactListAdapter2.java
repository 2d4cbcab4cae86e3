/*
 * Backs a contact RecyclerView whose row count is the full contact total, while contacts arrive in
 * pages of RetainedContactFragment.RECORD_LIMIT keyed by page number. setContacts appends each
 * newly seen page to the inherited sorted list and records its key in pageKeys. getItem and
 * toPagedPosition translate between adapter positions and positions in that compacted sorted list,
 * so only loaded pages occupy it. Binding a row from a page that is not loaded shows a progress
 * placeholder and asks the DataSource for that page. Selection is kept in selectedItem plus an
 * allSelected flag and reported to an OnSelectionChangeListener2, getMainText builds the display
 * and sort text for the chosen order, and sections feed the fast-scroll indexer.
 */
package com.priralor.android.contacts.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import com.priralor.android.essentialpim.R;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.fragments.RetainedContactFragment;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener2;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SortedListAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.utils.LetterTileProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ContactListAdapter2 extends SortedListAdapter<Contact, ContactListAdapter2.ContactListViewHolder> implements MultipleSelection<Contact>, View.OnLongClickListener, View.OnClickListener, SectionIndexer {

    private static final String TAG = "ContactListAdapter2";

    /**
     * Loaded pages keyed by page number, which is an adapter position divided by RECORD_LIMIT. The
     * same instance is kept until setContacts receives a different one.
     */
    private SparseArrayCompat<List<Contact>> contactPages;
    /**
     * Asked for a page when a row from an unloaded page is bound; it may be null, in which case
     * nothing is requested.
     */
    private DataSource dataSource;
    /**
     * Total rows the list shows, including rows whose page is not loaded; getItemCount returns it.
     */
    private int contactsCount;
    /**
     * Keys of pages already added to the sorted list, sorted ascending at the end of setContacts;
     * toPagedPosition treats the i-th key as the page of the i-th block of RECORD_LIMIT loaded
     * items.
     */
    private List<Integer> pageKeys;

    /**
     * The contacts currently selected. After construction this is the caller's own list object, so
     * additions and removals here are visible to the caller.
     */
    public List<Contact> selectedItem = new ArrayList<>();
    /**
     * When true every row renders as selected, including rows of pages not loaded yet, and
     * setContacts adds the contacts of later pages to selectedItem.
     */
    private boolean allSelected;
    private OnSelectionChangeListener2 selectionListener;

    /**
     * 0 orders by first name, 1 by last name, 2 by company, as read by getMainText.
     */
    private int sortBy;

    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    /**
     * True only while clear() runs inside setContacts with an unchanged total, so the removals it
     * reports are not forwarded.
     */
    private boolean suppressNotifications;
    /**
     * When false, insertions are forwarded as changes, because their rows already exist as
     * placeholders counted by contactsCount.
     */
    private boolean useMappedPositions;

    private int cornerRadius;
    private int thumbnailSize;
    private int placeholderResId;

    /**
     * Fast-scroll sections in display order, each carrying the number of rows it covers.
     */
    private List<ContactRepository.Section> sections = new ArrayList<>();

    private static final Set<Long> pinnedIds = new HashSet<>();

    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    static {
        pinnedIds.add(1L);
        pinnedIds.add(3L);
        pinnedIds.add(5L);
        pinnedIds.add(6L);
    }

    // Maps a position in the loaded list to its position in the paged (200 items per page) list
    private int toPagedPosition(int pos) {
        // Walks the loaded pages in key order, each taken to hold exactly RECORD_LIMIT items,
        // until it finds the one containing pos. Example: with pageKeys [0, 3], pos RECORD_LIMIT +
        // 5 falls in the second page and maps to 3 * RECORD_LIMIT + 5.
        int pageIndex = 0;
        for (Integer pageKey : pageKeys) {
            if (pageIndex * RetainedContactFragment.RECORD_LIMIT + RetainedContactFragment.RECORD_LIMIT > pos) {
                return (pos - pageIndex * RetainedContactFragment.RECORD_LIMIT) + pageKey * RetainedContactFragment.RECORD_LIMIT;
            }
            pageIndex++;
        }

        // A pos beyond every loaded page throws; with no pages loaded yet, the position is
        // returned unchanged.
        if (pageKeys.size() != 0) {
            throw new RuntimeException();
        } else {
            return pos;
        }
    }

    public ContactListAdapter2(@NonNull Context context, List<Contact> selectedContactList, DataSource dataSource) {
        super(context, Contact.class);

        this.dataSource = dataSource;

        allSelected = false;
        suppressNotifications = false;
        useMappedPositions = false;

        // The stored sort order, 0 when none was saved.
        sortBy = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE).getInt("cn_pref_key_sort_by", 0);

        // The comparator reads sortBy on every comparison, so setSortBy affects later comparisons
        // but does not re-sort items already held.
        setComparator(new MainTextComparator());

        int[] attrs = {2130968838};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        placeholderResId = ta.getResourceId(0, R.drawable.contact_placeholder_avatar);

        // Replaces the empty list created at the field declaration.
        selectedItem = selectedContactList;

        // A 5 dp corner radius converted to pixels for the screen density, used for both photos
        // and letter tiles.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5f, mContext.getResources().getDisplayMetrics());
        thumbnailSize = mContext.getResources().getDimensionPixelSize(R.dimen.contact_row_avatar_size);

        attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
    }

    public int getContactsCount() {
        return contactsCount;
    }

    public void setContactsCount(int contactsCount) {
        this.contactsCount = contactsCount;
    }

    @Override
    public void selectAll() {
        // Only contacts of loaded pages can be added here. Unloaded rows are covered by
        // allSelected, and setContacts adds their contacts as their pages arrive.
        selectedItem.clear();
        allSelected = true;

        for (int i = 0; i < contactPages.size(); i++) {
            selectedItem.addAll(contactPages.get(contactPages.keyAt(i)));
        }

        notifyDataSetChanged();
        // The listener receives the full total, not the size of selectedItem.
        if (selectionListener != null) selectionListener.onSelectChange(selectedItem, contactsCount, allSelected);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setContacts(@NonNull SparseArrayCompat<List<Contact>> contacts, int newContactsCount) {
        // A different page container means a fresh load: the sorted list is emptied and pageKeys
        // rebuilt. The same container only has its new pages appended below.
        if (contactPages == null || contactPages != contacts) {
            contactPages = contacts;

            // With an unchanged total the rows stay on screen as placeholders, so the removal
            // notifications from clear() are held back.
            suppressNotifications = contactsCount == newContactsCount;

            clear();

            suppressNotifications = false;

            // Under select-all the selection is rebuilt from the pages added below.
            if (allSelected) selectedItem.clear();

            pageKeys = new ArrayList<>(contactPages.size());
        }

        contactsCount = newContactsCount;
        // add new pages
        for (int i = 0; i < contactPages.size(); i++) {
            // Linear search of pageKeys, so calling again with the same container adds only pages
            // not seen before.
            boolean contains = false;

            for (Integer key : pageKeys) {
                if (key == contactPages.keyAt(i)) {
                    contains = true;

                    break;
                }
            }

            if (!contains) {
                // The key is recorded before addAll so toPagedPosition can map the insert
                // callbacks for this page.
                pageKeys.add(contactPages.keyAt(i));

                addAll(contactPages.get(contactPages.keyAt(i)));

                if (allSelected) {
                    selectedItem.addAll(contactPages.get(contactPages.keyAt(i)));
                }
            }
        }

        // fix pages order
        Collections.sort(pageKeys);

        // Insert callbacks from later addAll calls are forwarded as row changes.
        useMappedPositions = false;
    }

    private class MainTextComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact c1, Contact c2) {
            // getMainText never returns null, so both texts can be lowercased; the order is plain
            // String comparison of the lowercased text.
            String name1 = getMainText(c1, sortBy);
            String name2 = getMainText(c2, sortBy);

            return name1.toLowerCase().compareTo(name2.toLowerCase());
        }
    }

    /**
     * Builds the name text for a sort order: the name parts in that order joined by single spaces,
     * or else the first non-empty fallback among nickname, company, phone and email. A null
     * contact or a sortBy other than 0 to 2 yields "". Example with sortBy 1: last "Lee", first
     * "Ann", no middle name gives "Lee Ann".
     */
    public static String getMainText(Contact contact, int sortBy) {
        if (contact == null) return "";

        StringBuilder nameSb = new StringBuilder();

        if (sortBy == 0) { // by first
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                nameSb.append(contact.getFirstName());

                // A space follows only if a later name part will be appended, so "Ann" alone gets
                // no trailing space.
                if (nameSb.length() > 0 && !(TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getLastName()))) {
                    nameSb.append(" ");
                }
            }

            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                nameSb.append(contact.getMiddleName());

                if (nameSb.length() > 0 && !TextUtils.isEmpty(contact.getLastName())) {
                    nameSb.append(" ");
                }
            }

            if (!TextUtils.isEmpty(contact.getLastName())) {
                nameSb.append(contact.getLastName());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                nameSb = new StringBuilder(contact.getNickName());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getCompany())) {
                nameSb = new StringBuilder(contact.getCompany());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getPhone())) {
                nameSb = new StringBuilder(contact.getPhone());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getEmail())) {
                nameSb = new StringBuilder(contact.getEmail());
            }
        } else if (sortBy == 1) { // by last
            if (!TextUtils.isEmpty(contact.getLastName())) {
                nameSb.append(contact.getLastName());

                if (nameSb.length() > 0 && !(TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getMiddleName()))) {
                    nameSb.append(" ");
                }
            }

            if (!TextUtils.isEmpty(contact.getFirstName())) {
                nameSb.append(contact.getFirstName());

                if (nameSb.length() > 0 && !TextUtils.isEmpty(contact.getMiddleName())) {
                    nameSb.append(" ");
                }
            }

            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                nameSb.append(contact.getMiddleName());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                nameSb = new StringBuilder(contact.getNickName());
            }

            // Only this branch tests company for null instead of emptiness; an empty company
            // leaves the builder empty, so the phone check below still applies.
            if (nameSb.length() == 0 && contact.getCompany() != null) {
                nameSb = new StringBuilder(contact.getCompany());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getPhone())) {
                nameSb = new StringBuilder(contact.getPhone());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getEmail())) {
                nameSb = new StringBuilder(contact.getEmail());
            }
        } else if (sortBy == 2) { // by company
            // Company order puts the company before first, middle and last names. Example: company
            // "Acme", first "Ann", last "Lee" gives "Acme Ann Lee"; with no company, " Ann" is
            // built and the final trim removes the leading space.
            nameSb = new StringBuilder(contact.getCompany() != null ? contact.getCompany() : "");

            if (nameSb.length() > 0 && !(TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getLastName()))) {
                nameSb.append(" ");
            }

            if (!TextUtils.isEmpty(contact.getFirstName())) {
                nameSb.append(contact.getFirstName());

                if (nameSb.length() > 0 && !(TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getLastName()))) {
                    nameSb.append(" ");
                }
            }

            // When a first name exists, the builder is rebuilt from company, a space and the first
            // name, replacing the text assembled just above it.
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                nameSb = new StringBuilder(contact.getCompany() != null ? contact.getCompany() : "");
                nameSb.append(" ");
                nameSb.append(contact.getFirstName());

                if (nameSb.length() > 0 && !(TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getLastName()))) {
                    nameSb.append(" ");
                }
            }

            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                nameSb.append(contact.getMiddleName());

                if (nameSb.length() > 0 && !TextUtils.isEmpty(contact.getLastName())) {
                    nameSb.append(" ");
                }
            }

            if (!TextUtils.isEmpty(contact.getLastName())) {
                nameSb.append(contact.getLastName());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                nameSb = new StringBuilder(contact.getNickName());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getPhone())) {
                nameSb = new StringBuilder(contact.getPhone());
            }

            if (nameSb.length() == 0 && !TextUtils.isEmpty(contact.getEmail())) {
                nameSb = new StringBuilder(contact.getEmail());
            }
        }

        // trim drops any leading or trailing space left by the joins.
        return nameSb.toString().trim();
    }

    @Override
    public void setSelected(List<Contact> contacts) {
        // Replaces the selection list and informs the listener; the rows are not redrawn here.
        selectedItem = contacts;

        if (selectionListener != null) selectionListener.onSelectChange(contacts, contactsCount, allSelected);
    }

    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public List<Contact> getSelected() {
        return selectedItem;
    }

    @Override
    public void selectNone() {
        // Acts only when something is selected; with an empty list, allSelected and the row colors
        // stay as they are.
        if (selectedItem.size() > 0) {
            selectedItem.clear();
            allSelected = false;

            notifyDataSetChanged();
            if (selectionListener != null) selectionListener.onSelectChange(selectedItem, contactsCount, allSelected);
        }
    }

    public boolean isSelectAll() {
        return allSelected;
    }

    /**
     * Set the listener that will receive notifications when the user make selection changes.
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener2 selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Set the listener that will be called when an item view is clicked.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Set the listener that will be called when an item view is long clicked.
     */
    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void selectItem(int position) {
        // getItem returns null for a row whose page is not loaded.
        selectedItem.add(getItem(position));
    }

    public void clearItemSelection(int position) {
        // Removes by index within selectedItem and turns select-all off.
        selectedItem.remove(position);
        allSelected = false;
    }

    @Override
    public ContactListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_row, parent, false);

        return new ContactListViewHolder(rootView, viewType);
    }

    @Override
    public int getItemCount() {
        // Counts every contact, loaded or not, so rows of unloaded pages are bound as
        // placeholders.
        return contactsCount;
    }

    @Override
    public long getItemId(int position) {
        Contact contact = getItem(position);

        if (contact != null) {
            return contact.getId();
        }

        // Unloaded rows get their negated position as id; for example, row 7 gives -7.
        return position * -1;
    }

    @Override
    public Contact getItem(int position) {
        // Loaded pages sit in the sorted list one after another in key order, so the list offset
        // is the count of loaded pages with a smaller key times RECORD_LIMIT, plus the offset
        // within the page. Example: with pages 0 and 3 loaded, position 3 * RECORD_LIMIT + 5 gives
        // index 1 and list position RECORD_LIMIT + 5.
        int pageKey = position / RetainedContactFragment.RECORD_LIMIT;

        // A negative position or a page that is not loaded yields null.
        if (contactPages.indexOfKey(pageKey) < 0 || position < 0) return null;

        int index = 0;
        for (int i = 0; i < contactPages.size(); i++) {
            if (contactPages.keyAt(i) < pageKey) {
                index++;
            }
        }

        return super.getItem(index * RetainedContactFragment.RECORD_LIMIT + (position - pageKey * RetainedContactFragment.RECORD_LIMIT));
    }

    @Override
    public void onBindViewHolder(ContactListViewHolder holder, int position) {
        int pageKey = position / RetainedContactFragment.RECORD_LIMIT;

        // The background is reset on every bind because a recycled row may still carry the gray
        // selection color.
        TypedValue outValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        holder.view.setBackground(ContextCompat.getDrawable(mContext, outValue.resourceId));

        // getItem is called only when the row's page is loaded.
        Contact item = contactPages.indexOfKey(pageKey) >= 0 ? getItem(position) : null;

        if (item != null) {
            String mainText = getMainText(item, sortBy);

            // Empty main text shows the no-name string, while the letter header and the tile still
            // get the empty text.
            if (TextUtils.isEmpty(mainText)) {
                holder.name.setText(getContext().getString(R.string.contact_no_name));
            } else {
                holder.name.setText(mainText);
            }

            // set first letter
            if (position > 0 && !TextUtils.isEmpty(mainText)) {
                // The letter shows only when the first character differs, ignoring case, from the
                // previous row's. The previous row is checked only if its page is loaded; otherwise
                // the letter shows.
                holder.letter.setText(String.valueOf(mainText.toUpperCase().charAt(0)));
                int prevPageKey = (position - 1) / RetainedContactFragment.RECORD_LIMIT;
                if (contactPages.indexOfKey(prevPageKey) >= 0) {
                    Contact prevItem = getItem(position - 1);

                    if (prevItem != null) {
                        String prevItemMainText = getMainText(prevItem, sortBy);
                        if (!TextUtils.isEmpty(prevItemMainText) && mainText.toLowerCase().charAt(0) == prevItemMainText.toLowerCase().charAt(0)) {
                            holder.letter.setText("");
                        } else {
                            String letter = String.valueOf(mainText.toUpperCase().charAt(0));
                            holder.letter.setText(letter);
                        }
                    }
                }
            } else {
                // Reached for the first row or for empty main text; the first row gets a letter
                // whenever it has text.
                if (!TextUtils.isEmpty(mainText)) {
                    String letter = String.valueOf(mainText.toUpperCase().charAt(0));
                    holder.letter.setText(letter);
                } else {
                    holder.letter.setText("");
                }
            }

            File icon = null;

            // A photo is used only when its path is set and the file exists.
            if (!TextUtils.isEmpty(item.getFullSizePicturePath())) {
                icon = new File(item.getFullSizePicturePath());
            }

            if (icon != null && icon.exists()) {
                // Both Glide caches are skipped, so the file is decoded on every bind and a
                // replaced file at the same path shows its new content.
                Glide.with(mContext).load(item.getFullSizePicturePath())
                        .transform(new RoundedCornersTransformation(cornerRadius, 0))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(holder.avatar);
            } else {
                // Without a photo the avatar is a letter tile drawn from the main text at the
                // avatar size.
                LetterTileProvider tileProvider = new LetterTileProvider(mContext);
                Bitmap bitmap = tileProvider.getLetterTile(mainText, mainText, thumbnailSize, thumbnailSize, cornerRadius);

                holder.avatar.setImageBitmap(bitmap);
            }

            boolean isSelected = false;

            // allSelected overrides the list. Otherwise the contact is selected when any non-null
            // entry in selectedItem has the same id.
            if (allSelected) {
                isSelected = true;
            } else {
                for (EPIMBaseObject oneItem : selectedItem) {
                    if (oneItem != null && oneItem.getId().equals(item.getId())) {
                        isSelected = true;

                        break;
                    }
                }
            }

            if (isSelected) {
                // Semi-transparent gray replacing the ripple background set above.
                holder.view.setBackgroundColor(0x88888888);
            }

            // attach icon
            long count = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(item.getGlobalId())).size();

            // The count comes from a repository query by global id on every bind; the icon shows
            // when there is one reference or more.
            if (count == 0) {
                holder.attachment.setVisibility(View.GONE);
            } else {
                holder.attachment.setVisibility(View.VISIBLE);
            }

            // The adapter itself handles clicks and passes the row view on to the registered item
            // listeners; onViewRecycled removes these again.
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);

            // Restores the views that the placeholder branch hides.
            holder.letter.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.INVISIBLE);
        } else {
            // A row from an unloaded page asks for its whole page, and this runs on every bind of
            // such a row.
            if (dataSource != null) dataSource.get(pageKey);

            // Placeholder rows show as selected under select-all, since their contacts are not
            // known yet.
            if (allSelected) {
                holder.view.setBackgroundColor(0x88888888);
            }

            holder.letter.setVisibility(View.INVISIBLE);
            holder.content.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.VISIBLE);

            // Shows the theme's placeholder avatar while the page loads.
            Glide.with(mContext)
                    .load(placeholderResId)
                    .transform(new RoundedCornersTransformation(cornerRadius, 0))
                    .into(holder.avatar);
        }
    }

    @Override
    public void onViewRecycled(ContactListViewHolder holder) {
        // Detaches the listeners and cancels any pending Glide load, so a late image does not land
        // on the reused row.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);

        Glide.with(mContext).clear(holder.avatar);
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) longClickListener.onLongClick(v);

        // Always consumes the long click, even when no listener is set.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) clickListener.onClick(v);
    }

    @Override
    protected void onMoved(int fromPosition, int toPosition) {
        // Positions arrive as loaded-list positions and are mapped to adapter positions before
        // being passed on.
        super.onMoved(toPagedPosition(fromPosition), toPagedPosition(toPosition));
    }

    @Override
    protected void onInserted(int position, int count) {
        // With mapping off, the inserted rows already exist as placeholders, so the insert is
        // reported as a change of those rows.
        if (useMappedPositions) {
            super.onInserted(toPagedPosition(position), count);
        } else {
            onChanged(position, count);
        }
    }

    @Override
    protected void onChanged(int position, int count) {
        super.onChanged(toPagedPosition(position), count);
    }

    @Override
    protected void onRemoved(int position, int count) {
        // Removals reported by clear() in setContacts are dropped when the total is unchanged.
        if (!suppressNotifications) {
            super.onRemoved(toPagedPosition(position), count);
        }
    }

    public void setSections(List<ContactRepository.Section> sections) {
        this.sections = sections;
    }

    @Override
    public Object[] getSections() {
        // Returns the section objects for the indexer in list order.
        return sections.toArray(new ContactRepository.Section[sections.size()]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Walks the cumulative section counts. Example: counts [3, 5] put position 4 in section 1;
        // a position past the total returns 0.
        int pos = 0;

        for (int i = 0; i < sections.size(); i++) {
            if (pos <= position && pos + sections.get(i).count > position) {
                return i;
            }

            pos += sections.get(i).count;
        }

        return 0;
    }

    /**
     * Holds the row's child views, looked up once by id; view is the selection layer whose
     * background shows the ripple or the selection gray.
     */
    static class ContactListViewHolder extends RecyclerView.ViewHolder {

        public TextView letter;
        public ImageView avatar, attachment;
        public TextView name;
        public View view, content, progress;

        public ContactListViewHolder(View itemView, int viewType) {
            super(itemView);
            letter = itemView.findViewById(R.id.row_section_header);
            avatar = itemView.findViewById(R.id.contact_row_avatar);
            attachment = itemView.findViewById(R.id.row_attachment_icon);
            name = itemView.findViewById(R.id.row_name_text);
            view = itemView.findViewById(R.id.contact_row_selection);
            content = itemView.findViewById(R.id.content);
            progress = itemView.findViewById(R.id.contact_row_progress);
        }
    }

    /**
     * Receives a page number computed in onBindViewHolder as position / RECORD_LIMIT.
     */
    public interface DataSource {
        void get(int pageNumber);
    }
}
