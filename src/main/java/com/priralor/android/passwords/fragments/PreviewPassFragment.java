/*
 * Shows one decrypted password entry read-only, with copy, open-link, share, edit and delete
 * actions. On attach, loadData reads the entry id from the host activity's intent, decrypts the
 * entry and loads its fields, groups and tags. If decryption fails, it switches the activity to
 * its lock fragment instead. updateFragment then fills and shows or hides each panel and its
 * dividers from those fields, and it runs again after an attachment is deleted. The edit screen is
 * opened for a result; when it returns, the preview closes and passes that result on. The window
 * is marked secure, and the content is hidden while the fragment is paused.
 */
package com.priralor.android.passwords.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.fragments.AttachmentDialogFragment;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.utils.TagTextWatcher;
import com.priralor.android.passwords.activities.PassEditActivity;
import com.priralor.android.passwords.activities.PreviewPassActivity;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.PasswordRepository;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.specifications.FieldByPasswordId;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Needs a host that is a PreviewPassActivity whose intent carries a "password_id" long extra.
 * loadData casts the activity and reads that extra without checking either.
 */
public class PreviewPassFragment extends Fragment implements AttachmentDialogFragment.AttachmentDialogListener {
    private static final int REQUEST_CODE_PREVIEW = 102;

    /**
     * The decrypted entry once loadData succeeds. The click listener, the menu, sharing and
     * deletion all read it.
     */
    private Password password;
    /**
     * Groups keyed by group id. Filled only when the entry belongs to at least one group, and only
     * read in that case.
     */
    private LongSparseArray<Group> groups;
    /**
     * Ids of the groups this entry belongs to, in the order the repository returns them. The group
     * text uses the same order.
     */
    private List<Long> groupIds;
    private List<AdditionalField> additionalFields;
    /**
     * Field types keyed by type id, so each additional field can look up its display name.
     */
    private LongSparseArray<AdditionalFieldType> additionalFieldTypes;

    /**
     * Reloaded from the attachment references on every updateFragment call, not in loadData.
     */
    private List<Attachment> attachments;

    private PasswordRepository passwordRepository;
    /**
     * The root content view. It is made invisible in onPause and visible again in onResume.
     */
    private View contentView;
    private TextView passwordView;

    private TagRepository tagRepository;
    private AttachmentRepository<Attachment> attachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private List<Tag> tags;

