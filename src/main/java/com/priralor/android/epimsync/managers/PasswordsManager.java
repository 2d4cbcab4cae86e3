/*
 * Synchronizes the password store with a remote client through an XML command protocol, both
 * exporting local data and applying incoming create, update and delete operations. Export is a
 * state machine spread over several calls: exportStep, lastPasswordIndex and the cached lists keep
 * their values between calls, so the client gets the saved check string first, then groups and
 * field types, then passwords in portions through nextPortion, until a FINISHED id is written and
 * reset() clears everything. The pending lists handed to allDataXML narrow the export to the
 * global ids they contain. On import, the nested data classes parse XML nodes into operations, and
 * the edit methods dispatch each one to a create, update or delete helper that returns 0 or -1 and
 * collect status elements from the results.
 */
package com.priralor.android.epimsync.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.priralor.android.passwords.specifications.PasswordByGlobalId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;

public class PasswordsManager
{
	/**
	 * Shared by every instance for lastModified and lastChanged text; Locale.US keeps the digits
	 * ASCII whatever the device locale is.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	Context context;
	DBPassHelper passHelper = null;
	PasswordRepository passwordRepository;
	PasswordRootRepository passwordRootRepository;
	GroupRepository groupRepository;
	FieldTypeRepository<AdditionalFieldType> additionalTypeRepository;
	private DBEpimHelper epimHelper;
	private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
	private TagRepository tagRepository;
	/**
	 * A non-null value tells allGroupsXML that groups, passwords and the type caches are already
	 * loaded; reset() sets it back to null.
	 */
	List<Group> groups;
	/**
	 * Global ids of the groups the client asked for: null exports every group and an empty list
	 * exports none. It is assigned only at step 0 of allDataXML.
	 */
	private ArrayList<GroupData> pendingGroupData;
	List<Password> passwords;
	/**
	 * Keyed by local password id, so that the local ids listed for a group can be written as the
	 * global ids the client knows.
	 */
	LongSparseArray<Password> passwordsById;
	/**
	 * Loaded once per export and then walked by index across portions, so its order must not
	 * change between calls.
	 */
	List<PasswordContainer> passwordContainers;
	List<AdditionalFieldType> additionalFieldTypes;
	/**
	 * Keyed by local type id; allPasswordsXML uses it to write each additional field's type as a
	 * global id.
	 */
	private LongSparseArray<AdditionalFieldType> additionalFieldTypesById;
	/**
	 * Same null and empty rule as pendingGroupData, but for passwords; in allGroupsXML an empty
	 * list also ends the whole export right after the groups.
	 */
	private ArrayList<PasswordData> pendingPasswordData;

	/**
	 * Index in passwordContainers of the last password written by an earlier portion; -1 before
	 * the first portion, which is also the only time the count element is written.
	 */
	private int lastPasswordIndex = -1;
	int exportStep; //0 - check; 1 - groups data; 2 - passwords data
	/**
	 * Portion size for id-only exports; exports with data use a fixed size of 50 instead.
	 */
	private static int passwordsPerPortion = 250;

	/**
	 * Chooses which export nextPortion continues; set at step 1 of allIdsXML and cleared by
	 * reset().
	 */
	private boolean idsExport;

	/**
	 * Only fetches the helpers and repositories; no data is read until an export method runs, and
	 * exportStep 0 makes the next export call start with the check string.
	 */
	public PasswordsManager(Context c)
	{
		context = c;
		exportStep = 0;

		passHelper = DBPassHelper.getInstance(context);
		passwordRepository = passHelper.getPasswordRepository();
		passwordRootRepository = passHelper.getPasswordRootRepository();
		groupRepository = passHelper.getGroupRepository();
		additionalTypeRepository = passHelper.getAdditionalTypeRepository();
		epimHelper = DBEpimHelper.getInstance(context);
		attachmentRefRepository = epimHelper.getAttachmentRefRepository();
		tagRepository = epimHelper.getTagRepository();
	}


