/*
 * Holds one phone number with its type id and two flags marking it as the default for calls and
 * for SMS.
 */
package com.priralor.android.contacts.backup.models;

public class PhoneNumberJson {
    public Long idType;
    public String phone;
    /**
     * These flags are primitive booleans, so unlike idType and phone they can never be null.
     */
    public boolean isDefaultForCall;
    public boolean isDefaultForSMS;

    public PhoneNumberJson(Long idType, String phone, boolean isDefaultForCall, boolean isDefaultForSMS)
    {
        this.idType = idType;
        this.phone = phone;
        this.isDefaultForCall = isDefaultForCall;
        this.isDefaultForSMS = isDefaultForSMS;
    }
}
