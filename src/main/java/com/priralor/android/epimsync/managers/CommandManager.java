/*
 * Turns XML command strings from the desktop side into XML reply strings, and builds the handshake
 * message sent when a connection opens. processXMLCommand parses the text into a Command and reads
 * its type number as a CommandType ordinal. Query types go to a get*Response method, which picks
 * an action by the ServerQueriesCommand ordinal in the command id. Edit types go to an
 * edit*Command method, which wraps per-item statuses in a <command> envelope. STATE_CHANGED drives
 * the connection lifecycle. The per-data managers are created on first use and kept in fields, so
 * GET_NEXT_PORTION paging continues on the same instance until reset() drops them.
 * setAndroidClient must be called before processXMLCommand, because the client is used there
 * without a null check.
 */
package com.priralor.android.epimsync.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.priralor.android.epimsync.models.AndroidClient;
import com.priralor.android.epimsync.models.Command;
import com.priralor.android.epimsync.models.DeviceUuidFactory;

import com.priralor.android.essentialpim.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.openudid.OpenUDID_manager;
import org.w3c.dom.Node;

@SuppressWarnings({"WeakerAccess", "CharsetObjectCanBeUsed"})
public class CommandManager {
    // Ordinals are the numeric type values exchanged in the <type> element, so declaration order
    // is part of the protocol. For example, GENERAL is 0 and STATE_CHANGED is 4. Inserting or
    // reordering a constant shifts every later number. Types with no case in processXMLCommand
    // produce a null reply.
    public enum CommandType {
        GENERAL,
        TRANSFER_CONTACTS,
        SERVER_QUERIES_CONTACTS,
        EDIT_CONTACTS,
        STATE_CHANGED,
        ctTransferCalendars,
        ctServerQueriesCalendars,
        ctEditCalendars,
        TRANSFER_TASKS,
        SERVER_QUERIES_TASKS,
        EDIT_TASKS,
        TRANSFER_PASSWORDS,
        SERVER_QUERIES_PASSWORDS,
        EDIT_PASSWORDS,
        TRANSFER_NOTES,
        SERVER_QUERIES_NOTES,
        EDIT_NOTES,
	    TRANSFER_EPIM_CALENDARS,
	    SERVER_QUERIES_EPIM_CALENDARS,
	    EDIT_EPIM_CALENDARS,
	    TRANSFER_EPIM_CONTACTS,
        SERVER_QUERIES_EPIM_CONTACTS,
        EDIT_EPIM_CONTACTS,
        SERVER_QUERIES_ATTACHMENTS,
        EDIT_ATTACHMENTS,
        TRANSFER_ATTACHMENTS,
	}

    public enum TransferCommand {
        FINISHED,
        NOT_FINISHED,
    }

    // Indexed by the command id of query commands: 0 is READ, 1 is GET_NEXT_PORTION and 2 is
    // READ_ID.
    public enum ServerQueriesCommand {
        READ,
        GET_NEXT_PORTION,
        READ_ID,
    }

    // Only id 0, PERFORM_EDITING, is acted on. Every edit reply carries id 1, PROCESSING_STATUS.
    public enum EditCommand {
        PERFORM_EDITING,
        PROCESSING_STATUS,
    }

    // Indexed by the command id of STATE_CHANGED commands. CONNECTED_INFO, ordinal 3, is also the
    // id of the handshake built by connectedInfo.
    public enum ChangedCommand {
        DEACTIVATED,
        ACTIVATED,
        DONE,
        CONNECTED_INFO,
        CLIENT_RECONNECT,
        CANCEL,
        DISCONNECT,
	    WIN_INFO,
    }