    /**
     * setRetainInstance keeps the loaded and decrypted fields across configuration changes.
     * updateFragment runs here because by now onCreateView has set up the view it fills.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        updateFragment();
    }

    /**
     * 77 is the request code startEditActivity uses. The edit result is handed to this activity's
     * caller, and the preview closes instead of showing the pre-edit data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 77) {
            getActivity().setResult(resultCode);
            getActivity().finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Data loads before the view exists, so updateFragment can use it later. FLAG_SECURE stops
     * screenshots and display of this window on non-secure screens.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        loadData(context);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
    }

    /**
     * Deleting an attachment counts as a change to the entry. Only the "_id" and "updated" columns
     * are written, with the new last-changed time. The re-render then queries the attachment list
     * again.
     */
    @Override
    public void onAttachmentDelete() {
        if (password != null) {
            ContentValues contentValues = new ContentValues(2);

            password.updateLastChanged();
            contentValues.put("_id", password.getId());
            contentValues.put("updated", password.getLastChanged());
            passwordRepository.update(contentValues);
        }

        updateFragment();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_pass_view, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_preview, container, false);
        contentView = view.findViewById(R.id.content);
        return view;
    }

    /**
     * The two copy items reuse clickListener with the matching panel view. Menu copies and taps on
     * a panel take the same path, including the timed clipboard clearing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnu_view_edit) {
            startEditActivity();
            return true;

        } else if (item.getItemId() == R.id.mnu_view_delete) {
            showDeleteDialog();
            return true;

        } else if (item.getItemId() == R.id.mnu_share) {
            sharePassword();
            return true;

        } else if (item.getItemId() == R.id.mnu_copy_username) {
            View view = getView();
            assert view != null;
            clickListener.onClick(view.findViewById(R.id.pnl_username));
            return true;

        } else if (item.getItemId() == R.id.mnu_copy_password) {
            View view = getView();
            assert view != null;
            clickListener.onClick(view.findViewById(R.id.pnl_password));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The content stays invisible until onResume shows it again.
     */
    @Override
    public void onPause() {
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    /**
     * Expects password to be set. The copy items are hidden when the entry has no username or no
     * password to copy.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.mnu_copy_username).setVisible(password.hasUsername());
        menu.findItem(R.id.mnu_copy_password).setVisible(password.hasPassword());

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A hidden fragment keeps its content invisible even after it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The clip label is the copied text itself. The timeout comes from preferences, and
     * postDelayed reads it as milliseconds. For example, 30000 clears the clipboard about 30
     * seconds later. A value of 0 or less leaves the copied text in place.
     */
    private void copyToClipboard(final String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // The copied text is used both as the clip's label and as its content.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboardManager.setPrimaryClip(clip);

        Toast.makeText(getActivity(), R.string.msg_text_copied, Toast.LENGTH_SHORT).show();

        long clearClipboardTimeout = PassPreferenceFragment.getClearClipboardTimeout(getContext());
        if (clearClipboardTimeout > 0) {
            new Handler().postDelayed(() -> clearClipboard(clipboardManager), clearClipboardTimeout);
        }
    }

    /**
     * Copies rich text: the raw HTML notes go into the clip's HTML part, and the rendered text is
     * the plain-text part. Unlike copyToClipboard, this copy is never cleared on a timer.
     */
    private void copyHtmlToClipboard(final String htmlText, final String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newHtmlText("RTText", text, htmlText);
        clipboardManager.setPrimaryClip(clip);

        Toast.makeText(getActivity(), R.string.msg_text_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends taps by panel id. The username and password panels copy their value, and the URL panel
     * opens a browser.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.pnl_username) {
                copyToClipboard(password.getUsername());

            } else if (view.getId() == R.id.pnl_password) {
                copyToClipboard(password.getPassword());

            } else if (view.getId() == R.id.pnl_url) {
                String url = password.getUrl();
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }
    };

    /**
     * Operation 1 and the entry id tell PassEditActivity which entry to open. Request code 77
     * sends its result to onActivityResult.
     */
    private void startEditActivity() {
        Intent intent = new Intent(getActivity(), PassEditActivity.class);
        intent.putExtra("operation", 1);
        intent.putExtra("password_id", password.getId());

        startActivityForResult(intent, 77);
    }

    /**
     * If decryption throws, the action bar is hidden, the activity swaps in its lock fragment, and
     * the method returns early. In that case the additional fields, groups, tags and the
     * attachment repositories stay unset.
     */
    private void loadData(Context context) {
        DBPassHelper db = DBPassHelper.getInstance(context);
        passwordRepository = db.getPasswordRepository();

        Bundle extras = getActivity().getIntent().getExtras();
        assert extras != null;

        // The stored entry is fetched first and only then decrypted. password is replaced only if
        // decryption succeeds.
        password = passwordRepository.get(extras.getLong("password_id"));
        try {
            password = MasterPasswordManager.getInstance(context).decryptPasswordEntry(password);
        } catch (Exception e) {
            if (((PreviewPassActivity) getActivity()).getSupportActionBar() != null) {
                ((PreviewPassActivity) getActivity()).getSupportActionBar().hide();
            }
            ((PreviewPassActivity) getActivity()).replaceToLockFragment();
            return;
        }

        additionalFields = db.getAdditionalFieldRepository().get(new FieldByPasswordId(password.getId()));
        additionalFieldTypes = db.getSparseArray(db.getAdditionalTypeRepository().get(true));

        // Later panels depend on this list. The full group table is loaded below only when the
        // list is not empty.
        groupIds = passwordRepository.getGroupsId(password);

        if (groupIds.size() > 0) {
            groups = db.getGroupRepository().getSparseArray(db.getGroupRepository().get());
        }

        //binding tags
        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(getContext());
        tagRepository = dbEpimHelper.getTagRepository();
        // Tags are matched by the entry id together with the passwords object type, so tags on
        // other kinds of objects with the same id are not picked up.
        tags = tagRepository.getTagByRefObjectId(password.getId(), TagRef.PASSWORDS);

        //binding attachments
        dbEpimHelper = DBEpimHelper.getInstance(getContext());
        attachmentRepository = dbEpimHelper.getAttachmentRepository();
        attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
    }

    /**
     * Overwrites the primary clip with an empty plain-text clip. Whatever is on the clipboard when
     * the timer fires is replaced.
     */
    private static void clearClipboard(ClipboardManager clipboardManager) {
        ClipData clip = ClipData.newPlainText("", "");
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * Its signature fits the callback DeleteDialog is given. RESULT_OK tells the activity's caller
     * that the entry was deleted before the preview closes.
     */
    private void deletePassword(DialogInterface dialog, int position) {
        passwordRepository.delete(password);

        getActivity().setResult(Activity.RESULT_OK);
        Toast.makeText(getActivity(), R.string.msg_password_deleted, Toast.LENGTH_SHORT).show();

        getActivity().finish();
    }

    /**
     * The view argument is unused. The notes' raw HTML and their rendered text are copied
     * together.
     */
    private void copyNotes(HtmlTextView notesView, View view) {
        copyHtmlToClipboard(password.getNotes(), String.valueOf(notesView.getText()));
    }

    /**
     * Builds the text one formatted string at a time, adding the username, password, URL and notes
     * only when the entry has them. The password is sent in plain text. The chooser has no title.
     */
    private void sharePassword() {
        String sharedText = String.format(getString(R.string.msg_share_title_format), password.getTitle());
        if (password.hasUsername()) {
            sharedText += String.format(getString(R.string.msg_share_username_format), password.getUsername());
        }

        if (password.hasPassword()) {
            sharedText += String.format(getString(R.string.msg_share_password_format), password.getPassword());
        }

        if (password.hasUrl()) {
            sharedText += String.format(getString(R.string.msg_share_url_format), password.getUrl());
        }

        if (password.hasNotes()) {
            sharedText += String.format(getString(R.string.msg_share_notes_format), password.getNotes());
        }

        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, null));
    }

    private void showDeleteDialog() {
        String msg;
        // A missing title, or one containing the default title text, gets the generic message. Any
        // other title is put into the message.
        if (password.getTitle() == null || password.getTitle().contains(getText(R.string.password_default_title))) {
            msg = getText(R.string.msg_delete_generic_password).toString();

        } else {
            msg = String.format(getText(R.string.msg_format_delete_generic_password).toString(), password.getTitle());
        }

        AlertDialog ad = new DeleteDialog(getActivity(), this::deletePassword);
        ad.setMessage(msg);
        ad.show();
    }

    /**
     * Does nothing until password is set. The auth panel is filled first, then additional fields,
     * notes, groups, tags and attachments. topRoundCornerSet becomes true once additional fields,
     * notes or groups are shown. Each later section hides its top divider while it is still false.
     * bottomRoundCornerSet records whether any section below the auth panel was shown.
     */
    public void updateFragment() {
        if (password != null) {
            View v = getView();
            // The title is parsed as HTML, so markup in it is rendered, not shown as text.
            getActivity().setTitle(Html.fromHtml(password.getTitle()));
            assert v != null;

            boolean topRoundCornerSet = false;
            boolean bottomRoundCornerSet = false;

            View pnlUsername = v.findViewById(R.id.pnl_username);
            // True once any of username, password or URL is shown. It decides whether the next row
            // needs its divider and whether the whole auth panel is hidden.
            boolean authFieldShown = false;
            if (password.hasUsername()) {
                ((TextView) pnlUsername.findViewById(R.id.username)).setText(password.getUsername());
                pnlUsername.setOnClickListener(clickListener);
                pnlUsername.setVisibility(View.VISIBLE);

                authFieldShown = true;
            } else {
                pnlUsername.setVisibility(View.GONE);
            }

            View pnlPassword = v.findViewById(R.id.pnl_password);
            if (password.hasPassword()) {
                passwordView = pnlPassword.findViewById(R.id.password);
                passwordView.setText(password.getPassword());

                // When hiding is on, a fixed run of eight asterisks replaces the text, so the real
                // length is not shown. Copying still uses the real value from password.
                if (PassPreferenceFragment.hidePassword(getContext())) {
                    passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordView.setText("********");
                }

                pnlPassword.setOnClickListener(clickListener);
                pnlPassword.setVisibility(View.VISIBLE);

                // divider2 separates the password from the username row. It is not needed when no
                // username was shown.
                if (!authFieldShown)
                    v.findViewById(R.id.divider2).setVisibility(View.GONE);

                authFieldShown = true;
            } else {
                pnlPassword.setVisibility(View.GONE);
                v.findViewById(R.id.divider2).setVisibility(View.GONE);
            }

            View pnlUrl = v.findViewById(R.id.pnl_url);
            if (password.hasUrl()) {
                ((TextView) pnlUrl.findViewById(R.id.url)).setText(password.getUrl());
                pnlUrl.setOnClickListener(clickListener);
                pnlUrl.setVisibility(View.VISIBLE);

                // The URL row's divider is only needed if a username or password row is above it.
                if (!authFieldShown) {
                    v.findViewById(R.id.divider3).setVisibility(View.GONE);
                }

                authFieldShown = true;
            } else {
                pnlUrl.setVisibility(View.GONE);
                v.findViewById(R.id.divider3).setVisibility(View.GONE);
            }

            // With no username, password or URL, the whole auth block is removed rather than left
            // as an empty card.
            if (!authFieldShown) {
                View pnlAuthFields = v.findViewById(R.id.pnl_auth_fields);
                pnlAuthFields.setVisibility(View.GONE);
            }
            if (additionalFields != null) {
                LinearLayout pnlViewFields = v.findViewById(R.id.pnl_preview_fields);
                // Clearing the old rows first means repeated updateFragment calls do not add
                // duplicate field rows.
                pnlViewFields.removeAllViews();

                int i = 0;
                for (AdditionalField field : additionalFields) {
                    View fieldView = LayoutInflater.from(getContext()).inflate(R.layout.view_additional_field, pnlViewFields, false);

                    // Every field's type id must exist in additionalFieldTypes. It is loaded with
                    // get(true) in loadData.
                    AdditionalFieldType additionalFieldType = additionalFieldTypes.get(field.getTypeId());
                    assert additionalFieldType != null;

                    TextView txtFieldName = fieldView.findViewById(R.id.field_name);
                    txtFieldName.setText(additionalFieldType.getTypeName());

                    TextView fieldValue = fieldView.findViewById(R.id.field_value);
                    // The auto-link mask for web URLs and email addresses is set only when
                    // linkAutoDetection returns false.
                    if (!EpimPreferenceFragment.linkAutoDetection(requireContext())) {
                        fieldValue.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    }
                    fieldValue.setText(field.getValue());

                    pnlViewFields.addView(fieldView, i);

                    // The first field row has no divider above it. i is also the position the row
                    // is inserted at, so rows keep the list's order.
                    if (i == 0) {
                        fieldView.findViewById(R.id.divider_container).setVisibility(View.GONE);
                    }
                    i++;

                    bottomRoundCornerSet = true;
                    topRoundCornerSet = true;
                }
            }
            View pnlNotes = v.findViewById(R.id.pnl_notes);

            if (password.hasNotes()) {
                HtmlTextView txtNotes = v.findViewById(R.id.notes);

                if (!EpimPreferenceFragment.linkAutoDetection(requireContext()))
                    txtNotes.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                // The notes are trimmed, carriage returns are removed and newlines become HTML
                // breaks. For example, "a\r\nb" is rendered from "a<br/>b".
                txtNotes.setHtml(password.getNotes().trim().replace("\r", "").replace("\n", "<br/>"));

                pnlNotes.setVisibility(View.VISIBLE);

                if (!topRoundCornerSet) {
                    v.findViewById(R.id.divider_notes).setVisibility(View.GONE);
                }

                bottomRoundCornerSet = true;
                topRoundCornerSet = true;

                ImageView imvNotesCopy = v.findViewById(R.id.copy_notes);
                // The copy button gets the rendered notes view, so the plain-text part of the clip
                // matches what is shown on screen.
                imvNotesCopy.setOnClickListener(view -> copyNotes(txtNotes, view));
                imvNotesCopy.setVisibility(View.VISIBLE);

            } else {
                pnlNotes.setVisibility(View.GONE);
                v.findViewById(R.id.divider_notes).setVisibility(View.GONE);
            }

            View pnlGroups = v.findViewById(R.id.group_container);
            if (groupIds != null && groupIds.size() > 0) {
                StringBuilder groupsString = new StringBuilder();

                // Every name except the last is followed by ", ", so there is no trailing
                // separator. For example, ids [3, 7] for groups Work and Home give "Work, Home".
                for (int i = 0; i < groupIds.size() - 1; i++) {
                    groupsString.append(groups.get(groupIds.get(i)).getName()).append(", ");
                }

                groupsString.append(groups.get(groupIds.get(groupIds.size() - 1)).getName());

                TextView txtGroup = pnlGroups.findViewById(R.id.group_value);
                txtGroup.setText(groupsString.toString());

                if (!topRoundCornerSet) {
                    v.findViewById(R.id.divider_group).setVisibility(View.GONE);
                }

                bottomRoundCornerSet = true;
                topRoundCornerSet = true;

            } else {
                pnlGroups.setVisibility(View.GONE);
                v.findViewById(R.id.divider_group).setVisibility(View.GONE);
            }

            View pnlTags = v.findViewById(R.id.pnl_tags);
            if (tags != null && tags.size() > 0) {
                TextView txtTags = pnlTags.findViewById(R.id.txt_tags);
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                // Converts dp to pixels for the tag chips. At density 2.0, 3 dp becomes 6 px of
                // padding and 28 dp becomes 56 px of height.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, this.getResources().getDisplayMetrics());
                int index = 0;
                // index tracks where each tag starts. Each tag is followed by one space that its
                // span does not cover. For example, "home" and "bank" get spans [0,4) and [5,9).
                for (Tag tag : tags) {
                    stringBuilder.append(tag.getValue()).append(" ");
                    TagTextWatcher.setTagSpan(getContext(), stringBuilder, index, index + tag.getValue().length(), padding, height);
                    index += tag.getValue().length() + 1;
                }
                txtTags.setText(stringBuilder);
                // LinkMovementMethod lets the tag spans respond to taps. The transparent highlight
                // stops the tapped span from being tinted.
                txtTags.setMovementMethod(LinkMovementMethod.getInstance());
                txtTags.setHighlightColor(Color.TRANSPARENT);

                if (!topRoundCornerSet) {
                    v.findViewById(R.id.divider_tags).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.divider_tags).setVisibility(View.VISIBLE);
                }
                pnlTags.setVisibility(View.VISIBLE);

                bottomRoundCornerSet = true;
            } else {
                pnlTags.setVisibility(View.GONE);
                v.findViewById(R.id.divider_tags).setVisibility(View.GONE);
            }

            //show attachments, if any
            try {
                // Attachments are found through their references by the entry's global id. A
                // NullPointerException, for example when loadData returned before setting the
                // repositories, leaves an empty list, and the panel is hidden.
                List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(password.getGlobalId()));
                if (attachmentRefs.size() > 0) {
                    List<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef ref : attachmentRefs) {
                        attachmentIds.add(ref.getAttachmentId());
                    }
                    attachments = attachmentRepository.get(attachmentIds);
                } else {
                    attachments = new ArrayList<>();
                }
            } catch (NullPointerException npe) {
                attachments = new ArrayList<>();
            }

            View pnlAttachments = v.findViewById(R.id.pnl_attachments);
            if (attachments != null && attachments.size() > 0) {
                StringBuilder result = new StringBuilder();
                // Records each filename's start and end offsets in the joined string so a span can
                // cover exactly that name. For example, "a.pdf, b.png" gives spans [0,5) and
                // [7,12).
                int[] attachmentStart = new int[attachments.size()];
                int[] attachmentEnd = new int[attachments.size()];
                for (int i = 0; i < attachments.size(); i++) {
                    attachmentStart[i] = result.length();
                    result.append(attachments.get(i).getFilename());
                    attachmentEnd[i] = result.length();
                    if (i < attachments.size() - 1) {
                        result.append(", ");
                    }
                }
                SpannableString ss = new SpannableString(result.toString());
                for (int i = 0; i < attachments.size(); i++) {
                    Attachment attachment = attachments.get(i);
                    // Each span captures its own attachment. A tap opens AttachmentDialogFragment
                    // for that attachment id in the activity's fragment manager.
                    ClickableSpan clickSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            AttachmentDialogFragment attachmentDialogFragment = AttachmentDialogFragment.newInstance(attachment.getId());
                            attachmentDialogFragment.show(fm, "fragment_alert");
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // Forces an underline so filenames look like links whatever the
                            // default draw state is.
                            ds.setUnderlineText(true);
                        }
                    };
                    ss.setSpan(clickSpan, attachmentStart[i], attachmentEnd[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                TextView text = pnlAttachments.findViewById(R.id.txt_attachments);
                text.setText(ss);
                text.setMovementMethod(LinkMovementMethod.getInstance());

                if (!topRoundCornerSet) {
                    v.findViewById(R.id.divider_attachments).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.divider_attachments).setVisibility(View.VISIBLE);
                }

                bottomRoundCornerSet = true;
                pnlAttachments.setVisibility(View.VISIBLE);
            } else {
                pnlAttachments.setVisibility(View.GONE);
                v.findViewById(R.id.divider_attachments).setVisibility(View.GONE);

            }

            // The general divider is shown only when at least one of additional fields, notes,
            // groups, tags or attachments was displayed.
            if (!bottomRoundCornerSet) {
                v.findViewById(R.id.general_divider).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.general_divider).setVisibility(View.VISIBLE);
            }
        }
    }
}
