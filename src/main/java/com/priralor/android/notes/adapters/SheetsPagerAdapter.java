/*
 * Supplies a ViewPager with one page per sheet of a note. Each page has a rich-text editor, an
 * editable tag field, a read-only tag view and a tag search button. instantiateItem builds and
 * wires a page through getView, which registers the editor with the RTManager, puts media file
 * paths into the sheet's coded text and fills the tag field from the shared mTagList; destroyItem
 * undoes this through recycleView. The adapter is itself the text watcher, focus listener and
 * image share listener of every editor, and passes those events on to listeners set from outside.
 * When a tag field loses focus, its text is parsed back into mTagList and copied to the other
 * pages, and setTagsEnable switches every live page between tag editing and tag display.
 */
package com.priralor.android.notes.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.TagTokenizer;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.utils.TagInputfilter;
import com.priralor.android.essentialpim.utils.TagTextWatcher;
import com.priralor.android.notes.activities.NoteEditActivity;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Sheet;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.effects.Effects;
import com.onegravity.rteditor.utils.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter which provides an editor page for each sheet of a note
 */
public class SheetsPagerAdapter extends PagerAdapter implements View.OnFocusChangeListener, RTEditText.ImageShareListener, TextWatcher
{
    /**
     * Editors of the live pages, keyed by sheet global id. Entries are added in getView, removed
     * in recycleView and all dropped in setRTManager.
     */
    public LongSparseArray<RTEditText> mRTEditTextList;
    public List<MultiAutoCompleteTextView> mMultiAutoCompleteTextViewList;
    public List<MultiAutoCompleteTextView> mMultiAutoCompleteTextView2List;
    public List<ImageView> mSearchTagsList;
    public List<Tag> mTagList;
    /**
     * Set in the constructor when any sheet has null coded text. Pages then show plain text that
     * cannot be edited.
     */
    public boolean mReadOnly = false;
    private int contentLayoutResId;
    private LayoutInflater inflater;
    private RTManager rtManager;
    private TextWatcher externalTextWatcher;
    private View.OnFocusChangeListener externalFocusListener;
    private View.OnClickListener tagSearchClickListener;
    private Context context;
    private List<Sheet> sheets;
    private List<Media> mediaList;
    /**
     * -1 means not yet captured. The first inflated page stores its tag field's highlight color
     * here.
     */
    private int highlightColor = -1;
    /**
     * Key listener taken from the first inflated page's tag field.
     */
    private KeyListener keyListener;
    private NoteEditActivity.TagCursorAdapter tagCursorAdapter;
    private TagTokenizer tagTokenizer;
    private TextWatcher tagTextWatcher;
    private InputFilter tagInputFilter;
    private int tagSpanPadding;
    private int tagSpanHeight;
    /**
     * True when the tag repository held at least one tag at construction. setTagsEnable shows the
     * search buttons only in that case.
     */
    private boolean hasTags;

    /**
     * When true, every new page applies the font size effect after its first layout, even if the
     * sheet has text.
     */
    private boolean addNote;
    /**
     * Holds points while the constructor parses the preference, and pixels after the conversion at
     * the end of the constructor.
     */
    private int fontSizePx;
    private float defaultTextSize;

    public SheetsPagerAdapter(Context context, List<Sheet> sheets, int layoutId,
                              RTManager rtManager, List<Media> mediaList, boolean addNote,
                              TagRepository tagRepository, List<Tag> tagList) {
        super();
        contentLayoutResId = layoutId;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.sheets = sheets;

        // A single sheet without coded text is enough to make the whole adapter read-only.
        for (Sheet sheet : sheets) {
            if (sheet.getCodedText() == null) {
                mReadOnly = true;
                break;
            }
        }

        this.rtManager = rtManager;
        this.mediaList = mediaList;
        this.mRTEditTextList = new LongSparseArray<>(sheets.size());
        this.mMultiAutoCompleteTextViewList = new ArrayList<> (sheets.size());
        this.mMultiAutoCompleteTextView2List = new ArrayList<> (sheets.size());
        this.mSearchTagsList = new ArrayList<>(sheets.size());
        this.addNote = addNote;
        this.mTagList = tagList;
        keyListener = null;
        // prepare adapter for tags auto complete
        tagCursorAdapter = new NoteEditActivity.TagCursorAdapter(context, null, true, tagRepository);
        tagTokenizer = new TagTokenizer();
        tagTextWatcher = new TagTextWatcher(context);
        tagInputFilter = new TagInputfilter();

        // The stored font size defaults to the second entry of the size array. A value that does
        // not parse falls back to that entry, and the bad preference is removed so that later
        // reads get the default.
        SharedPreferences preferences = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE);
        String[] sizes = context.getResources().getStringArray(R.array.edittext_text_size_array);
        String fontSizeStr = preferences.getString(context.getString(R.string.notekey_font_size), sizes[1]);
        try {
            fontSizePx = Integer.parseInt(fontSizeStr);
        } catch (NumberFormatException e) {
            fontSizePx = Integer.parseInt(sizes[1]);
            preferences.edit()
                    .remove(context.getString(R.string.notekey_font_size))
                    .apply();
        }

