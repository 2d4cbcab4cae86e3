package com.priralor.android.essentialpim.models;

import android.content.ContentValues;

import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.Storable;

import java.util.Date;

/**
 * Tag is a tag label with local and global ids and a modification time, persisted through
 * Storable.
 */
public class Tag extends EPIMGlobalObject implements Storable
{
    private String value;
    private long lastChanged;


    /**
     * In the constructor we will initialize all our variables.  Since this is a single object, we can call super(),
     * but we aren't required to.
     */
    public Tag()
    {
        super();
        // The defaults are null ids, an empty value and a lastChanged of 0.
        init(null, null, "", 0);
    }

    public Tag(Long localId, Long globalId)
    {
        super();
        init(localId, globalId, "", 0);
    }

    public Tag(Long localId, Long globalId, String value, long lastChanged)
    {
        super();
        init(localId, globalId, value, lastChanged);
    }

    /**
     * With this initialization function multiple constructors can call the same function.  This initialization function
     * will initialize our id and other base class variables, as well as the Tag data.
     */
    private void init(Long localId, Long globalId, String value, long lastChanged)
    {
        // The base ids are set before the tag data.
        super.init(localId, globalId);

        // Only init passes the value through checkStringNonNull; setValue stores its argument as
        // given.
        this.value = checkStringNonNull(value);
        this.lastChanged = lastChanged;
    }


    /**
     * returns tag value
     */
    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

     public long getLastChanged()
    {
        return lastChanged;
    }

    public Date getLastChangedDate()
    {
        // lastChanged is in milliseconds since the epoch, as written by updateLastChanged.
        return new Date(lastChanged);
    }

    public void setLastChanged(long lastChanged)
    {
        this.lastChanged = lastChanged;
    }

    public void updateLastChanged()
    {
        lastChanged = System.currentTimeMillis();
    }


    /**
     * Returning the raw value makes a tag display as its text wherever toString is used.
     */
    public String toString()
    {
        return value;
    }

    @Override
    public boolean put()
    {
        // Storing only refreshes lastChanged and always reports success.
        updateLastChanged();

        return true;
    }

    @Override
    public boolean delete() { return true; }

    public boolean update(ContentValues args)
    {
        // The timestamp is refreshed before it is copied into args, so the "lastChanged" column
        // gets the new time.
        updateLastChanged();
        args.put("lastChanged", getLastChanged());
        return true;
    }
}