	public enum Operation {CREATE, UPDATE, DELETE, NONE};
	public static final String datePattern = "yyyy-MM-dd";
	public static final String timePattern = "yyyy-MM-dd HH:mm:ss";
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String XML_HEADER_2 = "<?xml version=\"1.0\"?>\n";
    // The static fields below are shared by every instance. winVersion and syncAttachments are
    // overwritten by each WIN_INFO command.
    static String defaultValue = "0";
    static float winVersion = 0;
    static boolean syncAttachments = true;
	// Used both as the name of the preferences file and as the key inside it.
	private static final String CLIENT_ID_PREF_KEY = "client_id";

	// Replaced on each connectedInfo or processXMLCommand call. Managers created afterwards are
	// constructed with it.
	private Context appContext = null;
	// The manager fields stay null until the first command of their kind arrives. They are cleared
	// again by reset().
	private EventsManager eventsManager = null;
	private TasksManager tasksManager = null;
	private NotesManager notesManager = null;
	private ContactsEPIMManager contactsEPIMManager = null;
	private ContactsPhoneManager contactsPhoneManager = null;
	private PasswordsManager passwordsManager = null;
	private AttachmentsManager attachmentsManager = null;
	private AndroidClient androidClient;

    // Returns a per-installation number that stays the same across connections. A stored -1 or a
    // missing entry means no id exists yet. In that case a random int is made non-negative with
    // Math.abs and persisted with apply(), which writes asynchronously. Later calls read the
    // stored value instead of generating a new one.
    private int getClientId() {
	    SharedPreferences preferences = appContext.getSharedPreferences(CLIENT_ID_PREF_KEY, Context.MODE_PRIVATE);
	    int id = preferences.getInt(CLIENT_ID_PREF_KEY, -1);

	    if (id == -1) {
		    Random generator = new Random();
		    id = generator.nextInt();
		    id = Math.abs(id);

		    SharedPreferences.Editor prefEditor = preferences.edit();
		    prefEditor.putInt(CLIENT_ID_PREF_KEY, id);
		    prefEditor.apply();
	    }

	    return id;
    }

	// Guards every values()[index] lookup below. For example, id 3 checked against
	// ServerQueriesCommand (length 3) returns false, so the caller returns null instead of
	// throwing ArrayIndexOutOfBoundsException.
	private static boolean isIndexOf(Enum<?>[] values, int index) {
		return index >= 0 && index < values.length;
	}

	// Unlike the other query handlers, GET_NEXT_PORTION here has the manager fill a StringBuilder
	// rather than call nextPortion(). READ passes the attachment list parsed from the command.
	private String getAttachmentsResponse(Command command) {
		if (attachmentsManager == null) {
			attachmentsManager = new AttachmentsManager(appContext);
		}
		String responseCommand = null;

		if (!isIndexOf(ServerQueriesCommand.values(), command.id)) {
			return null;
		}

		switch (ServerQueriesCommand.values()[command.id]) {
			case READ:
				responseCommand = attachmentsManager.allDataXML(command.attachments);
				break;
			case GET_NEXT_PORTION:
				StringBuilder builder = new StringBuilder();
				attachmentsManager.allAttachmentsXML(builder);
				responseCommand = builder.toString();
				break;
			case READ_ID:
				responseCommand = attachmentsManager.allIdsXML();
				break;
		}

		return responseCommand;
	}

	// READ answers with the group list and GET_NEXT_PORTION answers with the contact list. READ_ID
	// has no case here, so it leaves the reply null.
	private String getContactsPhoneResponse(Command command) {
        if (contactsPhoneManager == null) {
            contactsPhoneManager = new ContactsPhoneManager(appContext);
        }
        String responseCommand = null;

        if (!isIndexOf(ServerQueriesCommand.values(), command.id)) {
            return null;
        }

        switch (ServerQueriesCommand.values()[command.id]) {
            case READ:
                responseCommand = contactsPhoneManager.allGroupsXML();
                break;
            case GET_NEXT_PORTION:
                responseCommand = contactsPhoneManager.allContactsXML();
                break;
        }

        return responseCommand;
    }

