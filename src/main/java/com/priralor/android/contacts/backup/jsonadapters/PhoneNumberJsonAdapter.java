/*
 * Moshi adapters converting a phone number, with its type id and its default-for-call and
 * default-for-SMS flags, to and from backup JSON.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.PhoneNumberJson;
import com.priralor.android.contacts.models.PhoneNumber;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class PhoneNumberJsonAdapter {
    @FromJson
    PhoneNumber fromJson(PhoneNumberJson json) {
        // The first two arguments are null and 0 since the JSON omits them. Both default flags are
        // restored exactly as saved.
        PhoneNumber phone = new PhoneNumber(null, 0, json.idType, json.phone,
                json.isDefaultForCall, json.isDefaultForSMS);

        return phone;
    }

    @ToJson
    PhoneNumberJson toJson(PhoneNumber phoneNumber) {
        return new PhoneNumberJson(phoneNumber.getTypeId(), phoneNumber.getPhoneNumber(),
                phoneNumber.isDefaultForCall(), phoneNumber.isDefaultForSMS());
    }
}
