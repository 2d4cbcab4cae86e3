/*
 * Hooks that a RecyclerView adapter can delegate to: creating a holder for a view type, and
 * binding one EPIMBaseObject to a holder at a position.
 */
package com.priralor.android.essentialpim;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewUiManager<V extends RecyclerView.ViewHolder, T extends EPIMBaseObject> {
    public abstract V onCreateViewHolder(ViewGroup parent, int viewType);
    public abstract void onBindViewHolder(V holder, T object, int position);

}