	/**
	 * Exports groups and additional field types as XML.
	 */
	public String allGroupsXML(StringBuilder xml)
	{
		// The caller's builder is appended to and also returned as a string, so a builder that is
		// not empty keeps its earlier content at the front.
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<command>\n");
		xml.append("\t<type>");
		xml.append(CommandManager.CommandType.TRANSFER_PASSWORDS.ordinal());
		xml.append("</type>\n");

		// preparing groups data
		if (groups == null) {
			// Lazy load; the same cached lists serve every later call until reset() sets groups
			// back to null.
			groups = groupRepository.get();
			passwords = passwordRepository.get();
			passwordsById = passwordRepository.getSparseArray(passwords);
			additionalFieldTypes = additionalTypeRepository.get(true);
			additionalFieldTypesById = additionalTypeRepository.getSparseArray(additionalFieldTypes);
		}

		// With no groups the groups element is left out entirely, while types and the closing id
		// are still written.
		if (groups.size() > 0) {
			xml.append("\t<groups>\n");
			// fill xml
			for (Group group : groups) {
				// With a pending list, only groups whose global id is listed are written; an empty
				// list stops the loop at once and leaves an empty groups element.
				if (pendingGroupData != null) {
					if (pendingGroupData.size() == 0) {
						break;
					}
					boolean done = false;
					for (GroupData groupData : pendingGroupData) {
						if (groupData.globalId.longValue() == group.getGlobalId()) {
							done = true;
							break;
						}
					}
					if (!done) {
						continue;
					}
				}

				xml.append("\t\t<group>\n");
				xml.append("\t\t\t<id>");
				xml.append(group.getGlobalId());
				xml.append("</id>\n");
				xml.append("\t\t\t<lastModified>");
				xml.append(dateFormat.format(new Date(group.getLastChanged())));
				xml.append("</lastModified>\n");
				xml.append("\t\t\t<name>");
				xml.append(CommandManager.prepareToXML(group.getName()));
				xml.append("</name>\n");

				// Parent ids are local, so the cached groups are scanned for a matching local id
				// and its global id is written instead; a parent missing from the cache writes no
				// parentId element.
				if (group.getParentID() > 0) {
					for (Group parentGroup : groups) {
						if (parentGroup.getId().equals(group.getParentID())) {
							xml.append("\t\t\t<parentId>");
							xml.append(parentGroup.getGlobalId());
							xml.append("</parentId>\n");
							break;
						}
					}
				}

				// find password IDs for this group
				ArrayList<Long> passwordsId = groupRepository.getPasswordsId(group.getId());
				// The repository returns local password ids; each is mapped through passwordsById
				// and written as a comma-joined list of global ids, e.g. local 3 and 7 with global
				// ids 1001 and 1005 give 1001,1005.
				if (passwordsId.size() > 0) {
					xml.append("\t\t\t<passwordIDs>");
					for (int i = 0; i < passwordsId.size(); i++) {
						xml.append(passwordsById.get(passwordsId.get(i)).getGlobalId());
						if (i < passwordsId.size() - 1) {
							xml.append(",");
						}
					}
					xml.append("</passwordIDs>\n");
				}
				xml.append("\t\t</group>\n");
			}
			xml.append("\t</groups>\n");
		}

		// The types element is always written, even when it ends up empty.
		xml.append("\t<types>\n");
		if(additionalFieldTypes != null) {
			for (int i = 0; i < additionalFieldTypes.size(); i++) {
				Type type = additionalFieldTypes.get(i);
				xml.append("\t\t<type>\n");
				xml.append("\t\t\t<id>").append(type.getGlobalId()).append("</id>\n");
				xml.append("\t\t\t<lastChanged>").append(dateFormat.format(new Date(type.getLastChanged()))).append("</lastChanged>\n");
				xml.append("\t\t\t<name>").append(CommandManager.prepareToXML(type.getTypeName())).append("</name>\n");
				xml.append("\t\t</type>\n");
			}
		}
		xml.append("\t</types>\n");

		// An empty pending password list means nothing is left to send after the groups, so the
		// export finishes here; reset() runs before the id is appended and does not touch the text
		// already built.
		if (pendingPasswordData != null && pendingPasswordData.size() == 0) {
			reset();
			xml.append("\t<id>");
			xml.append(CommandManager.TransferCommand.FINISHED.ordinal());
			xml.append("</id>\n");
		} else {
			xml.append("\t<id>");
			xml.append(CommandManager.TransferCommand.NOT_FINISHED.ordinal());
			xml.append("</id>\n");
		}


		xml.append("</command>");
		return xml.toString();
	}

	/**
	 * Parsed form of one incoming group operation; the group carries the sender's global id with a
	 * null local id, which the helpers resolve against the local database.
	 */
	public static class GroupData
	{
		public CommandManager.Operation operation;
		public Long globalId;
		public int opNum;
		public Group group;
		public ArrayList<Long> passwordIDs;

		public GroupData(Node cNode) throws Exception {
			globalId = null;
			Node xmlNode = CommandManager.getChild(cNode, "id");
			if (xmlNode != null) {
				globalId = Long.parseLong(xmlNode.getFirstChild().getNodeValue());
			}

			xmlNode = CommandManager.getChild(cNode, "operation");
			// Without an operation element the constructor returns early, leaving operation, opNum
			// and group unset; a missing opNum, by contrast, throws.
			if (xmlNode == null) {
				// invalid operation
				return;
			} else {
				// The operation travels as the enum ordinal, e.g. 0 is the first constant; a
				// number outside the enum throws from the array index.
				operation = CommandManager.Operation.values()[Integer.parseInt(xmlNode.getFirstChild().getNodeValue())];
			}

			xmlNode = CommandManager.getChild(cNode, "opNum");
			if (xmlNode == null) {
				throw new Exception("No opNum");
			} else {
				opNum = Integer.parseInt(xmlNode.getFirstChild().getNodeValue());
			}

			String name = null;
			xmlNode = CommandManager.getChild(cNode, "name");
			if (xmlNode != null) {
				name = CommandManager.getComplexValue(xmlNode);
			}

			xmlNode = CommandManager.getChild(cNode, "passwordIDs");
			if (xmlNode != null) {
				String passwordsIDsStr = CommandManager.getComplexValue(xmlNode);
				// Empty pieces are skipped, so "5,,7," yields [5, 7]; any other piece that is not
				// a number makes parseLong throw.
				String[] passwordsIDs = passwordsIDsStr.split(",");
				passwordIDs = new ArrayList<>(passwordsIDs.length);
				for (String passwordIDsStr : passwordsIDs) {
					if (passwordIDsStr != null && passwordIDsStr.length() > 0) {
						passwordIDs.add(Long.parseLong(passwordIDsStr));
					}
				}
			}

			// 0 stands for no parent; createGroup and updateGroup resolve a parent only when this
			// value is above 0.
			long parentId = 0;
			xmlNode = CommandManager.getChild(cNode, "parentId");
			if (xmlNode != null) {
				parentId = Long.parseLong(xmlNode.getFirstChild().getNodeValue());
			}

			// Only the global id, name and parent id come from the XML.
			group = new Group(null, globalId, name, 0, parentId, true, 0);

		}
	}

