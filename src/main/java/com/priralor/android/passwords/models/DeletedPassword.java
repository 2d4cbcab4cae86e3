/*
 * Holds only the local and global ids of a deleted password entry.
 */
package com.priralor.android.passwords.models;

import com.priralor.android.essentialpim.EPIMGlobalObject;

public class DeletedPassword extends EPIMGlobalObject {

    public DeletedPassword(Long id, Long globalId) {
        super();
        init(id, globalId);
    }

}
