/*
 * Treats a password row, its additional fields and its group memberships as one PasswordContainer.
 * Password rows are handled by PasswordRepository and fields by a separate repository, where they
 * are linked to a password by id. Reads fetch Password objects first and build each container with
 * getFullPassword. Inserts and updates write the password before anything else, because its id
 * must be stamped onto the fields and memberships. Mutating methods synchronize on the instance.
 * Membership rows are rewritten through the inherited database compartment, which also bumps the
 * "updated" time of groups whose membership changed.
 */
package com.priralor.android.passwords.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.GroupMembership;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.passwords.specifications.FieldByPasswordId;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

/**
 * This repository works with passwords together with their additional fields
 * and their group memberships.
 */
public class PasswordRootRepository extends SQLiteRepository<PasswordContainer> {
    /**
     * Handles the password rows and supplies each password's group ids and membership updates.
     */
    private final PasswordRepository passwordRepository;

    /**
     * Stores additional fields; a password's fields are found with a FieldByPasswordId
     * specification.
     */
    private final SQLiteBaseObjectRepository<AdditionalField> additionalFieldRepository;

    public PasswordRootRepository(Context context,
                                  SQLiteDatabase database,
                                  Cupboard cupboard,
                                  PasswordRepository passwordRepository,
                                  SQLiteBaseObjectRepository<AdditionalField> additionalFieldRepository) {
        super(context, PasswordContainer.class, database, cupboard);
        this.passwordRepository = passwordRepository;
        this.additionalFieldRepository = additionalFieldRepository;
    }

    /**
     * The id is read from the password object, so this must run after the password has been stored
     * and given an id, or every field receives a null password id.
     */
    private void setPasswordIdOnFields(PasswordContainer passwordContainer) {
        Long passwordID = passwordContainer.password.getId();
        for (AdditionalField additionalField : passwordContainer.additionalFields) {
            additionalField.setPasswordID(passwordID);
        }
    }

    /**
     * Adds one GroupMembership row per id in groupsID without removing existing rows, so callers
     * clear old rows first, as updateMembership does.
     */
    public synchronized void addMembership(long passwordId, List<Long> groupsID) {
        ArrayList<GroupMembership> groupMemberships = new ArrayList<>(groupsID.size());
        for (long groupID : groupsID) {
            groupMemberships.add(new GroupMembership(groupID, passwordId));
        }

        ContentValues cv = new ContentValues();
        long now = System.currentTimeMillis();
        cv.put("updated", now);
        mDatabaseCompartment.put(groupMemberships);
    }

    @Override
    public synchronized int delete(long id) {
        // Fields are removed before the password row; only the password repository's delete count
        // is returned.
        FieldByPasswordId fieldByPasswordId = new FieldByPasswordId(id);
        additionalFieldRepository.delete(fieldByPasswordId);
        int result = passwordRepository.delete(id);
        return (result);
    }

    @Override
    public synchronized int delete(Specification spec) {
        // Matches are loaded first and deleted one at a time through delete(long) so each one's
        // fields go too; the return is the match count, e.g. 3 matches returns 3 whatever the row
        // counts were.
        List<Password> passwordList = passwordRepository.get(spec);
        for (Password password : passwordList) {
            delete(password.getId().longValue());
        }

        return (passwordList.size());
    }

    @Override
    public synchronized int delete(PasswordContainer passwordContainer) {
        return delete(passwordContainer.password.getId().longValue());
    }

    @Override
    public synchronized void deleteAll() {
        // Going through delete(long) per password removes each password's fields along with it.
        List<Password> passwordList = passwordRepository.get();
        for (Password password : passwordList) {
            delete(password.getId().longValue());
        }
    }

    @Override
    public PasswordContainer get(long id) {
        // A missing password gives a null container via getFullPassword.
        Password password = passwordRepository.get(id);
        return(getFullPassword(password));
    }

    @Override
    public List<PasswordContainer> get() {
        List<Password> passwordList = passwordRepository.get();
        return (getFullPassword(passwordList));
    }

    @Override
    public List<PasswordContainer> get(int offset, int limit, String sortOption, Specification specification) {
        // Paging, sorting and filtering apply only to password rows; groups and fields are then
        // loaded with two further queries per result.
        List<Password> passwordList = passwordRepository.get(offset, limit, sortOption, specification);
        return (getFullPassword(passwordList));
    }

    @Override
    public List<PasswordContainer> get(Specification spec) {
        List<Password> passwordList = passwordRepository.get(spec);
        return (getFullPassword(passwordList));
    }

    @Override
    public List<PasswordContainer> get(String sortOption) {
        List<Password> passwordList = passwordRepository.get(sortOption);
        return (getFullPassword(passwordList));
    }

    @Override
    public List<PasswordContainer> get(String sortOption, Specification specification) {
        List<Password> passwordList = passwordRepository.get(sortOption, specification);
        return (getFullPassword(passwordList));
    }

    public PasswordContainer getFullPassword(Password password) {
        // Passing null through lets get(long) and getFirst return null when nothing matches.
        if (password == null)
            return (null);

        FieldByPasswordId fieldByPasswordId = new FieldByPasswordId(password.getId());
        // Group ids come from the password repository and fields from a query by password id; the
        // field list is cast to ArrayList for the container.
        PasswordContainer passwordContainer = new PasswordContainer(password,
                passwordRepository.getGroupsId(password.getId().longValue()),
                (ArrayList<AdditionalField>) additionalFieldRepository.get(fieldByPasswordId));

        return (passwordContainer);
    }