	/**
	 * Parsed form of one incoming password operation, together with its additional fields,
	 * attachment ids and tag values.
	 */
	public static class PasswordData
	{
		public CommandManager.Operation operation;
		public Long globalId;
		public int opNum;
		public PasswordContainer password;
		/**
		 * Becomes -1 when any additional field names a type absent from the map passed in; that
		 * field is dropped and parsing goes on.
		 */
		public int status = 0;
		public ArrayList<Long> attachmentIds = new ArrayList<>();
		public ArrayList<String> tags = new ArrayList<>();

		/**
		 * The type map is consulted only for additional fields; a null map throws only when
		 * additionalFields elements are present.
		 */
		public PasswordData(Node cNode, LongSparseArray<AdditionalFieldType> additionalFieldTypes) throws Exception
		{
			globalId = null;
			Node xmlNode = CommandManager.getChild(cNode, "id");
			if (xmlNode != null) {
				globalId = Long.parseLong(xmlNode.getFirstChild().getNodeValue());
			}

			// Same early return as in GroupData: without an operation, opNum and password stay
			// unset.
			xmlNode = CommandManager.getChild(cNode, "operation");
			if (xmlNode == null) {
				// invalid operation
				return;
			} else {
				operation = CommandManager.Operation.values()[Integer.parseInt(xmlNode.getFirstChild().getNodeValue())];
			}

			xmlNode = CommandManager.getChild(cNode, "opNum");
			if (xmlNode == null) {
				throw new Exception("No opNum");
			} else {
				opNum = Integer.parseInt(xmlNode.getFirstChild().getNodeValue());
			}

			String title = null;
			xmlNode = CommandManager.getChild(cNode, "title");
			if (xmlNode != null) {
				title = CommandManager.getComplexValue(xmlNode);
			}

			String username = null;
			xmlNode = CommandManager.getChild(cNode, "username");
			if (xmlNode != null) {
				username = CommandManager.getComplexValue(xmlNode);
			}

			String password = null;
			xmlNode = CommandManager.getChild(cNode, "password");
			if (xmlNode != null) {
				password = CommandManager.getComplexValue(xmlNode);
			}

			String url = null;
			xmlNode = CommandManager.getChild(cNode, "url");
			if (xmlNode != null) {
				url = CommandManager.getComplexValue(xmlNode);
			}

			String notes = null;
			xmlNode = CommandManager.getChild(cNode, "notes");
			if (xmlNode != null) {
				// Blank or whitespace-only notes are turned into null, so they are stored as no
				// notes at all.
				notes = CommandManager.getChildValue(cNode, "notes");
				if (TextUtils.isEmpty(notes) || TextUtils.isEmpty(notes.trim())) {
					notes = null;
				}
			}

			// Additional fields are appended to this container further down, so it must exist
			// before they are parsed.
			this.password = new PasswordContainer(
					new Password(null, globalId, title, username, password, url, notes, 0), null, null);

			xmlNode = CommandManager.getChild(cNode, "additionalFields");
			if (xmlNode != null) {
				Node itemNode = xmlNode.getFirstChild();
				while (itemNode != null) {
					// Text nodes between elements are skipped; each element needs a numeric type
					// child, otherwise parseLong throws and the whole constructor fails.
					if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
						String typeStr = CommandManager.getChildValue(itemNode, "type");
						long typeId = Long.parseLong(typeStr);
						// The parsed type number is looked up as a key in the caller's map, and
						// the stored field then carries that type's local id.
						AdditionalFieldType fieldType = additionalFieldTypes.get(typeId);
						if(fieldType == null) {
							status = -1;
						} else {
							String value = CommandManager.getChildValue(itemNode, "value");
							this.password.addAdditionalField(
									new AdditionalField(null, null, 0, fieldType.getId(), value));
						}
					}
					itemNode = itemNode.getNextSibling();
				}
			}

			xmlNode = CommandManager.getChild(cNode, "attachmentIDs");
			if (xmlNode != null) {
				String attachmentIDsStr = CommandManager.getComplexValue(xmlNode);
				// An empty list string adds nothing; empty pieces such as those from "4,,9" are
				// skipped as well.
				if (!attachmentIDsStr.isEmpty()) {
					String[] attachmentIDs = attachmentIDsStr.split(",");
					for (String str : attachmentIDs) {
						if (str.length() > 0) {
							this.attachmentIds.add(Long.parseLong(str));
						}
					}
				}
			}

