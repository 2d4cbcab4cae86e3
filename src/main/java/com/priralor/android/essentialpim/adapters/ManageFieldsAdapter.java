/*
 * Lists the fields of a form so they can be reordered and shown or hidden; each row has an icon, a
 * label and three buttons. The fields sit in the sorted base list. The up and down buttons change
 * the Field position values of two neighbouring rows and ask mObjects to recompute where the moved
 * item belongs. Visibility toggles flip a flag on the Field itself and rebind that row. Each
 * action then reports the affected fields to an optional ManageFieldsAdapterListener.
 */
package com.priralor.android.essentialpim.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.essentialpim.SortedListAdapter;
import com.priralor.android.essentialpim.adapters.models.Field;
import com.priralor.android.essentialpim.R;

import java.util.List;

public class ManageFieldsAdapter extends SortedListAdapter<Field, ManageFieldsAdapter.ManageFieldsViewHolder> {

    private ManageFieldsAdapterListener listener;

    public ManageFieldsAdapter(@NonNull Context context, @NonNull List<Field> objects) {
        super(context, Field.class);
        addAll(objects);
    }

    @Override
    public void onBindViewHolder(@NonNull final ManageFieldsViewHolder holder, int position) {
        final Field item = getItem(position);

        // Every button reads holder.getAdapterPosition() at click time instead of the bound
        // position, because the row may have moved since it was bound.
        holder.visibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                Field field = getItem(position);
                // Changes the shared Field in place; notifyItemChanged rebinds the row so its icon
                // swaps between the visible and hidden drawables.
                field.setVisible(!field.isVisible());
                notifyItemChanged(position);

                if (listener != null) {
                    listener.onVisibilityClick(field);
                }
            }
        });

        holder.upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The top row has no neighbour above it, so a press at position 0 does nothing.
                if (position > 0) {
                    Field field1 = getItem(position);
                    Field field2 = getItem(position - 1);
                    // When the two values differ by one this is a swap. For example, field1 at 3
                    // and field2 at 2 become 2 and 3.
                    field1.setPosition(field2.getPosition());
                    field2.setPosition(field2.getPosition() + 1);
                    // Only field1's slot is recalculated; field2 ends up on the other side because
                    // field1 moves past it.
                    mObjects.recalculatePositionOfItemAt(position);

                    if (listener != null) {
                        listener.onUpClick(field1, field2);
                    }
                }
            }
        });

        holder.downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The last index, getItemCount() - 1, has no row below it and cannot move down.
                if (position < getItemCount() - 1) {
                    Field field1 = getItem(position);
                    Field field2 = getItem(position + 1);
                    // This mirrors the up case: field1 at 2 and field2 at 3 become 3 and 2.
                    field1.setPosition(field2.getPosition());
                    field2.setPosition(field2.getPosition() - 1);
                    mObjects.recalculatePositionOfItemAt(position);

                    if (listener != null) {
                        listener.onDownClick(field1, field2);
                    }
                }
            }
        });

        holder.iconView.setImageResource(item.getIconResId());
        holder.textView.setText(item.getStringResId());

        // The button image reflects the Field's current visibility flag, which the visibility
        // click flips before rebinding.
        holder.visibilityButton.setImageResource(item.isVisible() ? R.drawable.field_visible_icon : R.drawable.field_hidden_icon);
    }

    @NonNull
    @Override
    public ManageFieldsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_fields_row, parent, false);
        return new ManageFieldsViewHolder(v);
    }

    @Override
    public void onViewRecycled(@NonNull ManageFieldsViewHolder holder) {
        // Clearing the three listeners releases the anonymous handlers, which keep references to
        // this holder and to the adapter.
        holder.visibilityButton.setOnClickListener(null);
        holder.upButton.setOnClickListener(null);
        holder.downButton.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    public void setManageFieldsAdapterListener(ManageFieldsAdapterListener listener) {
        this.listener = listener;
    }

    static class ManageFieldsViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView textView;

        public ImageButton visibilityButton;
        public ImageButton upButton;
        public ImageButton downButton;

        public ManageFieldsViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            textView = itemView.findViewById(R.id.text);
            downButton = itemView.findViewById(R.id.field_move_down_button);
            upButton = itemView.findViewById(R.id.field_move_up_button);
            visibilityButton = itemView.findViewById(R.id.field_visibility_button);
        }
    }

    /**
     * Callbacks fire after the Field objects have already been changed in memory. The up and down
     * callbacks pass the moved field first and its neighbour second.
     */
    public interface ManageFieldsAdapterListener {
        void onVisibilityClick(Field field);
        void onUpClick(Field field1, Field field2);
        void onDownClick(Field field1, Field field2);
    }
}
