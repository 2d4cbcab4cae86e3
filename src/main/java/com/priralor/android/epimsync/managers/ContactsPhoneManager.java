/*
 * Moves contacts and contact groups between the device contacts provider and an XML command
 * format, in both directions. Inbound, ContactData and GroupData each parse one XML node into
 * fields and ready-made ContentValues rows, and editContacts or editGroups apply a batch of
 * create, update and delete operations through the ContentResolver, answering with per-operation
 * status fragments. Outbound, allContactsXML pages through raw contacts across repeated calls,
 * keeping its cursor and the set of already-sent aggregate ids in fields until the pass ends or
 * reset is called, while allGroupsXML returns every group at once. Type labels travel as the
 * shared SPEC_TYPE_LABEL strings and are mapped to and from platform type codes on each side. The
 * account for new rows is resolved at most once per batch and cached in fields.
 */
package com.priralor.android.epimsync.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.util.Base64;

import com.priralor.android.contacts.sync.ContactAccountImportTask;
import com.priralor.android.essentialpim.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Holds per-instance state for one sync session: the resolver, the export paging cursor with its
 * seen-id list, and the cached target account. Two interleaved export passes on one instance would
 * share the same cursor and the same seen list, so each pass must finish or be reset before
 * another begins.
 */
public class ContactsPhoneManager {

    /**
     * Label strings exchanged in the XML type fields. On import each is compared ignoring case
     * against the incoming text, and text matching none of them is kept verbatim as a custom
     * label; on export each platform type code is written as the matching string here. Home, work
     * and other are shared by several data kinds, while birthday and anniversary apply only to
     * events and FTP, profile, blog and homepage only to URLs.
     */
    public static final String SPEC_TYPE_LABEL_HOME = "_$!<Home>!$_";
    public static final String SPEC_TYPE_LABEL_WORK = "_$!<Work>!$_";
    public static final String SPEC_TYPE_LABEL_OTHER = "_$!<Other>!$_";
    public static final String SPEC_TYPE_LABEL_MOBILE = "_$!<Mobile>!$_";
    public static final String SPEC_TYPE_LABEL_FTP = "_$!<FTP>!$_";
    public static final String SPEC_TYPE_LABEL_PROFILE = "_$!<Profile>!$_";
    public static final String SPEC_TYPE_LABEL_BLOG = "_$!<Blog>!$_";
    public static final String SPEC_TYPE_LABEL_HOMEPAGE = "_$!<Homepage>!$_";
    public static final String SPEC_TYPE_LABEL_BIRTHDAY = "_$!<Birthday>!$_";
    public static final String SPEC_TYPE_LABEL_ANNIVERSARY = "_$!<Anniversary>!$_";

    /**
     * Labels used only by phone numbers. The import and export phone mappings both cover every one
     * of these together with home, work, other and mobile, so a phone type written by
     * allContactsXML parses back to the same Phone.TYPE_ code.
     */
    public static final String SPEC_TYPE_LABEL_RADIO = "_$!<Radio>!$_";
    public static final String SPEC_TYPE_LABEL_COMPANY_MAIN = "_$!<CompanyMain>!$_";
    public static final String SPEC_TYPE_LABEL_TELEX = "_$!<TELEX>!$_";
    public static final String SPEC_TYPE_LABEL_TTY_TDD = "_$!<TTY>!$_";
    public static final String SPEC_TYPE_LABEL_ASSISTANT = "_$!<Assistant>!$_";
    public static final String SPEC_TYPE_LABEL_MMS = "_$!<MMS>!$_";
    public static final String SPEC_TYPE_LABEL_CALLBACK = "_$!<Callback>!$_";
    public static final String SPEC_TYPE_LABEL_CAR = "_$!<Car>!$_";
    public static final String SPEC_TYPE_LABEL_ISDN = "_$!<ISDN>!$_";
    public static final String SPEC_TYPE_LABEL_MAIN = "_$!<Main>!$_";
    public static final String SPEC_TYPE_LABEL_OTHER_FAX = "_$!<OtherFAX>!$_";
    public static final String SPEC_TYPE_LABEL_WORK_FAX = "_$!<WorkFAX>!$_";
    public static final String SPEC_TYPE_LABEL_HOME_FAX = "_$!<HomeFAX>!$_";
    public static final String SPEC_TYPE_LABEL_PAGER = "_$!<Pager>!$_";
    public static final String SPEC_TYPE_LABEL_WORK_PAGER = "_$!<WorkPager>!$_";
    public static final String SPEC_TYPE_LABEL_WORK_MOBILE = "_$!<WorkMobile>!$_";

    /**
     * Aggregate contact ids already emitted in the current export pass. Several raw contacts can
     * share one aggregate id, and only the first raw contact met for each id is written.
     * Membership is checked by a linear scan, so each check costs one pass over the list; the list
     * is also borrowed once per pass to compute the count element.
     */
    private final ArrayList<Long> seenContactIds = new ArrayList<Long>();
    /**
     * Resolver taken from the context in the constructor. Every insert, update, delete and query
     * in the instance methods goes through it, except openPhoto and getAccountForContacts, which
     * ask the context for a resolver directly.
     */
    public ContentResolver cr = null;
    public Context context;
    
    /**
     * Raw-contact cursor kept open between allContactsXML calls so each call resumes where the
     * previous packet stopped. Null means the next call starts a new pass and reports the count;
     * allContactsXML closes and nulls it when the rows run out, and reset does so early.
     */
    private Cursor contactCursor = null;
    
    /**
     * Account written onto new raw contacts and groups. When resolution has run and this is still
     * null, no ACCOUNT_TYPE or ACCOUNT_NAME columns are put into the insert.
     */
    private Account contactsAccount = null;
    /**
     * Separates "not yet looked up" from "looked up and found nothing", so a null account is not
     * resolved again for every insert of the same batch. editContacts and editGroups clear it at
     * the start of each batch, so a changed stored account takes effect from the next batch on.
     */
    private boolean accountResolved = false;

    /**
     * One contact operation parsed from XML. Scalar fields feed the name, nickname, organization,
     * note and photo rows, and each list holds ContentValues for one data kind that already carry
     * MIMETYPE and type columns but lack the raw contact id, which insertContact or updateContact
     * adds before inserting.
     */
    public static class ContactData {
        /**
         * Raw contact id: -1 when the XML has no id element, and overwritten with the new row id
         * by insertContact so editContacts can report it.
         */
        public long id;
        /**
         * Aggregate contact id: -1 when absent, refreshed from the provider after an insert or
         * update, and used by deleteContact only when positive.
         */
        public long contactId;
        public String firstName;
        public String lastName;
        public String middleName;
        public String nickname;
        /**
         * Decoded thumbnail bytes wrapped in a stream. insertContact and updateContact read it
         * once, so after one of them runs the stream is drained and a second use of the same
         * instance would read no bytes.
         */
        public InputStream photo;
        public String organization;
        public String jobTitle;
        public String department;
        public String prefix;
        public String suffix;
        public String notes;
        /**
         * Entry lists in XML order, each entry a complete data row except for the raw contact id;
         * empty lists simply produce no rows of that kind.
         */
        public final ArrayList<ContentValues> eMails = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> postals = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> phones = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> ims = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> urls = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> events = new ArrayList<ContentValues>();
        public final ArrayList<ContentValues> groups = new ArrayList<ContentValues>();
        public String firstNamePhonetic;
        public String lastNamePhonetic;
        public String middleNamePhonetic;
        /**
         * Chosen by index into CommandManager.Operation.values(); editContacts acts on CREATE,
         * UPDATE and DELETE.
         */
        public CommandManager.Operation operation;
        /**
         * Echoed back unchanged inside the status element, which lets each reply be matched to its
         * request.
         */
        public int opNum;
        
