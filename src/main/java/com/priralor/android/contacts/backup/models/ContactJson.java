/*
 * Holds a contact's own scalar fields: local and global ids, name parts, company, notes, picture
 * URI and nickname. The phone numbers, addresses and other lists travel beside it in the container
 * rather than in this object.
 */
package com.priralor.android.contacts.backup.models;

public class ContactJson {
    /**
     * Every field is a boxed or reference type, so any of them may be null.
     */
    public Long id;
    public Long globalId;
    public String firstName;
    public String lastName;
    public String middleName;
    public String company;
    public String notes;
    public String pictureUri;
    public String nickName;

    public ContactJson(Long id, Long globalId, String firstName, String lastName,
                       String middleName, String company, String notes,
                       String pictureUri, String nickName)
    {
        this.id = id;
        this.globalId = globalId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.company = company;
        this.notes = notes;
        this.pictureUri = pictureUri;
        this.nickName = nickName;
    }
}
