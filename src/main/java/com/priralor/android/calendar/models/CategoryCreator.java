package com.priralor.android.calendar.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a calendar Category from the parcel its writeToParcel wrote.
 */
class CategoryCreator implements Parcelable.Creator<Category> {

    @Override
    public Category createFromParcel(Parcel source) {
        return new Category(source);
    }

    @Override
    public Category[] newArray(int size) {
        return new Category[size];
    }
}