        /**
         * Reads gNode's children. Operation and opNum are required and their absence throws, while
         * every other element is optional. Numeric elements are parsed with Long.parseLong or
         * Integer.parseInt, so non-numeric text makes the constructor throw NumberFormatException
         * and no ContactData is produced.
         */
        public ContactData(Node gNode) throws Exception {
            Node n = CommandManager.getChild(gNode, "id");
            if (n == null) {
                id = -1;
            } else {
                id = Long.parseLong(n.getFirstChild().getNodeValue());
            }
            n = CommandManager.getChild(gNode, "contactId");
            if (n == null) {
                contactId = -1;
            } else {
                contactId = Long.parseLong(n.getFirstChild().getNodeValue());
            }
            
            n = CommandManager.getChild(gNode, "operation");
            if (n == null) {
                throw new Exception("No operation");
            }
            // The operation is sent as an ordinal and range-checked against the enum. Example: if
            // values() has four constants, "3" selects the fourth, while "4" or "-1" throw
            // "Unknown operation" before any field after it is read.
            int op = Integer.parseInt(n.getFirstChild().getNodeValue());
            CommandManager.Operation[] operations = CommandManager.Operation.values();
            if (op < 0 || op >= operations.length) {
                throw new Exception("Unknown operation");
            }
            operation = operations[op];

            n = CommandManager.getChild(gNode, "opNum");
            if (n == null) {
                throw new Exception("No opNum");
            }
            opNum = Integer.parseInt(n.getFirstChild().getNodeValue());

            // Text fields stay null when their element is absent. That null later decides whether
            // the nickname, organization and note rows are written at all; the structured name row
            // is written regardless.
            n = CommandManager.getChild(gNode, "firstName");
            if (n != null) {
                firstName = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "lastName");
            if (n != null) {
                lastName = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "middleName");
            if (n != null) {
                middleName = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "prefix");
            if (n != null) {
                prefix = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "suffix");
            if (n != null) {
                suffix = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "nickname");
            if (n != null) {
                nickname = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "firstNamePhonetic");
            if (n != null) {
                firstNamePhonetic = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "lastNamePhonetic");
            if (n != null) {
                lastNamePhonetic = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "middleNamePhonetic");
            if (n != null) {
                middleNamePhonetic = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "organization");
            if (n != null) {
                organization = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "jobTitle");
            if (n != null) {
                jobTitle = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "department");
            if (n != null) {
                department = CommandManager.getComplexValue(n);
            }
            
            n = CommandManager.getChild(gNode, "note");
            if (n != null) {
                notes = CommandManager.getComplexValue(n);
            }
            
            // The thumbnail is Base64 text decoded with the DEFAULT flags, the same flags
            // allContactsXML uses when it encodes photos, so an exported thumbnail decodes back to
            // the same bytes.
            n = CommandManager.getChild(gNode, "thumbnail");
            if (n != null) {
                photo = new ByteArrayInputStream(Base64.decode(n.getFirstChild().getNodeValue(), Base64.DEFAULT));
            }
            
            // Each list element is walked child by child; text and whitespace nodes between
            // entries are skipped by the ELEMENT_NODE check, so only real entry elements produce
            // rows.
            n = CommandManager.getChild(gNode, "emails");
            if (n != null) {
                Node nChild = n.getFirstChild();
                while (nChild != null) {
                    if (nChild.getNodeType() == Node.ELEMENT_NODE) {
                        String email = CommandManager.getChildValue(nChild, "value");
                        String type = CommandManager.getChildValue(nChild, "type");
                        ContentValues values = new ContentValues();
                        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                        values.put(Email.DATA, email);
                        // Known labels map to platform type codes; anything else becomes
                        // TYPE_CUSTOM with the original text as LABEL. Example: "_$!<work>!$_"
                        // matches the work label ignoring case and gives TYPE_WORK, while
                        // "Personal" is stored as TYPE_CUSTOM with label "Personal".
                        if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME)) {
                            values.put(Email.TYPE, Email.TYPE_HOME);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK)) {
                            values.put(Email.TYPE, Email.TYPE_WORK);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER)) {
                            values.put(Email.TYPE, Email.TYPE_OTHER);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MOBILE)) {
                            values.put(Email.TYPE, Email.TYPE_MOBILE);
                        } else {
                            values.put(Email.TYPE, Email.TYPE_CUSTOM);
                            values.put(Email.LABEL, type);
                        }
                        eMails.add(values);
                    }
                    nChild = nChild.getNextSibling();
                }
            }

            // Every address column, from formatted text to country, is put unconditionally with
            // the value read for it, so one address becomes exactly one StructuredPostal row.
            n = CommandManager.getChild(gNode, "addresses");
            if (n != null) {
                Node nChild = n.getFirstChild();
                while (nChild != null) {
                    if (nChild.getNodeType() == Node.ELEMENT_NODE) {
                        String type = CommandManager.getChildValue(nChild, "type");
                        String streets = CommandManager.getChildValue(nChild, "streets");
                        String city = CommandManager.getChildValue(nChild, "city");
                        String state = CommandManager.getChildValue(nChild, "state");
                        String zip = CommandManager.getChildValue(nChild, "zip");
                        String countryName = CommandManager.getChildValue(nChild, "country");
                        String formatted = CommandManager.getChildValue(nChild, "formatted");
                        String poBox = CommandManager.getChildValue(nChild, "poBox");
                        String neighborhood = CommandManager.getChildValue(nChild, "neighborhood");
                        ContentValues values = new ContentValues();
                        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                        // Addresses know only home, work and other; the mobile label and the
                        // phone-only labels fall into the custom branch and are stored as label
                        // text.
                        if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME)) {
                            values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK)) {
                            values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER)) {
                            values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
                        } else {
                            values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
                            values.put(StructuredPostal.LABEL, type);
                        }
                        values.put(StructuredPostal.FORMATTED_ADDRESS, formatted);
                        values.put(StructuredPostal.STREET, streets);
                        values.put(StructuredPostal.POBOX, poBox);
                        values.put(StructuredPostal.NEIGHBORHOOD, neighborhood);
                        values.put(StructuredPostal.CITY, city);
                        values.put(StructuredPostal.REGION, state);
                        values.put(StructuredPostal.POSTCODE, zip);
                        values.put(StructuredPostal.COUNTRY, countryName);
                        postals.add(values);
                    }
                    nChild = nChild.getNextSibling();
                }
            }

            // Phones accept the widest label set: the four common labels plus every phone-only
            // label declared above, each mapped to its own Phone.TYPE_ constant, with the rest
            // stored as custom labels.
            n = CommandManager.getChild(gNode, "phones");
            if (n != null) {
                Node nChild = n.getFirstChild();
                while (nChild != null) {
                    if (nChild.getNodeType() == Node.ELEMENT_NODE) {
                        String number = CommandManager.getChildValue(nChild, "number");
                        String type = CommandManager.getChildValue(nChild, "type");
                        ContentValues values = new ContentValues();
                        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                        values.put(Phone.NUMBER, number);
                        if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME)) {
                            values.put(Phone.TYPE, Phone.TYPE_HOME);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK)) {
                            values.put(Phone.TYPE, Phone.TYPE_WORK);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER)) {
                            values.put(Phone.TYPE, Phone.TYPE_OTHER);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MOBILE)) {
                            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK_FAX)) {
                            values.put(Phone.TYPE, Phone.TYPE_FAX_WORK);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME_FAX)) {
                            values.put(Phone.TYPE, Phone.TYPE_FAX_HOME);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_PAGER)) {
                            values.put(Phone.TYPE, Phone.TYPE_PAGER);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_CALLBACK)) {
                            values.put(Phone.TYPE, Phone.TYPE_CALLBACK);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_CAR)) {
                            values.put(Phone.TYPE, Phone.TYPE_CAR);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_COMPANY_MAIN)) {
                            values.put(Phone.TYPE, Phone.TYPE_COMPANY_MAIN);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_ISDN)) {
                            values.put(Phone.TYPE, Phone.TYPE_ISDN);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MAIN)) {
                            values.put(Phone.TYPE, Phone.TYPE_MAIN);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER_FAX)) {
                            values.put(Phone.TYPE, Phone.TYPE_OTHER_FAX);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_RADIO)) {
                            values.put(Phone.TYPE, Phone.TYPE_RADIO);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_TELEX)) {
                            values.put(Phone.TYPE, Phone.TYPE_TELEX);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_TTY_TDD)) {
                            values.put(Phone.TYPE, Phone.TYPE_TTY_TDD);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK_MOBILE)) {
                            values.put(Phone.TYPE, Phone.TYPE_WORK_MOBILE);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK_PAGER)) {
                            values.put(Phone.TYPE, Phone.TYPE_WORK_PAGER);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_ASSISTANT)) {
                            values.put(Phone.TYPE, Phone.TYPE_ASSISTANT);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_MMS)) {
                            values.put(Phone.TYPE, Phone.TYPE_MMS);
                        } else {
                            values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
                            values.put(Phone.LABEL, type);
                        }
                        phones.add(values);
                    }
                    nChild = nChild.getNextSibling();
                }
            }
            
            // Each IM carries two independent mappings: the label picks Im.TYPE and the service
            // name picks Im.PROTOCOL.
            n = CommandManager.getChild(gNode, "IMs");
            if (n != null) {
                Node nChild = n.getFirstChild();
                while (nChild != null) {
                    if (nChild.getNodeType() == Node.ELEMENT_NODE) {
                        String username = CommandManager.getChildValue(nChild, "username");
                        String type = CommandManager.getChildValue(nChild, "type");
                        String service = CommandManager.getChildValue(nChild, "service");
                        ContentValues values = new ContentValues();
                        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                        values.put(Im.DATA, username);
                        if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME)) {
                            values.put(Im.TYPE, Im.TYPE_HOME);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK)) {
                            values.put(Im.TYPE, Im.TYPE_WORK);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER)) {
                            values.put(Im.TYPE, Im.TYPE_OTHER);
                        } else {
                            values.put(Im.TYPE, Email.TYPE_CUSTOM);
                            values.put(Im.LABEL, type);
                        }
                        // Most service names must match in full ignoring case, but two are prefix
                        // checks and are case-sensitive; the prefix form lets the longer names
                        // written on export, such as the one ending in an exclamation mark, map
                        // back. An unknown service becomes PROTOCOL_CUSTOM with its text kept as
                        // CUSTOM_PROTOCOL.
                        if (service.equalsIgnoreCase("AIM")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_AIM);
                        } else if (service.equalsIgnoreCase("MSN")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_MSN);
                        } else if (service.startsWith("Yahoo")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_YAHOO);
                        } else if (service.startsWith("Google") || service.startsWith("GMail")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_GOOGLE_TALK);
                        } else if (service.equalsIgnoreCase("Skype")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_SKYPE);
                        } else if (service.equalsIgnoreCase("QQ")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_QQ);
                        } else if (service.equalsIgnoreCase("ICQ")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_ICQ);
                        } else if (service.equalsIgnoreCase("Jabber")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_JABBER);
                        } else if (service.equalsIgnoreCase("NetMeeting")) {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_NETMEETING);
                        } else {
                            values.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
                            values.put(Im.CUSTOM_PROTOCOL, service);
                        }
                        ims.add(values);
                    }
                    nChild = nChild.getNextSibling();
                }
            }

            // URL labels add homepage, blog, profile and FTP to the common three; the mobile label
            // is not among them and is stored as custom text.
            n = CommandManager.getChild(gNode, "urls");
            if (n != null) {
                Node nChild = n.getFirstChild();
                while (nChild != null) {
                    if (nChild.getNodeType() == Node.ELEMENT_NODE) {
                        String link = CommandManager.getChildValue(nChild, "link");
                        String type = CommandManager.getChildValue(nChild, "type");
                        ContentValues values = new ContentValues();
                        values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
                        values.put(Website.URL, link);
                        if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOME)) {
                            values.put(Website.TYPE, Website.TYPE_HOME);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_WORK)) {
                            values.put(Website.TYPE, Website.TYPE_WORK);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER)) {
                            values.put(Website.TYPE, Website.TYPE_OTHER);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_HOMEPAGE)) {
                            values.put(Website.TYPE, Website.TYPE_HOMEPAGE);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_BLOG)) {
                            values.put(Website.TYPE, Website.TYPE_BLOG);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_PROFILE)) {
                            values.put(Website.TYPE, Website.TYPE_PROFILE);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_FTP)) {
                            values.put(Website.TYPE, Website.TYPE_FTP);
                        } else {
                            values.put(Website.TYPE, Website.TYPE_CUSTOM);
                            values.put(Website.LABEL, type);
                        }
                        urls.add(values);
                    }
                    nChild = nChild.getNextSibling();
                }
            }

            // Event dates are stored as the raw text in START_DATE with no parsing or validation;
            // birthday, anniversary and other are the recognised labels.
            n = CommandManager.getChild(gNode, "contactEvents");
            if (n != null) {
                Node nChild = n.getFirstChild();
                while (nChild != null) {
                    if (nChild.getNodeType() == Node.ELEMENT_NODE) {
                        String date = CommandManager.getChildValue(nChild, "value");
                        String type = CommandManager.getChildValue(nChild, "type");
                        ContentValues values = new ContentValues();
                        values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                        values.put(Event.START_DATE, date);
                        if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_BIRTHDAY)) {
                            values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_ANNIVERSARY)) {
                            values.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
                        } else if (type.equalsIgnoreCase(SPEC_TYPE_LABEL_OTHER)) {
                            values.put(Event.TYPE, Event.TYPE_OTHER);
                        } else {
                            values.put(Event.TYPE, Event.TYPE_CUSTOM);
                            values.put(Event.LABEL, type);
                        }
                        events.add(values);
                    }
                    nChild = nChild.getNextSibling();
                }
            }

            // Group memberships come from direct children named groupID, repeated once per group
            // rather than wrapped in a list element. Id 0 is skipped and never produces a
            // membership row; a non-numeric id throws.
            Node nChild = gNode.getFirstChild();
            while (nChild != null) {
                if (nChild.getNodeName().equals("groupID")) {
                    long groupID = Long.parseLong(nChild.getFirstChild().getNodeValue());
                    if (groupID != 0) {
                        ContentValues values = new ContentValues();
                        values.put(GroupMembership.MIMETYPE,
                                GroupMembership.CONTENT_ITEM_TYPE);
                        values.put(GroupMembership.GROUP_ROW_ID, groupID);
                        groups.add(values);
                    }
                }
                nChild = nChild.getNextSibling();
            }
        }
    }
    
    /**
     * Caches the context's ContentResolver; the context is also kept for account lookup and photo
     * queries.
     */
    public ContactsPhoneManager(Context context) {
        super();
        this.context = context;
        cr = context.getContentResolver();
    }
    
    /**
     * Creates one raw contact and all its data rows from cd, then writes the new raw and aggregate
     * ids back into cd.id and cd.contactId for editContacts to report. Only the photo step catches
     * exceptions; any other resolver failure leaves the method. Returns 0 when it completes.
     */
    private int insertContact(ContactData cd) {
        ContentValues values = new ContentValues();
        Uri rawContactUri = null;
        
        // The account is looked up on the first insert of a batch and reused afterwards;
        // insertGroup shares the same cache, so contacts and groups of one batch go to the same
        // account.
        if (!accountResolved) {
            contactsAccount = getAccountForContacts(context);
            accountResolved = true;
        }
        if (contactsAccount != null) {
            final String rawContactAccountType = contactsAccount.type;
            final String rawContactAccountName = contactsAccount.name;
            values.put(RawContacts.ACCOUNT_TYPE, rawContactAccountType);
            values.put(RawContacts.ACCOUNT_NAME, rawContactAccountName);
        }
        values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
        // The raw contact row is inserted first because every data row below needs its id, which
        // is taken from the last path segment of the returned URI.
        rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);
        cd.id = ContentUris.parseId(rawContactUri);
        
        values.clear();
        // The structured name row is always written, even when every name field is null.
        values.put(Data.RAW_CONTACT_ID, cd.id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, cd.firstName);
        values.put(StructuredName.FAMILY_NAME, cd.lastName);
        values.put(StructuredName.MIDDLE_NAME, cd.middleName);
        values.put(StructuredName.PREFIX, cd.prefix);
        values.put(StructuredName.SUFFIX, cd.suffix);
        values.put(StructuredName.PHONETIC_GIVEN_NAME, cd.firstNamePhonetic);
        values.put(StructuredName.PHONETIC_FAMILY_NAME, cd.lastNamePhonetic);
        values.put(StructuredName.PHONETIC_MIDDLE_NAME, cd.middleNamePhonetic);
        cr.insert(Data.CONTENT_URI, values);

        // Nickname, organization and note rows are written only when their source fields are
        // non-null; the organization row needs any one of company, title or department.
        if (cd.nickname != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
            values.put(Nickname.NAME, cd.nickname);
            values.put(Nickname.TYPE, Nickname.TYPE_DEFAULT);
            cr.insert(Data.CONTENT_URI, values);
        }
        
        if (cd.organization != null || cd.jobTitle != null || cd.department != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            values.put(Organization.COMPANY, cd.organization);
            values.put(Organization.TYPE, Organization.TYPE_WORK);
            values.put(Organization.TITLE, cd.jobTitle);
            values.put(Organization.DEPARTMENT, cd.department);
            cr.insert(Data.CONTENT_URI, values);
        }
        
        if (cd.notes != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            values.put(Note.NOTE, cd.notes);
            cr.insert(Data.CONTENT_URI, values);
        }
        
        // List entries are the ContentValues built by the ContactData constructor; the raw contact
        // id is added to those same objects in place before each insert.
        for (ContentValues cvBase : cd.eMails) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }
        
        for (ContentValues cvBase : cd.postals) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.phones) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.ims) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.urls) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.events) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        // Group-membership rows already on this raw contact are removed before the requested ones
        // are added, so the memberships afterwards are exactly those in cd.groups.
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" 
                + GroupMembership.CONTENT_ITEM_TYPE + "\"", null);

        for (ContentValues cvBase : cd.groups) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }
        
        // The buffer is sized by available(), which for the ByteArrayInputStream built in
        // ContactData is the full decoded length, and filled in one read. A failure is printed and
        // skipped, leaving the contact without a photo while the method still returns 0.
        if (cd.photo != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            try {
                byte[] photoBytes = new byte[cd.photo.available()];
                cd.photo.read(photoBytes);
                values.put(Photo.PHOTO, photoBytes);
                cr.insert(Data.CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Reads back the aggregate id the provider links to the new raw contact, using the URI
        // returned by the first insert.
        String[] projection = new String[] {RawContacts.CONTACT_ID};
        Cursor cur = cr.query(rawContactUri, projection, null, null, null);
        cur.moveToFirst();
        cd.contactId = cur.getLong(0);
        cur.close();
        
        return 0;
    }
    
    /**
     * One group operation parsed from XML; id defaults to -1 and is replaced by the new row id
     * when the group is created.
     */
    public static class GroupData {
        public long id;
        public String title;
        public String notes;
        public CommandManager.Operation operation;
        public int opNum;
        
        /**
         * Same required fields as ContactData: a missing operation or opNum, or an out-of-range
         * operation ordinal, throws. The title comes from the name element and notes from notes;
         * both stay null when absent.
         */
        public GroupData(Node gNode) throws Exception {
            Node n = CommandManager.getChild(gNode, "id");
            if (n == null) {
                id = -1;
            } else {
                id = Long.parseLong(n.getFirstChild().getNodeValue());
            }

            n = CommandManager.getChild(gNode, "operation");
            if (n == null) {
                throw new Exception("No operation");
            }
            int op = Integer.parseInt(n.getFirstChild().getNodeValue());
            CommandManager.Operation[] operations = CommandManager.Operation.values();
            if (op < 0 || op >= operations.length) {
                throw new Exception("Unknown operation");
            }
            operation = operations[op];

            n = CommandManager.getChild(gNode, "opNum");
            if (n == null) {
                throw new Exception("No opNum");
            }
            opNum = Integer.parseInt(n.getFirstChild().getNodeValue());

            n = CommandManager.getChild(gNode, "name");
            if (n != null) {
                title = CommandManager.getComplexValue(n);
            }

            n = CommandManager.getChild(gNode, "notes");
            if (n != null) {
                notes = CommandManager.getComplexValue(n);
            }
        }
    }
    
    /**
     * Creates a visible group with the given title and notes under the cached account and stores
     * the new row id in gd.id. Returns 0 when it completes.
     */
    private int insertGroup(GroupData gd) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, gd.title);
        values.put(Groups.NOTES, gd.notes);
        
        if (!accountResolved) {
            contactsAccount = getAccountForContacts(context);
            accountResolved = true;
        }
        if (contactsAccount != null) {
            final String rawContactAccountType = contactsAccount.type;
            final String rawContactAccountName = contactsAccount.name;
            values.put(Groups.ACCOUNT_TYPE, rawContactAccountType);
            values.put(Groups.ACCOUNT_NAME, rawContactAccountName);
        }
        
        values.put(Groups.GROUP_VISIBLE, true);

        Uri groupUri = cr.insert(Groups.CONTENT_URI, values);
        long groupId = ContentUris.parseId(groupUri);
        gd.id = groupId;
        
        return 0;
    }
    
    /**
     * Deletes the raw contact cd.id, then, when a positive aggregate id was supplied, every raw
     * contact linked to that aggregate. Example: contactId 42 with raw contacts 7 and 9 under it
     * removes both even if cd.id was 7, while contactId -1 removes only cd.id. Returns 0.
     */
    private int deleteContact(ContactData cd) {
        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, cd.id);
        
        cr.delete(rawContactUri, null, null);
        if (cd.contactId > 0) {
            cr.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=" + cd.contactId, null);
        }
        
        return 0;
    }
    
    /**
     * Deletes the single group row gd.id; memberships and contacts are not touched here. Returns
     * 0.
     */
    private int deleteGroup(GroupData gd) {
        Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, gd.id);
        
        cr.delete(groupUri, null, null);
        
        return 0;
    }
   
    /**
     * Column order is fixed and read by index in allContactsXML: 0 raw id, 1 display name, 2
     * version, 3 aggregate id, 4 account name, 5 account type. Rows flagged deleted are left out,
     * and no sort order is given, so the provider's default order applies.
     */
    private Cursor queryRawContacts() {
        Uri uri = RawContacts.CONTENT_URI;
        String[] projection = new String[] {
                RawContacts._ID, 
                RawContacts.DISPLAY_NAME_PRIMARY,
                RawContacts.VERSION,
                RawContacts.CONTACT_ID,
                RawContacts.ACCOUNT_NAME,
                RawContacts.ACCOUNT_TYPE
        };
        String where = RawContacts.DELETED + " <> 1";
        return cr.query(uri, projection, where, null, null);
    }    

    /**
     * Column order is read by index in allGroupsXML: 0 id, 1 title, 2 notes, 3 system id, 4
     * account name, 5 account type. Groups flagged deleted are left out.
     */
    private Cursor queryGroups() {
        Uri uri = Groups.CONTENT_URI;
        String[] projection = new String[] {
                Groups._ID, 
                Groups.TITLE,
                Groups.NOTES,
                Groups.SYSTEM_ID,
                Groups.ACCOUNT_NAME,
                Groups.ACCOUNT_TYPE
        };
        String where = Groups.DELETED + " <> 1";
        return cr.query(uri, projection, where, null, null);
    }   

    /**
     * Replaces the data of raw contact cd.id by deleting every row of the twelve kinds this class
     * writes and then inserting them again from cd, as insertContact does. Rows of other kinds and
     * the raw contact's account stay as they are. The row building here and in insertContact must
     * be kept in step, or create and update will store different data for the same input. Returns
     * 0.
     */
    private int updateContact(ContactData cd) {
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + StructuredName.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Nickname.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Organization.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Note.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Email.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + StructuredPostal.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Phone.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Im.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Website.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Event.CONTENT_ITEM_TYPE
                + "\"", null);
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" 
                + GroupMembership.CONTENT_ITEM_TYPE + "\"", null);
        // Deleting the photo row means an update without a thumbnail element leaves the contact
        // with no photo.
        cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = " + cd.id
                + " AND " + Data.MIMETYPE + " = \"" + Photo.CONTENT_ITEM_TYPE
                + "\"", null);

        // Reinsertion below mirrors insertContact, except that group memberships need no separate
        // clearing because the deletes above already removed them.
        ContentValues values = new ContentValues();
        values.clear();
        values.put(Data.RAW_CONTACT_ID, cd.id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, cd.firstName);
        values.put(StructuredName.FAMILY_NAME, cd.lastName);
        values.put(StructuredName.MIDDLE_NAME, cd.middleName);
        values.put(StructuredName.PREFIX, cd.prefix);
        values.put(StructuredName.SUFFIX, cd.suffix);
        values.put(StructuredName.PHONETIC_GIVEN_NAME, cd.firstNamePhonetic);
        values.put(StructuredName.PHONETIC_FAMILY_NAME, cd.lastNamePhonetic);
        values.put(StructuredName.PHONETIC_MIDDLE_NAME, cd.middleNamePhonetic);
        cr.insert(Data.CONTENT_URI, values);

        if (cd.nickname != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
            values.put(Nickname.NAME, cd.nickname);
            values.put(Nickname.TYPE, Nickname.TYPE_DEFAULT);
            cr.insert(Data.CONTENT_URI, values);
        }
        
        if (cd.organization != null || cd.jobTitle != null || cd.department != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            values.put(Organization.COMPANY, cd.organization);
            values.put(Organization.TYPE, Organization.TYPE_WORK);
            values.put(Organization.TITLE, cd.jobTitle);
            values.put(Organization.DEPARTMENT, cd.department);
            cr.insert(Data.CONTENT_URI, values);
        }
        
        if (cd.notes != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            values.put(Note.NOTE, cd.notes);
            cr.insert(Data.CONTENT_URI, values);
        }
        
        for (ContentValues cvBase : cd.eMails) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }
        
        for (ContentValues cvBase : cd.postals) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.phones) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.ims) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.urls) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.events) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }

        for (ContentValues cvBase : cd.groups) {
            ContentValues cv = cvBase;
            cv.put(Data.RAW_CONTACT_ID, cd.id);
            cr.insert(Data.CONTENT_URI, cv);
        }
        
        if (cd.photo != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, cd.id);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            try {
                byte[] photoBytes = new byte[cd.photo.available()];
                cd.photo.read(photoBytes);
                values.put(Photo.PHOTO, photoBytes);
                cr.insert(Data.CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Re-reads the aggregate id of cd.id so the status reply carries its current value.
        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, cd.id);
        String[] projection = new String[] {RawContacts.CONTACT_ID};
        Cursor cur = cr.query(rawContactUri, projection, null, null, null);
        cur.moveToFirst();
        cd.contactId = cur.getLong(0);
        cur.close();
        
        return 0;
    }
    
    /**
     * Overwrites only title and notes of group gd.id; a missing name or notes element writes null
     * into that column. Account and visibility are left unchanged. Returns 0.
     */
    private int updateGroup(GroupData gd) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, gd.title);
        values.put(Groups.NOTES, gd.notes);
        Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, gd.id);
        cr.update(groupUri, values, null, null);
        
        return 0;
    }
    
    /**
     * Returns one packet of at most maxContacts contacts per call, continuing from where the
     * previous call stopped. The first call of a pass also carries the number of distinct
     * aggregate contacts. The packet's id element is NOT_FINISHED while more rows may remain and
     * FINISHED on the packet that ends the pass, after which the cursor is closed and the next
     * call starts a new pass.
     */
    public String allContactsXML() {
        // Contacts per packet. Example: 120 distinct aggregate contacts give packets of 50, 50 and
        // 20, and only the last carries FINISHED.
        final int maxContacts = 50;
        StringBuilder packet = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<command>\n"
                + "\t<type>" + CommandManager.CommandType.TRANSFER_CONTACTS.ordinal() + "</type>\n");
        // A null cursor marks the start of a pass: the cursor is opened and scanned once to count
        // distinct aggregate ids for the count element, then rewound, and the seen list is emptied
        // so the emitting loop below starts fresh.
        if (contactCursor == null) {
            seenContactIds.clear();
            contactCursor = queryRawContacts();
            boolean status = contactCursor.moveToFirst();
            while (status) {
                Long id = contactCursor.getLong(3);
                boolean found = false;
                for (Long seenId : seenContactIds) {
                    if (seenId.longValue() == id.longValue()) {
                        found = true;
                        break;
                    }
                }                
                if (!found) {
                    seenContactIds.add(id);
                }
                status = contactCursor.moveToNext();
            }               
            packet.append("\t<count>" + seenContactIds.size() + "</count>\n");
            contactCursor.moveToFirst();
            seenContactIds.clear();
        }
        // Skipped when the cursor is past its end, which happens for an empty result or when the
        // previous packet stopped exactly on the last row; the packet then carries FINISHED with
        // no contacts element. Example: exactly 100 contacts give two full NOT_FINISHED packets
        // and a third with no contacts.
        if (!contactCursor.isAfterLast()) {
            int packetCounter = 0;
            // Section builders are created lazily on the first row of their kind and reset to null
            // after being appended, so each contact gets only the sections it has and nothing
            // carries over to the next contact.
            StringBuilder contactBuilder = null;
            StringBuilder emailsBuilder = null;
            StringBuilder addressesBuilder = null;
            StringBuilder phonesBuilder = null;
            StringBuilder imsBuilder = null;
            StringBuilder urlsBuilder = null;
            StringBuilder contactEventsBuilder = null;
            packet.append("\t<contacts>\n");
            boolean status = false;
            do {
                // Raw contacts are grouped by aggregate id: a raw contact whose aggregate was
                // already sent in this pass, in this packet or an earlier one, is skipped
                // entirely.
                Long id = contactCursor.getLong(3);
                boolean found = false;
                for (Long seenId : seenContactIds) {
                    if (seenId.longValue() == id.longValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Setting status here makes a break after a full packet read as "more to come"
                    // in the check after the loop.
                    status = true; 
                    seenContactIds.add(id);
                    int version = contactCursor.getInt(2);
                    contactBuilder = new StringBuilder();
                    contactBuilder.append("\t\t<contact>\n");
                    long rawContactId = contactCursor.getLong(0);
                    contactBuilder.append("\t\t\t<id>" + rawContactId + "</id>\n");
                    contactBuilder.append("\t\t\t<contactId>" + id + "</contactId>\n");
                    String acName = contactCursor.getString(4);
                    if (acName != null) {
                        contactBuilder.append("\t\t\t<accountName>" 
                                + CommandManager.prepareToXML(acName) 
                                + "</accountName>\n");
                    }
                    String acType = contactCursor.getString(5);
                    if (acType != null) {
                        contactBuilder.append("\t\t\t<accountType>" 
                                + CommandManager.prepareToXML(acType) 
                                + "</accountType>\n");
                    }
                    // The photo is looked up by aggregate id, so the thumbnail is the aggregate
                    // contact's photo rather than one read from this raw contact's own rows.
                    byte[] photoBytes = openPhoto(id);
                    if (photoBytes != null) {
                        contactBuilder.append("\t\t\t<thumbnail>"
                                + Base64.encodeToString(photoBytes, Base64.DEFAULT)
                                + "</thumbnail>\n");
                    }
                    Cursor cur;
                    {
                        // The title element is the raw contact's primary display name, written
                        // only when non-empty.
                        String title = contactCursor.getString(1);
                        if (title != null && title.length() > 0) {
                            contactBuilder.append("\t\t\t<title>" 
                                    + CommandManager.prepareToXML(title) + "</title>\n");
                        }
                    }
                    {
                        Uri rawContactUri = ContentUris.withAppendedId(
                                RawContacts.CONTENT_URI, rawContactId);
                        // The entity directory returns the raw contact's data rows together with
                        // raw-contact columns. Projection positions matter below: DATA_ID is at 1,
                        // MIMETYPE at 2, DATA1 at 3, DATA2 at 4 and so on up to DATA10 at 12.
                        Uri entityUri = Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY);
                        String[] projection = new String[] {
                                RawContacts.SOURCE_ID,
                                Entity.DATA_ID,
                                Entity.MIMETYPE,
                                Entity.DATA1,
                                Entity.DATA2,
                                Entity.DATA3,
                                Entity.DATA4,
                                Entity.DATA5,
                                Entity.DATA6,
                                Entity.DATA7,
                                Entity.DATA8,
                                Entity.DATA9,
                                Entity.DATA10,
                                Entity.DATA11,
                                Entity.DATA12,
                                Entity.DATA_VERSION
                        };
                        cur = cr.query(entityUri, projection, null, null, null);
                    }
                    // Organization entries are collected separately and appended after all other rows
                    StringBuilder orgBuilder = null;
                    try {
                        while (cur.moveToNext()) {
                            // A raw contact with no data rows still yields one entity row whose
                            // DATA_ID is null; such rows carry nothing to export and are skipped.
                            if (cur.isNull(1)) {
                                continue;
                            }
                            String type = cur.getString(2);
                            if (type.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                                // Positions follow the structured-name layout: DATA2 given, DATA3
                                // family, DATA4 prefix, DATA5 middle, DATA6 suffix, DATA7 phonetic
                                // given, DATA8 phonetic middle, DATA9 phonetic family. That is why
                                // the phonetic family name is read from 11 and the phonetic middle
                                // name from 10.
                                String firstName = cur.getString(4);
                                String lastName = cur.getString(5);
                                String prefix = cur.getString(6);
                                String middleName = cur.getString(7);
                                String suffix = cur.getString(8);
                                String firstNamePhonetic = cur.getString(9);
                                String lastNamePhonetic = cur.getString(11);
                                String middleNamePhonetic = cur.getString(10);                                
                                if (firstName != null && firstName.length() > 0) {
                                    contactBuilder.append("\t\t\t<firstName>" 
                                            + CommandManager.prepareToXML(firstName) 
                                            + "</firstName>\n");
                                }
                                if (lastName != null && lastName.length() > 0) {
                                    contactBuilder.append("\t\t\t<lastName>" 
                                            + CommandManager.prepareToXML(lastName) 
                                            + "</lastName>\n");
                                }
                                if (middleName != null && middleName.length() > 0) {
                                    contactBuilder.append("\t\t\t<middleName>" 
                                            + CommandManager.prepareToXML(middleName) 
                                            + "</middleName>\n");
                                }
                                if (prefix != null && prefix.length() > 0) {
                                    contactBuilder.append("\t\t\t<prefix>" 
                                            + CommandManager.prepareToXML(prefix) 
                                            + "</prefix>\n");
                                }
                                if (suffix != null && suffix.length() > 0) {
                                    contactBuilder.append("\t\t\t<suffix>" 
                                            + CommandManager.prepareToXML(suffix) 
                                            + "</suffix>\n");
                                }
                                if (firstNamePhonetic != null && firstNamePhonetic.length() > 0) {
                                    contactBuilder.append("\t\t\t<firstNamePhonetic>" 
                                            + CommandManager.prepareToXML(firstNamePhonetic) 
                                            + "</firstNamePhonetic>\n");
                                }
                                if (lastNamePhonetic != null && lastNamePhonetic.length() > 0) {
                                    contactBuilder.append("\t\t\t<lastNamePhonetic>" 
                                            + CommandManager.prepareToXML(lastNamePhonetic) 
                                            + "</lastNamePhonetic>\n");
                                }
                                if (middleNamePhonetic != null && middleNamePhonetic.length() > 0) {
                                    contactBuilder.append("\t\t\t<middleNamePhonetic>" 
                                            + CommandManager.prepareToXML(middleNamePhonetic) 
                                            + "</middleNamePhonetic>\n");
                                }
                            } else if (type.equals(Nickname.CONTENT_ITEM_TYPE)) {
                                // Only default-type nicknames are exported; nicknames of other
                                // types are dropped.
                                int nickType = cur.getInt(4);
                                if (nickType == Nickname.TYPE_DEFAULT) {
                                    String nick = cur.getString(3);
                                    if (nick != null && nick.length() > 0) {
                                        contactBuilder.append("\t\t\t<nickname>" 
                                                + CommandManager.prepareToXML(nick) 
                                                + "</nickname>\n");
                                    }
                                }
                            } else if (type.equals(Organization.CONTENT_ITEM_TYPE)) {
                                int orgType = cur.getInt(4);
                                // Only one organization is exported: the first organization row
                                // seen, replaced by any later TYPE_WORK row. Example: rows other,
                                // work, other export the work row; two work rows export the
                                // second.
                                if (orgType == Organization.TYPE_WORK || orgBuilder == null) {
                                    orgBuilder = new StringBuilder();
                                    String org = cur.getString(3);
                                    // Title is DATA4 and department DATA5 in the organization
                                    // layout, hence positions 6 and 7, while the company is DATA1
                                    // at 3.
                                    String title = cur.getString(6);
                                    String dept = cur.getString(7);                                
                                    if (org != null && org.length() > 0) {
                                        orgBuilder.append("\t\t\t<organization>" 
                                                + CommandManager.prepareToXML(org) 
                                                + "</organization>\n");
                                    }
                                    if (title != null && title.length() > 0) {
                                        orgBuilder.append("\t\t\t<jobTitle>" 
                                                + CommandManager.prepareToXML(title) 
                                                + "</jobTitle>\n");
                                    }
                                    if (dept != null && dept.length() > 0) {
                                        orgBuilder.append("\t\t\t<department>" 
                                                + CommandManager.prepareToXML(dept) 
                                                + "</department>\n");
                                    }
                                }
                            } else if (type.equals(Note.CONTENT_ITEM_TYPE)) {
                                String note = cur.getString(3);                                
                                if (note != null && note.length() > 0) {
                                    contactBuilder.append("\t\t\t<note>" 
                                            + CommandManager.prepareToXML(note) 
                                            + "</note>\n");
                                }
                            } else if (type.equals(Email.CONTENT_ITEM_TYPE)) {
                                // The builder is created before the empty-address check, so a
                                // contact whose only email rows are blank still gets an emails
                                // element with no entries.
                                if (emailsBuilder == null) {
                                    emailsBuilder = new StringBuilder();
                                }
                                String email = cur.getString(3);
                                int emailType = cur.getInt(4);
                                if (email != null && email.length() > 0) {
                                    emailsBuilder.append("\t\t\t\t<email>\n");
                                    // Custom and unrecognised codes share one branch: the stored
                                    // label is sent as is, or the home label when there is none.
                                    // Example: TYPE_CUSTOM with label "Private" yields type
                                    // "Private".
                                    switch (emailType) {
                                    case Email.TYPE_CUSTOM:
                                    default: {
                                        String emailLabel = cur.getString(5);
                                        if (emailLabel != null) {
                                            emailsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(emailLabel) 
                                                    + "</type>\n");
                                        } else {
                                            emailsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                                    + "</type>\n");
                                        }
                                    } break;
                                    case Email.TYPE_HOME: {
                                        emailsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                                + "</type>\n");
                                    } break;
                                    case Email.TYPE_WORK: {
                                        emailsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK) 
                                                + "</type>\n");
                                    } break;
                                    case Email.TYPE_OTHER: {
                                        emailsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_OTHER) 
                                                + "</type>\n");
                                    } break;
                                    case Email.TYPE_MOBILE: {
                                        emailsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_MOBILE) 
                                                + "</type>\n");
                                    } break;
                                    }
                                    emailsBuilder.append("\t\t\t\t\t<value>" 
                                            + CommandManager.prepareToXML(email) + "</value>\n");
                                    emailsBuilder.append("\t\t\t\t</email>\n");
                                }
                            } else if (type.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                                if (addressesBuilder == null) {
                                    addressesBuilder = new StringBuilder();
                                }
                                // Postal positions: DATA1 formatted at 3, DATA4 street at 6, DATA5
                                // PO box at 7, DATA6 neighborhood at 8, DATA7 city at 9, DATA8
                                // region at 10, DATA9 postcode at 11 and DATA10 country at 12.
                                String pobox = cur.getString(7);
                                String neighborhood = cur.getString(8);
                                String streets = cur.getString(6);
                                String city = cur.getString(9);
                                String state = cur.getString(10);
                                String zip = cur.getString(11);
                                String country = cur.getString(12);
                                String formatted = cur.getString(3);
                                int addressType = cur.getInt(4);
                                // Unlike emails and phones, every postal row produces an address
                                // element, even when all its parts are empty, because no field
                                // gates it; empty parts are simply left out inside it.
                                addressesBuilder.append("\t\t\t\t<address>\n");
                                switch (addressType) {
                                case StructuredPostal.TYPE_CUSTOM:
                                default: {
                                    String postalLabel = cur.getString(5);
                                    if (postalLabel != null) {
                                        addressesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(postalLabel) 
                                                + "</type>\n");
                                    } else {
                                        addressesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                                + "</type>\n");
                                    }
                                } break;
                                case StructuredPostal.TYPE_HOME: {
                                    addressesBuilder.append("\t\t\t\t\t<type>" 
                                            + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                            + "</type>\n");
                                } break;
                                case StructuredPostal.TYPE_WORK: {
                                    addressesBuilder.append("\t\t\t\t\t<type>" 
                                            + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK) 
                                            + "</type>\n");
                                } break;
                                case StructuredPostal.TYPE_OTHER: {
                                    addressesBuilder.append("\t\t\t\t\t<type>" 
                                            + CommandManager.prepareToXML(SPEC_TYPE_LABEL_OTHER) 
                                            + "</type>\n");
                                } break;
                                }
                                if (formatted != null && formatted.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<formatted>" 
                                            + CommandManager.prepareToXML(formatted) 
                                            + "</formatted>\n");
                                }
                                if (streets != null && streets.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<streets>" 
                                            + CommandManager.prepareToXML(streets) 
                                            + "</streets>\n");
                                }
                                if (pobox != null && pobox.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<poBox>" 
                                            + CommandManager.prepareToXML(pobox) 
                                            + "</poBox>\n");
                                }
                                if (neighborhood != null && neighborhood.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<neighborhood>" 
                                            + CommandManager.prepareToXML(neighborhood) 
                                            + "</neighborhood>\n");
                                }
                                if (city != null && city.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<city>" 
                                            + CommandManager.prepareToXML(city) 
                                            + "</city>\n");
                                }
                                if (state != null && state.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<state>" 
                                            + CommandManager.prepareToXML(state) 
                                            + "</state>\n");
                                }
                                if (zip != null && zip.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<zip>" 
                                            + CommandManager.prepareToXML(zip) 
                                            + "</zip>\n");
                                }
                                if (country != null && country.length() > 0) {
                                    addressesBuilder.append("\t\t\t\t\t<country>" 
                                            + CommandManager.prepareToXML(country) 
                                            + "</country>\n");
                                }
                                addressesBuilder.append("\t\t\t\t</address>\n");
                            } else if (type.equals(Phone.CONTENT_ITEM_TYPE)) {
                                if (phonesBuilder == null) {
                                    phonesBuilder = new StringBuilder();
                                }
                                String number = cur.getString(3);
                                int phoneType = cur.getInt(4);
                                if (number != null && number.length() > 0) {
                                    phonesBuilder.append("\t\t\t\t<phone>\n");
                                    // A custom phone row without a label falls back to the mobile
                                    // label, while a code with no case here falls back to the main
                                    // label; every other code maps one to one onto the phone
                                    // labels declared above.
                                    switch (phoneType) {
                                    case Phone.TYPE_CUSTOM: {
                                        String phoneLabel = cur.getString(5);
                                        if (phoneLabel != null) {
                                            phonesBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(phoneLabel) 
                                                    + "</type>\n");
                                        } else {
                                            phonesBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(SPEC_TYPE_LABEL_MOBILE) 
                                                    + "</type>\n");
                                        }
                                    } break;
                                    case Phone.TYPE_HOME: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_WORK: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_OTHER: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_OTHER) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_MOBILE: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_MOBILE) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_FAX_WORK: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK_FAX) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_FAX_HOME: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME_FAX) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_PAGER: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_PAGER) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_CALLBACK: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_CALLBACK) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_CAR: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_CAR) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_COMPANY_MAIN: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_COMPANY_MAIN) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_ISDN: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_ISDN) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_MAIN: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_MAIN) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_OTHER_FAX: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_OTHER_FAX) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_RADIO: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_RADIO) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_TELEX: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_TELEX) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_TTY_TDD: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_TTY_TDD) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_WORK_MOBILE: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK_MOBILE) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_WORK_PAGER: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK_PAGER) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_ASSISTANT: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_ASSISTANT) 
                                                + "</type>\n");
                                    } break;
                                    case Phone.TYPE_MMS: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_MMS) 
                                                + "</type>\n");
                                    } break;
                                    default: {
                                        phonesBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_MAIN) 
                                                + "</type>\n");
                                    } break;
                                    }
                                    // The number follows the type inside each phone element, as
                                    // the ContactData phone parser reads both by name.
                                    phonesBuilder.append("\t\t\t\t\t<number>" + CommandManager.prepareToXML(number) + "</number>\n");
                                    phonesBuilder.append("\t\t\t\t</phone>\n");
                                }
                            } else if (type.equals(Im.CONTENT_ITEM_TYPE)) {
                                if (imsBuilder == null) {
                                    imsBuilder = new StringBuilder();
                                }
                                String username = cur.getString(3);
                                int imType = cur.getInt(4);
                                // The protocol is DATA5 at position 7 and the custom protocol name
                                // DATA6 at position 8.
                                int service = cur.getInt(7);
                                if (username != null && username.length() > 0) {
                                    imsBuilder.append("\t\t\t\t<IM>\n");
                                    switch (imType) {
                                    case Im.TYPE_CUSTOM:
                                    default: {
                                        String imLabel = cur.getString(5);
                                        if (imLabel != null) {
                                            imsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(imLabel) 
                                                    + "</type>\n");
                                        } else {
                                            imsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                                    + "</type>\n");
                                        }
                                    } break;
                                    case Im.TYPE_HOME: {
                                        imsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                                + "</type>\n");
                                    } break;
                                    case Im.TYPE_WORK: {
                                        imsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK) 
                                                + "</type>\n");
                                    } break;
                                    case Im.TYPE_OTHER: {
                                        imsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_OTHER) 
                                                + "</type>\n");
                                    } break;
                                    }
                                    // Known protocol codes are written as fixed names that the
                                    // ContactData IM parser maps back to the same protocol. Any
                                    // other code writes the stored custom protocol name, or
                                    // "unknown" when none is stored, which import then keeps as a
                                    // custom protocol.
                                    switch (service) {
                                    case Im.PROTOCOL_AIM: {
                                        imsBuilder.append("\t\t\t\t\t<service>AIM</service>\n");
                                    } break;
                                    case Im.PROTOCOL_MSN: {
                                        imsBuilder.append("\t\t\t\t\t<service>MSN</service>\n");
                                    } break;
                                    case Im.PROTOCOL_YAHOO: {
                                        imsBuilder.append("\t\t\t\t\t<service>Yahoo!</service>\n");
                                    } break;
                                    case Im.PROTOCOL_SKYPE: {
                                        imsBuilder.append("\t\t\t\t\t<service>Skype</service>\n");
                                    } break;
                                    case Im.PROTOCOL_QQ: {
                                        imsBuilder.append("\t\t\t\t\t<service>QQ</service>\n");
                                    } break;
                                    case Im.PROTOCOL_GOOGLE_TALK: {
                                        imsBuilder.append("\t\t\t\t\t<service>Google</service>\n");
                                    } break;
                                    case Im.PROTOCOL_ICQ: {
                                        imsBuilder.append("\t\t\t\t\t<service>ICQ</service>\n");
                                    } break;
                                    case Im.PROTOCOL_JABBER: {
                                        imsBuilder.append("\t\t\t\t\t<service>Jabber</service>\n");
                                    } break;
                                    case Im.PROTOCOL_NETMEETING: {
                                        imsBuilder.append("\t\t\t\t\t<service>NetMeeting</service>\n");
                                    } break;
                                    default: {
                                        String serType = cur.getString(8);
                                        if (serType != null) {
                                            imsBuilder.append("\t\t\t\t\t<service>" 
                                                    + CommandManager.prepareToXML(serType) 
                                                    + "</service>\n");
                                        } else {
                                            imsBuilder.append("\t\t\t\t\t<service>unknown</service>\n");
                                        }
                                    } break;
                                    }
                                    imsBuilder.append("\t\t\t\t\t<username>" + CommandManager.prepareToXML(username) + "</username>\n");
                                    imsBuilder.append("\t\t\t\t</IM>\n");
                                }
                            } else if (type.equals(Website.CONTENT_ITEM_TYPE)) {
                                if (urlsBuilder == null) {
                                    urlsBuilder = new StringBuilder();
                                }
                                String url = cur.getString(3);
                                int urlType = cur.getInt(4);
                                if (url != null && url.length() > 0) {
                                    urlsBuilder.append("\t\t\t\t<url>\n");
                                    switch (urlType) {
                                    case Website.TYPE_CUSTOM:
                                    default: {
                                        // A custom or unrecognised URL type without a stored label
                                        // falls back to the homepage label.
                                        String urlLabel = cur.getString(5);
                                        if (urlLabel != null) {
                                            urlsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(urlLabel) 
                                                    + "</type>\n");
                                        } else {
                                            urlsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOMEPAGE) 
                                                    + "</type>\n");
                                        }
                                    } break;
                                    case Website.TYPE_HOME: {
                                        urlsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOME) 
                                                + "</type>\n");
                                    } break;
                                    case Website.TYPE_WORK: {
                                        urlsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_WORK) 
                                                + "</type>\n");
                                    } break;
                                    case Website.TYPE_OTHER: {
                                        urlsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_OTHER) 
                                                + "</type>\n");
                                    } break;
                                    case Website.TYPE_HOMEPAGE: {
                                        urlsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_HOMEPAGE) 
                                                + "</type>\n");
                                    } break;
                                    case Website.TYPE_BLOG: {
                                        urlsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_BLOG) 
                                                + "</type>\n");
                                    } break;
                                    case Website.TYPE_PROFILE: {
                                        urlsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_PROFILE) 
                                                + "</type>\n");
                                    } break;
                                    case Website.TYPE_FTP: {
                                        urlsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_FTP) 
                                                + "</type>\n");
                                    } break;
                                    }
                                    urlsBuilder.append("\t\t\t\t\t<link>" + CommandManager.prepareToXML(url) + "</link>\n");
                                    urlsBuilder.append("\t\t\t\t</url>\n");
                                }
                            } else if (type.equals(Event.CONTENT_ITEM_TYPE)) {
                                if (contactEventsBuilder == null) {
                                    contactEventsBuilder = new StringBuilder();
                                }
                                String eventDate = cur.getString(3);
                                int eventType = cur.getInt(4);
                                // Event dates are exported as the stored text, unparsed; custom or
                                // unrecognised types without a label fall back to the birthday
                                // label.
                                if (eventDate != null && eventDate.length() > 0) {
                                    contactEventsBuilder.append("\t\t\t\t<contactEvent>\n");
                                    switch (eventType) {
                                    case Event.TYPE_CUSTOM:
                                    default: {
                                        String eventLabel = cur.getString(5);
                                        if (eventLabel != null) {
                                            contactEventsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(eventLabel) 
                                                    + "</type>\n");
                                        } else {
                                            contactEventsBuilder.append("\t\t\t\t\t<type>" 
                                                    + CommandManager.prepareToXML(SPEC_TYPE_LABEL_BIRTHDAY) 
                                                    + "</type>\n");
                                        }
                                    } break;
                                    case Event.TYPE_ANNIVERSARY: {
                                        contactEventsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_ANNIVERSARY) 
                                                + "</type>\n");
                                    } break;
                                    case Event.TYPE_OTHER: {
                                        contactEventsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_OTHER) 
                                                + "</type>\n");
                                    } break;
                                    case Event.TYPE_BIRTHDAY: {
                                        contactEventsBuilder.append("\t\t\t\t\t<type>" 
                                                + CommandManager.prepareToXML(SPEC_TYPE_LABEL_BIRTHDAY) 
                                                + "</type>\n");
                                    } break;
                                    }
                                    contactEventsBuilder.append("\t\t\t\t\t<value>" + CommandManager.prepareToXML(eventDate) + "</value>\n");
                                    contactEventsBuilder.append("\t\t\t\t</contactEvent>\n");
                                }
                            } else if (type.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                                // Membership rows hold the group row id in DATA1; each becomes its
                                // own groupID element directly inside the contact, matching the
                                // repeated elements the ContactData parser reads back.
                                long groupId = cur.getLong(3);
                                contactBuilder.append("\t\t\t<groupID>" + groupId + "</groupID>\n");
                            }
                        }
                        // The organization, collected separately, is added after all inline fields
                        // and groupIDs of this contact.
                        if (orgBuilder != null) {
                            contactBuilder.append(orgBuilder.toString());
                        }
                    } catch (Exception e) {
                        // A failure while reading entity rows is printed and the contact is still
                        // emitted with whatever was gathered; the finally block closes the entity
                        // cursor on every path.
                        e.printStackTrace();
                    } finally {
                        cur.close();
                    }
                    // Sections follow a fixed order after the inline fields: emails, addresses,
                    // phones, IMs, URLs, events, then contactVersion; each is wrapped in its
                    // plural element only when it exists.
                    if (emailsBuilder != null) {
                        contactBuilder.append("\t\t\t<emails>\n");
                        contactBuilder.append(emailsBuilder.toString());
                        contactBuilder.append("\t\t\t</emails>\n");
                        emailsBuilder = null;
                    }
                    if (addressesBuilder != null) {
                        contactBuilder.append("\t\t\t<addresses>\n");
                        contactBuilder.append(addressesBuilder.toString());
                        contactBuilder.append("\t\t\t</addresses>\n");
                        addressesBuilder = null;
                    }
                    if (phonesBuilder != null) {
                        contactBuilder.append("\t\t\t<phones>\n");
                        contactBuilder.append(phonesBuilder.toString());
                        contactBuilder.append("\t\t\t</phones>\n");
                        phonesBuilder = null;
                    }
                    if (imsBuilder != null) {
                        contactBuilder.append("\t\t\t<IMs>\n");
                        contactBuilder.append(imsBuilder.toString());
                        contactBuilder.append("\t\t\t</IMs>\n");
                        imsBuilder = null;
                    }
                    if (urlsBuilder != null) {
                        contactBuilder.append("\t\t\t<urls>\n");
                        contactBuilder.append(urlsBuilder.toString());
                        contactBuilder.append("\t\t\t</urls>\n");
                        urlsBuilder = null;
                    }
                    if (contactEventsBuilder != null) {
                        contactBuilder.append("\t\t\t<contactEvents>\n");
                        contactBuilder.append(contactEventsBuilder.toString());
                        contactBuilder.append("\t\t\t</contactEvents>\n");
                        contactEventsBuilder = null;
                    }
                    // contactVersion is the raw contact's VERSION column taken from the outer
                    // cursor.
                    contactBuilder.append("\t\t\t<contactVersion>" + version + "</contactVersion>\n")
                                  .append("\t\t</contact>\n");
                    packet.append(contactBuilder.toString());
                    contactBuilder = null;
                    // Only emitted contacts count toward the limit; raw contacts skipped as
                    // already seen do not.
                    packetCounter++;
                    if (packetCounter >= maxContacts) {
                        // The cursor is advanced past the last emitted row before leaving, because
                        // the break bypasses the moveToNext at the end of the loop; the next call
                        // then resumes on an unsent row.
                        contactCursor.moveToNext();
                        break;
                    }
                }
                status = contactCursor.moveToNext();
            } while(status);
            // status is true only when the loop ended through the packet limit; the cursor then
            // stays open and the packet is closed as NOT_FINISHED.
            if (status) {
                packet.append("\t</contacts>\n")
                      .append("\t<id>" + CommandManager.TransferCommand.NOT_FINISHED.ordinal() + "</id>\n")
                      .append("</command>");
                return packet.toString();
            } else {
                packet.append("\t</contacts>\n");
            }
        }
        // Reached when the rows ran out or none were left: the pass ends and the cursor is
        // released and nulled, so the next call starts a new pass with a fresh count.
        contactCursor.close();
        contactCursor = null;
        packet.append("\t<id>" + CommandManager.TransferCommand.FINISHED.ordinal() + "</id>\n")
              .append("</command>");
            
        return packet.toString();
    }

    /**
     * Writes every non-deleted group in one packet, with no paging state kept. It uses the same
     * command type as the contacts export and always sets the id element to NOT_FINISHED, placed
     * before the groups.
     */
    public String allGroupsXML() {
        StringBuilder packet = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                                + "<command>\n"
                                + "\t<type>" + CommandManager.CommandType.TRANSFER_CONTACTS.ordinal() + "</type>\n"
                                + "\t<id>" + CommandManager.TransferCommand.NOT_FINISHED.ordinal() + "</id>\n");
        Cursor cur = queryGroups();
        
        // With no groups the packet has no groups element at all.
        if (cur.getCount() > 0) {
            packet.append("\t<groups>\n");
            cur.moveToFirst();
            do {
                packet.append("\t\t<group>\n")
                      .append("\t\t\t<id>" + cur.getLong(0) + "</id>\n")
                      .append("\t\t\t<name>" + CommandManager.prepareToXML(cur.getString(1)) + "</name>\n");
                // The name is written for every group, while notes, system id and account fields
                // appear only when non-null.
                String notes = cur.getString(2);
                if (notes != null) {
                    packet.append("\t\t\t<notes>" + CommandManager.prepareToXML(notes) + "</notes>\n");
                }
                String sysId = cur.getString(3);
                if (sysId != null) {
                    packet.append("\t\t\t<systemId>" + CommandManager.prepareToXML(sysId) + "</systemId>\n");
                }
                String acountName = cur.getString(4);
                if (acountName != null) {
                    packet.append("\t\t\t<accountName>" + CommandManager.prepareToXML(acountName) + "</accountName>\n");
                }
                String acountType = cur.getString(5);
                if (acountType != null) {
                    packet.append("\t\t\t<accountType>" + CommandManager.prepareToXML(acountType) + "</accountType>\n");
                }
                packet.append("\t\t</group>\n");
            }while(cur.moveToNext());
            packet.append("\t</groups>\n");
        }
        cur.close();
        packet.append("</command>");
        
        return packet.toString();
    }
    
    /**
     * Applies each parsed operation in list order and returns the status elements concatenated,
     * without an enclosing element. Clearing the account cache first makes each batch re-read the
     * stored account choice. An exception from any helper leaves the method, so the statuses built
     * so far are not returned.
     */
    public String editContacts(ArrayList<ContactData> opList) {
        contactsAccount = null;
        accountResolved = false;
        StringBuilder packet = new StringBuilder();

        for (ContactData cd : opList) {
            packet.append("\t\t<status>\n")
                  .append("\t\t\t<opNum>" + cd.opNum + "</opNum>\n");
            // CREATE reports the new raw and aggregate ids, UPDATE only the aggregate id, DELETE
            // only the code; an operation with no case here yields a status holding just its
            // opNum. Every helper shown returns 0, so code is 0 whenever a call completes.
            switch (cd.operation) {
            case CREATE:
                packet.append("\t\t\t<code>" + insertContact(cd) + "</code>\n")
                      .append("\t\t\t<id>" + cd.id + "</id>\n")
                      .append("\t\t\t<contactId>" + cd.contactId + "</contactId>\n");
                break;
            case UPDATE:
                packet.append("\t\t\t<code>" + updateContact(cd) + "</code>\n")
                      .append("\t\t\t<contactId>" + cd.contactId + "</contactId>\n");
                break;
            case DELETE:
                packet.append("\t\t\t<code>" + deleteContact(cd) + "</code>\n");
                break;
            }
            packet.append("\t\t</status>\n");
        }
        
        return packet.toString();
    }

    /**
     * Same batch shape as editContacts for groups: CREATE reports the new group id, UPDATE and
     * DELETE only the code, and the account cache is cleared first so new groups use the current
     * stored account.
     */
    public String editGroups(ArrayList<GroupData> opList) {
        contactsAccount = null;
        accountResolved = false;
        StringBuilder packet = new StringBuilder();

        for (GroupData gd : opList) {
            packet.append("\t\t<status>\n")
                  .append("\t\t\t<opNum>" + gd.opNum + "</opNum>\n");
            switch (gd.operation) {
            case CREATE:
                packet.append("\t\t\t<code>" + insertGroup(gd) + "</code>\n")
                      .append("\t\t\t<id>" + gd.id + "</id>\n");
                break;
            case UPDATE:
                packet.append("\t\t\t<code>" + updateGroup(gd) + "</code>\n");
                break;
            case DELETE:
                packet.append("\t\t\t<code>" + deleteGroup(gd) + "</code>\n");
                break;
            }
            packet.append("\t\t</status>\n");
        }

        return packet.toString();
    }

    /**
     * Fetches the photo blob stored for an aggregate contact through its photo subdirectory.
     * Returns null when the query yields no cursor, no row, or a null blob; the cursor is closed
     * on every path that opened it.
     */
    public byte[] openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri, new String[] {Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data == null) {
                    return null;
                }
                return data;
            }
        } finally {
            cursor.close();
        }
        return null;
    }
    
    /**
     * Picks the account that new contacts and groups are written to. A stored name of "phone"
     * selects the first local account type in ContactAccountImportTask.PHONE_LOCAL that has a
     * group, or failing that a raw contact; any other stored name must match a device account by
     * both name and type. With no stored name, the first account of type "com.google" is used,
     * then the first of type "com.android.exchange", else null.
     */
    public static Account getAccountForContacts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        // The name key comes from a string resource while the type key is a literal; both default
        // to the empty string, which selects the automatic choice below.
        SharedPreferences prefs = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        String contact_account_name = prefs.getString(context.getString(R.string.ac_contact_account_name), "");
        String contact_account_type = prefs.getString("ac_pref_key_contacts_type", "");
        String acNameToUsed = contact_account_name;
        String acTypeToUsed = contact_account_type;
        Account acUsed = null;
        // Each branch either breaks, sets acNameToUsed to null, or sets it to a found account's
        // name, so only an account with an empty name would repeat the loop.
        do {
            if (!acNameToUsed.equals("")) {
                if (contact_account_name.equals("phone")) {
                    // Local accounts are recognised by type: the groups table is searched first,
                    // and the account name and type are taken from the first matching row of the
                    // first type that has any.
                    for (String accountType : ContactAccountImportTask.PHONE_LOCAL) {
                        Cursor cursor = context.getContentResolver().query(
                                Groups.CONTENT_URI,
                                new String[]{Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE},
                                "account_type='" + accountType + "'", null, null);
                        try {
                            if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                                acUsed = new Account(cursor.getString(1), cursor.getString(2));
                                break;
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                if (acUsed == null) {
                    if (contact_account_name.equals("phone")) {
                        for (String accountType : ContactAccountImportTask.PHONE_LOCAL) {
                            // Fallback to raw contacts of a local type when no group exists for
                            // any; the projection reuses the Groups column names, which name the
                            // same account columns in the raw contacts table.
                            Cursor cursor = context.getContentResolver().query(
                                    RawContacts.CONTENT_URI,
                                    new String[]{Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE},
                                    "account_type='" + accountType + "'", null, null);
                            try {
                                if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                                    acUsed = new Account(cursor.getString(1), cursor.getString(2));
                                    break;
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    } else {
                        // Example: stored name "n" with type "t" returns only a device account
                        // whose name is "n" and type "t"; a name match with another type gives
                        // null.
                        for (int i = 0; i < accounts.length; i++) {
                            if (accounts[i].name.equals(acNameToUsed) && accounts[i].type.equals(acTypeToUsed)) {
                                acUsed = accounts[i];
                                break;
                            }
                        }
                        if (acUsed != null) {
                            break;
                        }
                    }
                    // Nulling the name ends the loop, so a stored account that cannot be found
                    // yields null rather than falling back to the automatic choice.
                    acNameToUsed = null;
                    break;
                } else {
                    break;
                }
            } else {
                // Automatic choice when nothing is stored: the first account of the first matching
                // type, in the order the account manager lists them.
                if (acNameToUsed.equals("")) {
                    for (int i = 0; i < accounts.length; i++) {
                        if (accounts[i].type.equals("com.google")) {
                            acUsed = accounts[i];
                            acNameToUsed = accounts[i].name;
                            acTypeToUsed = "com.google";
                            break;
                        }
                    }
                }
                if (acNameToUsed.equals("")) {
                    for (int i = 0; i < accounts.length; i++) {
                        if (accounts[i].type.equals("com.android.exchange")) {
                            acUsed = accounts[i];
                            acNameToUsed = accounts[i].name;
                            acTypeToUsed = "com.android.exchange";
                            break;
                        }
                    }
                }
                // No candidate found: the null name ends the loop and null is returned, so new
                // rows get no account columns.
                if (acNameToUsed.equals("")) {
                    acUsed = null;
                    acTypeToUsed = "";
                    acNameToUsed = null;
                }
            }
        } while(acNameToUsed != null && acNameToUsed.equals(""));
        String s = "Account contacts: " + acUsed;
        return acUsed;
    }
    
    /**
     * Abandons an export pass in progress; the next allContactsXML call reopens the cursor and
     * sends the count again. seenContactIds is left as is, but the next pass clears it before use.
     */
    public void reset() {
        if (contactCursor != null) {
            if (!contactCursor.isClosed()) {
                contactCursor.close();
            }
            contactCursor = null;
        }
    }
}