	// READ hands the parsed groups and contacts to the manager. Later GET_NEXT_PORTION calls rely
	// on that same instance, which stays in the field until reset().
	private String getContactsEPIMResponse(Command command) {
		if (contactsEPIMManager == null) {
			contactsEPIMManager = new ContactsEPIMManager(appContext);
		}
		String responseCommand = null;

		if (!isIndexOf(ServerQueriesCommand.values(), command.id)) {
			return null;
		}

		switch (ServerQueriesCommand.values()[command.id]) {
			case READ:
				responseCommand = contactsEPIMManager.allDataXML(command.EPIMGroups, command.EPIMContacts);
				break;
			case GET_NEXT_PORTION:
				responseCommand = contactsEPIMManager.nextPortion();
				break;
			case READ_ID:
				responseCommand = contactsEPIMManager.allIdsXML();
				break;
		}

		return responseCommand;
	}

	// The READ, GET_NEXT_PORTION and READ_ID dispatch mirrors the other query handlers. READ
	// receives the events parsed from the command.
	private String getEventsResponse(Command command) {
		if (eventsManager == null) {
			eventsManager = new EventsManager(appContext);
		}
		String responseCommand = null;

		if (!isIndexOf(ServerQueriesCommand.values(), command.id)) {
			return null;
		}

		switch (ServerQueriesCommand.values()[command.id]) {
			case READ:
				responseCommand = eventsManager.allDataXML(command.epimEvents);
				break;
			case GET_NEXT_PORTION:
				responseCommand = eventsManager.nextPortion();
				break;
			case READ_ID:
				responseCommand = eventsManager.allIdsXML();
				break;
		}

		return responseCommand;
	}

	// READ passes trees, notes and sheets from the command together, so the manager can answer all
	// three kinds in one pass.
	private String getNotesResponse(Command command) {
		if (notesManager == null) {
			notesManager = new NotesManager(appContext);
		}
		String responseCommand = null;

		if (!isIndexOf(ServerQueriesCommand.values(), command.id)) {
			return null;
		}

		switch (ServerQueriesCommand.values()[command.id]) {
			case READ:
				responseCommand = notesManager.allDataXML(command.noteTrees, command.notes, command.sheets);
				break;
			case GET_NEXT_PORTION:
				responseCommand = notesManager.nextPortion();
				break;
			case READ_ID:
				responseCommand = notesManager.allIdsXML();
				break;
		}

		return responseCommand;
	}

	// Both READ and READ_ID pass true as the final flag to the manager.
	private String getPasswordsResponse(Command command) {
        if (passwordsManager == null) {
            passwordsManager = new PasswordsManager(appContext);
        }
        String responseCommand = null;

        if (!isIndexOf(ServerQueriesCommand.values(), command.id)) {
            return null;
        }

        switch (ServerQueriesCommand.values()[command.id]) {
            case READ:
                responseCommand = passwordsManager.allDataXML(command.passwordGroups, command.passwords, true);
                break;
            case GET_NEXT_PORTION:
                responseCommand = passwordsManager.nextPortion();
                break;
	        case READ_ID:
		        responseCommand = passwordsManager.allIdsXML(true);
		        break;
        }

        return responseCommand;
    }

	/**
	 * Методы для парсинга XML
	 */
	public static Node getChild(Node node, String name) {
		// Searches direct children only, not deeper descendants. It returns the first child whose
		// node name matches exactly, or null when none does.
		Node child = node.getFirstChild();

		while (child != null) {
			if (name.equals(child.getNodeName())) {
				return child;
			}

			child = child.getNextSibling();
		}

		return null;
	}

	// Returns null when the child is absent. This lets callers tell a missing element from a
	// present but empty one, which yields "".
	public static String getChildValue(Node node, String name) {
		String value = null;
		Node nChild = getChild(node, name);

		if (nChild != null) {
			value = nChild.getTextContent();
		}

		return value;
	}