			xmlNode = CommandManager.getChild(cNode, "tags");
			if (xmlNode != null) {
				String tagsIDStr = CommandManager.getComplexValue(xmlNode);
				if (!tagsIDStr.isEmpty()) {
					// Spaces are treated as separators too, so "work home,bank" gives work, home
					// and bank; a tag that contains a space cannot arrive whole.
					tagsIDStr = tagsIDStr.replace(" ", ",");
					String[] tagsIDs = tagsIDStr.split(",");
					for (String str : tagsIDs) {
						if (str.trim().length() > 0) {
							this.tags.add(str.trim());
						}
					}
				}
			}
		}
	}

	/**
	 * Parsed form of one incoming additional field type operation; unlike the other two classes,
	 * the name defaults to an empty string rather than null.
	 */
	public static class AdditionalTypeData
	{
		public CommandManager.Operation operation;
		public Long globalId = null;
		public int opNum;
		public AdditionalFieldType additionalFieldType;

		public AdditionalTypeData(Node c) throws Exception
		{
			Node xmlNode = CommandManager.getChild(c, "id");
			if (xmlNode != null) {
				globalId = Long.parseLong(xmlNode.getFirstChild().getNodeValue());
			}

			xmlNode = CommandManager.getChild(c, "operation");
			if (xmlNode == null) {
				// invalid operation
				return;
			} else {
				operation = CommandManager.Operation.values()[Integer.parseInt(xmlNode.getFirstChild().getNodeValue())];
			}

			xmlNode = CommandManager.getChild(c, "opNum");
			if (xmlNode == null) {
				throw new Exception("No opNum");
			} else {
				opNum = Integer.parseInt(xmlNode.getFirstChild().getNodeValue());
			}

			String name = "";
			xmlNode = CommandManager.getChild(c, "name");
			if (xmlNode != null) {
				name = CommandManager.getComplexValue(xmlNode);
			}

			additionalFieldType = new AdditionalFieldType(null, globalId, name);
		}
	}

	/**
	 * Stores an incoming password with its attachment and tag references; returns 0 when the root
	 * repository reports an id above 0, otherwise -1.
	 */
	private int createPassword(PasswordData passwordData)
	{
		// Any exception from resolving the global id or reading group ids is swallowed and the put
		// below still runs, unlike updatePassword.
		try {
			passwordData.password.password.resolveGlobalId(passHelper);
			// The container receives the password's current local group ids before it is written.
			passwordData.password.setGroupsID(passwordRepository.getGroupsId(passwordData.password.password.getId()));
		} catch (Exception e) {
			// ignored
		}
		long resultId = passwordRootRepository.put(passwordData.password);
		if (resultId > 0) {
			// insert attached files references
			if (CommandManager.syncAttachments) {
				if (passwordData.attachmentIds.size() > 0) {
					ArrayList<AttachmentRef> attachmentRefs = new ArrayList<>(passwordData.attachmentIds.size());
					for (Long attachmentId : passwordData.attachmentIds) {
						Long localAttachmentId = epimHelper.resolveGlobalId(attachmentId, Attachment.class, epimHelper.getWritableDatabase());
						AttachmentRef ref = new AttachmentRef(null, localAttachmentId, attachmentId, passwordData.password.password.getGlobalId());
						attachmentRefs.add(ref);
					}
					attachmentRefRepository.put(attachmentRefs);
				}
			}
			// Each tag is looked up by its text; a missing one is put first so its ids can go into
			// the reference. Every reference uses kind 4, the same value used for tag lookups and
			// deletes throughout this class.
			if(passwordData.tags.size() > 0) {
				List<TagRef> tagsRefs = new ArrayList<>();
				for (String str : passwordData.tags) {
					Tag tag = tagRepository.getFirst(new TagByValue(str));
					if(tag == null) {
						tag = new Tag(null, null, str, 0L);
						tagRepository.put(tag);
						tagsRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
								passwordData.password.password.getId(),
								passwordData.password.password.getGlobalId(),
								4));
					} else {
						tagsRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
								passwordData.password.password.getId(),
								passwordData.password.password.getGlobalId(),
								4));
					}
				}
				// The full reference list is handed over in one call; a password that arrives
				// without tags has all its kind-4 references removed instead.
				tagRepository.updateObjectRef(passwordData.password.password, 4, tagsRefs);
			} else {
				tagRepository.deleteObjectRef(passwordData.password.password, 4);
			}

			return 0;
		}

		return -1;
	}

	/**
	 * Returns 0 when the put reports an id above 0, otherwise -1.
	 */
	private int createAdditionalType(AdditionalTypeData additionalTypeData)
	{
		long resultId = additionalTypeRepository.put(additionalTypeData.additionalFieldType);
		if (resultId > 0) {
			return 0;
		}

		return -1;
	}

	private int createGroup(GroupData groupData)
	{
		// The parent's global id is turned into a local id; if that throws, -1 is returned before
		// anything is written.
		if (groupData.group.getParentID() > 0) {
			try {
				groupData.group.resolveParentId(passHelper);
			} catch(RuntimeException e) {
				return -1;
			}
		}

		groupRepository.put(groupData.group);

		// Membership is only written once the put has produced a local id; a null password list
		// counts as an empty one.
		if (groupData.group.getId() > 0) {
			if (groupData.passwordIDs == null) {
				groupData.passwordIDs = new ArrayList<>();
			}
			// Passwords not yet known here are inserted as placeholders holding only a global id
			// so that every listed id can be resolved, e.g. ids [10, 11] with 11 unknown insert
			// Password(null, 11) first.
			for (Long id : groupData.passwordIDs) {
				if (passwordRepository.get(new PasswordByGlobalId(id)).size() == 0) {
					passwordRepository.put(new Password(null, id));
				}
			}
			List<Long> passwordIDs = passwordRepository.resolvePasswordGlobalId(groupData.passwordIDs);
			// Membership is set from the resolved local ids, so the group ends up with exactly the
			// listed passwords.
			groupRepository.updateMembership(groupData.group.getId(), passwordIDs);

			return 0;
		}
		return -1;
	}

	/**
	 * Resolves the password by global id, removes its attachment references whatever the sync
	 * setting, then deletes it; returns 0 when the delete reports a result above 0.
	 */
	private int deletePassword(PasswordData passwordData)
	{
		passwordData.password.password.resolveGlobalId(passHelper);
		attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(passwordData.password.password.getGlobalId()));
		long resultId = passwordRootRepository.delete(passwordData.password);
		if (resultId > 0) {
			return 0;
		}

		return -1;
	}

	private int deleteAdditionalType(AdditionalTypeData additionalTypeData)
	{
		// Returns 0 when the delete reports a result above 0; resolution failures are not caught
		// here.
		additionalTypeData.additionalFieldType.resolveGlobalId(passHelper);
		long resultId = additionalTypeRepository.delete(additionalTypeData.additionalFieldType, passHelper.getAdditionalFieldRepository(), null, null);
		if (resultId > 0) {
			return 0;
		}

		return -1;
	}

	private int deleteGroup(GroupData data)
	{
		// Resolves the group by its global id before deleting; returns 0 when the delete reports a
		// result above 0, otherwise -1.
		data.group.resolveGlobalId(passHelper);
		int result = groupRepository.delete(data.group);

		if (result > 0) {
			return 0;
		}
		return -1;
	}

	private int updatePassword(PasswordData passwordData)
	{
		// Unlike createPassword, exceptions from here propagate to editPasswords, which ends the
		// whole batch for clients older than 7.0.
		passwordData.password.password.resolveGlobalId(passHelper);
		passwordData.password.setGroupsID(passwordRepository.getGroupsId(passwordData.password.password.getId()));

		// A result of 0 or less returns -1 without touching attachments or tags.
		long resultId = passwordRootRepository.update(passwordData.password);
		if (resultId > 0) {
			if (CommandManager.syncAttachments) {
				// All existing attachment references are replaced, so an update with no attachment
				// ids leaves the password with none.
				attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(passwordData.password.password.getGlobalId()));
				if (passwordData.attachmentIds.size() > 0) {
					ArrayList<AttachmentRef> attachmentRefs = new ArrayList<>(passwordData.attachmentIds.size());
					for (Long attachmentId : passwordData.attachmentIds) {
						Long localAttachmentId = epimHelper.resolveGlobalId(attachmentId, Attachment.class, epimHelper.getWritableDatabase());
						AttachmentRef ref = new AttachmentRef(null, localAttachmentId, attachmentId, passwordData.password.password.getGlobalId());
						attachmentRefs.add(ref);
					}
					attachmentRefRepository.put(attachmentRefs);
				}
			}
			// Tags are handled exactly as in createPassword: missing tags are created and the
			// kind-4 references replaced, or removed when the list is empty.
			if(passwordData.tags.size() > 0) {
				List<TagRef> tagsRefs = new ArrayList<>();
				for (String str : passwordData.tags) {
					Tag tag = tagRepository.getFirst(new TagByValue(str));
					if(tag == null) {
						tag = new Tag(null, null, str, 0L);
						tagRepository.put(tag);
						tagsRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
								passwordData.password.password.getId(),
								passwordData.password.password.getGlobalId(),
								4));
					} else {
						tagsRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
								passwordData.password.password.getId(),
								passwordData.password.password.getGlobalId(),
								4));
					}
				}
				tagRepository.updateObjectRef(passwordData.password.password, 4, tagsRefs);
			} else {
				tagRepository.deleteObjectRef(passwordData.password.password, 4);
			}
			return 0;
		}

		return -1;
	}

	private int updateAdditionalType(AdditionalTypeData additionalTypeData)
	{
		// The type is resolved by its global id before the update; returns 0 when the update
		// reports a result above 0.
		additionalTypeData.additionalFieldType.resolveGlobalId(passHelper);
		long resultId = additionalTypeRepository.update(additionalTypeData.additionalFieldType);
		if (resultId > 0) {
			return 0;
		}

		return -1;
	}

	private int updateGroup(GroupData data)
	{
		data.group.resolveGlobalId(passHelper);
		// Unlike createGroup, a failing parent resolution is not caught here and is handled in
		// editGroups.
		if (data.group.getParentID() > 0) {
			data.group.resolveParentId(passHelper);
		}
		int result = groupRepository.update(data.group);

		// As in createGroup, unknown password ids get placeholder rows before membership is
		// replaced with the resolved local ids.
		if (result > 0) {
			if (data.passwordIDs == null) {
				data.passwordIDs = new ArrayList<>();
			}
			for (Long id : data.passwordIDs) {
				if (passwordRepository.get(new PasswordByGlobalId(id)).size() == 0) {
					passwordRepository.put(new Password(null, id));
				}
			}
			List<Long> passwordIDs = passwordRepository.resolvePasswordGlobalId(data.passwordIDs);
			groupRepository.updateMembership(data.group.getId(), passwordIDs);

			return 0;
		}
		return -1;
	}

	/**
	 * Applies group operations and returns their status XML.
	 */
	public String editGroups(ArrayList<GroupData> operations)
	{
		// The result is a run of status elements with no XML header or root, to be wrapped by the
		// caller.
		StringBuilder xml = new StringBuilder();
		try {
			// Clients at 7.0 or later get a status only for failures, and an exception in one
			// operation just marks that operation -1 before the loop goes on.
			if (CommandManager.winVersion >= 7.0f) {
				for (GroupData groupData : operations) {
					int res = 0;
					try {
						switch (groupData.operation) {
							case CREATE:
								res = createGroup(groupData);
								break;
							case UPDATE:
								res = updateGroup(groupData);
								break;
							case DELETE:
								res = deleteGroup(groupData);
								break;
							// An operation outside the three handled ones leaves res at 0 and is
							// not reported.
							default:
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						res = -1;
					}
					if (res < 0) {
						xml.append("\t\t<status>\n");
						xml.append("\t\t\t<opNum>").append(groupData.opNum).append("</opNum>\n");
						xml.append("\t\t\t<code>").append(res).append("</code>\n");
						xml.append("\t\t</status>\n");
					}
				}
			} else {
				// Older clients get a status for every operation; a CREATE also reports the global
				// id now held by the group.
				for (GroupData groupData : operations) {
					xml.append("\t\t<status>\n");
					xml.append("\t\t\t<opNum>").append(groupData.opNum).append("</opNum>\n");
					switch (groupData.operation) {
						case CREATE:
							int res = createGroup(groupData);
							xml.append("\t\t\t<code>").append(res).append("</code>\n");
							xml.append("\t\t\t<id>").append(groupData.group.getGlobalId()).append("</id>\n");
							break;
						case UPDATE:
							xml.append("\t\t\t<code>").append(updateGroup(groupData)).append("</code>\n");
							break;
						case DELETE:
							xml.append("\t\t\t<code>").append(deleteGroup(groupData)).append("</code>\n");
							break;
					}
					xml.append("\t\t</status>\n");
				}
			}
		} catch (Exception e) {
			// For older clients an exception stops the remaining operations, and the statuses built
			// so far are still returned.
			e.printStackTrace();
		}

		return xml.toString();
	}

	public String editPasswords(ArrayList<PasswordData> operations)
	{
		// Same two reporting modes as editGroups: failures only with per-operation error handling
		// for 7.0 or later, and a status for every operation for older clients.
		StringBuilder xml = new StringBuilder();
		try {
			if (CommandManager.winVersion >= 7.0f) {
				for (PasswordData passwordData : operations) {
					int res = 0;
					try {
						switch (passwordData.operation) {
							case CREATE:
								res = createPassword(passwordData);
								break;
							case UPDATE:
								res = updatePassword(passwordData);
								break;
							case DELETE:
								res = deletePassword(passwordData);
								break;
							default:
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						res = -1;
					}
					if (res < 0) {
						xml.append("\t\t<status>\n");
						xml.append("\t\t\t<opNum>").append(passwordData.opNum).append("</opNum>\n");
						xml.append("\t\t\t<code>").append(res).append("</code>\n");
						xml.append("\t\t</status>\n");
					}
				}
			} else {
				for (PasswordData passwordData : operations) {
					int res = 0;
					xml.append("\t\t<status>\n");
					xml.append("\t\t\t<opNum>").append(passwordData.opNum).append("</opNum>\n");
					switch (passwordData.operation) {
						case CREATE:
							res = createPassword(passwordData);
							xml.append("\t\t\t<code>").append(res).append("</code>\n");
							// Reports the global id held by the password after createPassword has
							// run.
							xml.append("\t\t\t<id>").append(passwordData.password.password.getGlobalId()).append("</id>\n");
							break;
						case UPDATE:
							xml.append("\t\t\t<code>").append(updatePassword(passwordData)).append("</code>\n");
							break;
						case DELETE:
							xml.append("\t\t\t<code>").append(deletePassword(passwordData)).append("</code>\n");
							break;
					}
					xml.append("\t\t</status>\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return xml.toString();
	}

	/**
	 * Reports only failed operations; there is no exception handling here, so any throw from a
	 * helper leaves this method and drops the statuses built so far.
	 */
	public String editTypes(ArrayList<AdditionalTypeData> operations)
	{
		StringBuilder xml = new StringBuilder();
		for (AdditionalTypeData typeData : operations) {
			int res = 0;
			switch (typeData.operation) {
				case CREATE:
					res = createAdditionalType(typeData);
					break;
				case UPDATE:
					res = updateAdditionalType(typeData);
					break;
				case DELETE:
					res = deleteAdditionalType(typeData);
					break;
			}
			if (res < 0) {
				xml.append("\t\t<status>\n");
				xml.append("\t\t\t<opNum>").append(typeData.opNum).append("</opNum>\n");
				xml.append("\t\t\t<code>").append(res).append("</code>\n");
				xml.append("\t\t</status>\n");
			}
		}

		return xml.toString();
	}

	public String getSavedCheckString()
	{
		// Get master password check
		SharedPreferences globalPref = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE);
		String master_check = globalPref.getString("master_password_check", null);

		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<command>\n");
		xml.append("\t<type>");
		xml.append(CommandManager.CommandType.TRANSFER_PASSWORDS.ordinal());
		xml.append("</type>\n");
		// NOT_FINISHED tells the client that the groups and passwords are still to come.
		xml.append("\t<id>");
		xml.append(CommandManager.TransferCommand.NOT_FINISHED.ordinal());
		xml.append("</id>\n");
		// The stored value is written as it is, without going through prepareToXML.
		xml.append("\t<checkText>").append(master_check).append("</checkText>\n");
		xml.append("</command>");

		return xml.toString();
	}

	/**
	 * Exports passwords as XML, in portions; with withData only ids and modification dates are sent otherwise.
	 */
	public void allPasswordsXML(boolean withData, StringBuilder str)
	{
		// Appends one portion to the builder and advances lastPasswordIndex; the caller calls
		// again until the FINISHED id appears.
		str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		str.append("<command>\n");
		str.append("\t<type>");
		str.append(CommandManager.CommandType.TRANSFER_PASSWORDS.ordinal());
		str.append("</type>\n");

		//including passwords data
		if (passwordContainers == null) {
			passwordContainers = passwordRootRepository.get();
		}
		// The count is written only in the first portion: the pending list size when a filter is
		// set, otherwise the total number of stored passwords.
		if (lastPasswordIndex < 0) {
			if (pendingPasswordData != null) {
				str.append("\t<count>");
				str.append(pendingPasswordData.size());
				str.append("</count>\n");
			} else {
				str.append("\t<count>");
				str.append(passwordContainers.size());
				str.append("</count>\n");
			}
		}
		// Field types are needed only to translate type ids when data is sent, and they may
		// already be cached by allGroupsXML.
		if (withData && additionalFieldTypes == null) {
			additionalFieldTypes = additionalTypeRepository.get(true);
			additionalFieldTypesById = additionalTypeRepository.getSparseArray(additionalFieldTypes);
		}
		// When every password has already been sent, the passwords element is left out and the
		// export finishes straight away.
		if (lastPasswordIndex + 1 < passwordContainers.size()) {
			str.append("\t<passwords>\n");

			for (int i = lastPasswordIndex + 1; i < passwordContainers.size(); i++) {
				PasswordContainer password = passwordContainers.get(i);
				// Same filter as for groups: only listed global ids are written, and an empty list
				// stops the loop at once.
				if (pendingPasswordData != null) {
					if (pendingPasswordData.size() == 0) {
						break;
					}
					boolean done = false;
					for (PasswordData passwordValues : pendingPasswordData) {
						if (passwordValues.globalId.longValue() != password.password.getGlobalId()) {
							continue;
						}
						done = true;
						break;
					}
					if (!done) {
						continue;
					}
				}

				str.append("\t\t<password>\n");
				str.append("\t\t\t<id>");
				str.append(password.password.getGlobalId());
				str.append("</id>\n");
				str.append("\t\t\t<lastModified>");
				str.append(dateFormat.format(new Date(password.password.getLastChanged())));
				str.append("</lastModified>\n");
				if (withData) {
					// A stored title made of a space followed by the localized untitled text is
					// sent without the leading space.
					if (password.password.getTitle().equals(" " + context.getString(R.string.pass_untitled))) {
						str.append("\t\t\t<title>");
						str.append(CommandManager.prepareToXML(context.getString(R.string.pass_untitled)));
						str.append("</title>\n");
					} else {
						str.append("\t\t\t<title>");
						str.append(CommandManager.prepareToXML(password.password.getTitle()));
						str.append("</title>\n");
					}

					if (password.password.getUsername() != null) {
						str.append("\t\t\t<username>");
						str.append(CommandManager.prepareToXML(password.password.getUsername()));
						str.append("</username>\n");
					}

					if (password.password.getPassword() != null) {
						str.append("\t\t\t<password>");
						str.append(CommandManager.prepareToXML(password.password.getPassword()));
						str.append("</password>\n");
					}

					if (password.password.getUrl() != null) {
						str.append("\t\t\t<url>");
						str.append(CommandManager.prepareToXML(password.password.getUrl()));
						str.append("</url>\n");
					}

					if (password.password.getNotes() != null) {
						str.append("\t\t\t<notes>");
						str.append(CommandManager.prepareToXML(password.password.getNotes()));
						str.append("</notes>\n");
					}
					if (password.getAdditionalFields() != null && password.getAdditionalFields().size() > 0) {
						str.append("\t\t\t<additionalFields>\n");
						for (AdditionalField field : password.getAdditionalFields()) {
							str.append("\t\t\t\t<additionalField>\n");
							// An empty value leaves out the value element, but the type is always
							// written, translated from the local type id to its global id.
							if (field.getValue().length() > 0) {
								str.append("\t\t\t\t\t<value>");
								str.append(CommandManager.prepareToXML(field.getValue()));
								str.append("</value>\n");
							}
							str.append("\t\t\t\t\t<type>");
							str.append(additionalFieldTypesById.get(field.getTypeId()).getGlobalId());
							str.append("</type>\n");
							str.append("\t\t\t\t</additionalField>\n");
						}
						str.append("\t\t\t</additionalFields>\n");
					}
					if (CommandManager.syncAttachments) {
						List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(password.password.getGlobalId()));
						if (attachmentRefs.size() > 0) {
							str.append("\t\t\t<attachmentIDs>");
							// Global attachment ids are joined with commas and the last one is
							// appended after the loop, so no trailing comma appears.
							for (int j = 0; j < attachmentRefs.size() - 1; j++) {
								str.append(attachmentRefs.get(j).getAttachmentGlobalId());
								str.append(",");
							}
							str.append(attachmentRefs.get(attachmentRefs.size() - 1).getAttachmentGlobalId());
							str.append("</attachmentIDs>\n");
						}
					}
					// Tag values are joined with commas and escaped once as a whole string.
					List<Tag> tags = tagRepository.getTagByRefObjectId(password.password.getId(), 4);
					if (tags.size() > 0) {
						StringBuilder tagString = new StringBuilder();
						for (int j = 0; j < tags.size(); j++) {
							tagString.append(tags.get(j).getValue());
							if(j < tags.size() - 1) {
								tagString.append(",");
							}
						}
						str.append("\t\t\t<tags>");
						str.append(CommandManager.prepareToXML(tagString.toString()));
						str.append("</tags>\n");
					}
				}

				str.append("\t\t</password>\n");

				// export in portions
				if (i - lastPasswordIndex >= 50) {
					if (withData) {
						str.append("\t</passwords>\n");
						str.append("\t<id>");
						str.append(CommandManager.TransferCommand.NOT_FINISHED.ordinal());
						str.append("</id>\n");
						str.append("</command>");

						lastPasswordIndex = i;
						return;
					}
				}
				// Id-only portions use the same index rule with 250, stopping at index 249 in the
				// first portion; with data this check never returns, because the 50 check above
				// fires first.
				if (i - lastPasswordIndex >= passwordsPerPortion) {
					if (!withData) {
						str.append("\t</passwords>\n");
						str.append("\t<id>");
						str.append(CommandManager.TransferCommand.NOT_FINISHED.ordinal());
						str.append("</id>\n");
						str.append("</command>");

						lastPasswordIndex = i;
						return;
					}
				}
			}
			str.append("\t</passwords>\n");
		}
		// Reached only once the loop has run out; reset() then clears the caches and sets
		// exportStep back to 0.
		str.append("\t<id>");
		str.append(CommandManager.TransferCommand.FINISHED.ordinal());
		str.append("</id>\n");

		str.append("</command>");
		reset();
	}

	/**
	 * Id-only export in three steps: the check string, then groups and types, then password ids in
	 * portions of 250.
	 */
	public String allIdsXML(boolean createCheckString)
	{
		StringBuilder xml = new StringBuilder();
		// This header is used only by steps 1 and 2; step 0 returns the check string's own
		// document.
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

		if(createCheckString) {
			exportStep = 0;
		}
		if (exportStep == 0) {
			exportStep++;
			return getSavedCheckString();
		} else if (exportStep == 1) {
			// reset() drops cached lists and pending filters left by an earlier data export;
			// idsExport must be set after it, since reset() clears that flag.
			reset();
			idsExport = true;
			allGroupsXML(xml);
			exportStep = 2;
		} else {
			allPasswordsXML(false, xml);
		}
		return xml.toString();
	}

	public String allDataXML(ArrayList<GroupData> groupDataForImport, ArrayList<PasswordData> passwordDataForImport, boolean createCheckString)
	{
		// When the client asked for no groups, the group step is skipped and passwords are sent
		// next; a createCheckString restart below still overrides this.
		if (exportStep == 1) {
			if (pendingGroupData != null && pendingGroupData.size() == 0) {
				exportStep++;
			}
		}

		StringBuilder xml = new StringBuilder();
		if(createCheckString) {
			exportStep = 0;
		}
		if (exportStep == 0) {
			// The pending filters are stored only here; later calls through nextPortion pass
			// nulls, which the other steps ignore.
			pendingGroupData = groupDataForImport;
			pendingPasswordData = passwordDataForImport;
			exportStep++;

			return getSavedCheckString();
		} else if (exportStep == 1) {
			exportStep++;
			allGroupsXML(xml);
		} else {
			allPasswordsXML(true, xml);
		}

		return xml.toString();
	}

	/**
	 * Continues whichever export is running; once reset() has run, idsExport is false, so the next
	 * call starts a data export at the check string.
	 */
	public String nextPortion()
	{
		if (idsExport) {
			return allIdsXML(false);
		} else {
			return allDataXML(null, null, false);
		}
	}

	/**
	 * Returns the export state to its starting point; repositories and helpers are kept.
	 */
	public void reset()
	{
		groups = null;
		passwords = null;
		pendingGroupData = null;
		pendingPasswordData = null;
		lastPasswordIndex = -1;
		exportStep = 0;
		passwordContainers = null;
		additionalFieldTypes = null;
		additionalFieldTypesById = null;
		idsExport = false;
	}
}
