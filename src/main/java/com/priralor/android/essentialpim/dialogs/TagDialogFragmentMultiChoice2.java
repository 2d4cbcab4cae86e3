/*
 * Shows a multi-choice list of the stored tags, pre-ticks the ones passed in through
 * setSelectedTagList, and on Done hands the ticked tags to a listener. onCreate loads the tags
 * from the repository. onCreateDialog then adds any selected tag whose value is not among them and
 * builds a label array and a checked-flag array, both indexed like allTags. The click handlers
 * read and write those arrays. The listener comes from the host context in onAttach or from the
 * setter, and onDetach clears it.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.TagActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagDialogFragmentMultiChoice2 extends DialogFragment {
    private List<Tag> allTags;
    /**
     * Matched against allTags by getValue text, not by identity; onCreateDialog reads it, so
     * setSelectedTagList has to be called before the dialog is built to affect the ticks.
     */
    private List<Tag> selectedTags = new ArrayList<>();
    private TagRepository tagRepository;
    /**
     * onAttach only overwrites this when the context implements the interface, so a listener given
     * through the setter before attach stays in place otherwise.
     */
    private TagDialogMultiChoice2FragmentListener listener;


    public interface TagDialogMultiChoice2FragmentListener {
        void onTagSelected(List<Tag> tagList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TagDialogMultiChoice2FragmentListener) {
            listener = (TagDialogMultiChoice2FragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
        allTags = tagRepository.get();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.message_tags);

        // Selected tags missing from the repository by value are appended to allTags so they still
        // appear ticked; stored "a","b" with selected "b","c" gives the list "a","b","c".
        for (Tag t : selectedTags) {
            boolean hasTag = false;
            for (Tag allT : allTags) {
                 if (allT.getValue().equals(t.getValue()))  {
                     hasTag = true;
                     break;
                 }
            }
            if (!hasTag) allTags.add(t);
        }

        // Both arrays share allTags' indexes, which the which argument of the multi-choice
        // callback and the Done loop rely on.
        final String[] items = new String[allTags.size()];
        final boolean[] checkedStates = new boolean[allTags.size()];
        for (int i = 0; i < allTags.size(); i++) {
            items[i] = allTags.get(i).getValue();
            checkedStates[i] = false;
            // With selected "b","c" and items "a","b","c", this loop leaves the flags false, true,
            // true.
            for (Tag t : selectedTags) {
                if (t.getValue().equals(items[i])) {
                    checkedStates[i] = true;
                    break;
                }
            }
        }

        builder.setMultiChoiceItems(items, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Only records the tick; nothing is reported until Done is pressed.
                checkedStates[which] = isChecked;
            }
        });

        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Collects ticked tags in list order; an empty list is still passed on when
                // nothing is ticked.
                List<Tag> tagList = new ArrayList<>();
                for (int i = 0; i < allTags.size(); i++) {
                    if (checkedStates[i]) {
                        tagList.add(allTags.get(i));
                    }
                }
                // With no listener the choice is dropped without notice.
                if (listener != null) {
                    listener.onTagSelected(tagList);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.tag_new, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getActivity(), TagActivity.class);
                // Started from the activity, so request code TAG_ACTIVITY comes back to the activity's
                // onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, TagActivity.TAG_ACTIVITY);
            }
        });
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the host taken in onAttach is not called back after detach.
        this.listener = null;
    }

    public void setTagDialogMultiChoice2FragmentListener(TagDialogMultiChoice2FragmentListener listener) {
        this.listener = listener;
    }

    public void setSelectedTagList(List<Tag> tagList) {
        this.selectedTags = tagList;
    }

}
