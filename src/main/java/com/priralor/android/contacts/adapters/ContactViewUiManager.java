/*
 * Renders one contact row. The avatar is the contact's picture file when that file exists,
 * otherwise a letter tile drawn from the display name. The row also gets the name, a header letter
 * shown only when the first letter changes from the row above, an attachment icon when attachment
 * records exist for the contact, and a grey tint when the contact is in the shared selection. The
 * static getMainText builds the display name in one of three orders. The order is read from shared
 * preferences once in the constructor, so a changed preference takes effect only with a new
 * instance. List adapters call the three-argument bind, passing the previous row's contact.
 */
package com.priralor.android.contacts.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priralor.android.contacts.models.Contact;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.RecyclerViewUiManager;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.utils.LetterTileProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ContactViewUiManager extends RecyclerViewUiManager<ContactViewHolder, Contact> {
    /**
     * Selection whose members get the tinted background. Members are matched to the bound contact
     * by id, not by reference.
     */
    private MultipleSelection<? extends EPIMBaseObject> selection;
    private Context context;
    /**
     * Name order: 0 is first-middle-last, 1 is last-first-middle, 2 is company then names. Any
     * other value makes getMainText return an empty string.
     */
    private int sortBy;

    private int avatarRadius;
    private int letterTileSize;

    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRepository;

    public ContactViewUiManager(Context context, MultipleSelection<? extends EPIMBaseObject> selection) {
        this.selection = selection;
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE);
        this.sortBy = preferences.getInt("cn_pref_key_sort_by", 0);

        // Corner radius of 5dp converted to pixels, so on a density 2.0 screen it is 10px. The
        // same value rounds both the loaded picture and the letter tile.
        avatarRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.context.getResources().getDisplayMetrics());
        // Used as both width and height of the letter tile bitmap.
        letterTileSize = this.context.getResources().getDimensionPixelSize(R.dimen.contact_row_avatar_size);

        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(context);
        attachmentRepository = dbEpimHelper.getAttachmentRefRepository();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, Contact object, int position) {

    }

    /**
     * Binds every view in the holder on each call, because rows are recycled and keep whatever the
     * last contact set. previous is null for the first row, which always gets a header letter.
     */
    public void onBindViewHolder(ContactViewHolder holder, Contact current, Contact previous) {
        File fileAvatar = null;
        if (!TextUtils.isEmpty(current.getFullSizePicturePath())) {
            fileAvatar = new File(current.getFullSizePicturePath());
        }

        final String contactName = getMainText(current, sortBy);

        // A picture is loaded only when the path is non-empty and the file is on disk. Disk and
        // memory caching are both off, so each bind decodes the file again.
        if (fileAvatar != null && fileAvatar.exists()) {
            Glide.with(context)
                    .load(current.getFullSizePicturePath())
                    .transform(new RoundedCornersTransformation(avatarRadius, 0))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.avatar);
        } else {
            // A new provider is created on every bind that has no picture. The tile is drawn from
            // the same name that is shown as text.
            LetterTileProvider tileProvider = new LetterTileProvider(context);
            String letters = contactName;
            Bitmap letterTile = tileProvider.getLetterTile(
                    letters,
                    contactName,
                    letterTileSize,
                    letterTileSize, avatarRadius);

            holder.avatar.setImageBitmap(letterTile);
        }

        holder.progress.setVisibility(View.GONE);

        // Contacts with no name parts and no company get the placeholder string instead of a blank
        // row.
        if (TextUtils.isEmpty(contactName)) {
            holder.name.setText(context.getString(R.string.contact_no_name));
        } else {
            holder.name.setText(contactName);
        }

        // The header letter is hidden when the first characters match case-insensitively. For
        // example, "anna" after "Adam" gets no header, while "Bob" after "Adam" shows "B". When
        // the previous name is empty, the letter is always shown.
        if (previous != null && !TextUtils.isEmpty(contactName)) {
            String prevName = getMainText(previous, sortBy);
            if (!TextUtils.isEmpty(prevName) && contactName.toLowerCase().charAt(0) == prevName.toLowerCase().charAt(0))
                holder.letter.setText("");
            else
                holder.letter.setText(String.valueOf(contactName.toUpperCase().charAt(0)));
        } else {
            if (!TextUtils.isEmpty(contactName)) {
                holder.letter.setText(String.valueOf(contactName.toUpperCase().charAt(0)));
            } else {
                holder.letter.setText("");
            }
        }

        // Queries the attachment repository on every bind and only checks whether the result is
        // empty.
        if (attachmentRepository.get(new AttachmentRefByObjectGlobalId(current.getGlobalId())).size() == 0) {
            holder.attachment.setVisibility(View.GONE);
        } else {
            holder.attachment.setVisibility(View.VISIBLE);
        }

        // The background is reset to transparent before the selection check, so a recycled row
        // does not keep a previous contact's tint.
        holder.letter.setVisibility(View.VISIBLE);
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        // Linear scan of the selection. 0x88888888 is a half-transparent grey, and the loop stops
        // at the first id match.
        for (EPIMBaseObject object : selection.getSelected()) {
            if (object.getId().equals(current.getId())) {
                holder.itemView.setBackgroundColor(0x88888888);
                break;
            }
        }
        // The bound contact is stored on the row view's tag, so click handlers can read which
        // contact the row shows.
        holder.view.setTag(current);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_row, parent, false);
        return new ContactViewHolder(v);
    }

    /**
     * Joins the name parts that are present, putting a single space only between neighbours, so
     * there is never a leading or trailing space. A null contact gives "". Example with first
     * "Ann", last "Lee", company "Acme": order 0 gives "Ann Lee", order 1 gives "Lee Ann", order 2
     * gives "Acme Ann Lee".
     */
    public static String getMainText(Contact contact, int sortBy) {
        if (contact == null) {
            return "";
        }
        StringBuilder mainText = new StringBuilder();
        if (sortBy == 0) {
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                mainText.append(contact.getFirstName());
                // Adds a space only when a middle or last name will follow, so "Ann" alone stays
                // "Ann".
                if (mainText.length() > 0 && !(TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getLastName()))) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                mainText.append(contact.getMiddleName());
                if (mainText.length() > 0 && !TextUtils.isEmpty(contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getLastName())) {
                mainText.append(contact.getLastName());
            }
            // The company is used only when no name part was added. A null company leaves the
            // result empty.
            if (mainText.length() == 0 && contact.getCompany() != null) {
                mainText = new StringBuilder(contact.getCompany());
            }
        } else if (sortBy == 1) {
            if (!TextUtils.isEmpty(contact.getLastName())) {
                mainText.append(contact.getLastName());
                if (mainText.length() > 0 && !(TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getMiddleName()))) {
                    mainText.append(" ");
                }

            }

            if (!TextUtils.isEmpty(contact.getFirstName())) {
                mainText.append(contact.getFirstName());
                if (mainText.length() > 0 && !TextUtils.isEmpty(contact.getMiddleName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                mainText.append(contact.getMiddleName());
            }

            if (mainText.length() == 0 && contact.getCompany() != null) {
                mainText = new StringBuilder(contact.getCompany());
            }
        } else if (sortBy == 2) {
            // In company order the company always comes first; null is treated as "".
            mainText = new StringBuilder(contact.getCompany() == null ? "" : contact.getCompany());

            // Adds the space after the company only when at least one name part follows.
            if (mainText.length() > 0 && !(TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getLastName()))) {
                mainText.append(" ");
            }
            if (!TextUtils.isEmpty(contact.getFirstName())) {
                mainText.append(contact.getFirstName());
                if (mainText.length() > 0 && !(TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getLastName()))) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getMiddleName())) {
                mainText.append(contact.getMiddleName());
                if (mainText.length() > 0 && !TextUtils.isEmpty(contact.getLastName())) {
                    mainText.append(" ");
                }
            }
            if (!TextUtils.isEmpty(contact.getLastName())) {
                mainText.append(contact.getLastName());
            }
        }

        return mainText.toString();
    }

}
