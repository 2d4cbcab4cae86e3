/*
 * Backs a list of duplicate-contact groups offered for merging. Each row shows a group title, a
 * checkbox for the whole group and one checkbox row per contact in the group. The constructor
 * sorts the caller's list in place by each group's display text, using the saved sort preference.
 * It then either adopts the caller's two check maps or builds fresh ones through selectNone. Group
 * checks are kept by position and contact checks by a "position index" key, and the listeners set
 * up in getView keep the two in step. Callers read the outcome through getCheckedSuggestions,
 * which keeps only groups with at least two checked contacts.
 */
package com.priralor.android.contacts.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priralor.android.essentialpim.R;

import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.SuggestionForMerge;
import com.priralor.android.essentialpim.utils.LetterTileProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MergeDuplicatesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private List<SuggestionForMerge> suggestions;
    /**
     * Check state per group, keyed by list position; a missing key reads as false.
     */
    private SparseBooleanArray checkedSuggestions;
    /**
     * Check state per contact, keyed by "groupPosition contactIndex", for example "3 1" for the
     * second contact of the fourth group; values are unboxed when read, so every key for a shown
     * contact must be present.
     */
    private HashMap<String, Boolean> checkedContacts;
    /**
     * Name layout used for sorting and display: 0 is first-middle-last, 1 is last-first-middle, 2
     * puts the company first; any other value yields empty text.
     */
    private int sortBy;
    private int cornerRadius;
    private int avatarSize;
    /**
     * Set by a contact checkbox when it turns its group on; while set, the next group checkbox
     * event does not overwrite the contact states.
     */
    private Boolean skipContactUpdate = Boolean.FALSE;

    /**
     * Returns the live map rather than a copy, so later checkbox changes are visible to the
     * caller.
     */
    public HashMap<String, Boolean> getCheckedContactMap() {
        return checkedContacts;
    }

    /**
     * Walks indexes 0 to size()-1 and treats each index as a position, which holds while every
     * position has a key, as selectAll and selectNone give.
     */
    public List<Integer> getCheckedItemPositions() {
        List<Integer> checkedItems = new ArrayList<>();
        for (int i = 0; i < checkedSuggestions.size(); i++)
            if (checkedSuggestions.get(i)) {
                checkedItems.add(i);
            }

        return checkedItems;
    }

    /**
     * Returns the titles of the checked groups, walking the positions the same way as
     * getCheckedItemPositions.
     */
    public List<String> getCheckedItems() {
        List<String> checkedItems = new ArrayList<>();
        for (int i = 0; i < checkedSuggestions.size(); i++)
            if (checkedSuggestions.get(i)) {
                checkedItems.add(suggestions.get(i).getSuggestion());
            }

        return checkedItems;
    }

    public SparseBooleanArray getCheckedMap() {
        return checkedSuggestions;
    }

    /**
     * Builds a new group for each checked position that holds only its checked contacts, matched
     * through the "position index" key. A group left with fewer than two such contacts is dropped:
     * for three contacts with one checked, the result omits that group.
     */
    public List<SuggestionForMerge> getCheckedSuggestions() {
        List<SuggestionForMerge> suggestions = new ArrayList<>();
        for (int i = 0; i < checkedSuggestions.size(); i++)
            if (checkedSuggestions.get(i)) {
                SuggestionForMerge newSugg = new SuggestionForMerge();
                ArrayList<Contact> contacts = this.suggestions.get(i).getContacts();
                newSugg.setSuggestion(this.suggestions.get(i).getSuggestion());
                for (Contact contact: contacts)
                    if (checkedContacts.get(i + " " + contacts.indexOf(contact)))
                        newSugg.getContacts().add(contact);

                if (newSugg.getContacts().size() >= 2)
                    suggestions.add(newSugg);
            }

        return suggestions;
    }

    /**
     * The caller's list is sorted in place, so its order changes for the caller too.
     */
    public MergeDuplicatesAdapter(Context context, List<SuggestionForMerge> suggestions, SparseBooleanArray checkedSuggestions, HashMap<String, Boolean> checkedContacts) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        SharedPreferences sharedPreferences = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
        sortBy = sharedPreferences.getInt("cn_pref_key_sort_by", 0);

        Collections.sort(suggestions, new Comparator<SuggestionForMerge>() {
            @Override
            public int compare(SuggestionForMerge suggestionLeft, SuggestionForMerge suggestionRight) {
                return getMainText(suggestionLeft, sortBy).compareToIgnoreCase(getMainText(suggestionRight, sortBy));
            }
        });

        this.suggestions = suggestions;

        // The caller's maps are adopted, and from then on shared, only when both are non-empty;
        // otherwise fresh maps are made and selectNone sets every group and contact key to false.
        if (checkedSuggestions.size() == 0 || checkedContacts.size() == 0) {
            this.checkedSuggestions = new SparseBooleanArray(suggestions.size());
            this.checkedContacts = new HashMap<>();
            selectNone();
        } else {
            this.checkedSuggestions = checkedSuggestions;
            this.checkedContacts = checkedContacts;
        }

        // Converts 5 dp to whole pixels for the avatar corners, for example 10 px at a density of
        // 2.0.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.context.getResources().getDisplayMetrics());
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.image_avatar_big_size);
    }

    /**
     * Builds the contact's display text in the layout chosen by sortBy, with fallbacks tried in
     * order when the name parts give nothing. Spaces go between parts, and the final trim drops
     * any space left at either end. For example, first name "Ann" and last name "Lee" give "Ann
     * Lee" under 0 and "Lee Ann" under 1.
     */
    public static String getMainText(Contact contact, int sortBy) {
        if (contact == null) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        if (sortBy == 0) {
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                name.append(contact.getFirstName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName() + contact.getLastName())) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                name.append(contact.getMiddleName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getLastName())) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getLastName())) {
                name.append(contact.getLastName());
            }
            // Each fallback only applies while the text is still empty, so the first non-empty one
            // wins: nickname, then company, then phone, then email.
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                name = new StringBuilder(contact.getNickName());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getCompany())) {
                name = new StringBuilder(contact.getCompany());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getPhone())) {
                name = new StringBuilder(contact.getPhone());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getEmail())) {
                name = new StringBuilder(contact.getEmail());
            }
        } else if (sortBy == 1) {
            if (!TextUtils.isEmpty(contact.getLastName())) {
                name.append(contact.getLastName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getFirstName() + contact.getMiddleName()) ) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                name.append(contact.getFirstName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName())) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                name.append(contact.getMiddleName());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                name = new StringBuilder(contact.getNickName());
            }
            if (name.length() == 0 && contact.getCompany() != null) {
                name = new StringBuilder(contact.getCompany());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getPhone())) {
                name = new StringBuilder(contact.getPhone());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getEmail())) {
                name = new StringBuilder(contact.getEmail());
            }
        } else if (sortBy == 2) {
            StringBuilder mainText = new StringBuilder(contact.getCompany() == null ? "" : contact.getCompany());
            if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getFirstName() + contact.getMiddleName() + contact.getLastName())) {
                mainText.append(" ");
            }
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                mainText.append(contact.getFirstName());
                if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName() + contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                mainText = new StringBuilder(contact.getCompany() == null ? "" : contact.getCompany());
                mainText.append(" ");
                mainText.append(contact.getFirstName());
                if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName() + contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                mainText.append(contact.getMiddleName());
                if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getLastName())) {
                mainText.append(contact.getLastName());
            }
            // Company is not a fallback here because it already leads the text; nickname, phone
            // and email are tried in turn.
            if (mainText.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                mainText = new StringBuilder(contact.getNickName());
            }
            if (mainText.length() == 0 && !TextUtils.isEmpty(contact.getPhone())) {
                mainText = new StringBuilder(contact.getPhone());
            }
            if (mainText.length() == 0 && !TextUtils.isEmpty(contact.getEmail())) {
                mainText = new StringBuilder(contact.getEmail());
            }
            name = mainText;
        }

        return name.toString().trim();
    }

    /**
     * Same layouts as the Contact overload, used for sorting and for row titles, but the fallback
     * chain ends at nickname and company with no phone or email.
     */
    public static String getMainText(SuggestionForMerge contact, int sortBy) {
        if (contact == null) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        if (sortBy == 0) {
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                name.append(contact.getFirstName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName() + contact.getLastName())) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                name.append(contact.getMiddleName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getLastName())) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getLastName())) {
                name.append(contact.getLastName());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                name = new StringBuilder(contact.getNickName());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getCompany())) {
                name = new StringBuilder(contact.getCompany());
            }
        } else if (sortBy == 1) {
            if (!TextUtils.isEmpty(contact.getLastName())) {
                name.append(contact.getLastName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getFirstName() + contact.getMiddleName()) ) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                name.append(contact.getFirstName());
                if (name.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName())) {
                    name.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                name.append(contact.getMiddleName());
            }
            if (name.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                name = new StringBuilder(contact.getNickName());
            }
            if (name.length() == 0 && contact.getCompany() != null) {
                name = new StringBuilder(contact.getCompany());
            }
        } else if (sortBy == 2) {
            StringBuilder mainText = new StringBuilder(contact.getCompany());
            if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getFirstName() + contact.getMiddleName() + contact.getLastName())) {
                mainText.append(" ");
            }
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                mainText.append(contact.getFirstName());
                if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName() + contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                mainText = new StringBuilder(contact.getCompany());
                mainText.append(" ");
                mainText.append(contact.getFirstName());
                if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getMiddleName() + contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                mainText.append(contact.getMiddleName());
                if (mainText.length() > 0 && ! TextUtils.isEmpty(contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getLastName())) {
                mainText.append(contact.getLastName());
            }
            if (mainText.length() == 0 && !TextUtils.isEmpty(contact.getNickName())) {
                mainText = new StringBuilder(contact.getNickName());
            }
            name = mainText;
        }

        return name.toString().trim();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a reorder.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Final so the checkbox listeners below can read this group's contacts.
        final ArrayList<Contact> contacts = suggestions.get(position).getContacts();
        SuggestionViewHolder holder;
        if (convertView == null) {
            holder = new SuggestionViewHolder();

            convertView = inflater.inflate(R.layout.suggestion_layout, parent, false);
            holder.titleText = convertView.findViewById(R.id.suggestion_text_view);

            holder.suggestionCheckBox = convertView.findViewById(R.id.suggestion_checkbox);
            holder.contactsContainer = convertView.findViewById(R.id.contacts_expander);

            convertView.setTag(holder);
        } else {
            holder = (SuggestionViewHolder) convertView.getTag();
            // Contact rows are rebuilt on every bind, so rows from the previously shown group are
            // cleared first.
            holder.contactsContainer.removeAllViews();
        }

        final Boolean checked = checkedSuggestions.get(position);
        // The listener is replaced before setChecked, so a change caused by binding runs against
        // this position and not the one the recycled row showed before. Such a change equals
        // checked, so it neither toggles nor touches the contacts of the row.
        holder.suggestionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only a change that differs from the stored state toggles the group. Unless a
                // contact checkbox asked to skip, every contact of the group then takes the new
                // state.
                if (isChecked != checked) {
                    toggleChecked(position);

                    if (!skipContactUpdate)
                    for (Contact contact: contacts) {
                        checkedContacts.put(position + " " + contacts.indexOf(contact), isChecked);
                    }
                }
                // Cleared after every group checkbox event, so one skip request covers at most one
                // event.
                skipContactUpdate = Boolean.FALSE;
            }
        });
        holder.suggestionCheckBox.setChecked(checked);

        // fill list
        int index = 0;
        for (Contact contact : contacts) {
            final ContactViewHolder2 contactViewHolder = new ContactViewHolder2();

            // A fresh contact row is inflated on each bind; the per-contact holder is not kept as
            // a tag.
            final View contactView = LayoutInflater.from(context).inflate(R.layout.contact_merge_view, holder.contactsContainer, false);
            contactViewHolder.container = contactView.findViewById(R.id.item_container);
            contactViewHolder.nameText = contactView.findViewById(R.id.contact_name_tv);
            contactViewHolder.avatar = contactView.findViewById(R.id.avatar);
            contactViewHolder.overlay = contactView.findViewById(R.id.overlay_view);
            contactViewHolder.content = contactView.findViewById(R.id.content);

            contactViewHolder.separator = contactView.findViewById(R.id.separator);
            contactViewHolder.contactCheckBox = contactView.findViewById(R.id.contact_item_checkbox);
            Boolean contactChecked = checkedContacts.get(position + " " + index);
            // The new checkbox has no listener yet, so restoring its state here fires nothing.
            // With no stored key, the checkbox keeps the layout's default.
            if (contactChecked != null)
                contactViewHolder.contactCheckBox.setChecked(contactChecked);

            holder.contactsContainer.addView(contactView);

            String mainText = getMainText(contact, sortBy);
            if (TextUtils.isEmpty(mainText)) {
                contactViewHolder.nameText.setText(context.getString(R.string.noname));
            } else {
                contactViewHolder.nameText.setText(mainText);
            }

            File imageFile = null;

            if (!TextUtils.isEmpty(contact.getFullSizePicturePath())) {
                imageFile = new File(contact.getFullSizePicturePath());
            }

            // A photo is used only when its path is set and the file exists. Both Glide caches are
            // bypassed, so each bind reads the file again.
            if (imageFile != null && imageFile.exists()) {
                Glide.with(context)
                        .load(contact.getFullSizePicturePath())
                        .transform(new RoundedCornersTransformation(cornerRadius, 0))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(contactViewHolder.avatar);
            } else {
                // Without a photo, a square letter tile of avatarSize pixels is drawn from the
                // contact's own main text, with the same corner radius.
                LetterTileProvider tileProvider = new LetterTileProvider(context);
                Bitmap bitmap = tileProvider.getLetterTile(contact.getMainText(), contact.getMainText(), avatarSize, avatarSize, cornerRadius);
                contactViewHolder.avatar.setImageBitmap(bitmap);
            }

            contactViewHolder.separator.setVisibility(View.GONE);
            // Captures this row's index, because index keeps changing as the loop goes on.
            final int finalIndex = index;
            contactViewHolder.contactCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // After toggling this contact, counts the checked contacts in the group. None
                    // unchecks the group; two or more check it; exactly one leaves the group as it
                    // was. For example, with three unchecked contacts, checking one changes
                    // nothing, and checking a second turns the group on.
                    toggleContactChecked(position + " " + finalIndex);
                    byte count = 0;
                    for (Contact contact: contacts)
                        if (checkedContacts.get(position + " " + contacts.indexOf(contact))) {
                            count++;
                        }
                    if (count == 0) {
                        checkedSuggestions.put(position, false);
                    } else if (count > 1) {
                        // The group is only switched on here, in the map, so the flag keeps the
                        // group listener from resetting all contacts when that change reaches the
                        // checkbox.
                        if (!checkedSuggestions.get(position))
                            skipContactUpdate = Boolean.TRUE;
                        checkedSuggestions.put(position, true);
                    }
                }
            });

            index++;
        }
        // The title comes from the group's own fields, not from its contacts.
        String mainText = getMainText(suggestions.get(position), sortBy);
        if (TextUtils.isEmpty(mainText)) {
            holder.titleText.setText(context.getString(R.string.noname));
        } else {
            holder.titleText.setText(mainText);
        }

        convertView.setBackgroundColor(Color.TRANSPARENT);
        return convertView;
    }

    /**
     * Select all suggestions
     */
    public void selectAll() {
        // Writes a true entry for every position and every contact key, which also creates the
        // "position index" keys that later reads unbox.
        for (int i = 0; i < suggestions.size(); i++) {
            checkedSuggestions.put(i, true);
            int index = 0;
            for (Contact contact: suggestions.get(i).getContacts()) {
                checkedContacts.put(i + " " + index++, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Select none suggestions
     */
    public void selectNone() {
        // Same walk as selectAll with false; the constructor relies on it to create every key for
        // fresh maps.
        for (int i = 0; i < suggestions.size(); i++) {
            checkedSuggestions.put(i, false);
            int index = 0;
            for (Contact contact: suggestions.get(i).getContacts()) {
                checkedContacts.put(i + " " + index++, false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only changes the text shown on the next bind; the order set by the constructor is not sorted
     * again.
     */
    public void setSortBy(int sortBy){
        this.sortBy = sortBy;
        notifyDataSetChanged();
    }

    public void toggleChecked(int position) {
        // A position with no key reads as false, so the first toggle checks it.
        if (checkedSuggestions.get(position)) {
            checkedSuggestions.put(position, false);
        } else {
            checkedSuggestions.put(position, true);
        }
        notifyDataSetChanged();
    }

    public void toggleContactChecked(String position) {
        // The key must already exist, because the stored Boolean is unboxed.
        if (checkedContacts.get(position)) {
            checkedContacts.put(position, false);
        } else {
            checkedContacts.put(position, true);
        }
        notifyDataSetChanged();
    }
    /**
     * Stored as the row's tag so a recycled row finds its views without repeated lookups.
     */
    private static class SuggestionViewHolder {
        public TextView titleText;
        public CheckBox suggestionCheckBox;
        public LinearLayout contactsContainer;
    }

    /**
     * Built afresh for each contact row on every bind.
     */
    private static class ContactViewHolder2 {
        public RelativeLayout container;
        public TextView nameText;
        public ImageView avatar;
        public ImageView overlay;
        public View separator;
        public View content;
        public CheckBox contactCheckBox;
    }
}
