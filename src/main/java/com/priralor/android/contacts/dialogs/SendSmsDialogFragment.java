/*
 * Lists a contact's phone numbers in a dialog and opens an SMS compose screen for the one tapped.
 * Rows come from SelectPhoneAdapter, which gets the numbers and a map from type id to PhoneType.
 * On recreation the numbers, the title and that map are rebuilt from the saved-state bundle. The
 * map is stored as two parallel arrays of keys and values.
 */
package com.priralor.android.contacts.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.contacts.adapters.SelectPhoneAdapter;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.PhoneType;

import com.priralor.android.essentialpim.R;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SendSmsDialogFragment extends DialogFragment {

    private List<PhoneNumber> phoneNumbers;
    private String title;
    private LongSparseArray<PhoneType> phoneNumberTypes;

    /**
     * which is the tapped row position and is used directly as an index into phoneNumbers.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String phone = phoneNumbers.get(which).getPhoneNumber();
            try {
                // Tries ACTION_VIEW with an sms: URI of the trimmed number first. If no activity
                // handles it, it tries ACTION_SENDTO with the number encoded under smsto:. If both
                // fail, a toast shows the exception message.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone.trim()));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:" + Uri.encode(phone)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(getContext(), e1.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }

        }
    };

    public SendSmsDialogFragment() {
    }

    public SendSmsDialogFragment(List<PhoneNumber> phoneNumbers, String title, LongSparseArray<PhoneType> phoneNumberTypes) {
        this.phoneNumbers = phoneNumbers;
        this.phoneNumberTypes = phoneNumberTypes;
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            phoneNumbers = savedInstanceState.getParcelableArrayList("phoneNumbers");
            title = savedInstanceState.getString("title");
            long[] typeIds = savedInstanceState.getLongArray("typeIds");
            ArrayList<PhoneType> types = savedInstanceState.getParcelableArrayList("types");
            // Pairs are rebuilt index by index. onSaveInstanceState writes typeIds and types with
            // the same length.
            phoneNumberTypes = new LongSparseArray<>();
            for (int i = 0; i < typeIds.length; i++) {
                phoneNumberTypes.put(typeIds[i], types.get(i));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title).setAdapter(new SelectPhoneAdapter(getActivity(), phoneNumbers, phoneNumberTypes), clickListener)
                .setNegativeButton(R.string.alert_button_cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because the bundle only stores parcelable lists of that type.
        outState.putParcelableArrayList("phoneNumbers", new ArrayList<>(phoneNumbers));
        outState.putString("title", title);
        // A null map is saved as empty arrays, so after recreation it comes back as an empty map
        // rather than null.
        long[] typeIds = new long[phoneNumberTypes == null ? 0 : phoneNumberTypes.size()];
        ArrayList<PhoneType> types = new ArrayList<>(typeIds.length);
        for (int i = 0; i < typeIds.length; i++) {
            typeIds[i] = phoneNumberTypes.keyAt(i);
            types.add(phoneNumberTypes.valueAt(i));
        }
        outState.putLongArray("typeIds", typeIds);
        outState.putParcelableArrayList("types", types);
    }

}
