/*
 * Contact extended with a last-change time and a deleted flag, both kept in this class rather than
 * passed to the Contact constructor. Every other argument, from id to the Google id, goes straight
 * to super in the order shown. The last-change time is stored by reference and has no setter, so
 * it changes only through that calendar object itself. The deleted flag can be flipped later with
 * setDeleted.
 */
package com.priralor.android.contacts.models;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ContactSync extends Contact {

    protected GregorianCalendar lastChanged;
    protected boolean deleted;

    public ContactSync (
            long 							id,
            String 							firstName,
            String 							lastName,
            String 							middleName,
            String 							company,
            Bitmap 							picture,
            Uri 							thumbnail,
            ArrayList<PhoneNumber> 			phoneList,
            ArrayList<InternetField> 		internetList,
            ArrayList<Address> 				addressList,
            ArrayList<AdditionalField>		additionalList,
            ArrayList<Integer> 				groups,
            String 							notes,
            GregorianCalendar 				lastChanged,
            String 							google_id,
            boolean                         deleted
    ) {
        super(id, firstName, lastName, middleName, company,
                picture, thumbnail, phoneList, internetList, addressList, additionalList,
                groups, notes, google_id);

        this.lastChanged = lastChanged;
        this.deleted = deleted;
    }


    public GregorianCalendar getLastChanged() {
        return lastChanged;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
