/*
 * Spinner adapter that lists tasks to pick as a parent. Each row is a single TextView inflated
 * from spinner_text_layout and filled with the task's subject.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.R;
import com.priralor.android.todo.models.ETask;

import java.util.List;

public class SelectParentTaskAdapter extends BaseAdapter {

    private Context context;
    private List<ETask> items;

    private static class SubjectHolder {
        TextView subjectView;
    }

    public SelectParentTaskAdapter(Context context, @NonNull List<ETask> tasks) {
        super();
        this.context = context;
        items = tasks;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ETask getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers have to use getItem(position) to know which task was
        // picked.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubjectHolder holder;

        if (convertView == null) {
            holder = new SubjectHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_text_layout, parent, false);
            convertView.setTag(holder);

            // The layout's root view is itself the TextView, so this cast needs
            // spinner_text_layout to have a TextView at its root.
            holder.subjectView = (TextView) convertView;

        } else {
            holder = (SubjectHolder) convertView.getTag();
        }

        // A subject that is empty or only whitespace gets the no-subject text appended; the
        // untrimmed subject is kept, so a subject of two spaces shows those spaces and then that
        // text.
        if (TextUtils.isEmpty(getItem(position).getSubject().trim())) {
            holder.subjectView.setText(getItem(position).getSubject()
                    + context.getString(R.string.no_subject_text));
        } else {
            holder.subjectView.setText(getItem(position).getSubject());
        }

        return convertView;
    }
}