	// Concatenates the node values of the direct children in document order. A node with no
	// children gives "".
	public static String getComplexValue(Node node) {
		String value = "";

		Node child =  node.getFirstChild();
		while (child != null) {
			value += child.getNodeValue();
			child = child.getNextSibling();
		}

		return value;
	}

	// READ passes the parsed task lists and tasks. GET_NEXT_PORTION and READ_ID read from the
	// manager already held in the field.
	private String getTasksResponse(Command command) {
        if (tasksManager == null) {
            tasksManager = new TasksManager(appContext);
        }
        String responseCommand = null;

        if (!isIndexOf(ServerQueriesCommand.values(), command.id)) {
            return null;
        }

        switch (ServerQueriesCommand.values()[command.id]) {
            case READ:
                responseCommand = tasksManager.allDataXML(command.taskLists, command.tasks);
                break;
            case GET_NEXT_PORTION:
                responseCommand = tasksManager.nextPortion();
                break;
            case READ_ID:
                responseCommand = tasksManager.allIdsXML();
                break;
        }

        return responseCommand;
    }

	// Ids other than PERFORM_EDITING return null. With no attachments in the command, the reply
	// still holds an empty <statuses> element.
	private String editAttachmentsCommand(Command command) {
		if (command.id == EditCommand.PERFORM_EDITING.ordinal()) {
			if (attachmentsManager == null) {
				attachmentsManager = new AttachmentsManager(appContext);
			}
			StringBuilder responseCommand;


			responseCommand = new StringBuilder();
			responseCommand.append("<command>\n")
					.append("\t<type>").append(CommandType.EDIT_ATTACHMENTS.ordinal()).append("</type>\n")
					.append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n")
					.append("\t<statuses>\n");

			if (command.attachments != null) {
				responseCommand.append(attachmentsManager.editAttachments(command.attachments));
			}

			responseCommand.append("\t</statuses>\n")
					.append("</command>");


			return responseCommand.toString();
		}

		return null;
	}

	// Group statuses are appended before contact statuses, inside the same <statuses> element.
	private String editContactsPhoneCommand(Command command) {
        if (command.id == EditCommand.PERFORM_EDITING.ordinal()) {
            if (contactsPhoneManager == null) {
                contactsPhoneManager = new ContactsPhoneManager(appContext);
            }
            StringBuilder responseCommand;

	        responseCommand = new StringBuilder();
	        responseCommand.append("<command>\n")
			        .append("\t<type>").append(CommandType.EDIT_CONTACTS.ordinal()).append("</type>\n")
			        .append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n")
			        .append("\t<statuses>\n");

            if (command.groups != null) {
                responseCommand.append(contactsPhoneManager.editGroups(command.groups));
            }

            if (command.contacts != null) {
                responseCommand.append(contactsPhoneManager.editContacts(command.contacts));
            }

	        responseCommand.append("\t</statuses>\n")
			        .append("</command>");

	        return responseCommand.toString();
        }

        return null;
    }

	// Status blocks are appended in a fixed order: groups, then types, then contacts. Each block
	// is skipped when that list is absent from the command.
	private String editContactsEPIMCommand(Command command) {
		if (command.id == EditCommand.PERFORM_EDITING.ordinal()) {
			if (contactsEPIMManager == null) {
				contactsEPIMManager = new ContactsEPIMManager(appContext);
			}
			StringBuilder responseCommand;

			responseCommand = new StringBuilder();
			responseCommand.append("<command>\n")
					.append("\t<type>").append(CommandType.EDIT_EPIM_CONTACTS.ordinal()).append("</type>\n")
					.append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n")
					.append("\t<statuses>\n");

			if (command.EPIMGroups != null) {
				responseCommand.append(contactsEPIMManager.editGroups(command.EPIMGroups));
			}

			if (command.EPIMTypes != null) {
				responseCommand.append(contactsEPIMManager.editTypes(command.EPIMTypes));
			}

			if (command.EPIMContacts != null) {
				responseCommand.append(contactsEPIMManager.editContacts(command.EPIMContacts));
			}

			responseCommand.append("\t</statuses>\n")
					.append("</command>");

			return responseCommand.toString();
		}

		return null;
	}

