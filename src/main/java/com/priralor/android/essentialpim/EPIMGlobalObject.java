package com.priralor.android.essentialpim;

import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;

import java.security.SecureRandom;
import java.util.Random;

import nl.qbusict.cupboard.annotation.Column;

public class EPIMGlobalObject extends EPIMBaseObject {

	public static final int MIN_GLOBAL_ID_VALUE = 50000;

	@Column(EPIMBaseColumns.GLOBAL_ID)
	protected long globalId;

	public long getGlobalId() {
		return getGlobalId(false);
	}

	/**
	 * Passing true returns the stored value as is and skips the contact-type fallback below.
	 */
	public long getGlobalId(boolean isSyncCloud) {
		if (isSyncCloud) {
			return globalId;
		}
		// contact types with a global id up to 100 fall back to their row id, if they have one
		if (this instanceof PhoneType ||
				this instanceof InternetType ||
				this instanceof AddressType ||
				this instanceof AdditionalType) {
			return globalId > 100 || id == null ? globalId : id;
		}
		return globalId;
	}

	/**
	 * Generate global id for object with random algorithm.
	 * Values up to MIN_GLOBAL_ID_VALUE are rejected and re-generated.
	 * @return random value that can be used as global id
	 */
	public static long generateGlobalId(Random random) {
		// nextInt(Integer.MAX_VALUE) yields 0..2147483646. After the retry loop the result is
		// always in 50001..2147483646.
		long newGlobal;
		do {
			newGlobal = ((long) random.nextInt(Integer.MAX_VALUE));
		} while(newGlobal <= MIN_GLOBAL_ID_VALUE);
		return newGlobal;
	}

	public void generateNewGlobalId() {
		globalId = generateGlobalId(new SecureRandom());
	}


    /**
     * A null globalId gets a fresh random one. Any other value, including zero, is kept unchanged.
     */
    protected void init(Long id, Long globalId) {
        super.init(id);
        if (globalId == null) {
            this.globalId = generateGlobalId(new SecureRandom());
        } else {
            this.globalId = globalId;
        }
    }

	/**
	 * Overwrites id with the row id of the record holding this globalId. Throws RuntimeException
	 * if no such row exists.
	 */
	public void resolveGlobalId(EPIMSQLiteOpenHelper dbHelper) {
		this.id = dbHelper.resolveGlobalId(globalId, getClass(), dbHelper.getWritableDatabase());
	}
}