    public List<PasswordContainer> getFullPassword(List<Password> passwordList) {
        // Keeps the input order, giving one container per password.
        List<PasswordContainer> passwordContainerList = new ArrayList<>(passwordList.size());
        for (Password password : passwordList) {
            passwordContainerList.add(getFullPassword(password));
        }
        return passwordContainerList;
    }

    @Override
    public PasswordContainer getFirst(Specification spec) {
        Password password = passwordRepository.getFirst(spec);
        return(getFullPassword(password));
    }

    public PasswordRepository getPasswordRepository() {
        return passwordRepository;
    }

    /**
     * Inserts new object into database, or updates it if it already has an id.
     *
     * @param passwordContainer object to insert
     * @return 1 if the object has been inserted, -1 if the insert failed,
     * or the result of {@link #update(PasswordContainer)} for an existing object
     */
    @Override
    public synchronized long put(PasswordContainer passwordContainer) {
        // A password that already has an id is routed to update, so put acts as insert-or-update.
        if (passwordContainer.password.getId() != null) {
            return update(passwordContainer);
        }

        // The password is stored first because its id is needed below; below 1 aborts with -1
        // before any field or membership is written.
        long passwordID = passwordRepository.put(passwordContainer.password);
        if (passwordID < 1) {
            return -1;
        }
        // This relies on the put above having set the id on the password object, since passwordID
        // itself is not used.
        setPasswordIdOnFields(passwordContainer);

        additionalFieldRepository.put(passwordContainer.additionalFields);

        // Uses the password repository's membership update, not this class's updateMembership.
        passwordRepository.updateMembership(passwordContainer.password.getId(), passwordContainer.getGroupsID());

        return 1;
    }

    @Override
    public synchronized void put(List<PasswordContainer> passwordContainerList) {
        // Each result from put is discarded, so failed inserts in the list go unreported.
        for (PasswordContainer passwordContainer : passwordContainerList) {
            put(passwordContainer);
        }
    }

    @Override
    public synchronized int update(ContentValues cv) {
        // Only whole-container updates are supported; ContentValues updates cannot cover the
        // fields and memberships.
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int update(ContentValues cv, Specification spec) {
        throw new UnsupportedOperationException();
    }

    /**
     * Updates object from database based on id field.
     *
     * @param passwordContainer object to update
     * @return 1 on success, -1 if the password could not be updated
     */
    @Override
    public synchronized int update(PasswordContainer passwordContainer) {
        // If no password row was updated, returns -1 and leaves the fields and memberships
        // untouched.
        int result = passwordRepository.update(passwordContainer.password);
        if (result < 1)
            return -1;

        FieldByPasswordId fieldByPasswordId = new FieldByPasswordId(passwordContainer.password.getId());
        // Fields are replaced wholesale: all stored fields for the id are deleted, then the
        // container's list is stored, so fields dropped from the container disappear.
        additionalFieldRepository.delete(fieldByPasswordId);
        setPasswordIdOnFields(passwordContainer);
        additionalFieldRepository.put(passwordContainer.additionalFields);

        passwordRepository.updateMembership(passwordContainer.password.getId(), passwordContainer.getGroupsID());

        return 1;
    }

    /**
     * Replaces a password's membership rows with groupsId and stamps "updated" on every group that
     * gains or loses it. Example: stored {1,2}, new {2,3}. Row 1 is not in the list and is
     * appended, giving {2,3,1}. Row 2 matches and is removed, giving {3,1}. Groups 3 and 1 are
     * touched and group 2 is not.
     */
    public void updateMembership(long passwordId, ArrayList<Long> groupsId) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // Works on a copy so groupsId stays intact for addMembership at the end.
            ArrayList<Long> groupsForUpdate = new ArrayList<>(groupsId);

            Cursor cursor = mDatabaseCompartment.query(GroupMembership.class)
                    .withProjection("id_group")
                    .withSelection("id_password=" + String.valueOf(passwordId))
                    .getCursor();

            // Collect groups whose membership changes: newly added and removed ones
            try {
                // With no stored rows, groupsForUpdate stays equal to groupsId, so every new group
                // is touched.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("id_group");
                    do {
                        long groupId = cursor.getLong(index);
                        boolean isLinked = false;

                        for (int i = 0; i < groupsForUpdate.size(); i++) {
                            // The Long element is unboxed, so ids compare by value.
                            if (groupsForUpdate.get(i) == groupId) {
                                isLinked = true;
                                groupsForUpdate.remove(i);
                            }

                        }
                        if (!isLinked)
                            groupsForUpdate.add(groupId);

                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed in finally so the cursor is released even if reading fails.
                cursor.close();
            }


            // When membership is unchanged, no group timestamp is written.
            if (groupsForUpdate.size() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("updated", now);
                String groupsId_string = getCommaSeparatedIdList(groupsForUpdate);
                mDatabaseCompartment.update(Group.class, cv, "_id IN (" + groupsId_string + ")");
            }

            // Old rows are removed before addMembership re-adds the full list, so rows are not
            // duplicated.
            mDatabaseCompartment.delete(GroupMembership.class, "id_password="
                    + String.valueOf(passwordId));

            // addMembership synchronizes on the same instance; the lock is re-entrant, so calling
            // it here cannot block.
            addMembership(passwordId, groupsId);
        }

    }
}