	// The reply type is EDIT_EPIM_CALENDARS. Category statuses come before event statuses.
	private String editEventsCommand(Command command) {
		if (command.id == EditCommand.PERFORM_EDITING.ordinal()) {
			if (eventsManager == null) {
				eventsManager = new EventsManager(appContext);
			}
			StringBuilder responseCommand;

			responseCommand = new StringBuilder();
			responseCommand.append("<command>\n")
					.append("\t<type>").append(CommandType.EDIT_EPIM_CALENDARS.ordinal()).append("</type>\n")
					.append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n")
					.append("\t<statuses>\n");

			if (command.categories != null) {
				responseCommand.append(eventsManager.editCategories(command.categories));
			}

			if (command.epimEvents != null) {
				responseCommand.append(eventsManager.editEvents(command.epimEvents));
			}

			responseCommand.append("\t</statuses>\n")
					.append("</command>");

			return responseCommand.toString();
		}

		return null;
	}

	// Appends tree, note and sheet statuses in that order. Each block is present only if the
	// command carried that list.
	private String editNotesCommand(Command command) {
		if (command.id == EditCommand.PERFORM_EDITING.ordinal()) {
			if (notesManager == null) {
				notesManager = new NotesManager(appContext);
			}
			StringBuilder responseCommand;

			responseCommand = new StringBuilder();
			responseCommand.append("<command>\n")
					.append("\t<type>").append(CommandType.EDIT_NOTES.ordinal()).append("</type>\n")
					.append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n")
					.append("\t<statuses>\n");

			if (command.noteTrees != null) {
				responseCommand.append(notesManager.editTrees(command.noteTrees));
			}

			if (command.notes != null) {
				responseCommand.append(notesManager.editNotes(command.notes));
			}

			if (command.sheets != null) {
				responseCommand.append(notesManager.editSheets(command.sheets));
			}

			responseCommand.append("\t</statuses>\n")
					.append("</command>");

			return responseCommand.toString();
		}

		return null;
	}

	// Appends group, password and type statuses in that order. With no lists at all, the reply is
	// just the envelope.
	private String editPasswordsCommand(Command command) {
        if (command.id == EditCommand.PERFORM_EDITING.ordinal()) {
            if (passwordsManager == null) {
                passwordsManager = new PasswordsManager(appContext);
            }
            StringBuilder responseCommand;

	        responseCommand = new StringBuilder();
	        responseCommand.append("<command>\n")
			        .append("\t<type>").append(CommandType.EDIT_PASSWORDS.ordinal()).append("</type>\n")
			        .append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n")
			        .append("\t<statuses>\n");

            if (command.passwordGroups != null) {
                responseCommand.append(passwordsManager.editGroups(command.passwordGroups));
            }

            if (command.passwords != null) {
                responseCommand.append(passwordsManager.editPasswords(command.passwords));
            }

            if (command.passwordTypes != null) {
                responseCommand.append(passwordsManager.editTypes(command.passwordTypes));
            }

	        responseCommand.append("\t</statuses>\n")
			        .append("</command>");

	        return responseCommand.toString();
        }

        return null;
    }

	// Appends task-list, task and type statuses in that order, under type EDIT_TASKS.
	private String editTasksCommand(Command command) {
        if (command.id == EditCommand.PERFORM_EDITING.ordinal()) {
            if (tasksManager == null) {
                tasksManager = new TasksManager(appContext);
            }
            StringBuilder responseCommand;

            responseCommand = new StringBuilder();
	        responseCommand.append("<command>\n")
			        .append("\t<type>").append(CommandType.EDIT_TASKS.ordinal()).append("</type>\n")
			        .append("\t<id>").append(EditCommand.PROCESSING_STATUS.ordinal()).append("</id>\n")
			        .append("\t<statuses>\n");

            if (command.taskLists != null) {
                responseCommand.append(tasksManager.editTaskLists(command.taskLists));
            }

            if (command.tasks != null) {
                responseCommand.append(tasksManager.editTasks(command.tasks));
            }

            if (command.taskTypes != null) {
                responseCommand.append(tasksManager.editTypes(command.taskTypes));
            }

	        responseCommand.append("\t</statuses>\n")
			        .append("</command>");

            return responseCommand.toString();
        }

        return null;
    }

