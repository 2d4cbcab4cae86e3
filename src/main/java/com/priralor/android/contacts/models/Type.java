/*
 * Pairs a numeric field type id with its display name and carries both as a Parcelable. The
 * constants give ids per field kind, and the numbering restarts in each group. So 1 means mobile
 * phone, home address, home e-mail and birthday alike, and an id has meaning only together with
 * the kind of field it types. writeToParcel writes the id, then the name, and the Parcel
 * constructor reads them back in that order. The nested TypeSync adds a last-change time.
 */
package com.priralor.android.contacts.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.GregorianCalendar;

public class Type implements Parcelable {

	// Phones
	public static final int MOBILE_PHONE_ID		 	= 1;
	/**
	 * Phone ids cover 1 to 15 with no gaps but out of declaration order, so always refer to them
	 * by constant and never by position.
	 */
	public static final int HOME_PHONE_ID 			= 3;
	public static final int WORK_PHONE_ID 			= 2;
	public static final int PRIMARY_PHONE 			= 4;
	public static final int WORK_FAX_ID 			= 5;
	public static final int HOME_FAX_ID 			= 6;
	public static final int ASSISTANT_PHONE 		= 9;
	public static final int BUSINESS_MOBILE 		= 7;
	public static final int COMPANY_PHONE 			= 10;
	public static final int CAR_PHONE 				= 11;
	public static final int HOME2_PHONE_ID 			= 8;
	public static final int OTHER_PHONE				= 13;
	public static final int OTHER_FAX_ID 			= 14;
	public static final int RADIO_PHONE				= 15;
	public static final int PAGER_ID				= 12;
	
	// Addresses
	public static final int HOME_ADDRESS_ID 		= 1;
	public static final int WORK_ADDRESS_ID 		= 2;
	public static final int OTHER_ADDRESS_ID 		= 3;
	
	// E-mails
	public static final int HOME_EMAIL_ID 			= 1;
	public static final int WORK_EMAIL_ID 			= 3;
	public static final int OTHER_EMAIL_ID 			= 6;
	public static final int MOBILE_EMAIL_ID 		= 5;
	
	
	//Web
	public static final int WEBSITE_ID 				= 2;
	public static final int WORK_WEBSITE_ID 		= 4; 
	public static final int HOME_WEBSITE_ID 		= 7;
	public static final int OTHER_WEBSITE_ID 		= 8;
	public static final int PROFILE_ID				= 15;
	
	//IM
	public static final int GADU_GADU_ID 	= 17;
	public static final int YAHOO_ID 		= 12;
	public static final int MSN_ID 			= 11;
	public static final int AOL_ID 			= 16;
	public static final int SKYPE_ID 		= 10;
	public static final int ICQ_ID 			= 14;
	public static final int JABER_ID 		= 13;
	
	
	// Dates
	public static final int BIRTHDAY_ID 		= 1;
	public static final int ANNIVERSARY_ID 		= 2;
	
	// Other
	public static final int FTP_ID 				= 9;
	public static final int OFFICE_LOCATION_ID 	= 5;
	public static final int MAIDEN_NAME_ID 		= 7;
	public static final int DEPARTMENT_ID 		= 4;
	public static final int JOB_TITLE_ID 	    = 3;
	
	
	
	protected int id;
	protected String typeName;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Type> CREATOR = new TypeCreator();
		
	/**
	 * Leaves id at 0 and typeName null until the setters run.
	 */
	public Type() { }
	
	public Type (int id, String typeName) {
		this.id = id;
		this.typeName = typeName;
	}

	/**
	 * Must read in the order writeToParcel writes: the int id first, then the name.
	 */
	public Type(Parcel source) {
		this.id = source.readInt();
		this.typeName = source.readString();
	}
	
	public int getID() {
		return this.id;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
	
	public void setID(int id) {
		this.id = id;
	}
	
	public void setTypeName(String typename) {
		this.typeName = typename;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.typeName);
	}

	/**
	 * writeToParcel is inherited unchanged, so a parcelled TypeSync carries only id and name, and
	 * lastChanged is not written.
	 */
	public static class TypeSync extends Type {
		
		protected GregorianCalendar lastChanged;
		
		public TypeSync(int id, String typeName, GregorianCalendar lastChanged){
			super(id, typeName);
			this.lastChanged = lastChanged;
		}
		
		public GregorianCalendar getLastChanged() {
			return this.lastChanged;
		}
	}
}
