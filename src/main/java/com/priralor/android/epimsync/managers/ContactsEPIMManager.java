/*
 * Synchronises contacts, contact groups and field types between the local repositories and a peer
 * that exchanges XML commands. For incoming data, the nested GroupData, TypeData and ContactData
 * classes parse DOM nodes into model objects. The editContacts, editGroups and editTypes methods
 * then apply each parsed create, update or delete and build XML status fragments. For outgoing
 * data, nextPortion, allDataXML and allIdsXML hand out the export in successive portions: groups
 * and types first, then pages of contacts. Progress between portions is kept in instance fields
 * (export step, exported count, pending lists, cached type maps), which reset clears when a
 * transfer finishes, so one instance can serve only one transfer at a time.
 */
package com.priralor.android.epimsync.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.managers.PictureFileManager;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.contacts.specifications.ContactByGlobalId;
import com.priralor.android.contacts.specifications.ContactByGlobalIdList;
import com.priralor.android.contacts.specifications.ContactDeleted;
import com.priralor.android.contacts.specifications.GroupByGlobalId;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Node;

/**
 * Holds per-transfer export state, so its portion methods must be called in sequence on the same
 * instance until a FINISHED marker is produced.
 */
public class ContactsEPIMManager
{
	/**
	 * Page size for contact pages in id-only exports. Full exports use a fixed page of 50 instead
	 * (see allContactsXML).
	 */
	private	static int pageSize = 250;
	/**
	 * Static and shared by every instance. The constructor switches it to UTC, so every
	 * lastChanged value written here is UTC text in year-month-day hour:minute:second form.
	 */
	private static 	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public Context mContext;
	private DBContactsHelper contactsHelper;
	private DBEpimHelper epimHelper;
	private EPIMAccountRepository accountRepository;
	private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
	private TagRepository tagRepository;
	private GroupRepository groupRepository;
	private FieldTypeRepository<PhoneType> phoneTypeRepository;
	private FieldTypeRepository<InternetType> internetTypeRepository;
	private FieldTypeRepository<AddressType> addressTypeRepository;
	private FieldTypeRepository<AdditionalType> additionalTypeRepository;
	private List<PhoneType> phoneTypes;
	private List<InternetType> internetTypes;
	private List<AddressType> addressTypes;
	private List<AdditionalType> additionalTypes;
	/**
	 * The four LongSparseArray maps are keyed by local type id and filled lazily together with
	 * their lists. Export code uses them to turn a field's local type id into the type's global
	 * id.
	 */
	private LongSparseArray<PhoneType> phoneTypeById;
	private LongSparseArray<InternetType> internetTypeById;
	private LongSparseArray<AddressType> addressTypeById;
	private LongSparseArray<AdditionalType> additionalTypeById;
	/**
	 * True while an id-only export is running. nextPortion checks it to send follow-up requests to
	 * allIdsXML instead of allDataXML.
	 */
	private boolean idsExportMode;
	/**
	 * -1 means the contacts have not been counted yet. allContactsXML fills it on its first page,
	 * and reset restores -1.
	 */
	private long totalContactCount = -1;
	/**
	 * Offset of the next contact page, advanced by the size of each page written. Zero also means
	 * the count element has not been emitted yet.
	 */
	private int exportedContactCount = 0;
	/**
	 * 0 means the next portion is groups and types; any higher value means contact pages.
	 */
	private int exportStep;
	/**
	 * When non-null, these lists limit an allDataXML export to the listed global ids. Null means
	 * export everything.
	 */
	private ArrayList<GroupData> pendingGroups;
	private ArrayList<ContactData> pendingContacts;
	
	public ContactsEPIMManager(Context context)
	{
		this.mContext = context;
		exportStep = 0;
		contactsHelper = DBContactsHelper.getInstance(mContext);
		groupRepository = contactsHelper.getGroupRepository();
		additionalTypeRepository = contactsHelper.getAdditionalTypeRepository();
		addressTypeRepository = contactsHelper.getAddressTypeRepository();
		internetTypeRepository = contactsHelper.getInternetTypeRepository();
		phoneTypeRepository = contactsHelper.getPhoneTypeRepository();
		epimHelper = DBEpimHelper.getInstance(mContext);
		attachmentRefRepository = epimHelper.getAttachmentRefRepository();
		tagRepository = epimHelper.getTagRepository();
		accountRepository = contactsHelper.getEPIMAccountRepository();

		try
		{
			// Only the first account of the app's account type is bound to the repository. If
			// there is none, or the lookup throws SecurityException, no account is set and
			// construction still succeeds.
			AccountManager accountManager = AccountManager.get(mContext);
			Account[] accounts = accountManager.getAccountsByType(mContext.getString(R.string.account_type));
			if (accounts.length > 0)
			{
				Account currentAccount = accounts[0];
				accountRepository.setAccount(currentAccount);
			}
		}
		catch (SecurityException ignored)
		{

		}

		// This mutates the static formatter, so it affects all instances, not only this one.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		idsExportMode = false;
	}

	
	/**
	 * Inserts a parsed contact and then its photo, attachment references and tags. Returns -1 on
	 * an insert failure; otherwise it returns cd.status, which is already -1 if parsing met an
	 * unknown field type.
	 */
	private int  createContact(ContactData cd)
	{
		long result;
		
		byte[] thumbnailData = cd.contact.getThumbnail();
		if (thumbnailData != null && thumbnailData.length > 0)
		{
			Bitmap bitmap = Contact.getByteArrayAsBitmap(thumbnailData);
			cd.contact.setFullSizePictureUri(PictureFileManager.createPictureFile(mContext, "contact_photo_temp", bitmap));
			cd.contact.setThumbnail((byte[]) null);
		}
		
		try
		{
			// Any exception while mapping the global id to a local id, or while reading group ids,
			// is ignored. A contact not yet known locally still goes on to put, without group ids.
			cd.contact.resolveGlobalId(contactsHelper);
			cd.setGroupsID(accountRepository.getContactRepository().getGroupsId(cd.contact.getId()));
		}
		catch (Exception ex)
		{
		}

		try
		{
			// Both a constraint violation and a negative row id count as failure.
			result = accountRepository.put(cd);
		}
		catch (SQLiteConstraintException e)
		{
			return -1;
		}
		if (result < 0) return -1;
		
		// Once the insert has assigned an id, the temporary picture is renamed to include it and
		// the stored URI is updated. This needs both the original thumbnail bytes and a picture
		// path set by the step above.
		if (thumbnailData != null && thumbnailData.length > 0 && cd.contact.getFullSizePicturePath() != null)
		{
			Uri uri = PictureFileManager.renamePictureFile(mContext, cd.contact.getFullSizePicturePath(), "contact_photo_" + cd.getId());
			accountRepository.getContactRepository().updatePhotoUri(cd.getId(), uri);
		}
		
		// Attachment global ids are mapped to local ids. Ids with no local attachment are skipped,
		// so the list written may be shorter than cd.attachmentIds.
		if (CommandManager.syncAttachments && cd.attachmentIds.size() > 0)
		{
			ArrayList<AttachmentRef> attachmentRefs = new ArrayList<AttachmentRef>(cd.attachmentIds.size());
			Long localId;
			for (Long attachementId : cd.attachmentIds)
			{
				localId = epimHelper.resolveGlobalId(attachementId, Attachment.class, epimHelper.getWritableDatabase());
				if (localId != null)
				{
					attachmentRefs.add(new AttachmentRef(null, localId, attachementId, cd.contact.getGlobalId()));
				}
			}
			attachmentRefRepository.put(attachmentRefs);
		}
		
		// Each tag value is looked up and created if missing, then the contact's tag references
		// are replaced as a whole. The constant 3 must match the one that allContactsXML passes to
		// getTagByRefObjectId when it reads the tags back. With no tags, all existing references
		// for the contact are removed.
		if (cd.tags.size() > 0)
		{
			Tag tg;
			List<TagRef> tagRefs = new ArrayList<TagRef>();
			for (String tagValue : cd.tags)
			{
				tg = tagRepository.getFirst(new TagByValue(tagValue));
				if (tg == null)
				{
					tg = new Tag(null, null, tagValue, 0L);
					tagRepository.put(tg);
					tagRefs.add(new TagRef(null, tg.getId(), tg.getGlobalId(), cd.contact.getId(), cd.contact.getGlobalId(), 3));
				}
				else
				{
					tagRefs.add(new TagRef(null, tg.getId(), tg.getGlobalId(), cd.contact.getId(), cd.contact.getGlobalId(), 3));
				}
			}
			tagRepository.updateObjectRef(cd.contact, 3, tagRefs);
		}
		else
		{
			tagRepository.deleteObjectRef(cd.contact, 3);
		}
		
		return cd.status;
	}
	
