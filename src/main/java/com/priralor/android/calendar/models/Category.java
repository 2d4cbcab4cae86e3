/*
 * Holds one calendar category: a database id, an ARGB color int, label text, an optional Google
 * id, and the deleted, read-only and task-visibility flags. Every constructor passes through
 * initialize, and color strings are parsed with Color.parseColor. Constructors without an id use
 * -1, and those without flags default to not deleted, writable, with tasks visible. writeToParcel
 * and the Parcel constructor handle the fields in the same order. Equality and hashing rest on id,
 * color and text, and equality also checks the deleted and read-only flags.
 */
package com.priralor.android.calendar.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
	
	private int id;
    private int color;
    private String text;
    private String googleId;

    private boolean deleted;
    private boolean readOnly;
    private boolean taskVisibility;
    
    
    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
     * string-color constructors fail instead of storing a default color.
     */
    public Category(int id, String color, String text, String googleId, boolean deleted, boolean readOnly, boolean taskVisibility) {
    	initialize(id, Color.parseColor(color), text, googleId, deleted, readOnly, taskVisibility);
    }
    
    public Category(int id, String color, String text) {
    	initialize(id, Color.parseColor(color), text, null, false, false, true);
    }
    
    public Category(String color, String text, String googleId, boolean deleted, boolean readOnly) {
    	initialize(-1, Color.parseColor(color), text, googleId, deleted, readOnly, true);
    }
    
    public Category(String color, String text) {
    	initialize(-1, Color.parseColor(color), text, null, false, false, true);
    }
    
    
    public Category(int id, int color, String text, String googleId, boolean deleted, boolean readOnly, boolean taskVisibility) {
    	initialize(id, color, text, googleId, deleted, readOnly, taskVisibility);
    }
    
    public Category(int id, int color, String text) {
    	initialize(id, color, text, null, false, false, true);
    }
    
    public Category(int color, String text, String googleId, boolean deleted, boolean readOnly, boolean taskVisibility) {
    	initialize(-1, color, text, googleId, deleted, readOnly, taskVisibility);
    }
    
    public Category(int color, String text) {
    	initialize(-1, color, text, null, false, false, true);
    }
    
    /**
     * Empty text rather than null keeps equals and hashCode usable on a blank category.
     */
    public Category() {
    	initialize(-1, 0, "", null, false, false, true);
	}

    /**
     * Reads seven values in exactly the order writeToParcel writes them, and any nonzero int
     * becomes true.
     */
    Category(Parcel source) {
    	initialize(
			source.readInt(),
			source.readInt(),
			source.readString(),		
			source.readString(),
			source.readInt() != 0,
			source.readInt() != 0,
			source.readInt() != 0
    	);
    }
    
    private void initialize(int id, int color, String text, String googleId, boolean deleted, boolean readOnly, boolean taskVisibility) {
        this.id = id;
        this.color = color;
        this.text = text;
        this.googleId = googleId;
        this.deleted = deleted;
        this.readOnly = readOnly;
        this.taskVisibility = taskVisibility;
    }

    /**
     * Builds a new plain Category with every field copied, so a CategorySync source yields a
     * Category without its lastChanged.
     */
    public static Category copy(Category src) {
    	Category result = new Category();
    	result.id = src.id;
    	result.color = src.color;
    	result.text = src.text;
    	result.googleId = src.googleId;
    	result.deleted = src.deleted;
    	result.readOnly = src.readOnly;
    	result.taskVisibility = src.taskVisibility;
    	
    	return result;
    }
    
	public int getId() {
		return id;
	}

	public int getColor() {
		return this.color;
	}

	/**
	 * Drops the alpha byte and keeps six RGB hex digits. Example: 0xFF3366CC gives "#3366cc".
	 * Color 0 gives "#000000".
	 */
	public String getColorHex() {
		String strHex = "#FFFFFF";
		try {
			// OR-ing in bit 24 forces seven hex digits so leading zeros survive, and substring
			// drops that forced 1: 0x000A0B becomes "100a0b", then "#000a0b".
			String hex = Integer.toHexString(0x1000000 | (this.color & 0xFFFFFF));
			strHex = "#" + hex.substring(1, hex.length());
		} catch (Exception e) {
		}
		
		return strHex;
	}

	public String getText() {
		return this.text;
	}
	
	public String getGoogleId() {
		return this.googleId;
	}

    public boolean isReadOnly() {
    	return this.readOnly;
    }

	public boolean fromGoogle() {
		return ((this.googleId != null) && (this.googleId.length() > 0));
	}

    public boolean isDeleted() {
    	return deleted;
    }
    
    public boolean getTaskVisibility() {
    	return this.taskVisibility;
    }

	public void setId(int id) {
		this.id = id;
	}

	public void setColor(String color) {
		this.color = Color.parseColor(color);
	}
	
	public void setColor(int color) {
		this.color = color;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public void setGoogleId(String googleId) {
		this.googleId = googleId;
	}
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public void setTaskVisibility(boolean visibility) {
		this.taskVisibility = visibility;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if(!(o instanceof Category)) {
			return false;
		}
		
		Category category = (Category)o;
		// googleId and taskVisibility are not compared, so categories that differ only there are
		// equal. Text must be non-null in both objects.
		if (category.getId() != this.getId()) return false;
		if (category.getColor() != this.getColor()) return false;
        if (!category.getText().equals(this.getText())) return false;
        if (category.isDeleted() != this.isDeleted()) return false;
		if (category.isReadOnly() != this.isReadOnly()) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal categories hash alike. Id 3, text
		// "" and color 0 give 7 * 80 = 560.
		return 7 * (id + 77) + text.hashCode() + color;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(id);
	    dest.writeInt(color);
	    dest.writeString(text);
	    dest.writeString(googleId);
	    // Booleans are written as 1 or 0. The order of these writes is the format the Parcel
	    // constructor expects, so both must change together.
	    dest.writeInt((deleted) ? 1 : 0);
	    dest.writeInt((readOnly) ? 1 : 0);
	    dest.writeInt((taskVisibility) ? 1 : 0);
	}
	
	public static final Parcelable.Creator<Category> CREATOR = new CategoryCreator();
	
}
