/*
 * Turns one XML command string into a Command whose public fields hold the command type, id,
 * desktop version and per-module record lists. The constructor first reads the contacts-source
 * preference and loads field-type id lookups for contacts, passwords and tasks. It then parses the
 * string with loadXMLFromString and walks the children of the <command> root. Each known container
 * element fills its list by handing matching child nodes to the module managers' data classes,
 * some of which receive the preloaded lookups. The command type and the contacts preference decide
 * which lists group and type elements land in, and lists whose container is absent stay null.
 */
package com.priralor.android.epimsync.models;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.epimsync.managers.AttachmentsManager;
import com.priralor.android.epimsync.managers.CommandManager;
import com.priralor.android.epimsync.managers.ContactsEPIMManager;
import com.priralor.android.epimsync.managers.ContactsPhoneManager;
import com.priralor.android.epimsync.managers.EventsManager;
import com.priralor.android.epimsync.managers.NotesManager;
import com.priralor.android.epimsync.managers.PasswordsManager;
import com.priralor.android.epimsync.managers.TasksManager;
import com.priralor.android.essentialpim.R;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.todo.database.DBTasksHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Once constructed from XML, a Command is only a holder: every field is set in the constructor,
 * and the rest of the program reads the public fields directly.
 */
public class Command {
	/**
	 * Index into CommandManager.CommandType.values(); a value outside that array's range makes the
	 * group and type routing below throw ArrayIndexOutOfBoundsException, but only when a <groups>
	 * or <types> element is present.
	 */
	public int type = 0;
	public int id = 0;
	public String winVersion;
	/**
	 * Stays 0 when <epimWinVersion> is missing or empty, or when its text cannot be reduced to a
	 * parseable float.
	 */
	public float winVersionNum = 0;
	/**
	 * Defaults to true, so a command without a <syncAttachments> element keeps attachment syncing
	 * on.
	 */
	public boolean syncAttachments = true;

	/**
	 * Each list below stays null when its container element is absent and becomes an empty list
	 * when the container exists but holds no matching children, so callers can tell "not sent"
	 * from "sent empty".
	 */
	public ArrayList<EventsManager.CategoryData> categories = null;
	public ArrayList<EventsManager.EventData> epimEvents = null;
	public ArrayList<TasksManager.TaskListData> taskLists = null;
	public ArrayList<TasksManager.TaskData> tasks = null;
	public ArrayList<TasksManager.AdditionalTypeData> taskTypes = null;
	public ArrayList<NotesManager.TreeData> noteTrees = null;
	public ArrayList<NotesManager.NoteData> notes = null;
	public ArrayList<NotesManager.SheetData> sheets = null;
	public ArrayList<ContactsPhoneManager.GroupData> groups = null;
	public ArrayList<ContactsPhoneManager.ContactData> contacts = null;
	public ArrayList<ContactsEPIMManager.GroupData> EPIMGroups = null;
	public ArrayList<ContactsEPIMManager.TypeData> EPIMTypes = null;
	public ArrayList<ContactsEPIMManager.ContactData> EPIMContacts = null;
	public ArrayList<PasswordsManager.PasswordData> passwords = null;
	public ArrayList<PasswordsManager.GroupData> passwordGroups = null;
	public ArrayList<PasswordsManager.AdditionalTypeData> passwordTypes = null;
	public ArrayList<AttachmentsManager.AttachmentData> attachments = null;

	/**
	 * Chosen once per command in the constructor; it decides whether <groups> and <contacts> fill
	 * the EPIM lists or the phone-contacts lists.
	 */
	public boolean contactsFromEPIM;

	/**
	 * Leaves every list null, type and id 0, syncAttachments true and contactsFromEPIM false, with
	 * no XML parsing or database access.
	 */
	protected Command() {}

