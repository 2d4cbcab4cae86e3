/*
 * Creates and binds RecyclerView rows for passwords. Each row is inflated from the password list
 * layout and shows the title. It shows the attachment icon only when the attachment repository
 * holds at least one reference for the password's global id. It gets a translucent grey background
 * when the shared selection holds an object with the same id.
 */
package com.priralor.android.passwords.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.RecyclerViewUiManager;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.passwords.models.Password;

public class PasswordViewUiManager extends RecyclerViewUiManager<PasswordViewHolder, Password> {

    private MultipleSelection<? extends EPIMBaseObject> selection;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    public PasswordViewUiManager(Context context, MultipleSelection<? extends EPIMBaseObject> selection) {
        this.selection = selection;
        // The repository is fetched once here and then queried again for every row that is bound.
        attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
    }

    @Override
    public PasswordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pass_list_row, parent, false);

        return new PasswordViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PasswordViewHolder holder, Password pass, int position) {
        holder.title.setText(pass.getTitle());

        String letter = pass.getTitle();
        if (letter.length() == 0) {
            letter = " ";
        }
        letter = letter.toUpperCase();

        letter.charAt(0);
        // One repository query runs per bind; an empty result hides the icon with GONE, so it
        // takes no space in the row.
        if (attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(pass.getGlobalId())).size() == 0) {
            holder.attachment.setVisibility(View.GONE);
        } else {
            holder.attachment.setVisibility(View.VISIBLE);
        }

        // Reset first because holders are reused; without it a recycled row could keep the
        // selected colour of an earlier password.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        for (EPIMBaseObject selectedItem : selection.getSelected()) {
            // Matches by id with equals, so a different object carrying the same id still counts
            // as selected.
            if (selectedItem.getId().equals(pass.getId())) {
                holder.itemView.setBackgroundColor(0x88888888);
                break;
            }
        }
        // Tagging the content view lets code that holds the view read back the bound password.
        holder.view.setTag(pass);
    }
}
