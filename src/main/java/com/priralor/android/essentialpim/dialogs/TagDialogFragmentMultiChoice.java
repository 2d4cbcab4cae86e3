/*
 * Shows every stored tag in a checkable list whose rows are selected, ignored or unchecked; an
 * ignored row draws an extra checkmark over the checked indicator. onCreate loads the tags,
 * onCreateDialog seeds checkedPositions from the preset selection and records clicks into it, and
 * onStart swaps in an adapter and click handler that draw the ignored state and clear it on click.
 * Save reports the tags at checkedPositions plus the remaining ignore list and broadcasts
 * tags_content_changed within the app package. Cancel reports null, and the neutral button passes
 * the current selection on to a TagDialogFragment.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Tag;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TagDialogFragmentMultiChoice extends DialogFragment {

    /**
     * These are preset by setSelectedTagList and matched against stored tags by value, not by
     * identity; ignoreTags is edited in place when an ignored row is clicked.
     */
    private List<Tag> selectedTags = new ArrayList<>();
    private List<Tag> ignoreTags = new ArrayList<>();
    private List<Tag> tags;
    /**
     * Holds indices into tags for the rows now selected and is the source for Save and the neutral
     * button; on uncheck every copy of an index is removed.
     */
    private List<Integer> checkedPositions;
    /**
     * Per-row flags rebuilt in each onStart and read by getView, both sized to tags.size().
     */
    private boolean[] selectedStates;
    private boolean[] ignoredStates;
    private TagRepository tagRepository;

    private TagDialogMultiChoiceFragmentListener multiChoiceListener;
    private TagDialogFragment.TagDialogFragmentListener tagListener;
    private AlertDialog dialog;
    /**
     * checkedStateDrawable is the checked indicator, captured lazily from the first row drawn;
     * checkedDrawable is the overlay painted on top of it for ignored rows.
     */
    private Drawable checkedStateDrawable;
    private Drawable checkedDrawable;
    /**
     * The click listener that setMultiChoiceItems installed on the ListView, captured once in
     * onStart.
     */
    private AdapterView.OnItemClickListener builderItemClickListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    // make sure the Activity implemented it
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TagDialogFragment.TagDialogFragmentListener) {
            tagListener = (TagDialogFragment.TagDialogFragmentListener) context;
        }

        if (context instanceof TagDialogMultiChoiceFragmentListener) {
            multiChoiceListener = (TagDialogMultiChoiceFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tags are loaded once per fragment instance, and every row position below indexes into
        // this list.
        tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
        tags = tagRepository.get();

        checkedPositions = new ArrayList<>();
        checkedDrawable = ContextCompat.getDrawable(getContext(), com.priralor.android.essentialpim.R.drawable.ic_success_grey);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.priralor.android.essentialpim.R.string.tags_choose_tags);

        builder.setNeutralButton(com.priralor.android.essentialpim.R.string.tags_add_tag, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TagDialogFragment tagDialogFragment = new TagDialogFragment();
                tagDialogFragment.setTagDialogFragmentListener(tagListener);
                // Builds the selection from checkedPositions rather than the preset list, so
                // checks not yet saved carry over into the add-tag dialog, whose result goes to
                // tagListener rather than multiChoiceListener.
                List<Tag> currentTags = new ArrayList<>();
                for (int position : checkedPositions) {
                    currentTags.add(tags.get(position));
                }
                tagDialogFragment.setSelectedTagList(currentTags, ignoreTags);
                TagDialogFragmentMultiChoice.this.dismiss();
                tagDialogFragment.show(getFragmentManager(), "TagDialogFragment");
            }
        });

        builder.setNegativeButton(com.priralor.android.essentialpim.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A null selection marks Cancel; the ignore list is still reported, including any
                // entries removed by clicks.
                if (multiChoiceListener != null) {
                    multiChoiceListener.onTagSelected(null, ignoreTags);
                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(com.priralor.android.essentialpim.R.string.save, (dialog1, which) -> onPositiveClick(dialog1, which));

        boolean[] states = new boolean[tags.size()];
        boolean[] ignoredItemStates = new boolean[tags.size()];
        String[] items = new String[tags.size()];

        // Matching is by tag value and stops at the first match; for example, tags [work, home]
        // with preset [home] give states [false, true] and checkedPositions [1].
        for (int i = 0; i < tags.size(); i++) {
            items[i] = tags.get(i).getValue();
            states[i] = false;
            ignoredItemStates[i] = false;

            if (selectedTags != null) {
                for (Tag tag: selectedTags) {
                    if (tags.get(i).getValue().equals(tag.getValue())) {
                        states[i] = true;
                        // No duplicate check here. onStart only reads this list.
                        checkedPositions.add(i);
                        break;
                    }
                }
            }

            if (ignoreTags != null) {
                for (Tag tag: ignoreTags) {
                    if (tags.get(i).getValue().equals(tag.getValue())) {
                        ignoredItemStates[i] = true;
                        break;
                    }
                }
            }
        }

        // Keeps checkedPositions in step with the builder's check state. A check appends the
        // index, and an uncheck scans backwards so that remove(int), which deletes by index, never
        // shifts entries that are still to be visited.
        builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    checkedPositions.add(which);
                } else if (checkedPositions.contains(which)) {
                    for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                        if (checkedPositions.get(i) == which) {
                            checkedPositions.remove(i);
                        }
                    }
                }
            }
        });

        // Kept in a field because onStart and getView need this dialog's ListView.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        multiChoiceListener = null;
        tagListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        int resourceId;
        // Reads the multiChoiceItemLayout from the AppCompat alert dialog style, so the
        // replacement adapter inflates the same row layout the builder uses; it is 0 when the
        // attribute is unset.
        TypedArray attributes = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        resourceId = attributes.getResourceId(R.styleable.AlertDialog_multiChoiceItemLayout, 0);
        attributes.recycle();

        // Rebuilt on every start from checkedPositions and ignoreTags.
        selectedStates = new boolean[tags.size()];
        ignoredStates = new boolean[tags.size()];
        String[] items = new String[tags.size()];

        for (int i = 0; i < tags.size(); i++) {
            items[i] = tags.get(i).getValue();
            // A row counts as selected only when its index is in checkedPositions, whether or not
            // it was in the preset list.
            selectedStates[i] = checkedPositions.contains(i);
            ignoredStates[i] = false;

            if (selectedTags != null) {
                for (Tag tag: selectedTags) {
                    if (tags.get(i).getValue().equals(tag.getValue())) {
                        selectedStates[i] = checkedPositions.contains(i);
                        break;
                    }
                }
            }

            // A row can be both selected and ignored; getView gives the selected state priority.
            if (ignoreTags != null) {
                for (Tag tag: ignoreTags) {
                    if (tags.get(i).getValue().equals(tag.getValue())) {
                        ignoredStates[i] = true;
                        break;
                    }
                }
            }
        }

        // Replaces the builder's adapter so each row's indicator can be redrawn for its state; the
        // casts rely on each row being an AppCompatCheckedTextView.
        ArrayAdapter list = new ArrayAdapter<CharSequence>(getContext(), resourceId, android.R.id.text1, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // On the first row drawn, the checked drawable is pulled from the row's
                // StateListDrawable indicator through reflection on getStateDrawable with index 1.
                // Any failure leaves the field null for the fallback below.
                if (checkedStateDrawable == null) {
                    view.getDrawableState();
                    AppCompatCheckedTextView textView = (AppCompatCheckedTextView) view;
                    StateListDrawable stateListDrawable = (StateListDrawable) textView.getCompoundDrawables()[0];
                    Method getStateDrawable = null;
                    try {
                        getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable", int.class);
                        checkedStateDrawable = ((Drawable) getStateDrawable.invoke(stateListDrawable, 1)).mutate().getConstantState().newDrawable();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    if (checkedStateDrawable == null) {
                        // Falls back to the indicator's checked state when the lookup above fails.
                        Drawable indicator = stateListDrawable.getConstantState().newDrawable().mutate();
                        indicator.setState(new int[]{android.R.attr.state_checked});
                        indicator.jumpToCurrentState();
                        checkedStateDrawable = indicator.getCurrent();
                    }
                }

                // Selected rows get a fresh theme indicator and are checked in the ListView,
                // giving the normal checked look.
                if (selectedStates[position]) {
                    int[] attrs = {android.R.attr.listChoiceIndicatorMultiple};
                    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs);
                    Drawable checkMarkDrawable = typedArray.getDrawable(0);
                    typedArray.recycle();

                    //Set the desired checkmark
                    ((AppCompatCheckedTextView) view).setCompoundDrawablesWithIntrinsicBounds(checkMarkDrawable.mutate(), null, null, null);
                    dialog.getListView().setItemChecked(position, true);
                    view.refreshDrawableState();
                } else if (ignoredStates[position]) {
                    // The row's original indicator is stored in its view tag once, the first time
                    // that view is drawn as ignored.
                    if (view.getTag() == null) {
                        view.setTag(((AppCompatCheckedTextView) view).getCompoundDrawables()[0]);
                    }

                    // Builds the ignored look in a bitmap the size of the checked indicator: the
                    // checked indicator is drawn first, then checkedDrawable is scaled to the same
                    // bounds on top. For example, a 32x32 indicator gives a 32x32 ARGB_8888 bitmap
                    // with both layers drawn at 0,0.
                    Bitmap image = Bitmap.createBitmap(checkedStateDrawable.getIntrinsicWidth(), checkedStateDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(image);
                    checkedStateDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                    checkedStateDrawable.draw(c);

                    checkedDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                    checkedDrawable.draw(c);

                    //Set the desired checkmark
                    ((AppCompatCheckedTextView) view).setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), image), null, null, null);
                    // The ignored row is also marked checked in the ListView, which matches its
                    // checked-looking indicator.
                    dialog.getListView().setItemChecked(position, true);
                    view.refreshDrawableState();
                } else {
                    int[] attrs = {android.R.attr.listChoiceIndicatorMultiple};
                    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs);
                    Drawable checkMarkDrawable = typedArray.getDrawable(0);
                    typedArray.recycle();

                    //Set the desired checkmark
                    ((AppCompatCheckedTextView) view).setCompoundDrawablesWithIntrinsicBounds(checkMarkDrawable.mutate(), null, null, null);
                    // Unchecked rows go back to a fresh theme indicator, replacing any composited
                    // bitmap that a recycled convertView may still carry.
                    dialog.getListView().setItemChecked(position, false);
                    view.refreshDrawableState();
                }

                return view;
            }
        };

        dialog.getListView().setAdapter(list);
        // The builder's listener is captured only on the first start; a later start would
        // otherwise capture the wrapper installed below and chain it to itself.
        if (builderItemClickListener == null) {
            builderItemClickListener = dialog.getListView().getOnItemClickListener();
        }
        AdapterView.OnItemClickListener onItemClickListener = builderItemClickListener;
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking an ignored row clears its ignored flag, removes the first matching
                // value from ignoreTags and restores the plain indicator; clicking any other row
                // only flips selectedStates. Either way the builder's handler runs afterwards and
                // keeps checkedPositions in sync.
                if (ignoredStates[position]) {
                    ignoredStates[position] = false;
                    for (Tag tag: ignoreTags) {
                        if (tags.get(position).getValue().equals(tag.getValue())) {
                            // Breaking right after remove stops iterating over a list that has
                            // just been modified.
                            ignoreTags.remove(tag);
                            break;
                        }
                    }
                    int[] attrs = {android.R.attr.listChoiceIndicatorMultiple};
                    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs);
                    Drawable checkMarkDrawable = typedArray.getDrawable(0);
                    typedArray.recycle();

                    //Set the desired checkmark
                    ((AppCompatCheckedTextView) view).setCompoundDrawablesWithIntrinsicBounds(checkMarkDrawable.mutate(), null, null, null);
                    view.refreshDrawableState();
                } else {
                    selectedStates[position] = !selectedStates[position];
                }

                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // The order follows checkedPositions: preset rows come first in list order, then rows in
        // the order they were checked. For example, preset home at row 1 and then a click on work
        // at row 0 give [home, work].
        List<Tag> selectedTagList = new ArrayList<>();
        for (int position : checkedPositions) {
            selectedTagList.add(tags.get(position));
        }

        if (multiChoiceListener != null) {
            multiChoiceListener.onTagSelected(selectedTagList, ignoreTags);
        }

        // The broadcast is limited to this app's package through setPackage, and it is skipped
        // once the fragment no longer has a context.
        if (getContext() != null) {
            Intent intent = new Intent("tags_content_changed");
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * This must be called before the dialog is created for the presets to seed the selection;
     * ignoreTags is kept by reference and edited when ignored rows are clicked.
     */
    public void setSelectedTagList(List<Tag> selectedTags, List<Tag> ignoreTags) {
        this.selectedTags = selectedTags;
        this.ignoreTags = ignoreTags;
    }

    public void setTagDialogFragmentListener(TagDialogFragment.TagDialogFragmentListener listener) {
        this.tagListener = listener;
    }

    public void setTagDialogFragmentMultiChoiceListener(TagDialogMultiChoiceFragmentListener listener) {
        this.multiChoiceListener = listener;
    }

    public interface TagDialogMultiChoiceFragmentListener {
        void onTagSelected(List<Tag> selectedTagList, List<Tag> ignoredTagList);
    }
}
