/*
 * Shows one stored contact as a read-only detail screen and turns its entries into actions:
 * calling, texting, e-mailing, opening a website or a map, and opening linked events, tasks and
 * attachments. onCreateView reads the contact id from the arguments and loads the contact into
 * fields, along with type-name lookup tables, groups, tags, attachments and linked events and
 * tasks. onActivityCreated then calls initForm, which inflates one row per non-empty entry, shows
 * only the sections that received content, and shows a separator before a section only when an
 * earlier one in the same area was filled. updateForm reloads the contact, attachments and tags,
 * clears the row containers and runs initForm again, so it needs the fragment's view to exist.
 * Phone calls go through a CALL_PHONE permission check, and the number waiting for the grant is
 * kept in pendingCallNumber for onRequestPermissionsResult.
 */
package com.priralor.android.contacts.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.contacts.activities.ContactEditActivity;
import com.priralor.android.contacts.activities.ContactPreviewActivity;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.contacts.specifications.ContactRefByContactId;
import com.priralor.android.contacts.specifications.ExcludeSystemContacGroup;
import com.priralor.android.contacts.specifications.GroupDeleted;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.fragments.AttachmentDialogFragment;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.utils.TagTextWatcher;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;
import com.priralor.android.essentialpim.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ContactDetailFragment extends Fragment {

    /**
     * Request code that onActivityResult checks for: a result with this code refreshes this form
     * and asks the host activity to update.
     */
    public static final int VIEW_TAG = 102;
    /**
     * Request code passed to requestPermissions for CALL_PHONE and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CALL = 87;

    /**
     * Set in onCreateView from the "contact_id" argument and replaced in updateForm; when it is
     * null the host activity is finished instead of drawing the form.
     */
    private ContactContainer contact;
    /**
     * Groups keyed by id, holding only groups that are not deleted and not the system group;
     * getGroupNames skips any id that is not found here.
     */
    private LongSparseArray<Group> groups;
    /**
     * Lookup tables from type id to type object, read by initForm to label rows; a row whose type
     * id is absent from its table keeps the layout's default title.
     */
    private LongSparseArray<AdditionalType> additionalTypes;
    private LongSparseArray<PhoneType> phoneTypes;
    private LongSparseArray<InternetType> internetTypes;
    private LongSparseArray<AddressType> addressTypes;
    /**
     * Inflater saved in onCreateView because initForm runs later and inflates every row with it.
     */
    private LayoutInflater inflater;
    private TagRepository tagRepository;
    private AttachmentRepository<Attachment> attachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private DBTasksHelper tasksHelper;
    private DBCalendarHelper calendarHelper;
    private SQLiteRepository<ContactRef> contactRefRepository;
    /**
     * Linked tasks, events, tags and attachments are loaded in onCreateView; updateForm reloads
     * only tags and attachments.
     */
    private List<ETask> tasks;
    private List<EEvent> events;
    private List<Tag> tags;

    private List<Attachment> attachments;
    /**
     * Cleaned number from the most recent callByNumber, stored so the call can still be placed
     * after the permission dialog returns.
     */
    private String pendingCallNumber;

    /**
     * Puts the same content on the clipboard as HTML and as plain text, so the app that pastes can
     * take either form, then confirms with a short toast.
     */
    private void copyHtmlToClipboard(final String html, final String text) {
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newHtmlText("RTText", text, html);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), R.string.copied_to_clipboard_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps events by their repeating value: 0 and 2 are always kept, 1 is kept only when the
     * event is its own parent, and every other value is dropped. The subjects are then joined with
     * ", " and each subject gets a clickable span. Example: subjects "A" and "B" give "A, B" with
     * starts {0,3} and ends {1,4}.
     */
    private SpannableString buildEventLinks(final List<EEvent> events) {
        List<EEvent> evetsToShow = new ArrayList<>();
        for (EEvent eEvent : events) {
            switch (eEvent.getRepeating()) {
                case 0:
                    evetsToShow.add(eEvent);
                    break;
                case 1:
                    // only the first occurrence of a repeating event
                    if (eEvent.getParentId() == eEvent.getId()) {
                        evetsToShow.add(eEvent);
                    }
                    break;
                case 2:
                    evetsToShow.add(eEvent);
                default:
                    break;
            }
        }

        StringBuilder sb = new StringBuilder();
        // starts and ends store each subject's character range, so the spans cover only the
        // subject and never the ", " separator.
        int starts[] = new int[evetsToShow.size()];
        int ends[] = new int[evetsToShow.size()];

        for (int i = 0; i < evetsToShow.size(); i++) {
            starts[i] = sb.length();
            sb.append(evetsToShow.get(i).getSubject());
            ends[i] = sb.length();
            if (i < evetsToShow.size() - 1) {
                sb.append(", ");
            }
        }
        SpannableString result = new SpannableString(sb.toString());

        for (int i = 0; i < evetsToShow.size(); i++) {
            // The id is copied into a final local on each iteration, so each span opens its own
            // event when tapped.
            final long id = evetsToShow.get(i).getId();

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(getContext(), com.priralor.android.calendar.activities.
                            PreviewEventActivity.class);
                    intent.putExtra("task_id", id);
                    // Started from the fragment so the result comes back to this fragment's
                    // onActivityResult; 9999 is not VIEW_TAG, so it is passed on to the
                    // superclass.
                    ContactDetailFragment.this.startActivityForResult(intent, 9999);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // A completed event gets a strikethrough on the same range, in addition to its link.
            if (evetsToShow.get(i).isCompleted()) {
                result.setSpan(new StrikethroughSpan(), starts[i], ends[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } 
            result.setSpan(clickableSpan, starts[i], ends[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Joins the names of the groups found in groups with ", " and skips unknown ids. The separator
     * is added only after a name already exists, so a missing first id leaves no leading comma.
     * Example: ids [5,7,9] where 7 is unknown give "name5, name9". An empty list, or a list with
     * no known ids, returns "".
     */
    private String getGroupNames(List<Long> groupIdList) {
        String res = "";
        for (int i = 0; i < groupIdList.size(); i++) {
            if (i == 0) {
                if (groups.indexOfKey(groupIdList.get(i)) >= 0) {
                    res = groups.get(groupIdList.get(i)).getName();
                }
            } else {
                if (groups.indexOfKey(groupIdList.get(i)) >= 0) {
                    res += (res.isEmpty() ? "" : ", ") + groups.get(groupIdList.get(i)).getName();
                }
            }

        }
        return res;
    }

    /**
     * Maps an internet field type to its drawable: e-mail, web (FTP included) or messenger. Any
     * other type returns 0, which initForm treats as "show no icon".
     */
    private int getTypeIcon(long typeId) {
        switch ((int)typeId) {
            // e-mail types
            case Type.HOME_EMAIL_ID:
            case Type.WORK_EMAIL_ID:
            case Type.MOBILE_EMAIL_ID:
            case Type.OTHER_EMAIL_ID:
                return R.drawable.internet_email_icon;
            // web types
            case Type.WEBSITE_ID:
            case Type.WORK_WEBSITE_ID:
            case Type.HOME_WEBSITE_ID:
            case Type.OTHER_WEBSITE_ID:
            case Type.FTP_ID:
                return R.drawable.internet_web_icon;
            case Type.SKYPE_ID:
            case Type.MSN_ID:
            case Type.YAHOO_ID:
            case Type.JABER_ID:
            case Type.ICQ_ID:
                return R.drawable.internet_messenger_icon;
            default:
                return 0;
        }
    }

    /**
     * Builds the same kind of comma-joined, clickable, strikethrough-if-completed text as
     * buildEventLinks, but without filtering: every task in the list becomes a link to
     * PreviewTaskActivity.
     */
    private SpannableString buildTaskLinks(final List<ETask> tasks) {

        StringBuilder sb = new StringBuilder();
        int starts[] = new int[tasks.size()];
        int ends[] = new int[tasks.size()];

        for (int i = 0; i < tasks.size(); i++) {
            starts[i] = sb.length();
            sb.append(tasks.get(i).getSubject());
            ends[i] = sb.length();
            if (i < tasks.size() - 1) {
                sb.append(", ");
            }
        }
        SpannableString result = new SpannableString(sb.toString());

        for (int i = 0; i < tasks.size(); i++) {
            final long id = tasks.get(i).getId();

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(getContext(), PreviewTaskActivity.class);
                    intent.putExtra("task_id", id);
                    ContactDetailFragment.this.startActivityForResult(intent, 9999);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            if (tasks.get(i).isCompleted()) {
                result.setSpan(new StrikethroughSpan(), starts[i], ends[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } 
            result.setSpan(clickableSpan, starts[i], ends[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    private void onPhoneClick(String data, View v) {
        callByNumber(data);
    }

    /**
     * E-mail types open the mail chooser and website types open the browser; any other type,
     * including FTP and messenger types, does nothing.
     */
    private void onInternetFieldClick(int type, String data, View v) {
        switch (type) {
            case Type.HOME_EMAIL_ID:
            case Type.WORK_EMAIL_ID:
            case Type.MOBILE_EMAIL_ID:
            case Type.OTHER_EMAIL_ID:
                sendMail(data);
                return;
            case Type.WEBSITE_ID:
            case Type.WORK_WEBSITE_ID:
            case Type.HOME_WEBSITE_ID:
            case Type.OTHER_WEBSITE_ID:
                openWebsite(data);
                return;
            default:
                break;
        }
    }

    private void onAddressClick(String data, View v) {
        openMapWithAddress(data);
    }

    /**
     * Copies plain text to the clipboard for the address dialog's copy button, without a toast.
     */
    private void copyTextToClipboard(String copy, DialogInterface dialog, int which) {
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(copy);
    }

    /**
     * Shows a dialog titled with the displayed address and a copy button. It returns true so the
     * long press counts as handled and no click follows it.
     */
    private boolean onAddressLongClick(final String copy, View v) {
        new AlertDialog.Builder(getContext())
                .setTitle(copy)
                .setPositiveButton(R.string.contact_copy_button, (dialog, which) -> copyTextToClipboard(copy, dialog, which))
                .show();
        return true;
    }

    /**
     * Copies the notes as the raw stored HTML together with the text the view actually renders.
     */
    private void onNotesCopyClick(final HtmlTextView notesTextView, View v) {
        copyHtmlToClipboard(contact.contact.getNotes(), String.valueOf(notesTextView.getText()));
    }

    /**
     * Opens the system details screen for this app's package so the user can grant call permission
     * there; the permission snackbar uses it as its action.
     */
    private void openAppSettings(View v) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Cleans the number first: '#' is percent-encoded to "%23" so it survives inside the tel: URI,
     * then the regex deletes every character that is not a digit, '+', '%' or '*', and any '+'
     * that is not the first character. Example: "+1 (555) 12#3" becomes "+155512%233". If
     * permission is missing it either explains or asks for it; otherwise it calls at once.
     */
    protected void callByNumber(String phoneNumber) {
        String number = phoneNumber
                .replace("#", Uri.encode("#"))
                .replaceAll("[^\\d+%*]|(?!^)\\+", "");
        // Stored before the permission check, because when a request is made the call is placed
        // later from onRequestPermissionsResult using this value.
        pendingCallNumber = number;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CALL_PHONE)) {
                // The rationale is due after an earlier denial, so a snackbar pointing to app
                // settings is shown instead of asking again.
                showPermissionSnackbar();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CALL_PHONE},
                        PERMISSION_REQUEST_CALL);
            }

        } else {
            // ACTION_CALL dials directly with no dialer confirmation, which is why CALL_PHONE
            // permission is checked first.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number.trim()));
            startActivity(intent);
        }

    }

    /**
     * Builds up to four lines: street, "city, state", "postal, country", and the non-empty
     * additional address fields joined with ", ". A newline is added only after text that does not
     * already end in one, so empty parts leave no blank lines. Example: street "1 Main St", city
     * "Town", postal "123" and nothing else give "1 Main St\nTown\n123". If every part is empty
     * the result is "", and initForm skips such addresses.
     */
    protected String getAddressText(Address address) {
        String res = "";
        if (!TextUtils.isEmpty(address.getAddress())) {
            res = address.getAddress();
        }
        // The end-of-text check also stops a newline from being doubled when the street value
        // already ends with one.
        if (res.length() > 0 && res.charAt(res.length() - 1) != '\n') {
            res += "\n";
        }
        if (!TextUtils.isEmpty(address.getCity()) || !TextUtils.isEmpty(address.getState())) {
            if (!TextUtils.isEmpty(address.getCity())) {
                res += address.getCity();
            }
            if (!TextUtils.isEmpty(address.getState())) {
                if (!TextUtils.isEmpty(address.getCity())) {
                    res += ", ";
                }
                res += address.getState();
            }
        }
        if (res.length() > 0 && res.charAt(res.length() - 1) != '\n') {
            res += "\n";
        }
        if (!TextUtils.isEmpty(address.getPostal()) || !TextUtils.isEmpty(address.getCountry())) {
            if (!TextUtils.isEmpty(address.getPostal())) {
                res += address.getPostal();
            }
            if (!TextUtils.isEmpty(address.getCountry())) {
                if (!TextUtils.isEmpty(address.getPostal())) {
                    res += ", ";
                }
                res += address.getCountry();
            }
        }
        if (res.length() > 0 && res.charAt(res.length() - 1) != '\n') {
            res += "\n";
        }
        if (address.getAdditionalAddressFieldList().size() > 0) {
            String addFields = "";
            for (AdditionalAddressField additionalField : address.getAdditionalAddressFieldList()) {
                if (!TextUtils.isEmpty(additionalField.getValue())) {

                    if (addFields.length() > 0) {
                        addFields += ", ";
                    }
                    addFields += additionalField.getValue();
                }
            }
            res += addFields;
        }
        // An address with no additional fields would end in a newline here, for example "1 Main
        // St\n", so every trailing newline is removed.
        if (res.length() > 0) {
            // strip trailing line breaks
            while (res.length() > 0 && res.lastIndexOf("\n") == res.length() - 1) {
                res = res.substring(0, res.length() - 1);
            }
        }
        return res;
    }

    /**
     * Fills two areas. The contact area holds phones, internet fields and addresses. The personal
     * area holds additional fields, groups, notes, events, tasks, tags and attachments. pos counts
     * the filled sections so far within the current area, so a separator appears only before a
     * section that follows a filled one. contactInfo and personalInfo hide an area that got
     * nothing. Rows are appended, so the containers must start empty; updateForm clears them
     * first.
     */
    protected void initForm() {
        int pos = 0;
        boolean contactInfo = false;

        if (contact.getPhoneNumbers() != null && contact.getPhoneNumbers().size() > 0) {

            LinearLayout phoneLayout = getView().findViewById(R.id.contact_layout_phone);
            boolean phoneFilled = false;

            for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
                PhoneNumber pNumber = contact.getPhoneNumbers().get(i);
                // Entries with an empty number are skipped entirely, so a contact with only empty
                // numbers leaves the phone section hidden.
                if (!TextUtils.isEmpty(pNumber.getPhoneNumber())) {

                    final String data = pNumber.getPhoneNumber();

                    LinearLayout phoneView = (LinearLayout) inflater.inflate(R.layout.contact_detail_phone_row, phoneLayout, false);

                    LinearLayout infoView = phoneView.findViewById(R.id.detail_info_view);

                    // Tapping the number places a call, while the separate message icon below
                    // opens SMS.
                    infoView.setOnClickListener(v -> onPhoneClick(data, v));

                    if (phoneTypes.get(pNumber.getTypeId()) != null) {
                        ((TextView) infoView.findViewById(R.id.phone_type)).setText(phoneTypes.get(pNumber.getTypeId()).getTypeName());
                    }
                    ((TextView) infoView.findViewById(R.id.phone_number)).setText(data);

                    final ImageView sendMessageView = phoneView.findViewById(R.id.iv_contact_send_message);

                    sendMessageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendMessageToNumber(data);
                        }
                    });

                    // Only the first row shows the section icon. Later rows set it INVISIBLE,
                    // which keeps its space, so the text columns stay aligned.
                    if (phoneLayout.getChildCount() > 0) {
                        phoneView.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
                    }

                    phoneLayout.addView(phoneView);
                    phoneFilled = true;
                }
            }
            if (phoneFilled) {
                phoneLayout.setVisibility(View.VISIBLE);
                // pos now shows that a section is filled, so the internet and address sections
                // below add their separators.
                pos++;
                contactInfo = true;
            }
        }
        if (contact.getInternetFields() != null && contact.getInternetFields().size() > 0) {

            LinearLayout infoLayout = getView().findViewById(R.id.contact_detail_info);
            boolean internetFilled = false;
            // Holds the icon resource of the previously added row, starting at 0, so consecutive
            // rows of the same kind can share one icon.
            int lastRecordType = 0;

            for (int i = 0; i < contact.getInternetFields().size(); i++) {
                InternetField iField = contact.getInternetFields().get(i);
                if (!TextUtils.isEmpty(iField.getValue())) {

                    final String data = iField.getValue();
                    final int type = (int)iField.getTypeId();

                    LinearLayout infoView = (LinearLayout) inflater.inflate(R.layout.contact_detail_info_row, infoLayout, false);

                    // Only rows whose type id is below 9 get a tap action; the rest are made
                    // non-clickable.
                    if (type < 9) { // email/homepage
                        infoView.setOnClickListener(v -> onInternetFieldClick(type, data, v));
                    } else {
                        infoView.setClickable(false);
                    }

                    if (internetTypes.get(iField.getTypeId()) != null) {
                        ((TextView) infoView.findViewById(R.id.detail_title)).setText(internetTypes.get(iField.getTypeId()).getTypeName());
                    }
                    ((TextView) infoView.findViewById(R.id.detail_data)).setText(data);

                    ImageView icon = infoView.findViewById(R.id.icon);
                    int typeIcon = getTypeIcon(type);
                    int shownIcon = typeIcon;
                    // The icon is hidden when it matches the previous row's icon. Example: e-mail,
                    // e-mail, website shows e-mail icon, nothing, web icon. Types mapped to 0
                    // never show an icon.
                    if (infoLayout.getChildCount() > 0 && typeIcon == lastRecordType) {
                        shownIcon = 0;
                    }
                    if (shownIcon > 0) {
                        icon.setImageResource(shownIcon);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }

                    infoLayout.addView(infoView);
                    internetFilled = true;
                    lastRecordType = typeIcon;
                }
            }
            if (internetFilled) {
                if (pos > 0) {
                    getView().findViewById(R.id.iv_in_contact_separator).setVisibility(View.VISIBLE);
                }
                infoLayout.setVisibility(View.VISIBLE);
                pos++;
                contactInfo = true;
            }

        }
        if (contact.getAddresses() != null && contact.getAddresses().size() > 0) {

            LinearLayout addressLayout = getView().findViewById(R.id.contact_detail_address);
            boolean addressFilled = false;
            for (int i = 0; i < contact.getAddresses().size(); i++) {
                Address address = contact.getAddresses().get(i);
                // The display text decides whether the address is shown at all. The tap action
                // uses toGeoString for the map query, and the long press copies the displayed
                // text.
                String addressStr = getAddressText(address);
                if (!TextUtils.isEmpty(addressStr)) {

                    final String data = address.toGeoString();

                    LinearLayout addressView = (LinearLayout) inflater.inflate(
                            R.layout.contact_detail_info_row, null);
                    addressView.setOnClickListener(v -> onAddressClick(data, v));
                    addressView.setOnLongClickListener(v -> onAddressLongClick(addressStr, v));

                    if (addressTypes.get(address.getTypeId()) != null) {
                        ((TextView) addressView.findViewById(R.id.detail_title))
                                .setText(addressTypes.get(address.getTypeId()).getTypeName());
                    }
                    ((TextView) addressView.findViewById(R.id.detail_data)).setText(addressStr);

                    // The action button is shown only on address rows, which share their layout
                    // with the internet rows.
                    addressView.findViewById(R.id.action_button).setVisibility(View.VISIBLE);
                    if (addressLayout.getChildCount() > 0) {
                        addressView.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
                    } else {
                        ((ImageView) addressView.findViewById(R.id.icon)).setImageResource(R.drawable.contact_address_icon);
                    }

                    addressLayout.addView(addressView);
                    addressFilled = true;
                }
            }
            if (addressFilled) {
                // This separator appears only when a phone or internet section is shown above the
                // addresses.
                if (pos > 0) {
                    getView().findViewById(R.id.iv_in_contact_separator_address).setVisibility(View.VISIBLE);
                }
                addressLayout.setVisibility(View.VISIBLE);
                // pos is not incremented because addresses are the last section of the contact
                // area, and pos is reset for the personal area just below.
                contactInfo = true;
            }
        }
        // With no phones, internet fields or addresses, the whole contact area is removed from the
        // layout.
        if (!contactInfo) {
            getView().findViewById(R.id.contact_layout_sc).setVisibility(View.GONE);
        }

        final LinearLayout additionalLayout = getView().findViewById(R.id.contact_layout_fields);
        TextView additionalFieldsTextView = getView().findViewById(R.id.details_fields_textview);
        boolean personalInfo = false;
        // the personal section counts its entries separately
        pos = 0;

        if (contact.getAdditionalFields() != null && contact.getAdditionalFields().size() > 0) {

            LinearLayout personalLayout = getView().findViewById(R.id.contact_layout_personal);
            boolean infoFilled = false;
            for (int i = 0; i < contact.getAdditionalFields().size(); i++) {
                AdditionalField field = contact.getAdditionalFields().get(i);
                if (!TextUtils.isEmpty(field.getValue())) {
                    LinearLayout infoView = (LinearLayout) inflater.inflate(
                            R.layout.contact_detail_personal_row, null);
                    infoView.setClickable(false);

                    // A title is set only for a positive type id that is found in additionalTypes;
                    // otherwise the row keeps the layout's default title.
                    AdditionalType aType = additionalTypes.get(field.getTypeId());
                    if (field.getTypeId() > 0 && aType != null) {
                        ((TextView) infoView.findViewById(R.id.detail_title)).setText(aType.getTypeName());
                    }
                    // Date values are parsed with ContactEditActivity.dbFormat. A value containing
                    // "--" has no year, so "--" is replaced with the current year plus "-" to make
                    // it parseable, and the display then uses FORMAT_NO_YEAR. Example: "--03-15"
                    // is parsed as the current year followed by "-03-15" and shown as a day and
                    // month only.
                    if (field.getTypeId() > 0 && aType != null && aType.getContentType() == AdditionalType.DATE_CONTENT) {
                        String value = field.getValue();
                        boolean withYear = !value.contains("--");
                        Calendar calendar = new GregorianCalendar();
                        if (!withYear) {
                            value = value.replace("--", String.valueOf(calendar.get(Calendar.YEAR))+"-");
                        }
                        boolean parsed = true;
                        try {
                            // If parsing fails, the stored value is shown as it is.
                            calendar.setTime(ContactEditActivity.dbFormat.parse(value));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            parsed = false;
                        }
                        int flags = 0;
                        flags |= DateUtils.FORMAT_SHOW_DATE;

                        if (withYear) {
                            flags |= DateUtils.FORMAT_SHOW_YEAR;
                        } else {
                            flags |= DateUtils.FORMAT_NO_YEAR;
                        }

                        // The formatted string is always built, but it is used only when parsing
                        // succeeded.
                        final String dateString = DateUtils.formatDateTime(this.getContext().getApplicationContext(),
                                calendar.getTimeInMillis(), flags);
                        ((TextView) infoView.findViewById(R.id.detail_data)).setText(parsed ? dateString : field.getValue());
                    } else {
                        ((TextView) infoView.findViewById(R.id.detail_data)).setText(field.getValue());
                    }

                    personalLayout.addView(infoView);
                    infoFilled = true;
                }
            }
            if (infoFilled) {
                personalLayout.setVisibility(View.VISIBLE);
                pos++;
                personalInfo = true;
            }
        }

        // The groups section is shown only when at least one group id resolves to a name.
        if (contact.getGroupsID() != null && contact.getGroupsID().size() > 0) {
            String groupNames = getGroupNames(contact.getGroupsID());
            if (!TextUtils.isEmpty(groupNames)) {
                getView().findViewById(R.id.contact_detail_groups_layout).setVisibility(View.VISIBLE);
                TextView textView = getView().findViewById(R.id.contact_detail_groups_textview);
                textView.setVisibility(View.VISIBLE);
                textView.setText(groupNames);
                if (pos > 0) {
                    getView().findViewById(R.id.iv_in_groups_separator).setVisibility(View.VISIBLE);
                }
                pos++;
                personalInfo = true;
            }
        }
        if (!TextUtils.isEmpty(contact.contact.getNotes())) {
            getView().findViewById(R.id.contact_detail_notes_layout).setVisibility(View.VISIBLE);
            final HtmlTextView notesTextView = getView().findViewById(R.id.contact_detail_notes_textview);
            // The auto-link mask for web addresses and e-mail addresses is set only when
            // linkAutoDetection returns false.
            if (!EpimPreferenceFragment.linkAutoDetection(requireContext())) {
                notesTextView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            }
            
            notesTextView.setVisibility(View.VISIBLE);
            // Carriage returns are dropped and each newline becomes <br/>, so the line breaks
            // survive HTML rendering; trim removes surrounding whitespace first.
            String noteString = contact.contact.getNotes().trim().replace("\r", "").replace("\n", "<br/>");
            notesTextView.setHtml(noteString);
            ImageView copyImageView = getView().findViewById(R.id.contact_detail_notes_copy);
            copyImageView.setOnClickListener(v -> onNotesCopyClick(notesTextView, v));
            copyImageView.setVisibility(View.VISIBLE);

            if (pos > 0) {
                getView().findViewById(R.id.iv_in_notes_separator).setVisibility(View.VISIBLE);
            }
            pos++;
            personalInfo = true;
        }

        // buildEventLinks can filter out every event and return empty text, so emptiness is
        // checked again before the section is shown.
        if (events != null && events.size() > 0) {
            SpannableString textEvents = buildEventLinks(events);
            if (!TextUtils.isEmpty(textEvents)) {
                getView().findViewById(R.id.contact_detail_events_layout).setVisibility(View.VISIBLE);
                TextView eventsTextView = getView().findViewById(R.id.contact_detail_events_textview);
                eventsTextView.setVisibility(View.VISIBLE);
                eventsTextView.setText(textEvents);
                // Without LinkMovementMethod the ClickableSpans in the text would not receive
                // taps.
                eventsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                if (pos > 0) {
                    getView().findViewById(R.id.iv_in_events_separator).setVisibility(View.VISIBLE);
                }
                pos++;
                personalInfo = true;
            }
        }

        if (tasks != null && tasks.size() > 0) {
            SpannableString textTasks = buildTaskLinks(tasks);
            if (!TextUtils.isEmpty(textTasks)) {
                getView().findViewById(R.id.contact_detail_tasks_layout).setVisibility(View.VISIBLE);
                TextView tasksTextView = getView().findViewById(R.id.contact_detail_tasks_textview);
                tasksTextView.setVisibility(View.VISIBLE);
                tasksTextView.setText(textTasks);
                tasksTextView.setMovementMethod(LinkMovementMethod.getInstance());
                if (pos > 0) {
                    getView().findViewById(R.id.iv_in_tasks_separator).setVisibility(View.VISIBLE);
                }
                pos++;
                personalInfo = true;
            }
        }

        if (tags!= null && tags.size() > 0) {
            getView().findViewById(R.id.contact_detail_tags_layout).setVisibility(View.VISIBLE);
            TextView tagsTextView = getView().findViewById(R.id.contact_detail_tags_textview);
            tagsTextView.setVisibility(View.VISIBLE);

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

            // Tag chip padding of 3dp and height of 28dp are converted to pixels for the current
            // screen density.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
            int pre = 0;
            for (Tag tag : tags) {
                // Each tag is followed by a space, and pre tracks where the next tag starts.
                // Example: tags "a" and "bc" build "a bc " with spans [0,1) and [2,4).
                stringBuilder.append(tag.getValue()).append(" ");

                TagTextWatcher.setTagSpan(getContext(), stringBuilder, pre,pre + tag.getValue().length(), padding, height);

                pre += tag.getValue().length() + 1;
            }

            tagsTextView.setText(stringBuilder);
            tagsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight means tapping a tag shows no colored selection box.
            tagsTextView.setHighlightColor(Color.TRANSPARENT);

            if (pos > 0) {
                getView().findViewById(R.id.iv_in_tags_separator).setVisibility(View.VISIBLE);
            }
            pos++;
            personalInfo = true;
        }

        // Attachments are built like the task links: comma-joined file names, each with a span
        // that opens AttachmentDialogFragment for that attachment's id, and no strikethrough.
        if (attachments != null && attachments.size() > 0) {
            StringBuilder sb = new StringBuilder();

            int starts[] = new int[attachments.size()];
            int ends[] = new int[attachments.size()];

            for (int i = 0; i < attachments.size(); i++) {
                starts[i] = sb.length();
                sb.append(attachments.get(i).getFilename());
                ends[i] = sb.length();
                if (i < attachments.size() - 1) {
                    sb.append(", ");
                }
            }
            SpannableString result = new SpannableString(sb.toString());

            for (int i = 0; i < attachments.size(); i++) {
                final Attachment attachment = attachments.get(i);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        AttachmentDialogFragment attachmentDialogFragment = AttachmentDialogFragment.newInstance(attachment.getId());

                        attachmentDialogFragment.show(fragmentManager, "fragment_alert");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                    }
                };

                result.setSpan(clickableSpan, starts[i], ends[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The attachment separator is shown only when an earlier personal section was filled;
            // otherwise it is set GONE.
            if (pos > 0) {
                additionalLayout.findViewById(R.id.iv_in_attachment_separator).setVisibility(View.VISIBLE);
            } else {
                additionalLayout.findViewById(R.id.iv_in_attachment_separator).setVisibility(View.GONE);
            }
            additionalFieldsTextView.setText(result);
            additionalFieldsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            personalInfo = true;
        } else {
            // With no attachments the whole attachment block is removed from the layout.
            additionalLayout.setVisibility(View.GONE);
        }

        // With no personal-area section filled, the whole personal layout is removed from the
        // layout.
        if (!personalInfo) {
            getView().findViewById(R.id.contact_detail_personal_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Marks the instance to be retained across configuration changes, then draws the form only if
     * onCreateView found the contact; otherwise the activity is already finishing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        if (contact != null) {
            initForm();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A VIEW_TAG result reloads this form and calls update on the host, which is cast to
        // ContactPreviewActivity. All other request codes go to the superclass.
        if (requestCode == VIEW_TAG) {
            updateForm();
            ((ContactPreviewActivity) getActivity()).update();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads all data before the layout exists: groups, the contact, type tables, tags, attachments
     * and linked events and tasks. A missing argument defaults to -1, and the contact then stays
     * null. In that case the activity is finished, but a layout is still returned because this
     * method must return a view, and the rest of the loading is skipped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        DBContactsHelper dbContactsHelper = DBContactsHelper.getInstance(getContext());

        GroupRepository groupRepository = dbContactsHelper.getGroupRepository();
        groups = groupRepository.getSparseArray(groupRepository.get("name",
                SpecificationUtil.and(new GroupDeleted(false), new ExcludeSystemContacGroup())));

        long contactId = getArguments().getLong("contact_id", -1L);

        if (contactId != -1L) {
            contact = dbContactsHelper.getContactRootRepository().get(contactId);
        }

        if (contact == null) {
            getActivity().finish();
            return inflater.inflate(R.layout.contact_detail_fragment, container, false);
        }

        FieldTypeRepository<AdditionalType> additionalTypeFieldTypeRepository = dbContactsHelper.getAdditionalTypeRepository();
        FieldTypeRepository<AddressType> addressTypeFieldTypeRepository = dbContactsHelper.getAddressTypeRepository();
        FieldTypeRepository<InternetType> internetTypeFieldTypeRepository = dbContactsHelper.getInternetTypeRepository();
        FieldTypeRepository<PhoneType> phoneTypeFieldTypeRepository = dbContactsHelper.getPhoneTypeRepository();
        additionalTypes = additionalTypeFieldTypeRepository.getSparseArray(additionalTypeFieldTypeRepository.get());
        phoneTypes = phoneTypeFieldTypeRepository.getSparseArray(phoneTypeFieldTypeRepository.get());
        internetTypes = internetTypeFieldTypeRepository.getSparseArray(internetTypeFieldTypeRepository.get());
        addressTypes = addressTypeFieldTypeRepository.getSparseArray(addressTypeFieldTypeRepository.get());

        tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
        tags = tagRepository.getTagByRefObjectId(contactId, 3);

        DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(getContext());
        attachmentRepository = dbEpimHelper.getAttachmentRepository();
        attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
        // Attachments are found through reference rows keyed by the contact's global id, not its
        // local id.
        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(contact.getGlobalId()));

        // With no references the list is set empty instead of querying the repository with an
        // empty id list, so initForm sees a non-null list.
        if (attachmentRefs.size() > 0) {
            ArrayList<Long> attachmentIds = new ArrayList<>();
            for (AttachmentRef attachmentRef : attachmentRefs) {
                attachmentIds.add(attachmentRef.getAttachmentId());
            }
            attachments = attachmentRepository.get(attachmentIds);
        } else {
            attachments = new ArrayList<>();
        }

        tasksHelper = DBTasksHelper.getInstance(getContext());
        calendarHelper = DBCalendarHelper.getInstance(getContext());
        contactRefRepository = DBContactsHelper.getInstance(getContext()).getContactRefRepository();
        // Each reference row links this contact to another module. Module 0 targets are collected
        // as event ids and module 1 targets as task ids; references with any other module are
        // ignored.
        List<ContactRef> contactRefs = contactRefRepository.get(new ContactRefByContactId(contact.getId()));

        if (contactRefs.size() > 0) {
            List<Long> taskId = new ArrayList<>();
            List<Long> eventId = new ArrayList<>();
            for (ContactRef cRef : contactRefs) {
                if (cRef.getModule() == 0) {
                    eventId.add(cRef.getTargetId());
                } else if (cRef.getModule() == 1) {
                    taskId.add(cRef.getTargetId());
                }
            }

            events = calendarHelper.getListTasks(eventId);
            tasks = tasksHelper.getListTasks(taskId);
        } else {
            events = new ArrayList<>();
            tasks = new ArrayList<>();
        }

        return inflater.inflate(R.layout.contact_detail_fragment, container, false);
    }

    /**
     * On a grant the stored number is called, unless it is empty; on a denial or a cancelled
     * request the settings snackbar is shown. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the phone call
                    if (!TextUtils.isEmpty(pendingCallNumber)) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + pendingCallNumber));
                        startActivity(intent);
                    }

                } else {
                    showPermissionSnackbar();

                }
                break;
            }
        }
    }

    /**
     * Builds a geo: URI that searches for the address. Any exception from startActivity, for
     * example when no app can handle the URI, is shown as a long toast instead of crashing.
     */
    protected void openMapWithAddress(String addressStr) {
        String uriString = "geo:0,0?q=" + addressStr;
        Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
        try {
            startActivity(mapIntent);
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void openWebsite(String web) {
        String webData = web;
        if (!webData.startsWith("http://") && !webData.startsWith("https://")) {
            webData = "http://" + webData;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webData));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI is offered through a chooser, and any failure to start it
     * is shown as a toast.
     */
    protected void sendMail(String mail) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mail, null));
        try {
            startActivity(Intent.createChooser(emailIntent, getText(R.string.contact_send_email_chooser)));
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cleans the number the same way as callByNumber, then tries ACTION_VIEW with sms:. If no app
     * handles that, it falls back to ACTION_SENDTO with smsto:, and a toast shows the error if
     * both fail. No permission is checked here.
     */
    protected void sendMessageToNumber(String phoneNumber) {
        String number = phoneNumber
                .replace("#", Uri.encode("#"))
                .replaceAll("[^\\d+%*]|(?!^)\\+", "");

        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number.trim()));
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + number));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a long snackbar saying call permission is missing, with an action that opens this
     * app's settings.
     */
    void showPermissionSnackbar() {
        Snackbar.make(getView(), R.string.contact_call_permission_denied, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_settings,
                        view -> openAppSettings(view))
                .show();
    }

    /**
     * Re-reads the contact by id and finishes the host activity if there is no contact or it can
     * no longer be loaded. It then reloads attachments and tags, clears the four row containers
     * and redraws. Groups, type tables, events and tasks keep the values loaded in onCreateView.
     */
    public void updateForm() {
        if (contact == null) {
            getActivity().finish();
            return;
        }

        contact = DBContactsHelper.getInstance(getContext()).getContactRootRepository().get(contact.getId());
        if (contact == null) {
            getActivity().finish();
            return;
        }

        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(contact.getGlobalId()));
        if (attachmentRefs.size() > 0) {
            ArrayList<Long> attachmentIds = new ArrayList<>();
            for (AttachmentRef attachmentRef : attachmentRefs) {
                attachmentIds.add(attachmentRef.getAttachmentId());
            }
            attachments = attachmentRepository.get(attachmentIds);
        } else {
            attachments = new ArrayList<>();
        }

        tags = tagRepository.getTagByRefObjectId(contact.getId(), 3);

        ((LinearLayout) getView().findViewById(R.id.contact_layout_phone)).removeAllViews();
        ((LinearLayout) getView().findViewById(R.id.contact_detail_info)).removeAllViews();
        ((LinearLayout) getView().findViewById(R.id.contact_detail_address)).removeAllViews();
        ((LinearLayout) getView().findViewById(R.id.contact_layout_personal)).removeAllViews();

        initForm();
    }
}
