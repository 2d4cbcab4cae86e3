package com.priralor.android.essentialpim;

import android.content.ContentValues;

import java.util.List;

/**
 * Generic data access for items of type T; a Specification carries the database predicates and
 * orderBy names the sort field.
 */
public interface CrudRepository<T> {
    List<T> get();
    List<T> get(String orderBy);
    List<T> get(String orderBy, Specification specification);
    T get(long id);

    List<T> get(Specification specification);

    List<T> get(List<Long> ids);

    /**
     * Return one page from a full or sorted collection
     *
     * @param currentPage index of the requested page
     * @param pageSize number of elements on one page
     * @param orderBy field to sort
     * @param specification holds predicates for database
     * @return list of found elements
     */
    List<T> get(int currentPage, int pageSize, String orderBy, Specification specification);

    /**
     * Paged read that takes a grouping field instead of a sort order and a Specification.
     */
    List<T> get(int currentPage, int pageSize, String groupBy);

    long put(T item);
    void put(List<T> data);

    void delete(List<Long> id);
    int delete(T entity);
    int delete(long itemId);
    int delete(Specification specification);

    void deleteAll();

    int update(T userSource);
    int update(ContentValues values);
    int update(ContentValues values, Specification specification);
}
