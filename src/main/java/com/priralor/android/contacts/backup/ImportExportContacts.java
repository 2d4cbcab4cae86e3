/*
 * Writes contacts with their user-defined field types, groups, tags and, optionally, attachments
 * to a JSON file that may be encrypted with SimpleCrypto, and restores them from such a file. The
 * constructor takes its repositories from the two database helper singletons and binds the contact
 * repository to the first account of the app's account type. Import stores the address,
 * additional, internet and phone types and the groups first, recording for each a map from the ID
 * in the file to the locally stored ID. Each contact then has its field type IDs and group IDs
 * rewritten through those maps before it is stored, followed by its tags, attachments and photo
 * rename.
 */
package com.priralor.android.contacts.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.backup.jsonadapters.AdditionalTypeJsonAdapter;
import com.priralor.android.contacts.backup.jsonadapters.AddressTypeJsonAdapter;
import com.priralor.android.contacts.backup.jsonadapters.ContactContainerJsonAdapter;
import com.priralor.android.contacts.backup.jsonadapters.GroupJsonAdapter;
import com.priralor.android.contacts.backup.jsonadapters.InternetTypeJsonAdapter;
import com.priralor.android.contacts.backup.jsonadapters.PhoneTypeJsonAdapter;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRootRepository;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.database.repository.FieldTypeRepository;
import com.priralor.android.contacts.database.repository.GroupRepository;
import com.priralor.android.contacts.managers.PictureFileManager;
import com.priralor.android.contacts.models.AdditionalAddressField;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.priralor.android.contacts.models.types.AddressType;
import com.priralor.android.contacts.models.types.InternetType;
import com.priralor.android.contacts.models.types.PhoneType;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup/Restore of contacts, their field types, groups, tags and attachments as JSON.
 */
public class ImportExportContacts {
	/**
	 * Written to every export as contactData.version; import does not read it.
	 */
	private static final int VERSION = 1;
	/**
	 * Controls only export; import restores attachments whenever the file contains them.
	 */
	private boolean exportAttachments = false;

	public static final String SECTION_INTERNET = "internet";
	public static final String SECTION_ADDRESS = "address";
	public static final String SECTION_PHONE = "phone";
	public static final String SECTION_ADDITIONAL = "additional";


	private DBContactsHelper dbContactsHelper;
	private FieldTypeRepository<AdditionalType> additionalTypeRepository;
	private FieldTypeRepository<AddressType> addressTypeRepository;
	private FieldTypeRepository<InternetType> internetTypeRepository;
	private FieldTypeRepository<PhoneType> phoneTypeRepository;
	private ContactRootRepository contactRootRepository;
	private TagRepository mTagRepository;
	private GroupRepository groupRepository;
	private AttachmentRepository<Attachment> mAttachmentRepository;
	private SQLiteBaseObjectRepository<AttachmentRef> mAttachmentRefRepository;
	private DBEpimHelper dbEpimHelper;

	private Context context;
	
	public ImportExportContacts(Context context) {
		this(context, false);
	}

	/**
	 * The application context is kept so it can outlive the caller for the photo rename during
	 * import.
	 */
	public ImportExportContacts(Context context, boolean exportAttachments) {
		this.context = context.getApplicationContext();
		dbContactsHelper = DBContactsHelper.getInstance(context);
		additionalTypeRepository = dbContactsHelper.getAdditionalTypeRepository();
		addressTypeRepository = dbContactsHelper.getAddressTypeRepository();
		internetTypeRepository = dbContactsHelper.getInternetTypeRepository();
		phoneTypeRepository = dbContactsHelper.getPhoneTypeRepository();
		contactRootRepository = dbContactsHelper.getEPIMAccountRepository();

		dbEpimHelper = DBEpimHelper.getInstance(context);
		mAttachmentRepository = dbEpimHelper.getAttachmentRepository();
		mAttachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
		mTagRepository = dbEpimHelper.getTagRepository();
		this.exportAttachments = exportAttachments;

		// AccountManager may throw SecurityException without permission; the error is printed and
		// construction continues.
		try {
			AccountManager accountManager = AccountManager.get(context) ;
			Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type_epim)) ;
			// Only the first matching account is used; with none, or after an exception,
			// setAccount is not called.
			if (accounts.length > 0) {
				((EPIMAccountRepository) contactRootRepository).setAccount(accounts[0]);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		groupRepository = dbContactsHelper.getGroupRepository();
	}

