package com.priralor.android.contacts.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.PhoneType;

import java.util.List;

/**
 * Lists a contact's phone numbers, in the order given, each with its type name above it, for
 * choosing the number to send a message to.
 */
public class SelectPhoneAdapter extends ArrayAdapter<PhoneNumber> {
    private final LongSparseArray<PhoneType> phoneTypes;

    public SelectPhoneAdapter(Activity activity, List<PhoneNumber> phoneNumbers, LongSparseArray<PhoneType> phoneTypes) {
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, phoneNumbers);
        this.phoneTypes = phoneTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        PhoneNumber phoneNumber = getItem(position);
        PhoneType type = phoneTypes == null ? null : phoneTypes.get(phoneNumber.getTypeId());
        ((TextView) view.findViewById(android.R.id.text1)).setText(type == null ? "" : type.getTypeName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(phoneNumber.getPhoneNumber());
        return view;
    }
}