	/**
	 * Inserts a group and sets its membership. Returns -1 if a parent id cannot be resolved or the
	 * insert fails, and 0 otherwise.
	 */
	private int createGroup(GroupData gd)
	{
		long groupID;
		
		// A positive parent id is a global id from the peer. It must be resolved to a local id
		// before the insert.
		if (gd.group.getParentID() > 0)
		{
			try
			{
				gd.group.resolveParentId(contactsHelper);
			}
			catch (RuntimeException e)
			{
				return -1;
			}
		}
		
		groupID = groupRepository.put(gd.group);
		if (groupID < 0) return -1;
		
		List<Long> groupMembers;
		
		// For each member global id with no local contact, an empty placeholder contact carrying
		// only that global id is inserted. Without it, resolveContactGlobalId below would have no
		// local id to return for that member.
		for (Long contactID : gd.contactGlobalIDs)
		{
			List<Contact> contacts = accountRepository.getContactRepository().get(new ContactByGlobalId(contactID));
			if (contacts.size() == 0)
			{
				ContactContainer container = new ContactContainer(new Contact(null, contactID));
				accountRepository.put(container);
			}
		}
		
		// Member global ids are mapped to local contact ids, and the group's membership is
		// replaced with that list.
		groupMembers = accountRepository.getContactRepository().resolveContactGlobalId(gd.contactGlobalIDs);
		
		groupRepository.updateMembership(gd.group.getId(), groupMembers);
		
		return 0;
	}
	
	/**
	 * Builds a type object for the section named by td, resolves a parent for address-bound
	 * additional types, and inserts it. On success it writes the assigned global id back into
	 * td.globalId for the status reply.
	 */
	private int createType(TypeData td)
	{
		EPIMGlobalObject type;
		String table = td.getTableName();
		
		// An unknown section gives no table name, and the operation fails before touching the
		// database.
		if (table == null) return  -1;
		
		type = contactsHelper.getType(table, null, td.globalId, td.name, false, td.isDate ? 1 : 0, td.parentId, td.parentSection);
		// The exact class returned by getType selects the repository. Any other class fails with
		// -1, and so does a put result below 1.
		if (type.getClass() == PhoneType.class)
		{
			long result = phoneTypeRepository.put((PhoneType)type);
			if (result < 1) return -1;
		}
		else if (type.getClass() == InternetType.class)
		{
			long result = internetTypeRepository.put((InternetType)type);
			if (result < 1) return -1;
		}
		else if (type.getClass() == AddressType.class)
		{
			long result = addressTypeRepository.put((AddressType)type);
			if (result < 1) return -1;
		}
		else if (type.getClass() == AdditionalType.class)
		{
			// Only additional types can have a parent. Their positive parent id is resolved before
			// insertion, and a failed resolve returns -1.
			if (((AdditionalType)type).getParentId() > 0)
			{
				try
				{
					((AdditionalType)type).resolveParentId(contactsHelper);
				}
				catch (RuntimeException e)
				{
					return -1;
				}
			}
			long result = additionalTypeRepository.put((AdditionalType) type);
			if (result < 1) return -1;
		}
		else
			return -1;
		
		td.globalId = type.getGlobalId();
		
		return 0;
	}
	
	/**
	 * Deletes a contact by its global id. Returns -1 if the global id cannot be resolved to a
	 * local contact, and 0 otherwise.
	 */
	private int deleteContact(ContactData cd)
	{
		boolean isLocal = true;
		
		// Contacts for which fromGoogle() is true are deleted with isLocal false. All others are
		// deleted with isLocal true.
		if (cd.contact.fromGoogle())
		{
			isLocal = false;
		}
		
		try
		{
			cd.contact.resolveGlobalId(contactsHelper);
		}
		catch (RuntimeException e)
		{
			return -1;
		}
		// The raw contact id is loaded before the delete, because the delete call receives only
		// the container.
		cd.contact.setRawContactId(accountRepository.getContactRepository().getRawContactId(cd.contact.getId()));
		
		// Attachment references are removed by the contact's global id before the contact itself
		// is deleted.
		attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(cd.contact.getGlobalId()));

		accountRepository.delete(cd, isLocal);
		
