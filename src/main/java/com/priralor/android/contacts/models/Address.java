package com.priralor.android.contacts.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.priralor.android.essentialpim.EPIMBaseObject;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

/**
 * One postal address of a contact (table Address), with its type id and the additional fields
 * stored under it in AdditionalAddressField.
 */
public class Address extends EPIMBaseObject implements Parcelable
{
    @Column("id_contact")
    private long idContact;

    @Column("id_type")
    private long idType;

    @Column("address")
    private String address;

    @Column("city")
    private String city;

    @Column("state")
    private String state;

    @Column("postal")
    private String postal;

    @Column("country")
    private String country;

    @Ignore
    private List<AdditionalAddressField> additionalAddressFieldList;

    public Address()
    {
        this.init(null, 0, 0, null, null, null, null, null);
    }

    public Address(Long id, long contactID, long typeID, String address, String city, String state, String postal, String country)
    {
        this.init(id, contactID, typeID, address, city, state, postal, country);
    }

    private void init(Long id, long contactID, long typeID, String address, String city, String state, String postal, String country)
    {
        this.init(id);
        this.idContact = contactID;
        this.idType = typeID;
        this.address = checkStringNonNull(address);
        this.city = checkStringNonNull(city);
        this.state = checkStringNonNull(state);
        this.postal = checkStringNonNull(postal);
        this.country = checkStringNonNull(country);
        this.additionalAddressFieldList = new ArrayList<>();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Address result = new Address(id, idContact, idType, address, city, state, postal, country);
        for (AdditionalAddressField field : getAdditionalAddressFieldList()) {
            result.additionalAddressFieldList.add(new AdditionalAddressField(field.getId(), field.getContactID(),
                    field.getTypeId(), field.getValue(), field.getIdAddress()));
        }
        return result;
    }

    public long getContactID()
    {
        return idContact;
    }

    public void setContactID(long newContactID)
    {
        idContact = newContactID;
    }

    public long getTypeId()
    {
        return idType;
    }

    public void setType(long newTypeID)
    {
        idType = newTypeID;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getPostal()
    {
        return postal;
    }

    public void setPostal(String postal)
    {
        this.postal = postal;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public List<AdditionalAddressField> getAdditionalAddressFieldList()
    {
        // Rows read by Cupboard skip the constructor's init, so the list can still be null here.
        if (additionalAddressFieldList == null) {
            additionalAddressFieldList = new ArrayList<>();
        }
        return additionalAddressFieldList;
    }

    public void setAdditionalAddressFieldList(List<AdditionalAddressField> list)
    {
        additionalAddressFieldList = (list == null) ? new ArrayList<AdditionalAddressField>() : list;
    }

    /**
     * The non-empty parts joined by ", ", street first, as a map query.
     */
    public String toGeoString()
    {
        StringBuilder result = new StringBuilder();
        for (String part : new String[]{address, city, state, postal, country}) {
            if (!TextUtils.isEmpty(part)) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(part);
            }
        }
        return result.toString();
    }

    //region parcelable
    public Address(Parcel in)
    {
        // Reads in writeToParcel's order.
        this.init(in.readInt() == 1 ? Long.valueOf(in.readLong()) : null, in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            additionalAddressFieldList.add(new AdditionalAddressField(in));
        }
    }

    public static final Creator<Address> CREATOR = new Creator<Address>()
    {
        @Override
        public Address createFromParcel(Parcel in)
        {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size)
        {
            return new Address[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // An unsaved address has no id; a flag keeps it null across the parcel.
        parcel.writeInt(id == null ? 0 : 1);
        if (id != null) {
            parcel.writeLong(id);
        }
        parcel.writeLong(idContact);
        parcel.writeLong(idType);
        parcel.writeString(address);
        parcel.writeString(city);
        parcel.writeString(state);
        parcel.writeString(postal);
        parcel.writeString(country);
        parcel.writeInt(getAdditionalAddressFieldList().size());
        for (AdditionalAddressField field : additionalAddressFieldList) {
            field.writeToParcel(parcel, flags);
        }
    }
    //endregion
}
