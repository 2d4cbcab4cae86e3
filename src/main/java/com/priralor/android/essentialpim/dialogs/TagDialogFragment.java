/*
 * Shows a one-field dialog for adding a tag. On Save it looks the typed value up through the tag
 * repository and stores a new Tag only when no tag with that value exists. It then passes the new
 * or existing tag, followed by any tags preset with setSelectedTagList, to the listener together
 * with the ignore list. On Cancel the listener gets null plus the ignore list. The listener comes
 * from the host context when that context implements the interface, or else from the setter, and
 * it is dropped on detach.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.specifications.TagByValue;

import java.util.ArrayList;
import java.util.List;

public class TagDialogFragment extends DialogFragment {
    /**
     * Both lists start empty; setSelectedTagList replaces them with the caller's lists, and
     * selectedTags may then be null.
     */
    private List<Tag> selectedTags = new ArrayList<>();
    private List<Tag> ignoreTags = new ArrayList<>();

    private TagDialogFragmentListener listener;
    private EditText editText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to show as soon as the dialog window appears, so typing can
        // start at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    // make sure the Activity implemented it
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TagDialogFragmentListener) {
            listener = (TagDialogFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tags_manager_add_tag);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.tag_item_add, null);
        editText = view.findViewById(R.id.tagvalue);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel reports a null tag list, whereas Save always reports a non-null list,
                // which may be empty.
                if (listener != null)
                    listener.onTagAdded(null, ignoreTags);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String tagValue = editText.getText().toString();

                List<Tag> tagList = new ArrayList<>();
                Tag tag;

                // An empty field adds no new tag, but the preset tags are still reported; for
                // example, an empty value with two preset tags gives a list of just those two.
                if (!TextUtils.isEmpty(tagValue)) {
                    tag = new Tag(null, null, tagValue, 0L);
                    TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
                    // The tag is matched by value: an existing row is reused and a fresh Tag is
                    // put only when the lookup finds nothing, so saving an existing value does not
                    // insert it again.
                    Tag dbTag = tagRepository.getFirst(new TagByValue(tag.getValue()));
                    if (dbTag == null) {
                        tagRepository.put(tag);
                    } else {
                        tag = dbTag;
                    }
                    tagList.add(tag);
                }

                if (selectedTags != null) {
                    // The typed tag comes first in the list, followed by the preset tags in their
                    // given order.
                    tagList.addAll(selectedTags);
                }

                if (listener != null)
                    listener.onTagAdded(tagList, ignoreTags);
            }
        });

        // strips whitespace and commas from the entered tag
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returns null, which keeps the inserted text as it is, when the text has no
                // whitespace or comma; otherwise returns a copy without them. For example, pasting
                // "a b,c" inserts "abc".
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i)) ||  source.charAt(i) == ',') {
                        int len = end - start;
                        char[] val = new char[len];
                        TextUtils.getChars(source, start, end, val, 0);
                        StringBuilder r = new StringBuilder(len);

                        // Indexes here are relative to the copied buffer, because getChars copied
                        // source[start, end) to val[0]; reusing i is harmless since the method
                        // returns right after.
                        for(i = 0; i < len; i++) {
                            if(!Character.isWhitespace(val[i]) && val[i] != ',') {
                                r.append(val[i]);
                            }
                        }
                        return r.toString();
                    }
                }
                return null;
            }
        };

        editText.setFilters(new InputFilter[]{filter});

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // editText is assigned in onCreateDialog, so this depends on the dialog having been
        // created before it is dismissed.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        super.onDismiss(dialog);
    }

    /**
     * The tags given here are appended after the typed tag on Save; ignoreTags is handed to the
     * listener as it is by both buttons.
     */
    public void setSelectedTagList(List<Tag> selectedTags, List<Tag> ignoreTags) {
        this.selectedTags = selectedTags;
        this.ignoreTags = ignoreTags;
    }

    public void setTagDialogFragmentListener(TagDialogFragmentListener listener) {
        this.listener = listener;
    }

    public interface TagDialogFragmentListener {
        void onTagAdded(List<Tag> selectedTagList, List<Tag> ignoreTagList);
    }
}
