/*
 * Holds one group of possible duplicate contacts: a suggestion string, the name parts, nickname
 * and company it was built from, and the contacts it covers. Each string getter turns null into
 * "", so compareTo and equals can call String methods without null checks. Sorting uses only the
 * suggestion text, while equality also checks every name field and the company. The contacts list
 * takes part in neither.
 */
package com.priralor.android.contacts.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 *
 * Class for duplicate contacts search displaying
 *
 */

public class SuggestionForMerge implements Comparable<Object> {

    private String firstName;
    private String lastName;
    private String middleName;
    private String suggestion;
    private String nickName;
    private String company;
    /**
     * Stores the list reference it is given, with no copy, so changes a caller makes through
     * getContacts or the passed list show up here.
     */
    private ArrayList<Contact> contacts;

    /**
     * All strings start null and read back as "", and the list starts empty rather than null.
     */
    public SuggestionForMerge() {
        this(null, null, null, null, null, null, new ArrayList<Contact>());

    }

    public SuggestionForMerge(final String suggestion, final String firstName, final String lastName, final String middleName,
            final String nickName, final String company, final ArrayList<Contact> contacts) {
        this.suggestion = suggestion;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.nickName = nickName;
        this.company = company;
        this.contacts = contacts;
    }

    public String getCompany() {
        // Returns "" when the field is null, so a suggestion built with a null company equals one
        // built with "".
        return company == null ? "" : company;
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    public String getMiddleName() {
        return middleName == null ? "" : middleName;
    }

    public String getNickName() {
        return nickName == null ? "" : nickName;
    }

    public String getSuggestion() {
        return suggestion == null ? "" : suggestion;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public void setContacts(final ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(final String middleName) {
        this.middleName = middleName;
    }

    public void setNickName(final String nickName) {
        this.nickName = nickName;
    }

    public void setSuggestion(final String suggestion) {
        this.suggestion = suggestion;
    }

    @Override
    public int compareTo(@NonNull final Object object) {

        // The argument is cast without a check, so a non-SuggestionForMerge throws
        // ClassCastException. The order is plain String order: "Smith" against "Smyth" gives 'i'
        // minus 'y', which is -16, so "Smith" sorts first.
        if (this.getSuggestion().compareTo(((SuggestionForMerge)object).getSuggestion()) != 0) {
            return this.getSuggestion().compareTo(((SuggestionForMerge)object).getSuggestion());
        } else {
            return 0;
        }

    }

    @Override
    public boolean equals(final Object object) {
        if (this == object)  {
            return true;
        }

        if (!(object instanceof SuggestionForMerge)) {
            return false;
        }

        // Compares through the getters, so a null field and an empty field count as the same
        // value.
        if (!((SuggestionForMerge) object).getSuggestion().equals(this.getSuggestion())) {
            return false;
        }

        if (!((SuggestionForMerge) object).getFirstName().equals(this.getFirstName())) {
            return false;
        }
        if (!((SuggestionForMerge) object).getMiddleName().equals(this.getMiddleName())) {
            return false;
        }
        if (!((SuggestionForMerge) object).getLastName().equals(this.getLastName())) {
            return false;
        }
        if (!((SuggestionForMerge) object).getNickName().equals(this.getNickName())) {
            return false;
        }
        if (!((SuggestionForMerge) object).getCompany().equals(this.getCompany())) {
            return false;
        }

        return true;
    }

}