        // Padding and height of tag chip spans: 3dp and 28dp converted to pixels for the current
        // screen.
        tagSpanPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.context.getResources().getDisplayMetrics());
        tagSpanHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, this.context.getResources().getDisplayMetrics());
        fontSizePx = Helper.convertPtToPx(fontSizePx);

        // Queries the repository once. Tags added later do not change whether search buttons can
        // be shown.
        hasTags = tagRepository.get().size() > 0;
    }

    /**
     * Escapes plain text as HTML. Every second space in a run becomes &nbsp; so the run keeps its
     * width: "a   b" (three spaces) gives "a &nbsp; b". Characters at or above 128 become decimal
     * references, e.g. 'é' gives "&#233;".
     */
    public static String escape(String s) {
        StringBuilder builder = new StringBuilder();
        boolean previousWasASpace = false;
        for (char c : s.toCharArray()) {
            if (c == ' ') {
                // The second space of a pair resets the flag, so a third space is written as a
                // plain space again. This alternation is what keeps long runs breakable.
                if (previousWasASpace) {
                    builder.append("&nbsp;");
                    previousWasASpace = false;
                    continue;
                }
                previousWasASpace = true;
            } else {
                previousWasASpace = false;
            }
            switch (c) {
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '&':
                    builder.append("&amp;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                // A tab becomes three non-breaking spaces separated by plain spaces. It also
                // clears the space flag, so a space that follows it is written as is.
                case '\t':
                    builder.append("&nbsp; &nbsp; &nbsp;");
                    break;
                case '\n':
                    builder.append("<br>");
                    break;
                default:
                    // Works per UTF-16 code unit, so a character outside the basic plane is
                    // written as two separate numeric references, one for each surrogate.
                    if (c < 128) {
                        builder.append(c);
                    } else {
                        builder.append("&#").append((int) c).append(";");
                    }
            }
        }
        return builder.toString();
    }

    /**
     * Click handler for read-only editors; the view argument is not used.
     */
    private void showReadOnlyMessage(View v) {
        Toast.makeText(context, context.getString(R.string.note_shared_read_only_message), Toast.LENGTH_LONG).show();
    }

    /**
     * Only an Enter key-down is consumed, after the soft keyboard is hidden, so no newline reaches
     * the tag field. Every other key returns false and is handled normally.
     */
    private boolean onEnterHideKeyboard(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Acts only on focus loss. Adding a trailing space closes the last token, mTagList is rebuilt
     * from the text, and that text is then copied into every other page's tag field so all pages
     * show the same tags.
     */
    private void onTagFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) v;
            Editable editable = textView.getEditableText();
            if (editable.length() > 0 && editable.charAt(editable.length() - 1) != ' ') {
                editable.append(' ');
            }
            parseTagsFromView(v);

            for (MultiAutoCompleteTextView view : mMultiAutoCompleteTextViewList) {
                if (!v.equals(view)) {
                    view.setText(textView.getText());
                }
            }
        }
    }

    /**
     * The page's tag text is parsed into mTagList before the listener is notified, so the listener
     * sees the current tags. Without a listener nothing is parsed.
     */
    private void onTagSearchClick(ViewHolder viewHolder, View view) {
        if (tagSearchClickListener != null) {
            parseTagsFromView(viewHolder.tagsEditText);
            tagSearchClickListener.onClick(viewHolder.tagsEditText);
        }
    }

    private void parseTagsFromView(View v) {
        MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) v;
        updateTagList(textView.getText().toString());
    }

    /**
     * Spaces become commas before the split, so either separator works: "a b,,c" gives tokens a,
     * b, an empty one and c, and empty tokens are skipped. A Tag already in mTagList with the same
     * value is reused, which keeps its ids. Otherwise a new Tag with null ids is made. Repeated
     * values give repeated entries. The list is refilled in place, so a holder of the same list
     * object sees the result. Empty text clears it.
     */
    private void updateTagList(String tags) {
        List<Tag> parsedTags = new ArrayList<>();

        if (!TextUtils.isEmpty(tags)) {
            String[] noteTags = tags.replace(" ", ",").split(",");
            for (String noteTag : noteTags) {
                noteTag = noteTag.replace(",", "").trim();
                if (!TextUtils.isEmpty(noteTag)) {
                    Tag tag = new Tag(null, null, noteTag, 0L);
                    boolean found = false;
                    for (Tag t : mTagList) {
                        if (t.getValue().equals(tag.getValue())) {
                            found = true;
                            parsedTags.add(t);
                            break;
                        }
                    }

                    if (!found) {
                        parsedTags.add(tag);
                    }
                }
            }
        }

        mTagList.clear();
        mTagList.addAll(parsedTags);
    }

    /**
     * Wraps the text in html and body tags and ends each line with <br>. A line that is only <br>
     * or <br/> becomes a single <br>. For example, "a\nb" gives
     * "<html><body>a<br>b<br></body></html>", and null or empty input gives an empty body.
     */
    public static String toHtml(String initialText) {
        if (TextUtils.isEmpty(initialText)) {
            return "<html><body></body></html>";
        }

        BufferedReader reader = new BufferedReader(new StringReader(initialText));
        StringBuffer result = new StringBuffer("<html><body>");
        try {
            String line = reader.readLine();
            while (line != null) {
                if (line.equalsIgnoreCase("<br/>")) {
                    line = "<br>";
                }
                result.append(line);
                if (!line.equalsIgnoreCase("<br>")) {
                    result.append("<br>");
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.append("</body></html>");

        return result.toString();
    }

    /**
     * The adapter is registered on every editor, so one external watcher receives the changes of
     * all pages. When none is set, the three callbacks do nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (externalTextWatcher != null) {
            externalTextWatcher.afterTextChanged(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (externalTextWatcher != null) {
            externalTextWatcher.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (externalTextWatcher != null) {
            externalTextWatcher.onTextChanged(s, start, before, count);
        }
    }

    /**
     * The object is the page View that instantiateItem returned. Its registrations are undone
     * before it leaves the container.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        recycleView(view);
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return sheets.size();
    }

    /**
     * Any object that is not a Sheet whose non-null id matches a sheet's id gives POSITION_NONE.
     * ViewPager treats such a page as removed and destroys it when notifyDataSetChanged runs.
     */
    @Override
    public int getItemPosition(Object object)
    {
        if (object != null && object instanceof Sheet) {
            for (int i = 0; i < sheets.size(); i++) {
                if (sheets.get(i).getId() != null) {
                    EPIMBaseObject sheet = (EPIMBaseObject) object;
                    if ((sheet.getId() != null) && sheets.get(i).getId().equals(sheet.getId())) {
                        return i;
                    }
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return sheets.get(position).getTitle();
    }

    public List<Sheet> getSheetsList() {
        return sheets;
    }

    /**
     * A non-null convertView is returned unchanged. instantiateItem always passes null, so each
     * page is inflated and wired afresh.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // inflate a new view and setup the view holder for future use
            convertView = inflater.inflate(contentLayoutResId, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.editor = convertView.findViewById(R.id.rtEditText);
            // The black editor theme is used when the current theme id is 0.
            holder.editor.setBlackTheme(ThemeManager.getTheme().getId() == 0);
            holder.editor.setId(position);
            holder.editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
            holder.tagsEditText = convertView.findViewById(R.id.tags_editText);
            holder.tagsTextView = convertView.findViewById(R.id.tags_textView);
            holder.searchButton = convertView.findViewById(R.id.search_tags);

            // Captured only from the first inflated page; later pages leave the value unchanged.
            if (highlightColor < 0) {
                highlightColor = holder.tagsEditText.getHighlightColor();
            }

            if (keyListener == null) {
                keyListener = holder.tagsEditText.getKeyListener();
            }

            convertView.setTag(holder);

            // fill view
            Sheet sheet = sheets.get(position);
            String codedText = sheet.getCodedText();

            // For new notes and sheets without text, the font size effect is applied once, on the
            // editor's first layout. The listener then removes itself.
            if (addNote || TextUtils.isEmpty(codedText)) {
                holder.editor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        holder.editor.removeOnLayoutChangeListener(this);
                        holder.editor.applyEffect(Effects.FONTSIZE, fontSizePx);
                    }
                });
            }
            holder.editor.setTag(position);

            // Everything from here on runs only with an RTManager, including the tag setup and
            // list registration. Without one, the page is inflated but not wired.
            if (rtManager != null) {
                rtManager.registerEditor(holder.editor, true);

                // Each quoted "id:<globalId>" reference to one of this sheet's media is replaced
                // by its file path and attributes. For example, media 7 with path /p.png, scale 1
                // and rotate 0 turns "id:7" in quotes into "/p.png" followed by scale="1"
                // rotate="0".
                if (mediaList != null && sheet.getId() != null && codedText != null) {
                    for (Media m: mediaList) {
                        if (m.getSheetId() == sheet.getId()) {
                            codedText = codedText.replace("\"id:" + m.getGlobalId() + "\"",
                                    "\"" + m.getFilePath() + "\" scale=\"" + m.getScale() + "\" rotate=\"" + m.getRotate() + "\"");
                        }
                    }
                }

                // Read-only pages show the sheet's plain text, open no soft keyboard on focus, and
                // show a toast when tapped.
                if (mReadOnly) {
                    holder.editor.setRichTextEditing(false, sheet.getPlainText());
                    holder.editor.setShowSoftInputOnFocus(false);
                    holder.editor.setOnClickListener(v -> showReadOnlyMessage(v));
                } else {
                    holder.editor.setRichTextEditing(true, codedText);
                }

                // Cleared after the text is loaded, so the initial load is not an undoable step.
                rtManager.clearUndoRedoStacks(holder.editor);
                holder.editor.getUrls();
                // Keyed by global id, so a sheet's editor can be found regardless of its page
                // position.
                mRTEditTextList.put(sheets.get(position).getGlobalId(), holder.editor);
                holder.editor.setOnFocusChangeListener(this);
                holder.editor.setImageShareListener(this);
                holder.editor.addTextChangedListener(this);

                // These three lists are filled in page-creation order and indexed together in
                // setTagsEnable. recycleView removes a destroyed page's entries, and setRTManager
                // clears them.
                mMultiAutoCompleteTextViewList.add(holder.tagsEditText);
                mMultiAutoCompleteTextView2List.add(holder.tagsTextView);
                mSearchTagsList.add(holder.searchButton);

                holder.tagsEditText.setAdapter(tagCursorAdapter);
                holder.tagsEditText.setTokenizer(tagTokenizer);
                holder.tagsEditText.setOnKeyListener((v, keyCode, event) -> onEnterHideKeyboard(v, keyCode, event));
                holder.tagsEditText.setOnFocusChangeListener((v, hasFocus) -> onTagFocusChanged(v, hasFocus));

                // Each tag is written followed by a space, and a chip span covers its characters.
                // For example, tags "work" and "home" give "work home " with spans over 0–4 and
                // 5–9.
                if (mTagList.size() > 0) {
                    Editable editable = holder.tagsEditText.getEditableText();
                    int start = 0;
                    for (Tag tag : mTagList) {
                        editable.append(tag.getValue()).append(" ");
                        TagTextWatcher.setTagSpan(context, editable, start, start + tag.getValue().length(),
                                tagSpanPadding, tagSpanHeight);
                        start += tag.getValue().length() + 1;
                    }
                }

                // The watcher and filter are attached after the prefill, so the prefilled tags
                // neither trigger the watcher nor pass through the filter.
                holder.tagsEditText.addTextChangedListener(tagTextWatcher);
                holder.tagsEditText.setFilters(new InputFilter[] {tagInputFilter});
                // Pages start in display mode: the edit field is hidden and the text view shows
                // the same text. setTagsEnable switches between the two.
                holder.tagsEditText.setVisibility(View.INVISIBLE);

                // The movement method lets clickable spans in the display view respond to taps.
                // The null key listener blocks typing, and the transparent highlight hides the
                // press color.
                holder.tagsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.tagsTextView.setKeyListener(null);
                holder.tagsTextView.setHighlightColor(Color.TRANSPARENT);
                holder.tagsTextView.setText(holder.tagsEditText.getText());
                holder.tagsTextView.setVisibility(View.VISIBLE);

                holder.searchButton.setOnClickListener(v -> onTagSearchClick(holder, v));
            }
        }

        return convertView;
    }

    /**
     * Each page's object is its root View, which isViewFromObject matches by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, null, container);
        container.addView(view);
        return view;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Only when an external listener is set, the event is passed on and an empty search is run on
     * the editor to clear its search highlighting. This step uses rtManager.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // forward the focus change and reset the editor's search highlighting
        if (externalFocusListener != null) {
            externalFocusListener.onFocusChange(v, hasFocus);
            rtManager.onSearch("", new ArrayList<String>(), (RTEditText) v, -1);
        }
    }

    /**
     * Wraps the file in a FileProvider content URI and asks the content resolver for its MIME
     * type. It then offers the file through ACTION_SEND, showing a toast when no app can handle
     * it.
     */
    @Override
    public void onImageShare(String path) {
        File f = new File(path);
        Uri contentUri = FileProvider.getUriForFile(context, "com.priralor.android.essentialpim.provider", f);
        String mimeType = context.getContentResolver().getType(contentUri);
        Intent intentDownload = new Intent();
        intentDownload.setAction(Intent.ACTION_SEND);
        intentDownload.putExtra(Intent.EXTRA_STREAM, contentUri);
        intentDownload.setType(mimeType);
        // NEW_TASK lets the activity start from a non-Activity context, and the grant flag gives
        // the receiving app read access to the content URI.
        intentDownload.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intentDownload);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Undoes the editor and tag-watcher registrations made in getView. The page's entries in the
     * tag view lists used by setTagsEnable are removed too.
     */
    public void recycleView(View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (rtManager != null) {
            rtManager.unregisterEditor(holder.editor);
        }
        // Searched by value because the editor's sheet global id is not kept in the holder.
        int index = mRTEditTextList.indexOfValue(holder.editor);
        if (index >= 0) {
            mRTEditTextList.removeAt(index);
        }
        holder.editor.removeTextChangedListener(this);

        holder.tagsEditText.removeTextChangedListener(tagTextWatcher);
        holder.tagsEditText.setOnFocusChangeListener(null);
        // Removing the same index from all three lists keeps them aligned for setTagsEnable.
        int tagIndex = mMultiAutoCompleteTextViewList.indexOf(holder.tagsEditText);
        if (tagIndex >= 0) {
            mMultiAutoCompleteTextViewList.remove(tagIndex);
            mMultiAutoCompleteTextView2List.remove(tagIndex);
            mSearchTagsList.remove(tagIndex);
        }
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        externalFocusListener = listener;
    }

    public void setOnTagSearchClickListener(View.OnClickListener clickListener) {
        tagSearchClickListener = clickListener;
    }

    /**
     * Replaces the manager and forgets all tracked page views. Pages created afterwards register
     * with the new manager.
     */
    public void setRTManager(RTManager rtManager) {
        this.rtManager = rtManager;
        if (mRTEditTextList != null) {
            this.mRTEditTextList.clear();
            this.mMultiAutoCompleteTextViewList.clear();
            this.mMultiAutoCompleteTextView2List.clear();
            this.mSearchTagsList.clear();
        }
    }

    /**
     * Only the reference changes. Later tag parsing refills the new list, and only pages built
     * afterwards are prefilled from it.
     */
    public void setTagList(List<Tag> tagList) {
        this.mTagList = tagList;
    }

    /**
     * Enabling shows the edit fields, hides the display views, and shows the search buttons only
     * when hasTags is true. Disabling first copies each edit field's text into its display view so
     * the edits remain visible, then hides the edit fields and removes the search buttons from
     * layout.
     */
    public void setTagsEnable(boolean enable) {
        if (enable) {
            for (int i = 0; i < mMultiAutoCompleteTextViewList.size(); i++) {
                mMultiAutoCompleteTextViewList.get(i).setVisibility(View.VISIBLE);
                mMultiAutoCompleteTextView2List.get(i).setVisibility(View.INVISIBLE);
            }

            if (hasTags) {
                for (ImageView searchButton : mSearchTagsList) {
                    searchButton.setVisibility(View.VISIBLE);
                }
            }

        } else {
            for (int i = 0; i < mMultiAutoCompleteTextViewList.size(); i++) {
                mMultiAutoCompleteTextView2List.get(i).setText(mMultiAutoCompleteTextViewList.get(i).getText());
                mMultiAutoCompleteTextViewList.get(i).setVisibility(View.INVISIBLE);
                mMultiAutoCompleteTextView2List.get(i).setVisibility(View.VISIBLE);
            }

            for (ImageView searchButton : mSearchTagsList) {
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    public void setTextWatcher(TextWatcher watcher) {
        externalTextWatcher = watcher;
    }

    /**
     * Only pages created after this call use the new list; existing pages keep their text.
     */
    public void updateMediaList(List<Media> mediaList) {
        this.mediaList = mediaList;
    }

    /**
     * View holder for the views of a sheet page
     */
    private static class ViewHolder {
        public RTEditText editor;
        public MultiAutoCompleteTextView tagsEditText;
        public MultiAutoCompleteTextView tagsTextView;
        public ImageView searchButton;
    }
}