	// Escapes the five XML special characters so that a value can be placed inside an element.
	// null passes through unchanged.
	public static String prepareToXML(String s) {
		if (s == null)
			return null;

		// Ampersands must be escaped first. Otherwise the "&" inside the entities added below
		// would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;". Example: a<"b"
		// becomes a&lt;&quot;b&quot;.
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("\"", "&quot;");
		s = s.replace("'", "&apos;");

		return s;
	}

	// Builds the handshake sent to the desktop side. It also sets appContext, which getClientId
	// needs further down.
	public String connectedInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        // A missing preference counts as "epim". Only that value makes the reply include the
        // <newContactsType/> flag.
        String contactsType = preferences.getString("ac_pref_key_contacts_type", "epim");
        boolean useEPIMContacts = contactsType.equals("epim");

		appContext = context;
		StringBuilder responseCommand = new StringBuilder();

		responseCommand.append("<command>\n")
				.append("\t<type>").append(CommandType.STATE_CHANGED.ordinal()).append("</type>\n")
				.append("\t<id>").append(ChangedCommand.CONNECTED_INFO.ordinal()).append("</id>\n")
                .append("\t<MANUFACTURER>").append(prepareToXML(Build.MANUFACTURER)).append("</MANUFACTURER>\n")
				.append("\t<MODEL>").append(prepareToXML(Build.MODEL)).append("</MODEL>\n")
                .append("\t<VERSION>").append(Build.VERSION.SDK_INT).append("</VERSION>\n");

		// If the device UUID cannot be obtained, the exception is swallowed and the OpenUDID value
		// is sent in the same <UUID> element instead.
		try {
			String uuidStr;
			UUID uuid = DeviceUuidFactory.getDeviceUuid(appContext);
			uuidStr = prepareToXML(uuid.toString());
			responseCommand.append("\t<UUID>").append(uuidStr).append("</UUID>\n");
        } catch (Exception e) {
			String openUDID = OpenUDID_manager.getOpenUDID();
			openUDID = prepareToXML(openUDID);
			responseCommand.append("\t<UUID>").append(openUDID).append("</UUID>\n");
        }

		responseCommand.append("\t<ClientID>").append(getClientId()).append("</ClientID>\n");

        // sync protocol version
        responseCommand.append("\t<syncVersion>").append(10).append("</syncVersion>\n");

        if (useEPIMContacts) {
            responseCommand.append("\t<newContactsType/>\n");
        }

		// If the package lookup fails, the <aepimVersion> element is left out and the handshake is
		// still sent.
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info;
			info = pm.getPackageInfo(context.getPackageName(), 0);

			// The version name and a localized suffix are joined with a space. trim() drops that
			// space when the suffix is empty.
			String Version = info.versionName + " " + context.getString(R.string.pc_sync_version_suffix);
			Version = Version.trim();

