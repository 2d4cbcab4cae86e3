/*
 * List adapter over a contact list that also acts as the MultipleSelection its row binder reads.
 * The constructor sorts the given list in place, case-insensitively by display name in the
 * preference-chosen order. It then collects the distinct upper-cased first letters into a sorted
 * section array for fast scrolling; an empty name counts as a space. getView inflates and binds
 * rows through ContactViewUiManager. The selection list is shared with the caller: selectAll and
 * selectNone change it in place and refresh the list, while setSelected swaps the reference. All
 * three notify the listener.
 */
package com.priralor.android.contacts.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsListAdapter extends BaseAdapter implements SectionIndexer, MultipleSelection<Contact> {
	private LayoutInflater inflater;
	private List<Contact> contacts;
	private Context context;

	/**
	 * Caller-owned list, changed in place by selectAll and selectNone.
	 */
	public List<Contact> selectedItem;
	private OnSelectionChangeListener<Contact> selectionListener;

	private int sortBy;
	private ContactViewUiManager uiManager;

	/**
	 * Only internet fields whose type id is in this set appear in the details text.
	 */
	private static final Set<Long> internetTypeIds = new HashSet<>();
    static {
		internetTypeIds.add(1L);
		internetTypeIds.add(3L);
		internetTypeIds.add(5L);
		internetTypeIds.add(6L);
	}

	//for SectionIndexer
	private final Character[] sectionLetters;
	private static final Comparator<Character> charComparator = new Comparator<Character>() {
		@Override
		public int compare(Character lhs, Character rhs) {
			return lhs.compareTo(rhs);
		}
	};

	public ContactsListAdapter(Context context, List<Contact> mass, List<Contact> selected) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		contacts = mass;
		selectedItem = selected;

		SharedPreferences preferences = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
		this.sortBy = preferences.getInt("cn_pref_key_sort_by", 0);

		uiManager = new ContactViewUiManager(context, this);

		// Sorts the caller's list itself, since contacts refers to the same list. Each comparison
		// rebuilds both display names.
		Collections.sort(mass, new Comparator<Contact>() {
			@Override
			public int compare(Contact contact, Contact contact2) {
				return ContactViewUiManager.getMainText(contact, sortBy).compareToIgnoreCase(ContactViewUiManager.getMainText(contact2, sortBy));
			}
		});

		List<Character> sectionLetters = new ArrayList<>();
		for (Contact contact : contacts) {
			String name = ContactViewUiManager.getMainText(contact, sortBy);
			// An empty name is replaced by a space so charAt(0) is valid. Such contacts share the
			// space section, which sorts before letters and digits.
			if (name.length() == 0) {
				name = " ";
			}
			char currentChar = name.toUpperCase().charAt(0);
			if (!sectionLetters.contains(currentChar)) {
				sectionLetters.add(currentChar);
			}
		}

		// Sorts by character code, so for example '1' comes before 'A' and 'A' before 'Z'. This
		// matches the order of the sorted contacts for Latin letters.
		Collections.sort(sectionLetters, charComparator);
		this.sectionLetters = sectionLetters.toArray(new Character[sectionLetters.size()]);
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return contacts.get(position).getId();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Clamps out-of-range indexes, so index 7 with 5 sections becomes 4. It then returns the
		// first contact whose initial matches that section, or -1 when none does.
		if (sectionIndex < 0) sectionIndex = 0;
		if (sectionIndex >= sectionLetters.length) sectionIndex = sectionLetters.length - 1;
		char sectionChar = sectionLetters[sectionIndex];
		for (int i = 0; i < getCount(); i++) {
			String contactName = ContactViewUiManager.getMainText(contacts.get(i), sortBy);
			if (contactName.length() == 0) {
				contactName = " ";
			}
			if (contactName.toUpperCase().charAt(0) == sectionChar) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions outside the list map to -1, as does an initial missing from the section array.
		if (position < 0 || position >= contacts.size()) {
			return -1;
		}
		String contactName = ContactViewUiManager.getMainText(contacts.get(position), sortBy);
		if (contactName.length() == 0) {
			contactName = " ";
		}
		char contactChar = contactName.toUpperCase().charAt(0);
		for (int i = 0; i < sectionLetters.length; i++) {
			if (sectionLetters[i] == contactChar) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		Section[] sections = new Section[sectionLetters.length];
		for (int i = 0; i < sectionLetters.length; i++) {
			sections[i] = new Section(sectionLetters[i]);
		}
		return sections;
	}

	@Override
	public List<Contact> getSelected() {
		return selectedItem;
	}

	/**
	 * Builds at most three lines, because added starts at 0 and the loops continue while it is at
	 * most 2. Phone numbers are taken first, then internet fields. With two phones and two
	 * qualifying emails, the result is both phones and the first email. Each line is the value
	 * followed by its grey type name, and lines are joined with <br>. Empty values are skipped,
	 * and type names are looked up by type id in the given arrays.
	 */
	private static Spanned buildDetailsText(ContactContainer contactContainer,
									  LongSparseArray<PhoneType> phoneTypes, LongSparseArray<InternetType> internetTypes) {
		String details = "";
		int added = 0;
		if (contactContainer.getPhoneNumbers() != null) {
			for (int j = 0; added <= 2 && j < contactContainer.getPhoneNumbers().size(); j++) {
				if (!TextUtils.isEmpty(contactContainer.getPhoneNumbers().get(j).getPhoneNumber())) {
					if (details.length() > 0) {
						details += "<br>";
					}
					details += contactContainer.getPhoneNumbers().get(j).getPhoneNumber() + " <font color='#999999'>" +
							phoneTypes.get(contactContainer.getPhoneNumbers().get(j).getTypeId()).getTypeName() + "</font>";
					added++;
				}
			}
		}

		if (contactContainer.getInternetFields() != null) {
			for (int j = 0; added <= 2 && j < contactContainer.getInternetFields().size(); j++) {
				if (internetTypeIds.contains(contactContainer.getInternetFields().get(j).getTypeId()) &&
						!TextUtils.isEmpty(contactContainer.getInternetFields().get(j).getValue())) {
					if (details.length() > 0) {
						details += "<br>";
					}
					details += contactContainer.getInternetFields().get(j).getValue()
							+ " <font color='#999999'>" +
							internetTypes.get(contactContainer.getInternetFields().get(j).getTypeId()).getTypeName() + "</font>";
					added++;
				}
			}
		}

		// From API 24 the flagged overload is used; older versions use the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(details, Html.FROM_HTML_MODE_COMPACT);
		} else {
			return Html.fromHtml(details);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ContactViewHolder holder = null;
		// A new holder is created only when there is no recycled view. Otherwise the holder stored
		// in the view's tag is reused.
		if (convertView == null) {
			int viewType = getItemViewType(position);
			holder = uiManager.onCreateViewHolder(parent, viewType);
			v = holder.itemView;
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ContactViewHolder) v.getTag();
		}
		Contact currentContact = contacts.get(position);
		Contact prevContact = null;
		if (position > 0) {
			prevContact = contacts.get(position - 1);
		}
		uiManager.onBindViewHolder(holder, currentContact, prevContact);

		// Sets the header letter again after binding, using the same first-letter rule the binder
		// applies. prevContact is non-null whenever position is above 0.
		final String contactNameText = ContactViewUiManager.getMainText(currentContact, sortBy);
		if (position > 0 && !TextUtils.isEmpty(contactNameText)) {
			String prevName = ContactViewUiManager.getMainText(prevContact, sortBy);
			if (prevContact != null) {
				if (!TextUtils.isEmpty(prevName) && contactNameText.toLowerCase().charAt(0) == prevName.toLowerCase().charAt(0))
					holder.letter.setText("");
				else
					holder.letter.setText(String.valueOf(contactNameText.toUpperCase().charAt(0)));
			}
		} else {
			if (!TextUtils.isEmpty(contactNameText)) {
				holder.letter.setText(String.valueOf(contactNameText.toUpperCase().charAt(0)));
			} else {
				holder.letter.setText("");
			}
		}

		return v;
	}

	@Override
	public void selectAll() {
		// Clears and refills the same list instead of replacing it, so the list the caller holds
		// stays the selection.
		selectedItem.clear();
		selectedItem.addAll(contacts);
		notifyDataSetChanged();

		if (selectionListener != null) {
			selectionListener.onSelectChange(selectedItem, contacts);
		}
	}

	@Override
	public void selectNone() {
		selectedItem.clear();
		notifyDataSetChanged();

		if (selectionListener != null) {
			selectionListener.onSelectChange(selectedItem, contacts);
		}
	}

	public void setOnSelectionChangeListener(OnSelectionChangeListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	@Override
	public void setSelected(List<Contact> selectedItem) {
		// Replaces the list reference without calling notifyDataSetChanged. Visible rows keep
		// their old tint until they are bound again.
		this.selectedItem = selectedItem;

		if (selectionListener != null) {
			selectionListener.onSelectChange(selectedItem, contacts);
		}
	}

	/**
	 * Fast-scroll label for one section; toString gives the section's single letter.
	 */
	private final static class Section {
		private char letter;

		private Section(char letter) {
			this.letter = letter;
		}

		@Override
		public String toString() {
			return Character.toString(letter);
		}
	}
}
