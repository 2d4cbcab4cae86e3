/*
 * Carries only the local and global ids of a group that was deleted.
 */
package com.priralor.android.passwords.models;

import com.priralor.android.essentialpim.EPIMGlobalObject;

@SuppressWarnings("WeakerAccess")
public class DeletedGroup extends EPIMGlobalObject {

    public DeletedGroup(Long id, Long globalId) {
        super();
        init(id, globalId);
    }

}