            responseCommand.append("\t<aepimVersion>").append(Version).append(" (").append(String.valueOf(info.versionCode)).append(")").append("</aepimVersion>\n");
        } catch (Exception e) {		}

		// Subtracting the default zone offset at this instant shifts the local fields to UTC, with
		// daylight saving included. For example, 15:00 local at UTC+3 is reported as hour 12.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MILLISECOND, -TimeZone.getDefault().getOffset(now.getTimeInMillis()));
        responseCommand.append("\t<NOW>\n");
        responseCommand.append("\t\t<year>").append(now.get(Calendar.YEAR)).append("</year>\n");
        // Calendar.MONTH starts at 0, so the +1 makes January report as 1.
        responseCommand.append("\t\t<month>").append(now.get(Calendar.MONTH) + 1).append("</month>\n");
        responseCommand.append("\t\t<day>").append(now.get(Calendar.DAY_OF_MONTH)).append("</day>\n");
        responseCommand.append("\t\t<hour>").append(now.get(Calendar.HOUR_OF_DAY)).append("</hour>\n");
        responseCommand.append("\t\t<minute>").append(now.get(Calendar.MINUTE)).append("</minute>\n");
        responseCommand.append("\t\t<second>").append(now.get(Calendar.SECOND)).append("</second>\n");
        responseCommand.append("\t\t<millisecond>").append(now.get(Calendar.MILLISECOND)).append("</millisecond>\n");
        responseCommand.append("\t</NOW>\n");

		responseCommand.append("</command>");

		return responseCommand.toString();
	}

	// Parses the command, notifies the client and dispatches on the type number. It returns the
	// XML reply, or null when the type or id is unknown or the command needs no reply.
	public String processXMLCommand(Context context, String xmlCommand) throws Exception {
		appContext = context;
		String responseCommand = null;

		Command command = new Command(xmlCommand, context);

        // androidClient is dereferenced here before any check, so setAndroidClient must have been
        // called first.
        androidClient.doCommandReceived(command.type);

		androidClient.appendLog("Process new command");
		if (!isIndexOf(CommandType.values(), command.type)) {
			return null;
		}
		// GENERAL, the TRANSFER_* types and the calendar ct* types have no case here, so they fall
		// through with a null reply.
		switch (CommandType.values()[command.type]) {
		    case SERVER_QUERIES_EPIM_CALENDARS: {
				androidClient.appendLog("SERVER_QUERIES_EPIM_CALENDARS");
				responseCommand = getEventsResponse(command);
			}
			    break;
		    case EDIT_EPIM_CALENDARS: {
				androidClient.appendLog("EDIT_EPIM_CALENDARS");
				responseCommand = editEventsCommand(command);
			}
			    break;
		    case SERVER_QUERIES_TASKS: {
				androidClient.appendLog("SERVER_QUERIES_TASKS");
				responseCommand = getTasksResponse(command);
			}
			    break;
		    case EDIT_TASKS: {
				androidClient.appendLog("EDIT_TASKS");
				responseCommand = editTasksCommand(command);
			}
			    break;
		    case SERVER_QUERIES_NOTES: {
				androidClient.appendLog("SERVER_QUERIES_NOTES");
				responseCommand = getNotesResponse(command);
			}
			    break;
		    case EDIT_NOTES: {
				androidClient.appendLog("EDIT_NOTES");
				responseCommand = editNotesCommand(command);
			}
			    break;
		    case SERVER_QUERIES_EPIM_CONTACTS: {
                androidClient.appendLog("SERVER_QUERIES_EPIM_CONTACTS");
                responseCommand = getContactsEPIMResponse(command);
            }
                break;
		    case EDIT_EPIM_CONTACTS: {
                androidClient.appendLog("EDIT_EPIM_CONTACTS");
                responseCommand = editContactsEPIMCommand(command);
            }
                break;
		    case SERVER_QUERIES_CONTACTS: {
				androidClient.appendLog("SERVER_QUERIES_CONTACTS");
				responseCommand = getContactsPhoneResponse(command);
			}
			    break;
		    case EDIT_CONTACTS: {
				androidClient.appendLog("EDIT_CONTACTS");
				responseCommand = editContactsPhoneCommand(command);
			}
			    break;
		    case SERVER_QUERIES_PASSWORDS: {
				androidClient.appendLog("SERVER_QUERIES_PASSWORDS");
				responseCommand = getPasswordsResponse(command);
			}
			    break;
		    case EDIT_PASSWORDS: {
				androidClient.appendLog("EDIT_PASSWORDS");
				responseCommand = editPasswordsCommand(command);
			}
			    break;
		    case STATE_CHANGED: {
                androidClient.appendLog("STATE_CHANGED");
                if (!isIndexOf(ChangedCommand.values(), command.id)) {
                    return null;
                }
                switch (ChangedCommand.values()[command.id]) {
                    // Disconnects, notifies the client that the sync is done, then drops all
                    // manager state so the next session starts fresh.
                    case DONE: {
                        androidClient.appendLog("DONE");
						if (androidClient != null) {
							androidClient.disconnect();
							androidClient.doDone();
						}
						reset();
                    }
                    break;
                    case CLIENT_RECONNECT: {
                        androidClient.appendLog("CLIENT_RECONNECT");
                        if (androidClient != null) {
                            // The address and port are read before disconnect() so the same
                            // endpoint can be reached again. The static reconnecting flag is set
                            // before the disconnect, and the caller's thread then blocks for two
                            // seconds before reconnecting.
                            String address = androidClient.getAddress();
                            int port = androidClient.getPort();
	                        AndroidClient.setReconnecting(true);
                            androidClient.disconnect();
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            androidClient.connect(address, port);
                        }
                    }
                    break;
                    // CANCEL shares this branch and is logged as "DISCONNECT". Both reset the
                    // managers, but only DISCONNECT closes the connection.
                    case CANCEL:
                    case DISCONNECT: {
                        androidClient.appendLog("DISCONNECT");
						reset();
                        if (androidClient != null && ChangedCommand.values()[command.id] == ChangedCommand.DISCONNECT)
                            androidClient.disconnect();
                    }
                    break;
                    // Persists the desktop version string and updates the shared static version
                    // and attachment flags, then asks the client to check that version.
                    // DEACTIVATED, ACTIVATED and CONNECTED_INFO have no case and produce no reply.
                    case WIN_INFO:
                    {
                        androidClient.appendLog("WIN_INFO");
                        androidClient.appendLog(xmlCommand);
                        SharedPreferences preferences = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("ac_pref_key_win_version", command.winVersion);
                        editor.apply();
	                    winVersion = command.winVersionNum;
	                    syncAttachments = command.syncAttachments;

                        androidClient.checkWinEpimWersion(winVersion);
                    }
                    break;
                }
            }
		    break;
			case SERVER_QUERIES_ATTACHMENTS: {
				androidClient.appendLog("SERVER_QUERIES_ATTACHMENTS");
				responseCommand = getAttachmentsResponse(command);
			}
				break;
			case EDIT_ATTACHMENTS: {
				androidClient.appendLog("EDIT_ATTACHMENTS");
				responseCommand = editAttachmentsCommand(command);
			}
				break;
		}

		return responseCommand;
	}

    // Each manager that exists is reset and then cleared, so paging restarts with a new instance
    // on the next command. attachmentsManager is only cleared, without a reset() call.
    public void reset() {
		if (eventsManager != null) {
			eventsManager.reset();
			eventsManager = null;
		}

		if (tasksManager != null) {
			tasksManager.reset();
			tasksManager = null;
		}

		if (notesManager != null) {
			notesManager.reset();
			notesManager = null;
		}

		if (contactsEPIMManager != null) {
			contactsEPIMManager.reset();
			contactsEPIMManager = null;
		}

		if (contactsPhoneManager != null) {
			contactsPhoneManager.reset();
			contactsPhoneManager = null;
		}

		if (passwordsManager != null) {
			passwordsManager.reset();
			passwordsManager = null;
		}

		attachmentsManager = null;
    }

	// Must be called before processXMLCommand. The STATE_CHANGED branches also use this client to
	// disconnect, reconnect and report completion.
	public void setAndroidClient(AndroidClient androidClient) {
		this.androidClient = androidClient;
	}
}
