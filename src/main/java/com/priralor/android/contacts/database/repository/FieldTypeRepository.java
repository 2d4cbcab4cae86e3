/*
 * Manages one table of field type records together with the field table that refers to them
 * through its id_type column. Type ids fall into three ranges: standard types up to a count the
 * entity reports, hidden types just above that, and user types above both. Listing can leave out
 * hidden types, or keep them only while some field uses them. Deleting a type also removes the
 * fields of that type and, recursively, its child additional types. The class also imports types
 * by name and indexes lists by local or global id.
 */
package com.priralor.android.contacts.database.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.contacts.specifications.AdditionalTypeByParentId;
import com.priralor.android.contacts.specifications.FieldByTypeId;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.Specification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class FieldTypeRepository<T extends Type> extends SQLiteBaseObjectRepository<T> {

    /**
     * Entity class of the field table whose id_type column is queried and matched against type
     * ids.
     */
    private final Class fieldClass;

    public FieldTypeRepository(Context context, Class<T> entityClass, Class fieldClass, SQLiteDatabase sqLiteDatabase, Cupboard cupboard) {
        super(context, entityClass, sqLiteDatabase, cupboard);
        this.fieldClass = fieldClass;
    }

    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(T item) {
        throw new UnsupportedOperationException();
    }

    /**
     * The type row is deleted first, and the cascade runs only when that removed a row. Fields
     * with this type are then deleted, and contactRepository is notified only if some were
     * removed. Child additional types found by parent id are deleted through this same method, so
     * deeper levels are cleared as well.
     */
    public synchronized int delete(T item, SQLiteBaseObjectRepository<?> fieldRepository, SQLiteBaseObjectRepository<?> contactRepository, FieldTypeRepository<AdditionalType> additionalTypeRepository) {
        int res = super.delete(item);
        if (res > 0) {
            if ((fieldRepository.delete(new FieldByTypeId(item.getId().longValue())) > 0) && (contactRepository != null)) {
                contactRepository.notifyDataSetChanged();
            }

            if(additionalTypeRepository != null) {
                List<AdditionalType> items = additionalTypeRepository.get(new AdditionalTypeByParentId(item.getId().longValue()));
                for (AdditionalType additionalType : items) {
                    additionalTypeRepository.delete(additionalType, fieldRepository, contactRepository, additionalTypeRepository);
                }
            }
        }
        return res;
    }

    @Override
    public synchronized int delete(Specification specification) {
        throw new UnsupportedOperationException();
    }

    /**
     * Collects the ids in the hidden range that some field uses. With 5 standard and 3 hidden
     * types, it queries id_type > 5 AND id_type <= 8. If the counts cannot be read, the hidden
     * count becomes 0 and the range is empty.
     */
    private HashSet<Long> getUsedHiddenTypeIds() {
        int countStandardTypes=0;
        int countHiddenTypes=0;

        try {
            countStandardTypes=mEntityClass.newInstance().getCountStandardType();
            countHiddenTypes=mEntityClass.newInstance().getCountHiddenTypes();
        } catch (Exception e) {
            e.printStackTrace();
            countHiddenTypes=0;
        }

        Cursor cursor = mDatabaseCompartment.query(fieldClass).withProjection("id_type").
                withSelection("id_type" + ">" + String.valueOf(countStandardTypes) + " AND " + "id_type" +
                        "<=" + String.valueOf((countStandardTypes+countHiddenTypes))).getCursor();
        HashSet<Long> ids = new HashSet<>(cursor.getCount());

        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("id_type");
                do {
                    ids.add(cursor.getLong(index));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return ids;
    }

    /**
     * For AdditionalType only top-level rows with parent_id 0 are read. With full true, every type
     * flagged hidden is dropped. With full false, a type flagged hidden or lying in the hidden id
     * range is kept only when some field uses its id.
     */
    public List<T> get(boolean full) {
        HashSet<Long> usedHiddenTypes = null;
        if (!full) {
            usedHiddenTypes = getUsedHiddenTypeIds();
        }
        List<T> items = mDatabaseCompartment.query(mEntityClass).
                withSelection(mEntityClass == AdditionalType.class?("parent_id"+ "=0"):"").list();
        List<T> fitems = new ArrayList<T>(items.size());
        for (Type item : items) {
            // Skip hidden types and unused hidden standard types
            if ((item.isHidden() && (full || !usedHiddenTypes.contains(item.getId()))) ||
                    (!full && item.getId()>item.getCountStandardType() &&
                            item.getId()<=item.getCountStandardType()+item.getCountHiddenTypes() &&
                            !usedHiddenTypes.contains(item.getId()))) {
                continue;
            }
            fitems.add((T)item);
        }
        return fitems;
    }

    /**
     * User types have ids above the standard and hidden ranges. For AdditionalType only top-level
     * entries are returned.
     */
    public List<T> getUserType() {
        List<T> items = mDatabaseCompartment.query(mEntityClass).
                withSelection(mEntityClass ==AdditionalType.class?("parent_id"+ "=0"):"").list();
        List<T> fitems = new ArrayList<T>(items.size());
        for (Type item : items) {
            if (item.getId()>item.getCountStandardType()+item.getCountHiddenTypes()) {
                fitems.add((T)item);
            }
        }
        return fitems;
    }

    /**
     * Like getUserType, but it reads every row with no parent filter, so child additional types
     * are included.
     */
    public List<T> getUserTypeWithChild() {
        List<T> items = mDatabaseCompartment.query(mEntityClass).list();
        List<T> fitems = new ArrayList<T>(items.size());
        for (Type item : items) {
            if (item.getId() > item.getCountStandardType() + item.getCountHiddenTypes()) {
                fitems.add((T)item);
            }
        }
        return fitems;
    }

    /**
     * Returns -1 for a null or empty name. A name already present returns the id of its first
     * match, and otherwise a new type with that name is inserted and its put result returned.
     */
    public synchronized long importType(String typeName) {
        long typeId = -1;
        if (typeName == null || typeName.equals("")) {
            return typeId;
        }

        List<? extends Type> items = mDatabaseCompartment.query(mEntityClass).withSelection("type_name" + "=?", typeName).list();
        if (items.size() > 0) {
            typeId = items.get(0).getId();
        } else {
            Type type = null;
            try {
                type = (Type) mEntityClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            type.setTypeName(typeName);
            typeId = put((T)type);
        }
        return typeId;
    }

    /**
     * Keyed by local id. When ids repeat, the later item replaces the earlier one.
     */
    public LongSparseArray<T> getLocalIdSparseArray(List<T> items) {
        LongSparseArray<T> listArray = new LongSparseArray<>(items.size());
        for (EPIMBaseObject item : items) {
            listArray.put(item.getId(), (T)item);
        }
        return listArray;
    }

    /**
     * Keyed by global id instead, for matching types across a sync.
     */
    public LongSparseArray<T> getGlobalIdSparseArray(List<T> items) {
        LongSparseArray<T> listArray = new LongSparseArray<>(items.size());
        for (EPIMGlobalObject item : items) {
            listArray.put(item.getGlobalId(), (T)item);
        }
        return listArray;
    }
}