	/**
	 * Root object of the JSON file, which Moshi maps by field name. The std counts give how many
	 * built-in types exist per section: on import, field type IDs up to these counts are kept and
	 * larger ones are remapped.
	 */
	private static class ContactData {
		public int version;
		public List<AdditionalType> additionalTypes = new ArrayList<>(0);
		public List<AddressType> addressTypes = new ArrayList<>(0);
		public List<InternetType> internetTypes = new ArrayList<>(0);
		public List<PhoneType> phoneTypes = new ArrayList<>(0);
		public List<Group> groups = new ArrayList<>(0);
		public List<ContactContainer> contacts = new ArrayList<>(0);
		public int stdAdditionalTypesCount = 7;
		public int stdAddressTypesCount = 3;
		public int stdInternetTypesCount = 20;
		public int stdPhoneTypesCount = 15;


		/**
		 * Lets Moshi create the object so that the field initialisers apply, and keys missing from
		 * the file keep these defaults.
		 */
		public ContactData() {

		}
	}

	/**
	 * Reads line by line and appends "\n" after each line, so every line ending becomes "\n" and a
	 * trailing newline is always added; closing the reader also closes the stream.
	 */
	private String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	}

	/**
	 * Exports only user-defined types, with additional types including their child ones, plus all
	 * groups and all contacts. Each container gets its tags, and optionally its attachments,
	 * before serialization.
	 */
	public void exportToJson(File outFile, String cryptoPass) throws IOException {
		JsonAdapter<ContactData> jsonAdapter = new Moshi.Builder()
				.add(new AdditionalTypeJsonAdapter())
				.add(new AddressTypeJsonAdapter())
				.add(new GroupJsonAdapter())
				.add(new InternetTypeJsonAdapter())
				.add(new PhoneTypeJsonAdapter())
				.add(new ContactContainerJsonAdapter())
				.add(new AttachmentJsonAdapter())
				.build().adapter(ContactData.class);

	    ContactData contactData = new ContactData();
	    contactData.version = VERSION;
	    contactData.additionalTypes = additionalTypeRepository.getUserTypeWithChild();
	    contactData.addressTypes = addressTypeRepository.getUserType();
	    contactData.internetTypes = internetTypeRepository.getUserType();
		contactData.phoneTypes = phoneTypeRepository.getUserType();
		contactData.groups = groupRepository.get();
	    contactData.contacts = contactRootRepository.get();

	    for (ContactContainer container : contactData.contacts) {
			// The same object type constant 3 is used on import for tag refs, so the two sides
			// must agree.
			container.setTagList(mTagRepository.getTagByRefObjectId(container.getId(), 3));

			if (exportAttachments) {
				// Attachment refs are keyed by the contact's global ID; the attachments are then
				// loaded in one call by their IDs. A contact without refs gets no attachment list
				// set.
				List<AttachmentRef> attachmentRefList = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(container.getGlobalId()));

				if (attachmentRefList.size() > 0) {
					ArrayList<Long> attachmentIdList = new ArrayList<>();
					for (AttachmentRef attachmentRef : attachmentRefList) {
						attachmentIdList.add(attachmentRef.getAttachmentId());
					}
					container.setAttachment(mAttachmentRepository.get(attachmentIdList));
				}
			}
		}


	    
		String json = jsonAdapter.toJson(contactData);
		// With a null or empty password the plain JSON is written; otherwise the whole text is
		// replaced by the encrypted form.
		if (!TextUtils.isEmpty(cryptoPass)) {
			json = SimpleCrypto.encrypt(cryptoPass, json);
		}

		// FileWriter overwrites the file using the platform default charset; finally closes it
		// even when append fails, and the IOException propagates.
		FileWriter fw = new FileWriter(outFile);
		try {
			fw.append(json);
			fw.flush();
		} finally {
			fw.close();
		}
	}

	/**
	 * Returns -1 when reading, decrypting, parsing or any type or group step throws, and 0
	 * otherwise. A failure on a single contact is only printed, so 0 does not mean every contact
	 * was stored. Address types are imported before additional types because an additional type
	 * may have an address type as parent, and groups are imported before contacts because contact
	 * group IDs are remapped through groupTypeSynchronous.
	 */
	public int importFromJson(File inFile, String cryptoPass, File contactPhotoDir, File attachmentDir) {
		try {
	    	FileInputStream fis = new FileInputStream(inFile);
	    	String json = convertStreamToString(fis);
	    	fis.close();

	    	if (!TextUtils.isEmpty(cryptoPass)) {
				json = SimpleCrypto.decrypt(cryptoPass, json);
			}

			JsonAdapter<ContactData> jsonAdapter = new Moshi.Builder()
					.add(new AdditionalTypeJsonAdapter())
					.add(new AddressTypeJsonAdapter())
					.add(new GroupJsonAdapter())
					.add(new InternetTypeJsonAdapter())
					.add(new PhoneTypeJsonAdapter())
					.add(new ContactContainerJsonAdapter())
					.add(new AttachmentJsonAdapter())
					.build().adapter(ContactData.class);

	    	// fromJson returns null for a JSON null literal; the later field access then throws
	    	// and the outer catch returns -1.
	    	ContactData contactData = jsonAdapter.fromJson(json);

			// Each map takes an ID from the file to the ID of the stored row. For example, a phone
			// type saved as 21 and stored as 34 makes every phone number with type 21 point to 34.
			LongSparseArray<Long> additionalTypeSynchronous = new LongSparseArray<>();
			LongSparseArray<Long> addressTypeSynchronous = new LongSparseArray<>();
			LongSparseArray<Long> internetTypeSynchronous = new LongSparseArray<>();
			LongSparseArray<Long> phoneTypeSynchronous = new LongSparseArray<>();
			LongSparseArray<Long> groupTypeSynchronous = new LongSparseArray<>();

			// import address types
			if (contactData.addressTypes != null) {
				for (AddressType addressType : contactData.addressTypes) {
					// The file's ID is captured first because resolveGlobalId may change it; if
					// resolution throws, the file's ID is dropped before put.
					Long oldId = addressType.getId();

					try {
						addressType.resolveGlobalId(dbContactsHelper);
					} catch (Exception ignored) {
						addressType.setId(null);
					}

					addressTypeRepository.put(addressType);
					addressTypeSynchronous.put(oldId, addressType.getId());
				}
			}

			// import additional types
			if (contactData.additionalTypes != null) {
				for (AdditionalType additionalType : contactData.additionalTypes) {
					Long oldId = additionalType.getId();

					try {
						additionalType.resolveGlobalId(dbContactsHelper);
					} catch (Exception ignored) {
						additionalType.setId(null);
					}

					// Only parents in the address section are remapped; the default argument keeps
					// the old parent ID when the address map has no entry for it.
					if (additionalType.getParentId() > 0){
						if (additionalType.getParentSection() == AdditionalType.SECTION_ADDRESS) { // parent is an address type
							additionalType.setParentId(addressTypeSynchronous.get(additionalType.getParentId(), additionalType.getParentId()));
						}
					}

					// Types whose global ID is in this fixed set are always stored hidden,
					// whatever the file says.
					if (additionalType.getGlobalId() == 4L || additionalType.getGlobalId() == 5L) {
						additionalType.setHidden(true);
					}

					additionalTypeRepository.put(additionalType);
					additionalTypeSynchronous.put(oldId, additionalType.getId());
				}
			}

			// import internet types

			if (contactData.internetTypes != null) {
				for (InternetType internetType : contactData.internetTypes) {
					Long oldId = internetType.getId();

					try {
						internetType.resolveGlobalId(dbContactsHelper);
					} catch (Exception ignored) {
						internetType.setId(null);
					}

					// Same rule as for additional types, with this section's fixed set of global
					// IDs.
					if (internetType.getGlobalId() == 5L || internetType.getGlobalId() == 9L
							|| internetType.getGlobalId() == 11L || internetType.getGlobalId() == 12L
							|| internetType.getGlobalId() == 13L || internetType.getGlobalId() == 14L) {
						internetType.setHidden(true);
					}

					internetTypeRepository.put(internetType);
					internetTypeSynchronous.put(oldId, internetType.getId());
				}
			}

			// import phone types
			if (contactData.phoneTypes != null) {
				for (PhoneType phoneType : contactData.phoneTypes) {
					Long oldId = phoneType.getId();

					try {
						phoneType.resolveGlobalId(dbContactsHelper);
					} catch (Exception ignored) {
						phoneType.setId(null);
					}

					// Same rule as for additional types, with this section's fixed set of global
					// IDs.
					if (phoneType.getGlobalId() == 6L || phoneType.getGlobalId() == 11L
							|| phoneType.getGlobalId() == 12L || phoneType.getGlobalId() == 14L) {
						phoneType.setHidden(true);
					}

					phoneTypeRepository.put(phoneType);
					phoneTypeSynchronous.put(oldId, phoneType.getId());
				}
			}

			// import groups
			if (contactData.groups != null) {

				// Receives the same old-to-new pairs as groupTypeSynchronous and is used to look
				// up new parent IDs in the second pass.
				LongSparseArray<Long> localIdToGlobalIdGroups = new LongSparseArray<>();

				for (Group group : contactData.groups) {
					Long oldId = group.getId();

					try {
						group.resolveGlobalId(dbContactsHelper);
					} catch (Exception ignored) {
						group.setId(null);
					}

					// A group whose ID survived resolution is updated in place, and one whose ID
					// was cleared is put.
					if(group.getId() != null) {
						groupRepository.update(group);
					}else {
						groupRepository.put(group);
					}

					String info = "parent ID: " + group.getParentID();
					info = "old: " + oldId + " new: " + group.getId();

					localIdToGlobalIdGroups.put(oldId, group.getId());

					groupTypeSynchronous.put(oldId, group.getId());
				}

				// correct parent Id group and save in repository
				for (Group group : contactData.groups) {
					if (group.getParentID() > 0){
						Object newIdObj = localIdToGlobalIdGroups.get(group.getParentID());
						Long newId = Long.parseLong(newIdObj.toString());
						String info = "old parent ID: " + group.getParentID() + " new parent ID: " + newId;

						// Both maps hold the same pairs, so this yields newId.
						group.setParentID(groupTypeSynchronous.get(group.getParentID(), newId));
						groupRepository.update(group);
					}
				}
			}

			if (contactData.contacts != null) {
				for (ContactContainer contactContainer : contactData.contacts) {
					// A per-contact catch prints the error, and the loop continues with the next
					// contact.
					try {
						// update additional field types
						if (contactContainer.getAdditionalFields() != null) {
							for (AdditionalField additionalFields : contactContainer.getAdditionalFields()) {
								// Example: with stdAdditionalTypesCount 7, type 3 is kept while
								// type 9 is replaced by its mapped ID; get returns null for an ID
								// that is not in the map.
								if (additionalFields.getTypeId() > contactData.stdAdditionalTypesCount) {
									additionalFields.setType(additionalTypeSynchronous.get(additionalFields.getTypeId()));
								}
							}
						}

						if (contactContainer.getAddresses() != null) {
							// update address field types
							for (Address address : contactContainer.getAddresses()) {
								if (address.getTypeId() > contactData.stdAddressTypesCount) {
									address.setType(addressTypeSynchronous.get(address.getTypeId()));
								}

								// update additional address field types
								for (AdditionalAddressField field : address.getAdditionalAddressFieldList()) {
									// Unlike the other fields, every additional address field is
									// remapped with no standard-count check.
									field.setType(additionalTypeSynchronous.get(field.getTypeId()));
								}
							}
						}


						if (contactContainer.getInternetFields() != null) {
							// update internet field types
							for (InternetField internetField : contactContainer.getInternetFields()) {
								if (internetField.getTypeId() > contactData.stdInternetTypesCount) {
									internetField.setType(internetTypeSynchronous.get(internetField.getTypeId()));
								}
							}
						}

						if (contactContainer.getPhoneNumbers() != null) {
							// update phone field types
							for (PhoneNumber phoneNumber : contactContainer.getPhoneNumbers()) {
								if (phoneNumber.getTypeId() > contactData.stdPhoneTypesCount) {
									phoneNumber.setType(phoneTypeSynchronous.get(phoneNumber.getTypeId()));
								}
							}
						}

						if (contactContainer.getGroupsID() != null) {
							// update contacts groups
							ArrayList<Long> groupIds = new ArrayList<>(contactContainer.getGroupsID().size());
							for (Long l : contactContainer.getGroupsID()) {
								groupIds.add(groupTypeSynchronous.get(l));
							}
							contactContainer.setGroupsID(groupIds);
						}

						try {
							// The contact's own ID is resolved only after its fields are remapped
							// and just before it is stored.
							contactContainer.contact.resolveGlobalId(dbContactsHelper);
						} catch (Exception ignored) {
							contactContainer.contact.setId(null);
						}

						if (!TextUtils.isEmpty(contactContainer.contact.getFullSizePicturePath())) {
							// Only the file name is kept and placed in contactPhotoDir; for
							// example, a stored path ending in p.jpg becomes
							// contactPhotoDir/p.jpg.
							File pictureFullSize = new File(contactPhotoDir, new File(contactContainer.contact.getFullSizePicturePath()).getName());
							contactContainer.contact.setFullSizePictureUri(pictureFullSize.getAbsolutePath());
						}

						contactRootRepository.put(contactContainer); // put contactContainer into database

						// Runs after put because each ref needs the contact's ID. Tags are matched
						// to existing ones by value, and a new tag is stored first so its ID and
						// global ID exist for the ref.
						if (contactContainer.getTagList() != null) {
							List<TagRef> updateTagRefList = new ArrayList<>();
							for (Tag tag : contactContainer.getTagList()) {
								Tag tagFromDB = mTagRepository.getFirst(new TagByValue(tag.getValue()));

								if (tagFromDB == null) {
									mTagRepository.put(tag);

									updateTagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), contactContainer.getId(), contactContainer.getGlobalId(), 3));
								} else {
									updateTagRefList.add(new TagRef(null, tagFromDB.getId(), tagFromDB.getGlobalId(), contactContainer.getId(), contactContainer.getGlobalId(), 3));
								}
							}

							mTagRepository.updateObjectRef(contactContainer, 3, updateTagRefList);
						}

						if (contactContainer.getAttachment() != null) {
							// The existing refs are loaded once; a ref is added only when none of
							// them already links the attachment, so importing the same file again
							// adds no duplicate refs.
							List<AttachmentRef> presentRefs = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(contactContainer.getGlobalId()));
							for (Attachment attachment : contactContainer.getAttachment()) {
								try {
									attachment.resolveGlobalId(dbEpimHelper);
								} catch (Exception ignored) {
									attachment.setId(null);
								}

								// As with photos, only the file name is kept and placed in
								// attachmentDir.
								File attachmentFile = new File(attachmentDir, new File(attachment.getFilePath()).getName());
								attachment.setFilePath(attachmentFile.getAbsolutePath());
								mAttachmentRepository.put(attachment);

								if (!AttachmentRef.links(presentRefs, attachment.getId()))
									mAttachmentRefRepository.put(new AttachmentRef(null, attachment.getId(), attachment.getGlobalId(), contactContainer.getGlobalId()));
							}
						}

						// The new file name uses the contact's ID, so the rename must run after
						// put.
						if (!TextUtils.isEmpty(contactContainer.contact.getFullSizePicturePath())) {
							// rename the picture file after the contact's id and store its new uri
							Uri uri = PictureFileManager.renamePictureFile(context, contactContainer.contact.getFullSizePicturePath(), "contact_photo_" + contactContainer.contact.getId());

							contactRootRepository.getContactRepository().updatePhotoUri(contactContainer.getId(), uri);
						}
					} catch (Exception e) {
						String message = "mini Error: " + e.getMessage();
						e.printStackTrace();
					}
				}
			}
    	}catch(Exception e) {
    		String message = "Error: " + e.getMessage();
    		e.printStackTrace();
    		return -1;
    	}
        
        return 0;
	}
}