	public Command(String fromXML, Context context) throws Exception {
		SharedPreferences epimPreferences = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
		// A missing preference defaults to "epim", so only an explicitly different stored value
		// sends contacts through ContactsPhoneManager.
		contactsFromEPIM = epimPreferences.getString("ac_pref_key_contacts_type", "epim").equals("epim");

		// contacts: field type lookups
		DBContactsHelper DBContacts = DBContactsHelper.getInstance(context);
		// All type tables are read before parsing so that every contact, password and task in the
		// command resolves ids against the same snapshot.
		FieldTypeRepository<AdditionalType> additionalTypeRepository = DBContacts.getAdditionalTypeRepository();
		FieldTypeRepository<AddressType> addressTypeRepository = DBContacts.getAddressTypeRepository();
		FieldTypeRepository<InternetType> InternetTypeRepository = DBContacts.getInternetTypeRepository();
		FieldTypeRepository<PhoneType> phoneTypeRepository = DBContacts.getPhoneTypeRepository();

		List<PhoneType> listPhoneTypes = phoneTypeRepository.get();
		// Global and local lookups come from the same list, so both maps index the same PhoneType
		// objects; the same pairing is built for internet, address and additional types.
		LongSparseArray<PhoneType> phoneTypeGlobalIds = phoneTypeRepository.getGlobalIdSparseArray(listPhoneTypes);
		LongSparseArray<PhoneType> phoneTypeLocalIds = phoneTypeRepository.getLocalIdSparseArray(listPhoneTypes);
		List<InternetType> listInternetTypes = InternetTypeRepository.get();
		LongSparseArray<InternetType> imTypeGlobalIds = InternetTypeRepository.getGlobalIdSparseArray(listInternetTypes);
		LongSparseArray<InternetType> imTypeLocalIds = InternetTypeRepository.getLocalIdSparseArray(listInternetTypes);
		List<AddressType> listAddressTypes = addressTypeRepository.get();
		LongSparseArray<AddressType> addressTypeGlobalIds = addressTypeRepository.getGlobalIdSparseArray(listAddressTypes);
		LongSparseArray<AddressType> addressTypeLocalIds = addressTypeRepository.getLocalIdSparseArray(listAddressTypes);
		List<AdditionalType> listOtherTypes = additionalTypeRepository.get();
		LongSparseArray<AdditionalType> otherTypeGlobalIds = additionalTypeRepository.getGlobalIdSparseArray(listOtherTypes);
		LongSparseArray<AdditionalType> otherTypeLocalIds = additionalTypeRepository.getLocalIdSparseArray(listOtherTypes);

		// passwords: init additional data
		FieldTypeRepository<AdditionalFieldType> DBPassAdditionalTypeRepository = DBPassHelper.getInstance(context).getAdditionalTypeRepository();
		List<AdditionalFieldType> listAdditionalTypes = DBPassAdditionalTypeRepository.get();
		// Passwords only need the global-id map, which each PasswordData receives below.
		LongSparseArray<AdditionalFieldType> additionalTypeGlobalIds = DBPassAdditionalTypeRepository.getGlobalIdSparseArray(listAdditionalTypes);

		// tasks: init additional data
		DBTasksHelper tasksHelper = DBTasksHelper.getInstance(context);
		// Passed to every TaskData so task fields can be matched to the locally stored additional
		// types.
		LongSparseArray tasksAdditionalTypeGlobalIds =
				tasksHelper.getGlobalIdSparseArray(tasksHelper.getAdditionalTypes());

		Document XMLDoc;
		try {
			XMLDoc = loadXMLFromString(fromXML);
		} catch (SAXParseException e) {
			SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
			if (prefs.getBoolean(context.getString(R.string.ac__settings_key_remote_errors), true)) {
				String errorStr = "fromXML: " + fromXML;
			}
			throw e;
		} catch (Exception e) {
			SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
			if (prefs.getBoolean(context.getString(R.string.ac__settings_key_remote_errors), true)) {
				String errorStr = "fromXML: " + fromXML;
			}
			throw e;
		}

		// The root element must be named "command"; any other root aborts construction before any
		// field besides contactsFromEPIM is set.
		Node root = XMLDoc.getDocumentElement();
		if (!root.getNodeName().equals("command"))
			throw new Exception("Parsing error");

		// If <type> or <id> is empty, getFirstChild returns null and this line throws; non-numeric
		// text throws NumberFormatException out of the constructor.
		this.type = Integer.parseInt(CommandManager.getChild(root, "type").getFirstChild().getNodeValue());
		this.id = Integer.parseInt(CommandManager.getChild(root, "id").getFirstChild().getNodeValue());
		Node epimWinVersion = CommandManager.getChild(root, "epimWinVersion");
		if (epimWinVersion != null && epimWinVersion.getFirstChild() != null) {
			// Lowercasing first lets the edition words below match regardless of the sender's
			// casing.
			winVersion = epimWinVersion.getFirstChild().getNodeValue().toLowerCase();
			String logStr = "winVersion = " + winVersion;

			// Removes every occurrence of these substrings, not only whole words; for example
			// "9.1.2 Pro" becomes "9.1.2 pro" and then "9.1.2".
			String winVersionStr = winVersion.replace("pro", "").replace("free", "").replace("demo", "").trim();
			int firstSpace = winVersionStr.indexOf(" ");
			// Keeps only the first token, so "10.0 build 5" is reduced to "10.0"; a leading space
			// cannot occur because the string was trimmed.
			if (firstSpace > 0)
				winVersionStr = winVersionStr.substring(0, firstSpace).trim();

			if (winVersionStr.lastIndexOf(".") != winVersionStr.indexOf(".")) {
				StringBuilder buildVersionStr = new StringBuilder();
				buildVersionStr.append(winVersionStr);
				buildVersionStr.deleteCharAt(winVersionStr.lastIndexOf("."));
				winVersionStr = buildVersionStr.toString();
			}

			if (winVersionStr.length() > 0) {
				try {
					winVersionNum = Float.parseFloat(winVersionStr);
					logStr = "winVersionNum = " + winVersionNum;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		Node syncAttachments = CommandManager.getChild(root, "syncAttachments");
		if (syncAttachments != null && syncAttachments.getFirstChild() != null) {
			// Any positive number enables syncing and "0" or a negative disables it; non-numeric
			// text throws NumberFormatException, which is not caught here.
			this.syncAttachments = Long.valueOf(syncAttachments.getFirstChild().getNodeValue()) > 0;
		}

		Node items = CommandManager.getChild(root, "categories");
		if (items != null) {
			categories = new ArrayList<>();
			Node category = items.getFirstChild();
			while(category != null) {
				// Name checks skip whitespace text nodes and unknown elements between items; the
				// same pattern is used by every loop below.
				if (category.getNodeName().equals("category")) {
                    EventsManager.CategoryData categoryData = new EventsManager.CategoryData(category);
                    // shift category indexes by two
                    categoryData.category.setIndex(categoryData.category.getIndex() + 2);
					categories.add(categoryData);
				}
				category = category.getNextSibling();
			}
		}

		items = CommandManager.getChild(root, "epimEvents");
		if (items != null) {
			epimEvents = new ArrayList<>();
			Node event = items.getFirstChild();
			while(event != null) {
				if (event.getNodeName().equals("epimEvent")) {
					EventsManager.EventData eventData = new EventsManager.EventData(event);
					epimEvents.add(eventData);
				}
				event = event.getNextSibling();
			}
		}

		items = CommandManager.getChild(root, "taskLists");
		if (items != null) {
			taskLists = new ArrayList<>();
			Node taskList = items.getFirstChild();
			while(taskList != null) {
				if (taskList.getNodeName().equals("taskList")) {
					TasksManager.TaskListData taskListData = new TasksManager.TaskListData(taskList);
					taskLists.add(taskListData);
				}
				taskList = taskList.getNextSibling();
			}
		}

		items = CommandManager.getChild(root, "tasks");
		if (items != null) {
			tasks = new ArrayList<>();
			Node task = items.getFirstChild();
			while(task != null) {
				if (task.getNodeName().equals("task")) {
					// The lookup built before parsing is shared by every task of this command.
					TasksManager.TaskData taskData = new TasksManager.TaskData(task, tasksAdditionalTypeGlobalIds);
					tasks.add(taskData);
				}
				task = task.getNextSibling();
			}
		}

		items = CommandManager.getChild(root, "noteTrees");
		if (items != null) {
			noteTrees = new ArrayList<>();
			Node tree = items.getFirstChild();
			while(tree != null) {
				if (tree.getNodeName().equals("noteTree")) {
					NotesManager.TreeData treeData = new NotesManager.TreeData(tree);
					noteTrees.add(treeData);
				}
				tree = tree.getNextSibling();
			}
		}

		items = CommandManager.getChild(root, "notes");
		if (items != null) {
			notes = new ArrayList<>();
			Node note = items.getFirstChild();
			while(note != null) {
				if (note.getNodeName().equals("note")) {
					NotesManager.NoteData noteData = new NotesManager.NoteData(note);
					notes.add(noteData);
				}
				note = note.getNextSibling();
			}
		}

		items = CommandManager.getChild(root, "sheets");
		if (items != null) {
			sheets = new ArrayList<>();
			Node sheet = items.getFirstChild();
			while(sheet != null) {
				if (sheet.getNodeName().equals("sheet")) {
					NotesManager.SheetData sheetData = new NotesManager.SheetData(sheet);
					sheets.add(sheetData);
				}
				sheet = sheet.getNextSibling();
			}
		}

		items = CommandManager.getChild(root, "groups");
		if (items != null) {
			// Only these three password command types treat <groups> as password groups; every
			// other type, tasks included, treats them as contact groups.
			if (CommandManager.CommandType.values()[type] == CommandManager.CommandType.EDIT_PASSWORDS ||
					CommandManager.CommandType.values()[type] == CommandManager.CommandType.TRANSFER_PASSWORDS ||
					CommandManager.CommandType.values()[type] == CommandManager.CommandType.SERVER_QUERIES_PASSWORDS) {
				passwordGroups = new ArrayList<>();
				Node group = items.getFirstChild();
				while(group != null) {
					if (group.getNodeName().equals("group")) {
                        PasswordsManager.GroupData groupData = new PasswordsManager.GroupData(group);
						passwordGroups.add(groupData);
					}
					group = group.getNextSibling();
				}
			} else {
				// The contacts preference, not the XML, picks which contact-group list is filled.
				if (contactsFromEPIM) {
					EPIMGroups = new ArrayList<>();
					Node group = items.getFirstChild();
					while(group != null) {
						if (group.getNodeName().equals("group")) {
							ContactsEPIMManager.GroupData groupData = new ContactsEPIMManager.GroupData(group);
							EPIMGroups.add(groupData);
						}
						group = group.getNextSibling();
					}
				} else {
					groups = new ArrayList<>();
					Node group = items.getFirstChild();
					while (group != null) {
						if (group.getNodeName().equals("group")) {
							ContactsPhoneManager.GroupData groupData = new ContactsPhoneManager.GroupData(group);
							groups.add(groupData);
						}
						group = group.getNextSibling();
					}
				}
			}
		}

		items = CommandManager.getChild(root, "types");
		if (items != null) {
			// Inside these branches the local Node named type shadows the int field, so the field
			// is only read in the conditions; use this.type if the field is needed inside a loop.
			if (CommandManager.CommandType.values()[type] == CommandManager.CommandType.EDIT_TASKS) {
				taskTypes = new ArrayList<>();
				Node type = items.getFirstChild();
				while(type != null) {
					if (type.getNodeName().equals("type")) {
						TasksManager.AdditionalTypeData typeData = new TasksManager.AdditionalTypeData(type);
						taskTypes.add(typeData);
					}
					type = type.getNextSibling();
				}
			} else if (CommandManager.CommandType.values()[type] == CommandManager.CommandType.EDIT_PASSWORDS) {
				passwordTypes = new ArrayList<>();
				Node type = items.getFirstChild();
				while(type != null) {
					if (type.getNodeName().equals("type")) {
						PasswordsManager.AdditionalTypeData typeData = new PasswordsManager.AdditionalTypeData(type);
						passwordTypes.add(typeData);
					}
					type = type.getNextSibling();
				}
			} else {
				// Every command type other than EDIT_TASKS and EDIT_PASSWORDS stores <types> here,
				// regardless of contactsFromEPIM.
				EPIMTypes = new ArrayList<>();
				Node type = items.getFirstChild();
				while(type != null) {
					if (type.getNodeName().equals("type")) {
						ContactsEPIMManager.TypeData typeData = new ContactsEPIMManager.TypeData(type);
						EPIMTypes.add(typeData);
					}
					type = type.getNextSibling();
				}
			}
		}

		items = CommandManager.getChild(root, "contacts");
		if (items != null) {
			if (contactsFromEPIM) {
				EPIMContacts = new ArrayList<>();
				Node contact = items.getFirstChild();
				while (contact != null) {
					if (contact.getNodeName().equals("contact")) {
						// Only EPIM contacts receive the type lookups; the phone-contacts branch
						// below builds each ContactData from the node alone.
						ContactsEPIMManager.ContactData contactData = new ContactsEPIMManager.ContactData(contact,
								phoneTypeGlobalIds, phoneTypeLocalIds, imTypeGlobalIds, imTypeLocalIds,
								addressTypeGlobalIds, addressTypeLocalIds, otherTypeGlobalIds, otherTypeLocalIds);
						EPIMContacts.add(contactData);
					}
					contact = contact.getNextSibling();
				}
			} else {
				contacts = new ArrayList<>();
				Node contact = items.getFirstChild();
				while (contact != null) {
					if (contact.getNodeName().equals("contact")) {
						ContactsPhoneManager.ContactData contactData = new ContactsPhoneManager.ContactData(contact);
						contacts.add(contactData);
					}
					contact = contact.getNextSibling();
				}
			}
		}

		items = CommandManager.getChild(root, "passwords");
		if (items != null) {
			passwords = new ArrayList<>();
			Node password = items.getFirstChild();
			while(password != null) {
				if (password.getNodeName().equals("password")) {
					// Each password gets the global-id map of password additional field types
					// loaded before parsing.
					PasswordsManager.PasswordData passwordData = new PasswordsManager.PasswordData(password, additionalTypeGlobalIds);
					passwords.add(passwordData);
				}
				password = password.getNextSibling();
			}
		}

        items = CommandManager.getChild(root, "attachments");
        if (items != null) {
            // Attachments are collected whenever the element is present; the syncAttachments flag
            // is only stored and does not affect parsing here.
            attachments = new ArrayList<>();
            Node attachmentNode = items.getFirstChild();
            while(attachmentNode != null) {
                if (attachmentNode.getNodeName().equals("attachment")) {
                    AttachmentsManager.AttachmentData attachment = new AttachmentsManager.AttachmentData(attachmentNode);
                    attachments.add(attachment);
                }
                attachmentNode = attachmentNode.getNextSibling();
            }
        }
	}

	//---------------------------------------------------------------------------
	public static Document loadXMLFromString(String xml) throws Exception
	{
		// remove header like <?xml version="1.0" encoding="utf-8"?>
		String flags =
				xml
						.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n", "")
						.replace("<?xml version=\"1.0\"?>\n", "");

		// The two header strings are stripped only when followed by a line feed and written
		// exactly as matched, so other declarations reach the parser unchanged.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// don't resolve external entities where the parser supports these features
		try {
			// Setting a feature the parser does not support raises ParserConfigurationException,
			// which is ignored so parsing continues with the factory's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		// A ParserConfigurationException thrown here propagates to the caller, unlike the ignored
		// feature errors above.
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Input comes from a StringReader, so the parser reads already decoded characters rather
		// than detecting an encoding from bytes.
		Document doc = builder.parse(new InputSource(new StringReader(flags)));

		// Malformed input never reaches this line, because parse throws SAXParseException, which
		// the constructor rethrows.
		return doc;
	}
}