		return 0;
	}
	
	/**
	 * Looks up the stored group by global id, so the local id and the fromGoogle flag come from
	 * the database, not from the parsed data. An unknown global id returns -1.
	 */
	private int deleteGroup(GroupData gd)
	{
		boolean isLocal;
		
		Group group = groupRepository.getFirst(new GroupByGlobalId(gd.group.getGlobalId()));

		if (group != null)
		{
			isLocal = true;
			
			if (group.fromGoogle())
			{
				isLocal = false;
			}
		}
		else
		{
			return -1;
		}
		
		groupRepository.delete(group.getId(), isLocal);
		
		return 0;
	}
	
	/**
	 * Deletes a field type along with the matching field repository. Returns -1 for an
	 * unresolvable id, an unknown class, or a delete result below 1.
	 */
	private int deleteType(TypeData td)
	{
		Type type = contactsHelper.getType(td.getTableName(), null, td.globalId, td.name, false,  td.isDate ? 1 : 0, td.parentId, td.parentSection);
		
		try
		{
			type.resolveGlobalId(contactsHelper);
		}
		catch (RuntimeException e)
		{
			// If the global id cannot be resolved, ids up to 100 are used directly as the local
			// id, and larger ids fail. For example, an unresolvable id 13 deletes local type 13,
			// while 250 returns -1.
			if (td.globalId > 100) return -1;
			type.setId(td.globalId);
		}
		// Covers the case where resolving succeeded but left no local id.
		if (type.getId() == null) return -1;
		
		if (type.getClass() == PhoneType.class)
		{
			long result = phoneTypeRepository.delete((PhoneType)type, accountRepository.getPhoneNumberRepository(), null,  null);
			if (result < 1) return -1;
		}
		else if (type.getClass() == InternetType.class)
		{
			long result = internetTypeRepository.delete((InternetType)type, accountRepository.getInternetFieldsRepository(), null, null);
			if (result < 1) return -1;
		}
		else if (type.getClass() == AddressType.class)
		{
			long result = addressTypeRepository.delete((AddressType)type, accountRepository.getAddressRepository(), null, null);
			if (result < 1) return -1;
		}
		else if (type.getClass() == AdditionalType.class)
		{
			long result = additionalTypeRepository.delete((AdditionalType) type, accountRepository.getAdditionalFieldRepository(), null, null);
			if (result < 1) return -1;
		}
		else
			return -1;
		
		return 0;
	}
	
	/**
	 * Applies an update to an existing contact, then rewrites its attachment references and tags
	 * the same way createContact does. Unlike createContact, an exception from resolveGlobalId is
	 * not caught here and reaches the caller of editContacts.
	 */
	private int updateContact(ContactData cd)
	{
		byte[] thumbnailData = cd.contact.getThumbnail();
		if (thumbnailData != null && thumbnailData.length > 0)
		{
			Bitmap bitmap = Contact.getByteArrayAsBitmap(thumbnailData);
			// The picture file is named directly after the global id, so no rename step is needed
			// after the update.
			cd.contact.setFullSizePictureUri(PictureFileManager.createPictureFile(mContext, "contact_photo_" + cd.getGlobalId(), bitmap));
			cd.contact.setThumbnail((byte[]) null);
		}
		
		cd.contact.resolveGlobalId(contactsHelper);
		cd.contact.setRawContactId(accountRepository.getContactRepository().getRawContactId(cd.contact.getId()));
		// The raw contact id and current group ids are read from the database, because the parsed
		// data carries neither.
		cd.setGroupsID(accountRepository.getContactRepository().getGroupsId(cd.contact.getId()));
		
		accountRepository.update(cd);
		
		if (CommandManager.syncAttachments)
		{
			// With attachment sync on, existing references are always cleared first, so an update
			// with no attachment ids removes all of them.
			attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(cd.contact.getGlobalId()));
			if (cd.attachmentIds.size() > 0)
			{
				ArrayList<AttachmentRef> attachmentRefs = new ArrayList<AttachmentRef>(cd.attachmentIds.size());
				Long localId;
				for (Long attachementId : cd.attachmentIds)
				{
					localId = epimHelper.resolveGlobalId(attachementId, Attachment.class, epimHelper.getWritableDatabase());
					if (localId != null)
					{
						attachmentRefs.add(new AttachmentRef(null, localId, attachementId, cd.contact.getGlobalId()));
					}
				}
				attachmentRefRepository.put(attachmentRefs);
			}
		}

		if (cd.tags.size() > 0)
		{
			Tag tg;
			List<TagRef> tagRefs = new ArrayList<TagRef>();
			for (String tagValue : cd.tags)
			{
				tg = tagRepository.getFirst(new TagByValue(tagValue));
				if (tg == null)
				{
					tg = new Tag(null, null, tagValue, 0L);
					tagRepository.put(tg);
					tagRefs.add(new TagRef(null, tg.getId(), tg.getGlobalId(), cd.contact.getId(), cd.contact.getGlobalId(), 3));
				}
				else
				{
					tagRefs.add(new TagRef(null, tg.getId(), tg.getGlobalId(), cd.contact.getId(), cd.contact.getGlobalId(), 3));
				}
			}
			tagRepository.updateObjectRef(cd.contact, 3, tagRefs);
		}
		else
		{
			tagRepository.deleteObjectRef(cd.contact, 3);
		}
		
		return cd.status;
	}
	
	/**
	 * Updates a group's fields and membership the same way createGroup does. It returns -1 only if
	 * the group or its parent cannot be resolved; the result of the update itself is not checked.
	 */
	private int updateGroup(GroupData gd)
	{
		try
		{
			gd.group.resolveGlobalId(contactsHelper);
			if (gd.group.getParentID() > 0)
			{
				gd.group.resolveParentId(contactsHelper);
			}
		}
		catch (RuntimeException e)
		{
			return -1;
		}

		groupRepository.update(gd.group);

		List<Long> groupMembers;

		for (Long contactID : gd.contactGlobalIDs)
		{
			List<Contact> contacts = accountRepository.getContactRepository().get(new ContactByGlobalId(contactID));
			if (contacts.size() == 0)
			{
				ContactContainer container = new ContactContainer(new Contact(null, contactID));
				accountRepository.put(container);
			}
		}

		groupMembers = accountRepository.getContactRepository().resolveContactGlobalId(gd.contactGlobalIDs);

		groupRepository.updateMembership(gd.group.getId(), groupMembers);

		return 0;
	}
	
	/**
	 * Updates a field type, using the same fallback as deleteType when the global id cannot be
	 * resolved. It fails when an update touches fewer than one row.
	 */
	private int updateType(TypeData td)
	{
		long rowsAffected;
		Type type = contactsHelper.getType(td.getTableName(), null, td.globalId, td.name, false,
											td.isDate ? 1 : 0, td.parentId, td.parentSection);
		
		try
		{
			type.resolveGlobalId(contactsHelper);
		}
		catch (RuntimeException e)
		{
			if (td.globalId > 100) return -1;
			type.setId(td.globalId);
		}

		if (type.getClass() == PhoneType.class)
		{
			rowsAffected = phoneTypeRepository.update((PhoneType) type);
			if (rowsAffected < 1) return -1;
		}
		else if (type.getClass() == InternetType.class)
		{
			rowsAffected = internetTypeRepository.update((InternetType) type);
			if (rowsAffected < 1) return -1;
		}
		else if (type.getClass() == AddressType.class)
		{
			rowsAffected = addressTypeRepository.update((AddressType) type);
			if (rowsAffected < 1) return -1;
		}
		else if (type.getClass() == AdditionalType.class)
		{
			if (((AdditionalType)type).getParentId() > 0)
			{
				try
				{
					((AdditionalType)type).resolveParentId(contactsHelper);
				}
				catch (RuntimeException e)
				{
					return -1;
				}
			}
			rowsAffected = additionalTypeRepository.update((AdditionalType) type);
			if (rowsAffected < 1) return -1;
		}
		else
			return -1;
		
		return 0;
	}
	
	/**
	 * Full export of one contact page: names, picture, fields, attachments and tags.
	 */
	public void allContactsXML(StringBuilder xml)
	{
		allContactsXML(true, xml);
	}
	
	/**
	 * Writes one contact portion as a complete command document and advances the paging state. The
	 * caller keeps calling until the id element carries FINISHED; the method then calls reset
	 * itself. The full flag chooses between full records in pages of 50 and id-plus-lastChanged
	 * records in pages of pageSize.
	 */
	public void allContactsXML(boolean full, StringBuilder xml)
	{
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<command>\n");
		xml.append("\t<type>").append(CommandManager.CommandType.TRANSFER_EPIM_CONTACTS.ordinal()).append("</type>\n");

		// Counted only once per transfer, so contacts added or removed mid-transfer do not change
		// the total used to decide completion.
		if (totalContactCount < 0)
		{
			totalContactCount = accountRepository.getContactRepository().getItemCount(new ContactDeleted(false));
		}
		
		List<ContactContainer> containers;
		// A pending list fetches all the listed contacts at once and replaces the total with the
		// number actually found. One call therefore finishes the export. For example, 3 requested
		// ids of which 2 exist give a total of 2, and 2 exported, so FINISHED.
		if (pendingContacts != null)
		{
			List<Long> contactIds = new ArrayList<Long>(pendingContacts.size());
			for (ContactData cd : pendingContacts)
			{
				contactIds.add(cd.globalId);
			}
			String contactSelection = SQLiteRepository.getCommaSeparatedIdList(contactIds);
			containers = accountRepository.get(new ContactByGlobalIdList(contactSelection));
			totalContactCount = containers.size();
		}
		else
		{
			// Pages are taken by offset in _id order, skipping contacts flagged as deleted.
			if (full)
			{
				containers = accountRepository.get(exportedContactCount, 50, "_id",
						new ContactDeleted(false));
			}
			else
			{
				containers = accountRepository.get(exportedContactCount, pageSize, "_id",
						new ContactDeleted(false));
			}
		}
		
		// The count element appears only in the first portion of a transfer.
		if (exportedContactCount == 0)
		{
			xml.append("\t<count>").append(totalContactCount).append("</count>\n");
		}
		
		// Type lists and maps are cached across portions and dropped by reset. Fields whose type
		// id is missing from the map are left out of the output.
		if (phoneTypes == null)
		{
			phoneTypes = phoneTypeRepository.get();
			phoneTypeById = phoneTypeRepository.getSparseArray(phoneTypes);
		}
		
		if (internetTypes == null)
		{
			internetTypes = internetTypeRepository.get();
			internetTypeById = internetTypeRepository.getSparseArray(internetTypes);
		}
		
		if (addressTypes == null)
		{
			addressTypes = addressTypeRepository.get();
			addressTypeById = addressTypeRepository.getSparseArray(addressTypes);
		}
		
		if (additionalTypes == null)
		{
			additionalTypes = additionalTypeRepository.get();
			additionalTypeById = additionalTypeRepository.getSparseArray(additionalTypes);
		}
		
		if (containers != null && containers.size() > 0)
		{
			boolean additionalFields;
			xml.append("\t<contacts>\n");
			for (ContactContainer container : containers)
			{
				xml.append("\t\t<contact>\n");
				xml.append("\t\t\t<id>").append(container.getGlobalId()).append("</id>\n");
				xml.append("\t\t\t<lastChanged>").append(dateFormat.format(new Date(container.contact.getLastChanged())))
						.append("</lastChanged>\n");
				// When not full, each contact carries only its global id and lastChanged value.
				if (full)
				{
					if (container.contact.getFirstName() != null && container.contact.getFirstName().length() > 0)
					{
						xml.append("\t\t\t<firstName>").append(CommandManager.prepareToXML(container.contact.getFirstName())).append("</firstName>\n");
					}
					if (container.contact.getLastName() != null && container.contact.getLastName().length() > 0)
					{
						xml.append("\t\t\t<lastName>").append(CommandManager.prepareToXML(container.contact.getLastName())).append("</lastName>\n");
					}
					if (container.contact.getMiddleName() != null && container.contact.getMiddleName().length() > 0)
					{
						xml.append("\t\t\t<middleName>").append(CommandManager.prepareToXML(container.contact.getMiddleName())).append("</middleName>\n");
					}
					if (container.contact.getNickName() != null && container.contact.getNickName().length() > 0)
					{
						xml.append("\t\t\t<nickName>").append(CommandManager.prepareToXML(container.contact.getNickName())).append("</nickName>\n");
					}
					if (container.contact.getCompany() != null && container.contact.getCompany().length() > 0)
					{
						xml.append("\t\t\t<company>").append(CommandManager.prepareToXML(container.contact.getCompany())).append("</company>\n");
					}
					// The picture is read from its file and sent Base64-encoded. A missing file
					// sends no thumbnail, and a read error is printed and skipped.
					if (container.contact.getFullSizePicturePath() != null)
					{
						File file = new File(container.contact.getFullSizePicturePath());
						if (file.exists())
						{
							try
							{
								String thumbnail = Base64.encodeToString(Files.toByteArray(file), Base64.DEFAULT);
								xml.append("\t\t\t<thumbnail>").append(thumbnail).append("</thumbnail>\n");
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
					if (container.contact.getNotes() != null && container.contact.getNotes().length() > 0)
					{
						// Stored notes use "<br/>" for line breaks. These are turned back into CR
						// before escaping, the reverse of what the parsers do on import.
						xml.append("\t\t\t<notes>").append(CommandManager.prepareToXML(container.contact.getNotes().replaceAll("<br/>", "\r")))
								.append("</notes>\n");
					}
					if (container.getPhoneNumbers() != null && container.getPhoneNumbers().size() > 0)
					{
						xml.append("\t\t\t<phones>\n");
						for (PhoneNumber ph: container.getPhoneNumbers())
						{
							if (phoneTypeById.get(ph.getTypeId()) != null)
							{
								xml.append("\t\t\t\t<phone>\n");
								if (ph.getPhoneNumber().length() > 0)
								{
									xml.append("\t\t\t\t\t<value>").append(CommandManager.prepareToXML(ph.getPhoneNumber())).append("</value>\n");
								}
								xml.append("\t\t\t\t\t<type>").append(phoneTypeById.get(ph.getTypeId()).getGlobalId()).append("</type>\n");
								xml.append("\t\t\t\t</phone>\n");
							}
						}
						xml.append("\t\t\t</phones>\n");
					}
					if (container.getInternetFields() != null && container.getInternetFields().size() > 0)
					{
						xml.append("\t\t\t<internetFields>\n");
						for (InternetField iField: container.getInternetFields())
						{
							if (internetTypeById.get(iField.getTypeId()) != null)
							{
								xml.append("\t\t\t\t<internetField>\n");
								if (iField.getValue().length() > 0)
								{
									xml.append("\t\t\t\t\t<value>").append(CommandManager.prepareToXML(iField.getValue())).append("</value>\n");
								}
								xml.append("\t\t\t\t\t<type>").append(internetTypeById.get(iField.getTypeId()).getGlobalId()).append("</type>\n");
								xml.append("\t\t\t\t</internetField>\n");
							}
						}
						xml.append("\t\t\t</internetFields>\n");
					}
					// Set when any written address carries address-bound additional fields, so the
					// additionalFields block is opened even if the contact has no plain additional
					// fields.
					additionalFields = false;
					
					if (container.getAddresses() != null && container.getAddresses().size() > 0)
					{
						xml.append("\t\t\t<addresses>\n");
						for (Address address : container.getAddresses())
						{
							if (addressTypeById.get(address.getTypeId()) != null)
							{
								xml.append("\t\t\t\t<address>\n");
								if (address.getAddress().length() > 0)
								{
									xml.append("\t\t\t\t\t<street>").append(CommandManager.prepareToXML(address.getAddress())).append("</street>\n");
								}
								if (address.getCity().length() > 0)
								{
									xml.append("\t\t\t\t\t<city>").append(CommandManager.prepareToXML(address.getCity())).append("</city>\n");
								}
								if (address.getState().length() > 0)
								{
									xml.append("\t\t\t\t\t<state>").append(CommandManager.prepareToXML(address.getState())).append("</state>\n");
								}
								if (address.getPostal().length() > 0)
								{
									xml.append("\t\t\t\t\t<zip>").append(CommandManager.prepareToXML(address.getPostal())).append("</zip>\n");
								}
								if (address.getCountry().length() > 0)
								{
									xml.append("\t\t\t\t\t<country>").append(CommandManager.prepareToXML(address.getCountry())).append("</country>\n");
								}
								
								if (address.getAdditionalAddressFieldList().size() > 0)
								{
									additionalFields = true;
								}
								xml.append("\t\t\t\t\t<type>").append(addressTypeById.get(address.getTypeId()).getGlobalId()).append("</type>\n");
								xml.append("\t\t\t\t</address>\n");
							}
						}
						xml.append("\t\t\t</addresses>\n");
					}
					
					if ((container.getAdditionalFields() != null && container.getAdditionalFields().size() > 0) || additionalFields)
					{
						xml.append("\t\t\t<additionalFields>\n");
						
						if (container.getAdditionalFields() != null)
						{
							for (AdditionalField aField: container.getAdditionalFields())
							{
								if (additionalTypeById.get(aField.getTypeId()) != null)
								{
									xml.append("\t\t\t\t<additionalField>\n");
									if (aField.getValue().length() > 0)
									{
										xml.append("\t\t\t\t\t<value>").append(CommandManager.prepareToXML(aField.getValue())).append("</value>\n");
									}
									xml.append("\t\t\t\t\t<type>").append(additionalTypeById.get(aField.getTypeId()).getGlobalId()).append("</type>\n");
									xml.append("\t\t\t\t</additionalField>\n");
								}
							}
						}
						
						// Address-bound additional fields go into the same additionalFields block,
						// after the plain ones, with deeper indentation. Their entries do not say
						// which address they belong to.
						if (container.getAddresses() != null)
						{
							for (Address address: container.getAddresses())
							{
								if (address.getAdditionalAddressFieldList().size() > 0)
								{
									for (AdditionalField aField: address.getAdditionalAddressFieldList())
									{
										if (additionalTypeById.get(aField.getTypeId()) != null)
										{
											xml.append("\t\t\t\t\t\t<additionalField>\n");
											if (aField.getValue().length() > 0)
											{
												xml.append("\t\t\t\t\t\t\t<value>").append(CommandManager.prepareToXML(aField.getValue())).append("</value>\n");
											}
											xml.append("\t\t\t\t\t\t\t<type>").append(additionalTypeById.get(aField.getTypeId()).getGlobalId()).append("</type>\n");
											xml.append("\t\t\t\t\t\t</additionalField>\n");
										}
									}
								}
							}
						}
						
						xml.append("\t\t\t</additionalFields>\n");
					}

					if (CommandManager.syncAttachments)
					{
						List<AttachmentRef> attachmentRefs = (List<AttachmentRef>)attachmentRefRepository
								.get(new AttachmentRefByObjectGlobalId(container.contact.getGlobalId()));
						if (attachmentRefs.size() > 0)
						{
							xml.append("\t\t\t<attachmentIDs>");
							// Joins the attachment global ids with commas and no trailing comma.
							// For example, ids 4, 9 and 11 give "4,9,11".
							for (int i = 0; i < attachmentRefs.size() - 1; i++)
							{
								xml.append(attachmentRefs.get(i).getAttachmentGlobalId()).append(",");
							}
							xml.append(attachmentRefs.get(attachmentRefs.size() - 1).getAttachmentGlobalId());
							xml.append("</attachmentIDs>\n");
						}
					}

					// Tag values are joined with commas. On import, ContactData also splits on
					// spaces.
					List<Tag> tags = tagRepository.getTagByRefObjectId(container.contact.getId(), 3);
					if (tags.size() > 0)
					{
						StringBuilder tagsToSend = new StringBuilder();
						for (int i = 0; i < tags.size(); i++)
						{
							tagsToSend.append(tags.get(i).getValue());
							if (i < tags.size() - 1)
							{
								tagsToSend.append(",");
							}
						}
						xml.append("\t\t\t<tags>").append(tagsToSend.toString()).append("</tags>\n");
					}
				}
				xml.append("\t\t</contact>\n");
			}
			// Only non-empty pages advance the offset. An empty page leaves the count unchanged,
			// so completion then depends on the stored total.
			exportedContactCount += containers.size();
			xml.append("\t</contacts>\n");
		}
		
		// Worked example for a full export of 120 contacts: the calls write 50, 50 and then 20.
		// The third call reaches 120, which is not below 120, so it writes FINISHED and resets.
		// With 0 contacts, the first call finishes at once.
		if (exportedContactCount < totalContactCount)
		{
			xml.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
			xml.append("</command>");
		}
		else
		{
			xml.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
			
			xml.append("</command>");
			
			reset();
		}
	}
	
	/**
	 * Produces the next portion of a data export. The lists passed in are read only on the first
	 * call of a transfer (step 0); null lists mean a full export.
	 */
	public String allDataXML(ArrayList<GroupData> groups, ArrayList<ContactData> contacts)
	{
		StringBuilder xml = new StringBuilder();
		if (exportStep == 0)
		{
			pendingGroups = groups;
			pendingContacts = contacts;
			// An empty, non-null group list skips the groups-and-types step, and the first portion
			// is already contacts. Null groups keep step 0, so groups and types come first.
			if (groups != null && groups.size() == 0)
			{
				exportStep++;
			}
		}
		
		if (exportStep == 0)
		{
			exportStep++;
			allGroupsAndTypesXML(xml);
		}
		else
		{
			allContactsXML(xml);
		}
		
		return xml.toString();
	}

	/**
	 * Writes the groups, and for a full export the field types too, as one command document. It
	 * ends with FINISHED only when an explicit contact list was given and is empty; otherwise it
	 * ends with NOT_FINISHED so the peer asks for contacts next.
	 */
	public void allGroupsAndTypesXML(StringBuilder xml)
	{
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<command>\n");
		xml.append("\t<type>").append(CommandManager.CommandType.TRANSFER_EPIM_CONTACTS.ordinal()).append("</type>\n");
		
		List<Group> groups = groupRepository.get();
		
		if (groups != null && groups.size() > 0)
		{
			String members;
			boolean found;
			xml.append("\t<groups>\n");
			for (int i = 0; i < groups.size(); i++)
			{
				Group group = groups.get(i);
				
				// With a pending list, only groups whose global id appears in it are written. An
				// empty list stops at the first group, leaving an empty groups element.
				if (pendingGroups != null)
				{
					if (pendingGroups.size() == 0) break;
					found = false;
					for (GroupData gd : pendingGroups)
					{
						if (group.getGlobalId() == gd.globalId.longValue())
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						continue;
					}
				}
				
				// Member global ids are joined with commas, for example "12,15,20". A group
				// without members gets no contactIDs element.
				List<Contact> groupContacts = accountRepository.getContactRepository().getByGroupId(group.getId());
				members = "";
				for (EPIMGlobalObject contact : groupContacts)
				{
					if (members.length() == 0)
					{
						members += contact.getGlobalId();
					}
					else
					{
						members += "," + contact.getGlobalId();
					}
				}

				xml.append("\t\t<group>\n");
				xml.append("\t\t\t<id>").append(group.getGlobalId()).append("</id>\n");
				xml.append("\t\t\t<lastChanged>").append(dateFormat.format(new Date(group.getLastChanged()))).append("</lastChanged>\n");
				xml.append("\t\t\t<name>").append(CommandManager.prepareToXML(group.getName())).append("</name>\n");

				// The parent's global id is found by scanning the groups loaded above for a
				// matching local id. If no group matches, the parentId element is omitted.
				if (group.getParentID() > 0)
				{
					for (Group parentGroup : groups)
					{
						if (parentGroup.getId().equals(group.getParentID()))
						{
							xml.append("\t\t\t<parentId>").append(parentGroup.getGlobalId()).append("</parentId>\n");
							break;
						}
					}
				}
				
				if (group.getNotes() != null && group.getNotes().length() > 0)
				{
					xml.append("\t\t\t<notes>").append(CommandManager.prepareToXML(group.getNotes().replaceAll("<br/>", "\r"))).append("</notes>\n");
				}

				if (!TextUtils.isEmpty(members))
				{
					xml.append("\t\t\t<contactIDs>").append(members).append("</contactIDs>\n");
				}

				xml.append("\t\t</group>\n");
			}
			xml.append("\t</groups>\n");
		}
		
		if (phoneTypes == null)
		{
			phoneTypes = phoneTypeRepository.get();
			phoneTypeById = phoneTypeRepository.getSparseArray(phoneTypes);
		}
		
		if (internetTypes == null)
		{
			internetTypes = internetTypeRepository.get();
			internetTypeById = internetTypeRepository.getSparseArray(internetTypes);
		}
		
		if (addressTypes == null)
		{
			addressTypes = addressTypeRepository.get();
			addressTypeById = addressTypeRepository.getSparseArray(addressTypes);
		}
		
		if (additionalTypes == null)
		{
			// Additional types are ordered by parent_id ascending here, so lower parent ids,
			// including 0, come first. This only applies if the cache is empty at this point.
			additionalTypes = additionalTypeRepository.get("parent_id ASC");
			additionalTypeById = additionalTypeRepository.getSparseArray(additionalTypes);
		}
		
		int count = 0;
		if (phoneTypes != null)
		{
			count += phoneTypes.size();
		}
		
		if (internetTypes != null)
		{
			count += internetTypes.size();
		}
		
		if (addressTypes != null)
		{
			count += addressTypes.size();
		}
		
		if (additionalTypes != null)
		{
			count += additionalTypes.size();
		}
		
		// Types are sent only in unrestricted exports, that is when neither pending list is set.
		if (count > 0 && pendingContacts == null && pendingGroups == null)
		{
			xml.append("\t<types>\n");
			
			if (phoneTypes != null)
			{
				for (int i = 0; i < phoneTypes.size(); i++)
				{
					Type type = phoneTypes.get(i);
					
					xml.append("\t\t<type>\n");
					xml.append("\t\t\t<id>").append(type.getGlobalId()).append("</id>\n");
					xml.append("\t\t\t<lastChanged>").append(dateFormat.format(new Date(type.getLastChanged()))).append("</lastChanged>\n");
					xml.append("\t\t\t<name>").append(CommandManager.prepareToXML(type.getTypeName())).append("</name>\n");
					xml.append("\t\t\t<section>").append(TypeData.SECTION_PHONE).append("</section>\n");
					xml.append("\t\t</type>\n");
				}
			}
			
			if (internetTypes != null)
			{
				for (int i = 0; i < internetTypes.size(); i++)
				{
					Type type = internetTypes.get(i);
					
					xml.append("\t\t<type>\n");
					xml.append("\t\t\t<id>").append(type.getGlobalId()).append("</id>\n");
					xml.append("\t\t\t<lastChanged>").append(dateFormat.format(new Date(type.getLastChanged()))).append("</lastChanged>\n");
					xml.append("\t\t\t<name>").append(CommandManager.prepareToXML(type.getTypeName())).append("</name>\n");
					xml.append("\t\t\t<section>").append(TypeData.SECTION_INTERNET).append("</section>\n");
					xml.append("\t\t</type>\n");
				}
			}
			
			if (addressTypes != null)
			{
				for (int i = 0; i < addressTypes.size(); i++)
				{
					Type type = addressTypes.get(i);
					
					xml.append("\t\t<type>\n");
					xml.append("\t\t\t<id>").append(type.getGlobalId()).append("</id>\n");
					xml.append("\t\t\t<lastChanged>").append(dateFormat.format(new Date(type.getLastChanged()))).append("</lastChanged>\n");
					xml.append("\t\t\t<name>").append(CommandManager.prepareToXML(type.getTypeName())).append("</name>\n");
					xml.append("\t\t\t<section>").append(TypeData.SECTION_ADDRESS).append("</section>\n");
					xml.append("\t\t</type>\n");
				}
			}
			
			if (additionalTypes != null)
			{
				for (int i = 0; i < additionalTypes.size(); i++)
				{
					AdditionalType type = additionalTypes.get(i);
					
					xml.append("\t\t<type>\n");
					xml.append("\t\t\t<id>").append(type.getGlobalId()).append("</id>\n");
					// An additional type's parent is an address type. Its local parent id is
					// mapped to the address type's global id, and the element is omitted when the
					// parent is not in the map.
					if (type.getParentId() > 0)
					{
						if (addressTypeById.get(type.getParentId()) != null)
						{
							xml.append("\t\t\t<parentId>").append(addressTypeById.get(type.getParentId()).getGlobalId()).append("</parentId>\n");
						}
					}
					xml.append("\t\t\t<lastChanged>").append(dateFormat.format(new Date(type.getLastChanged()))).append("</lastChanged>\n");
					xml.append("\t\t\t<name>").append(CommandManager.prepareToXML(type.getTypeName())).append("</name>\n");
					// Only a content type of 1 is sent as a date type. Any other value is sent as
					// 0.
					xml.append("\t\t\t<isDate>").append((type.getContentType() == 1) ? "1" : "0").append("</isDate>\n");
					xml.append("\t\t\t<section>").append(TypeData.SECTION_ADDITIONAL).append("</section>\n");
					xml.append("\t\t</type>\n");
				}
			}
			
			xml.append("\t</types>\n");
		}
		
		// reset runs before the marker is written, so the next request starts a fresh transfer.
		if (pendingContacts != null && pendingContacts.size() == 0)
		{
			reset();
			xml.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
		}
		else
		{
			xml.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
		}
		
		xml.append("</command>");
	}
	
	/**
	 * Id-only export: the first call resets any earlier state and writes all groups and types.
	 * Later calls write contact pages of pageSize holding only ids and lastChanged values, until
	 * the last page resets the state.
	 */
	public String allIdsXML()
	{
		StringBuilder xml = new StringBuilder();
		if (exportStep == 0)
		{
			// reset clears idsExportMode, so the flag must be set after it for nextPortion to keep
			// routing to this method.
			reset();
			idsExportMode = true;
			allGroupsAndTypesXML(xml);
			exportStep++;
		}
		else
		{
			allContactsXML(false, xml);
		}
		return xml.toString();
	}
	
	/**
	 * Applies each parsed contact operation in order and returns the concatenated status elements.
	 * Operations other than CREATE, UPDATE and DELETE are not applied.
	 */
	public String editContacts(ArrayList<ContactData> contacts)
	{
		StringBuilder status = new StringBuilder();
		int returnCode;
		
		// Peers at version 7.0 or later get status elements only for failed operations. For
		// example, three operations where only the second fails produce one status with that
		// operation's opNum and code -1. Older peers get one status per operation.
		if (CommandManager.winVersion >= 7.0F)
		{
			for(ContactData cd: contacts)
			{
				returnCode = 0;
				switch (cd.operation)
				{
					case CREATE:
						returnCode = createContact(cd);
						break;
					case UPDATE:
						returnCode = updateContact(cd);
						break;
					case DELETE:
						returnCode = deleteContact(cd);
						break;
					default:
						break;
				}
				
				if (returnCode < 0)
				{
					status.append("\t\t<status>\n");
					status.append("\t\t\t<opNum>").append(cd.opNum).append("</opNum>\n");
					status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
					status.append("\t\t</status>\n");
				}
			}
		}
		else
		{
			for(ContactData cd: contacts)
			{
				status.append("\t\t<status>\n");
				status.append("\t\t\t<opNum>").append(cd.opNum).append("</opNum>\n");
				
				switch (cd.operation)
				{
					case CREATE:
						returnCode = createContact(cd);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						// For creates, the reply also carries the contact's global id as it stands
						// after createContact.
						status.append("\t\t\t<id>").append(cd.getGlobalId()).append("</id>\n");
						break;
					case UPDATE:
						returnCode = updateContact(cd);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						break;
					case DELETE:
						returnCode = deleteContact(cd);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						break;
					default:
						break;
				}
				status.append("\t\t</status>\n");
			}
		}
		
		return status.toString();
	}
	
	/**
	 * Same reporting scheme as editContacts, applied to group operations.
	 */
	public String editGroups(ArrayList<GroupData> groups)
	{
		StringBuilder status = new StringBuilder();
		int returnCode;
		
		if (CommandManager.winVersion >= 7.0F)
		{
			for (GroupData gd: groups)
			{
				returnCode = 0;
				switch (gd.operation)
				{
					case CREATE:
						returnCode = createGroup(gd);
						break;
					case UPDATE:
						returnCode = updateGroup(gd);
						break;
					case DELETE:
						returnCode = deleteGroup(gd);
						break;
					default:
						break;
				}
				
				if (returnCode < 0)
				{
					status.append("\t\t<status>\n");
					status.append("\t\t\t<opNum>").append(gd.opNum).append("</opNum>\n");
					status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
					status.append("\t\t</status>\n");
				}
			}
		}
		else
		{
			for(GroupData gd: groups)
			{
				status.append("\t\t<status>\n");
				status.append("\t\t\t<opNum>").append(gd.opNum).append("</opNum>\n");
				
				switch (gd.operation)
				{
					case CREATE:
						returnCode = createGroup(gd);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						// Reports the group's global id as held by the parsed group after
						// createGroup.
						status.append("\t\t\t<id>").append(gd.group.getGlobalId()).append("</id>\n");
						break;
					case UPDATE:
						returnCode = updateGroup(gd);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						break;
					case DELETE:
						returnCode = deleteGroup(gd);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						break;
					default:
						break;
				}
				status.append("\t\t</status>\n");
			}
		}
		
		return status.toString();
	}
	
	/**
	 * Same reporting scheme as editContacts, applied to field type operations.
	 */
	public String editTypes(ArrayList<TypeData> types)
	{
		StringBuilder status = new StringBuilder();
		int returnCode;
		
		if (CommandManager.winVersion >= 7.0F)
		{
			for (TypeData cd: types)
			{
				returnCode = 0;
				switch (cd.operation)
				{
					case CREATE:
						returnCode = createType(cd);
						break;
					case UPDATE:
						returnCode = updateType(cd);
						break;
					case DELETE:
						returnCode = deleteType(cd);
						break;
					default:
						break;
				}
				
				if (returnCode < 0)
				{
					status.append("\t\t<status>\n");
					status.append("\t\t\t<opNum>").append(cd.opNum).append("</opNum>\n");
					status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
					status.append("\t\t</status>\n");
				}
			}
		}
		else
		{
			for(TypeData td: types)
			{
				status.append("\t\t<status>\n");
				status.append("\t\t\t<opNum>").append(td.opNum).append("</opNum>\n");
				
				switch (td.operation)
				{
					case CREATE:
						returnCode = createType(td);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						// After a successful createType, td.globalId holds the global id it
						// assigned. After a failure, it still holds the id that was parsed.
						status.append("\t\t\t<id>").append(td.globalId).append("</id>\n");
						break;
					case UPDATE:
						returnCode = updateType(td);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						break;
					case DELETE:
						returnCode = deleteType(td);
						status.append("\t\t\t<code>").append(returnCode).append("</code>\n");
						break;
					default:
						break;
				}
				
				status.append("\t\t</status>\n");
			}
		}
		
		return status.toString();
	}

	/**
	 * Continues whichever export is in progress. Without an id-only export, it asks allDataXML for
	 * the next portion with no restriction lists.
	 */
	public String nextPortion()
	{
		if (idsExportMode)
		{
			return allIdsXML();
		}
		else
		{
			return allDataXML(null, null);
		}
	}

	/**
	 * Returns the manager to the state of a new transfer: step 0, no count, offset 0, no pending
	 * lists, empty type caches and id-only mode off.
	 */
	public void reset()
	{
		totalContactCount = -1;
		pendingGroups = null;
		pendingContacts = null;
		exportedContactCount = 0;
		exportStep = 0;
		
		// for storing appropriate data after each portion export
		phoneTypes = null;
		internetTypes = null;
		addressTypes = null;
		additionalTypes = null;
		addressTypeById = null;
		additionalTypeById = null;
		phoneTypeById = null;
		internetTypeById = null;
		idsExportMode = false;
	}
	
	/**
	 * A group operation parsed from XML, with the group's member contacts given as global ids.
	 */
	public static class GroupData
	{
		public Group group;
		public Long globalId;
		public CommandManager.Operation operation;
		public int opNum;
		public ArrayList<Long> contactGlobalIDs;
		
		/**
		 * Parses a group element. If there is no operation element, parsing stops after the id,
		 * leaving group null and opNum 0. A missing opNum throws. A number that does not parse, or
		 * an operation index out of range, throws as well.
		 */
		public GroupData(Node gData) throws Exception
		{
			String name;
			long id;
			String notes;
			Node child;
			String childValue;
			long parentID;
			
			contactGlobalIDs = new ArrayList<Long>(0);
			notes = null;
			globalId = null;
			
			child = CommandManager.getChild(gData, "id");
			if (child != null)
			{
				id = Long.parseLong(child.getFirstChild().getNodeValue());
				globalId = id;
			}
			
			child = CommandManager.getChild(gData, "operation");
			if (child == null) return;
			operation = CommandManager.Operation.values()[Integer.parseInt(child.getFirstChild().getNodeValue())];
			
			child = CommandManager.getChild(gData, "opNum");
			if (child == null) throw (new Exception("No opNum"));
			opNum = Integer.parseInt(child.getFirstChild().getNodeValue());

			name = null;
			child = CommandManager.getChild(gData, "name");
			if (child != null)
			{
				name = CommandManager.getComplexValue(child);
			}
			
			if (CommandManager.getChild(gData, "notes") != null)
			{
				childValue = CommandManager.getChildValue(gData, "notes");
				if (!TextUtils.isEmpty(childValue) && !TextUtils.isEmpty(childValue.trim()))
				{
					// Notes are trimmed, CRs are removed and LFs become "<br/>". For example,
					// "a\r\nb" is stored as "a<br/>b".
					notes = childValue.trim().replace("\r", "").replace("\n", "<br/>");
				}
			}
			
			parentID = 0;
			child = CommandManager.getChild(gData, "parentId");
			if (child != null)
			{
				id = Long.parseLong(child.getFirstChild().getNodeValue());
				parentID = id;
			}
			
			// The parsed parent id is still a global id at this point. createGroup and updateGroup
			// resolve it later.
			group = new Group(null, globalId, parentID, name, notes, true, null, 0, false,
					0, false, null, 0, null, null, null, false);

			child = CommandManager.getChild(gData, "contactIDs");
			if (child != null)
			{
				childValue = CommandManager.getComplexValue(child);
				// Empty entries between commas are skipped. For example, "5,,7," gives [5, 7].
				String[] tmpContactIDs = childValue.split(",");
				contactGlobalIDs = new ArrayList<Long>(tmpContactIDs.length);
				for (String contactID : tmpContactIDs)
				{
					if (contactID == null || contactID.length() <= 0) continue;
					contactGlobalIDs.add(Long.parseLong(contactID));
				}
			}
		}
	}
	
	/**
	 * A field-type operation parsed from XML. The section number chooses which type table it
	 * applies to.
	 */
	public static class TypeData
	{
		/**
		 * Section codes used both in parsing and in the section element of exported types.
		 */
		public static final int SECTION_PHONE = 1;
		public static final int SECTION_INTERNET = 2;
		public static final int SECTION_ADDRESS = 3;
		public static final int SECTION_ADDITIONAL = 4;
		
		public Long globalId;
		public CommandManager.Operation operation;
		public int opNum;
		public String name;
		public byte section;
		public byte parentSection;
		public Long parentId;
		public boolean isDate;

		public TypeData(Node tData) throws Exception
		{
			name = "";
			parentSection = 0;
			Node child;
			long id;
			
			globalId = null;
			child = CommandManager.getChild(tData, "id");
			if (child != null)
			{
				id = Long.parseLong(child.getFirstChild().getNodeValue());
				globalId = id;
			}
			
			parentId = null;
			child = CommandManager.getChild(tData, "parentId");
			if (child != null)
			{
				id = Long.parseLong(child.getFirstChild().getNodeValue());
				parentId = id;
				// Any positive parent id marks the parent as an address type.
				if (parentId > 0)
				{
					parentSection = TypeData.SECTION_ADDRESS;
				}
			}
			
			child = CommandManager.getChild(tData, "operation");
			// As in GroupData, a missing operation ends parsing early and a missing opNum throws.
			if (child == null) return;
			operation = CommandManager.Operation.values()[Integer.parseInt(child.getFirstChild().getNodeValue())];
			
			child = CommandManager.getChild(tData, "opNum");
			if (child == null) throw (new Exception("No opNum"));
			opNum = Integer.parseInt(child.getFirstChild().getNodeValue());
			
			child = CommandManager.getChild(tData, "name");
			if (child != null)
			{
				name = CommandManager.getComplexValue(child);
			}
			
			child = CommandManager.getChild(tData, "section");
			if (child != null)
			{
				// The section value is narrowed to a byte. Values other than 1 to 4 later make
				// getTableName return null.
				section = (byte) Integer.parseInt(child.getFirstChild().getNodeValue());
			}
			
			child = CommandManager.getChild(tData, "isDate");
			if (child != null)
			{
				isDate = (Integer.parseInt(child.getFirstChild().getNodeValue()) == 1);
			}
			else
			{
				isDate = false;
			}
		}
		
		/**
		 * Maps the section code to the simple class name used as the table name. Unknown codes
		 * give null, which createType reports as -1.
		 */
		public String getTableName()
		{
			String table;
			
			switch (section)
			{
				case SECTION_PHONE:
					table = PhoneType.class.getSimpleName();
					break;
				case SECTION_INTERNET:
					table = InternetType.class.getSimpleName();
					break;
				case SECTION_ADDRESS:
					table = AddressType.class.getSimpleName();
					break;
				case SECTION_ADDITIONAL:
					table = AdditionalType.class.getSimpleName();
					break;
				default:
					table = null;
			}
			
			return table;
		}
	}
	
	/**
	 * A contact operation parsed from XML into the container's contact, field lists, attachment
	 * ids and tags.
	 */
	public static class ContactData extends ContactContainer
	{
		public Long globalId;
		public CommandManager.Operation operation;
		public int opNum;
		/**
		 * 0 by default. It becomes -1 when any field refers to a type found in neither map, and
		 * createContact and updateContact return it as their result.
		 */
		public int status;
		public ArrayList<Long> attachmentIds;
		public ArrayList<String> tags;

		/**
		 * Each pair of maps is looked up with the "Local" map first, then the other one, keyed by
		 * the numeric type id taken from the XML.
		 */
		public ContactData(Node cData, LongSparseArray<PhoneType> phoneNumberTypes,
				LongSparseArray<PhoneType> phoneNumberTypesLocal,
				LongSparseArray<InternetType> internetFieldTypes,
				LongSparseArray<InternetType> internetFieldTypesLocal,
				LongSparseArray<AddressType> addressTypes,
				LongSparseArray<AddressType> addressTypesLocal,
				LongSparseArray<AdditionalType> additionalFieldTypes,
				LongSparseArray<AdditionalType> additionalFieldTypesLocal) throws Exception
		{
			status = 0;
			globalId = null;
			attachmentIds = new ArrayList<Long>();
			tags = new ArrayList<String>();
			
			String firstName;
			String lastName;
			String middleName;
			String nickName;
			String company;
			byte[] thumbnail;
			String pictureUri;
			String notes;
			
			Node child = CommandManager.getChild(cData, "id");
			if (child != null)
			{
				globalId = Long.parseLong(child.getFirstChild().getNodeValue());
			}
			
			child = CommandManager.getChild(cData, "operation");
			// Without an operation element, only the id is parsed, and the container stays
			// uninitialised.
			if (child == null) return;
			operation = CommandManager.Operation.values()[Integer.parseInt(child.getFirstChild().getNodeValue())];
			
			child = CommandManager.getChild(cData, "opNum");
			if (child == null) throw (new Exception("No opNum"));
			opNum = Integer.parseInt(child.getFirstChild().getNodeValue());
			
			firstName = null;
			lastName = null;
			middleName = null;
			nickName = null;
			company = null;
			thumbnail = null;
			pictureUri = null;
			notes = null;

			child = CommandManager.getChild(cData, "firstName");
			if (child != null)
			{
				firstName = CommandManager.getComplexValue(child);
			}
			
			child = CommandManager.getChild(cData, "lastName");
			if (child != null)
			{
				lastName = CommandManager.getComplexValue(child);
			}
			
			child = CommandManager.getChild(cData, "middleName");
			if (child != null)
			{
				middleName = CommandManager.getComplexValue(child);
			}
			
			child = CommandManager.getChild(cData, "nickName");
			if (child != null)
			{
				nickName = CommandManager.getComplexValue(child);
			}
			
			child = CommandManager.getChild(cData, "company");
			if (child != null)
			{
				company = CommandManager.getComplexValue(child);
			}
			
			child = CommandManager.getChild(cData, "thumbnail");
			if (child != null)
			{
				// The thumbnail arrives Base64-encoded and is decoded to raw bytes here.
				// createContact and updateContact later write it to a picture file.
				thumbnail = Base64.decode(child.getFirstChild().getNodeValue(), Base64.DEFAULT);
			}

			if (CommandManager.getChild(cData, "notes") != null)
			{
				String childValue = CommandManager.getChildValue(cData, "notes");
				if (!TextUtils.isEmpty(childValue) && !TextUtils.isEmpty(childValue.trim()))
				{
					notes = childValue.trim().replace("\r", "").replace("\n", "<br/>");
				}
			}
			
			// The container must be initialised before the add* calls below, which fill its field
			// lists.
			init(new Contact(null, globalId, firstName, lastName, middleName, company, thumbnail, pictureUri,
					notes, null, 0, false, 0, 0,
					null, nickName, null, null, null, false, null), null, null, null, null, null);
			
			Node phones = CommandManager.getChild(cData, "phones");
			if (phones != null)
			{
				String typeString;
				String valueString;
				PhoneType type;
				child = phones.getFirstChild();
				
				while (child != null)
				{
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						typeString = CommandManager.getChildValue(child, "type");

						// A few fixed marker strings are replaced by numeric type ids before the
						// lookup. Any other value must already be a number, or Long.parseLong
						// throws and the whole contact fails to parse.
						if (typeString.equals("_$!<Mobile>!$_"))
						{
							typeString = "1";
						}
						else if (typeString.equals("_$!<Work>!$_"))
						{
							typeString = "2";
						}
						else if (typeString.equals("_$!<Home>!$_"))
						{
							typeString = "3";
						}
						else if (typeString.equals("_$!<Other>!$_"))
						{
							typeString = "13";
						}
						
						type = phoneNumberTypesLocal.get(Long.parseLong(typeString));
						if (type == null)
						{
							type = phoneNumberTypes.get(Long.parseLong(typeString));
							if (type == null)
							{
								// An entry whose type is found in neither map is dropped, and the
								// status is marked -1. Parsing then continues with the next
								// sibling.
								status = -1;
								child = child.getNextSibling();
								continue;
							}
						}
						
						valueString = CommandManager.getChildValue(child, "value");
						addPhoneNumber(new PhoneNumber(null, 0, type.getId(), valueString));
					}
					child = child.getNextSibling();
				}
			}

			Node internetFields = CommandManager.getChild(cData, "internetFields");
			if (internetFields != null)
			{
				InternetType type;
				String valueString;
				child = internetFields.getFirstChild();
				
				while (child != null)
				{
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						// The type value is read and parsed twice: once for each map.
						type = internetFieldTypesLocal.get(Long.parseLong(CommandManager.getChildValue(child, "type")));
						if (type == null)
						{
							type = internetFieldTypes.get(Long.parseLong(CommandManager.getChildValue(child, "type")));
							if (type == null)
							{
								status = -1;
								child = child.getNextSibling();
								continue;
							}
						}
						
						valueString = CommandManager.getChildValue(child, "value");

						addInternetField(new InternetField(null, 0, type.getId(), valueString));
					}
					child = child.getNextSibling();
				}
			}

			Node addresses = CommandManager.getChild(cData, "addresses");
			if (addresses != null)
			{
				String stringType;
				AddressType type;
				String street, city, state, zip, country;
				child = addresses.getFirstChild();
				
				while (child != null)
				{
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						stringType = CommandManager.getChildValue(child, "type");

						// Addresses map the same marker strings to different numbers than phones
						// do. Mobile and Home are swapped here.
						if (stringType.equals("_$!<Mobile>!$_"))
						{
							stringType = "3";
						}
						else if (stringType.equals("_$!<Work>!$_"))
						{
							stringType = "2";
						}
						else if (stringType.equals("_$!<Home>!$_"))
						{
							stringType = "1";
						}
						else if (stringType.equals("_$!<Other>!$_"))
						{
							stringType = "13";
						}
						
						type = addressTypesLocal.get(Long.parseLong(stringType));
						if (type == null)
						{
							type = addressTypes.get(Long.parseLong(stringType));
							if (type == null)
							{
								status = -1;
								child = child.getNextSibling();
								continue;
							}
						}
						
						street = CommandManager.getChildValue(child, "street");
						city = CommandManager.getChildValue(child, "city");
						state = CommandManager.getChildValue(child, "state");
						zip = CommandManager.getChildValue(child, "zip");
						country = CommandManager.getChildValue(child, "country");

						addAddress(new Address(null, 0, type.getId(), street, city, state, zip, country));
					}
					child = child.getNextSibling();
				}
			}
			
			Node additionalFields = CommandManager.getChild(cData, "additionalFields");
			if (additionalFields != null)
			{
				AdditionalType type;
				String valueString;
				child = additionalFields.getFirstChild();
				
				while (child != null)
				{
					if (child.getNodeType() == Node.ELEMENT_NODE)
					{
						type = additionalFieldTypesLocal.get(Long.parseLong(CommandManager.getChildValue(child, "type")));
						if (type == null)
						{
							type = additionalFieldTypes.get(Long.parseLong(CommandManager.getChildValue(child, "type")));
							if (type == null)
							{
								status = -1;
								child = child.getNextSibling();
								continue;
							}
						}

						valueString = CommandManager.getChildValue(child, "value");

						// A positive parent id marks an additional type that belongs to an address
						// type.
						if (type.getParentId() > 0)
						{
							// Address-bound field: attach it to the first address of the parent address type
							AddressType aType = null;
							// The parent is searched for only in addressTypes, not in
							// addressTypesLocal. A value whose parent type is not found, or whose
							// contact has no address of that type, is dropped without changing the
							// status.
							for (int i = 0; i < addressTypes.size(); i++)
							{
								if (addressTypes.valueAt(i).getId() == type.getParentId())
								{
									aType = addressTypes.valueAt(i);
									break;
								}
							}

							if (aType != null)
							{
								for (Address address : getAddresses())
								{
									if (address.getTypeId() == aType.getId())
									{
										address.getAdditionalAddressFieldList().add(new AdditionalAddressField(null, 0L, type.getId(), valueString, 0L));
										break;
									}
								}
							}
						}
						else
						{
							addAdditionalField(new AdditionalField(null, 0, type.getId(), valueString));
						}
					}
					child = child.getNextSibling();
				}
			}
			
			Node attachmenRefsNode = CommandManager.getChild(cData, "attachmentIDs");
			if (attachmenRefsNode != null)
			{
				String attString = CommandManager.getComplexValue(attachmenRefsNode);

				// Attachment global ids come comma-separated. Empty entries are skipped, and a
				// non-numeric entry throws.
				if (!attString.isEmpty())
				{
					for (String attachmentId : attString.split(","))
					{
						if (attachmentId.length() > 0)
						{
							attachmentIds.add(Long.parseLong(attachmentId));
						}
					}
				}
			}

			Node tagsNode = CommandManager.getChild(cData, "tags");
			if (tagsNode != null)
			{
				String gTags = CommandManager.getComplexValue(tagsNode);

				if (!gTags.isEmpty())
				{
					// Spaces are treated as separators too. For example, "work, vip  home" gives
					// the tags work, vip and home.
					gTags = gTags.replace(" ", ",");
					for (String tag : gTags.split(","))
					{
						if (tag.trim().length() > 0)
						{
							tags.add(tag.trim());
						}
					}
				}
			}
		}
	}
}
