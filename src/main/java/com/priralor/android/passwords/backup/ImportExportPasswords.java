package com.priralor.android.passwords.backup;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.repository.FieldTypeRepository;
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
import com.priralor.android.passwords.backup.jsonadapters.AdditionalFieldJsonAdapter;
import com.priralor.android.passwords.backup.jsonadapters.AdditionalTypeJsonAdapter;
import com.priralor.android.passwords.backup.jsonadapters.GroupJsonAdapter;
import com.priralor.android.passwords.backup.jsonadapters.PasswordJsonAdapter;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.database.repository.GroupRepository;
import com.priralor.android.passwords.database.repository.PasswordRootRepository;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.AdditionalFieldType;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.PasswordContainer;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * VERSION 3 marks backups whose hash is encrypted with the SC scheme. Import picks the decryption
 * by comparing version with 3.
 */
public class ImportExportPasswords {
    private static final int VERSION = 3;

    private DBPassHelper dbPassHelper;
    private DBEpimHelper epimHelper;

    private AttachmentRepository<Attachment> mAttachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> mAttachmentRefRepository;
    private TagRepository mTagRepository;

    private PasswordRootRepository passwordRepository;
    private GroupRepository groupRepository;
    private FieldTypeRepository<AdditionalFieldType> additionalTypeRepository;
    private Context context;
    private MasterPasswordManager passwordManager;
    private boolean exportAttachments;

    public ImportExportPasswords(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        this(context, false);
    }

    /**
     * backup decides whether attachments are looked up and written with each password.
     */
    public ImportExportPasswords(Context context, boolean backup) throws GeneralSecurityException, UnsupportedEncodingException {
        this.context = context.getApplicationContext();

        dbPassHelper = DBPassHelper.getInstance(context);

        passwordRepository = dbPassHelper.getPasswordRootRepository();
        groupRepository = dbPassHelper.getGroupRepository();
        additionalTypeRepository = dbPassHelper.getAdditionalTypeRepository();

        epimHelper = DBEpimHelper.getInstance(context);

        mAttachmentRepository = epimHelper.getAttachmentRepository();
        mAttachmentRefRepository = epimHelper.getAttachmentRefRepository();

        mTagRepository = epimHelper.getTagRepository();

        exportAttachments = backup;

        // passwordManager may stay null. Exporting passwords then throws "Check master password",
        // and import tries to create it once a master password is stored.
        try{
            passwordManager = MasterPasswordManager.getInstance(context);
        }
        catch(RuntimeException e){
            // master password is not available; passwordManager stays null
        }
    }

    /**
     * readLine drops the original line ends and adds "\n" after every line, so output always ends
     * with a newline. Bytes are read in the platform default charset.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Exports all passwords, groups and user additional types to a backup file.
     * If exportAttachments is true, the exported password objects are linked with their attachments.
     *
     * @param file - file for backup file creation.
     * @param pass - password for backup file encryption (can be empty).
     */
    public void exportToJson(File file, String pass) throws IOException {
        List<PasswordContainer> passwords = passwordRepository.get();
        List<Group> groups = groupRepository.get();
        List<AdditionalFieldType> userTypes = additionalTypeRepository.getUserType();

        exportToJson(file, pass, passwords, groups, userTypes);
    }

    /**
     * Writes the given passwords, groups and additional types to a backup file.
     * If exportAttachments is true, the exported password objects are linked with their attachments.
     *
     * @param file - file for backup file creation.
     * @param pass - password for backup file encryption (can be empty).
     * @param passwords - list of exported password objects
     * @param groups - list of exported group objects
     * @param userTypes - list of exported additional type objects
     */
    public void exportToJson(File file, String pass, List<PasswordContainer> passwords, List<Group> groups, List<AdditionalFieldType> userTypes) throws IOException {
        exportToJson(file, pass, passwords, groups, userTypes, true);
    }

    /**
     * Writes the given passwords, groups and additional types to a backup file.
     * If exportAttachments is true, the exported password objects are linked with their attachments.
     *
     * @param file - file for backup file creation.
     * @param pass - password for backup file encryption (can be empty).
     * @param passwords - list of exported password objects
     * @param groups - list of exported group objects
     * @param userTypes - list of exported additional type objects
     * @param exportEncPass - whether password entries are exported encrypted; if false they are decrypted first
     */
    public void exportToJson(File file, String pass, List<PasswordContainer> passwords,
                             List<Group> groups, List<AdditionalFieldType> userTypes, boolean exportEncPass) throws IOException {
        JsonAdapter<PasswordData> adapter = new Moshi.Builder()
                .add(new AdditionalFieldJsonAdapter())
                .add(new AdditionalTypeJsonAdapter())
                .add(new GroupJsonAdapter())
                .add(new PasswordJsonAdapter())
                .add(new AttachmentJsonAdapter())
                .build().adapter(PasswordData.class);

        int version = VERSION;
        PasswordData passwordData = new PasswordData();

        passwordData.version = version;
        passwordData.additionalTypes = userTypes;
        passwordData.groups = groups;
        passwordData.passwords = passwords;

        // The stored master password is decrypted and re-encrypted with the SC scheme so that
        // version 3 imports can read it. With no master password set, hash is null.
        String encryptedMasterPassword = PassPreferenceFragment.getEncryptedMasterPassword(context);
        try {
            if (encryptedMasterPassword != null) {
                String decryptedMasterPassword = passwordManager.decryptPassword(encryptedMasterPassword);
                passwordData.hash = passwordManager.encryptPasswordSC(decryptedMasterPassword);
            } else {
                passwordData.hash = encryptedMasterPassword;
            }
        }
        catch(GeneralSecurityException e) {
            throw new RuntimeException(e.getMessage());
        }


        for (PasswordContainer password : passwords) {

            // Tags are loaded onto each container so they are serialized with it.
            password.setTagList(mTagRepository.getTagByRefObjectId(password.password.getId(), TagRef.PASSWORDS));

            if (exportAttachments) {
                List<AttachmentRef> refs = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(password.password.getGlobalId()));
                List<Long> attachmentIds;

                // With no attachment refs, the container's attachment list is left untouched.
                if (refs.size() > 0) {
                    attachmentIds = new ArrayList<>();
                    for (AttachmentRef ref : refs) {
                        attachmentIds.add(ref.getAttachmentId());
                    }

                    password.setAttachmentList(mAttachmentRepository.get(attachmentIds));
                }
            }
        }

        if (passwordData.passwords.size() > 0) {
            if (passwordManager == null) {
                throw new RuntimeException("Check master password");
            }

            // Refreshed before decrypting. After one IllegalArgumentException the entry is retried
            // once after another refresh, and a second failure propagates.
            passwordManager.updatePassword();

            // Decryption acts on the entries of the given containers; nothing is copied first.
            if (!exportEncPass) {
                Iterator<PasswordContainer> iterator = passwordData.passwords.iterator();
                while (iterator.hasNext()) {
                    PasswordContainer password = iterator.next();
                    try {
                        passwordManager.decryptPasswordEntry(password.password);
                    } catch (IllegalArgumentException e) {
                        // retry after refreshing the master password
                        passwordManager.updatePassword();
                        passwordManager.decryptPasswordEntry(password.password);
                    }
                }
            }
        }

        // Opening the writer truncates or creates the file before any JSON is produced.
        FileWriter fileWriter = new FileWriter(file);
        String value = adapter.toJson(passwordData);

        // Encrypt object if pass is not empty
        if (!TextUtils.isEmpty(pass)) {
            value = SimpleCrypto.encrypt(pass, value);
        }

        fileWriter.append(value);
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * GetFromJson reads PasswordData from a backup file
     *
     * @param file - file with a backup information.
     * @param pass - password for backup file encryption.
     */
    public PasswordData getFromJson(File file, String pass) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        String jsonString = convertStreamToString(inputStream);

        inputStream.close();

        // Decrypt if pass is not empty
        if (!TextUtils.isEmpty(pass)) {
            jsonString = SimpleCrypto.decrypt(pass, jsonString);
        }

        // Decryption with a wrong pass is detected only by the missing "passwords" key. The same
        // check rejects an encrypted file read without a pass.
        if (!jsonString.contains("passwords")) {
            throw new IllegalArgumentException("Wrong password");
        }

        JsonAdapter<PasswordData> adapter = new Moshi.Builder()
                .add(new AdditionalFieldJsonAdapter())
                .add(new AdditionalTypeJsonAdapter())
                .add(new GroupJsonAdapter())
                .add(new PasswordJsonAdapter())
                .add(new AttachmentJsonAdapter())
                .build().adapter(PasswordData.class);

        return adapter.fromJson(jsonString);
    }

    /**
     * Import additional type objects to the database
     *
     * @param additionalTypes list of additional type objects which need to be imported
     * @param typeIds map with mapping between old and new type ids
     */
    public void importAdditionalType(List<AdditionalFieldType> additionalTypes, LongSparseArray<Long> typeIds){
        if (additionalTypes != null) {
            for (AdditionalFieldType additionalType : additionalTypes) {
                Long id = additionalType.getId();

                try {
                    additionalType.resolveGlobalId(dbPassHelper);
                } catch (Exception e) {
                    additionalType.setId(null);
                }

                additionalTypeRepository.put(additionalType);
                typeIds.put(id, additionalType.getId());
            }
        }
    }

    /**
     * Import reads password entities from backup file and stores them to database
     *
     * @param file - backup file with password information.
     * @param pass - password for backup file decryption.
     * @param attach - directory for the imported attachment files.
     *
     * @return 0
     * @throws IOException if an entry could not be restored; the other entries are still stored.
     */
    public int importFromJson(File file, String pass, File attach) throws IOException {
        // Order matters: types and groups are stored first so their old-to-new id maps exist
        // before passwords are remapped.
        PasswordData passwordData = getFromJson(file, pass);
        LongSparseArray<Long> typeIds = new LongSparseArray<>();
        LongSparseArray<Long> ids = new LongSparseArray<>();

        //Import additional type fields into database
        importAdditionalType(passwordData.additionalTypes, typeIds);

        //Import groups into database
        if (passwordData.groups != null) {
            // The first pass stores every group and records its new id. Parents are remapped in a
            // second pass because a parent may come after its child in the list.
            for (Group group : passwordData.groups) {
                Long id = group.getId();

                try {
                    group.resolveGlobalId(dbPassHelper);
                } catch (Exception e) {
                    group.setId(null);
                }

                if (group.getId() != null) {
                    groupRepository.update(group);
                } else {
                    groupRepository.put(group);
                }

                ids.put(id, group.getId());
            }

            for (Group group : passwordData.groups) {
                if (group.getParentID() > 0) {
                    // A parent id that is not in the backup becomes 0, making the group top level.
                    group.setParentID(ids.get(group.getParentID(), 0l));
                    groupRepository.update(group);
                }
            }
        }

        //Get passwords from backup file to decrypt after MP will be set
        List<PasswordContainer> backupPasswords = passwordData.passwords;

        if (backupPasswords != null && backupPasswords.size() > 0) {
            boolean pswSet = false;
            //check app's master password is set
            if (TextUtils.isEmpty(PassPreferenceFragment.getEncryptedMasterPassword(context))) {
                // set master password
                if (passwordData.version < 3) {
                    PassPreferenceFragment.saveEncryptedMasterPassword(context, passwordData.hash);
                } else {
                    try {
                        String unencryptedPassword = MasterPasswordManager.getInstance(context).decryptPasswordSC(passwordData.hash);

                        MasterPasswordManager.getInstance(context).savePassword(unencryptedPassword);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    passwordManager = MasterPasswordManager.getInstance(context);
                    passwordManager.updatePassword();

                    PassPreferenceFragment.updateCheckPhrase(context, passwordManager.getGooglePassword());
                    pswSet = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            }

            // Without a manager at this point, no entry could be re-encrypted, so the import
            // stops.
            if (passwordManager == null) {
                throw new RuntimeException("Setup master password for \"Password\" module before restore backup");
            }

            // master password the backup entries were encrypted with
            String backupMasterPassword;
            try {
                backupMasterPassword = passwordData.version < 3
                        ? passwordManager.decryptPassword(passwordData.hash)
                        : passwordManager.decryptPasswordSC(passwordData.hash);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e.getMessage());
            }

            passwordManager.updatePassword();
            // An entry that fails is skipped so the others are still imported; the last failure is
            // thrown once they are.
            Exception failure = null;
            for (PasswordContainer password : passwordData.passwords) {
                try {
                    //update additional list
                    if (password.getAdditionalFields() != null) {
                        for (AdditionalField field : password.getAdditionalFields()) {
                            // Type ids missing from the backup's types keep their own id.
                            field.setType(typeIds.get(field.getTypeId(), field.getTypeId()));
                        }
                    }

                    //update groups list
                    if (password.getGroupsID() != null) {
                        List<Long> newIdList = new ArrayList<>(password.getGroupsID().size());

                        // Group ids not present in the backup are dropped from the entry.
                        for (Long id: password.getGroupsID()) {
                            if (ids.get(id) != null) {
                                newIdList.add(ids.get(id));
                            }
                        }

                        password.setGroupsID(newIdList);
                    }

                    try {
                        password.password.resolveGlobalId(dbPassHelper);
                    } catch (Exception e) {
                        password.password.setId(null);
                    }

                    //encrypt password entry
                    // version 1 entries are only encrypted; newer ones are re-encrypted from the backup's master password
                    if (passwordData.version == 1) {
                        passwordManager.encryptPasswordEntry(password.password);
                    } else if (!pswSet) {
                        passwordManager.decryptPasswordEntry(password.password, backupMasterPassword);
                        passwordManager.encryptPasswordEntry(password.password);
                    }

                    //store password to database
                    passwordRepository.put(password);

                    //import tags and attachments
                    if (password.getTagList() != null) {
                        List<TagRef> refs = new ArrayList<>();
                        for (Tag tag : password.getTagList()) {
                            // Tags are matched by value, so an existing tag is reused instead of
                            // duplicated.
                            Tag lTag = mTagRepository.getFirst(new TagByValue(tag.getValue()));

                            if (lTag == null) {
                                mTagRepository.put(tag);

                                refs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
                                        password.password.getId(), password.password.getGlobalId(), TagRef.PASSWORDS));
                            } else {
                                refs.add(new TagRef(null, lTag.getId(), lTag.getGlobalId(),
                                        password.password.getId(), password.password.getGlobalId(), TagRef.PASSWORDS));
                            }

                        }

                        mTagRepository.updateObjectRef(password.password, TagRef.PASSWORDS, refs);
                    }

                    if (password.getAttachmentList() != null) {
                        List<AttachmentRef> presentRefs = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(password.password.getGlobalId()));
                        for (Attachment attachment : password.getAttachmentList()) {
                            try {
                                attachment.resolveGlobalId(epimHelper);
                            } catch (Exception e) {
                                attachment.setId(null);
                            }

                            // Only the file name is kept; the path is rebuilt under attach. No
                            // file is copied here.
                            String pathName = new File(attachment.getFilePath()).getName();
                            attachment.setFilePath(new File(attach, pathName).getAbsolutePath());

                            mAttachmentRepository.put(attachment);
                            if (!AttachmentRef.links(presentRefs, attachment.getId()))
                                mAttachmentRefRepository.put(new AttachmentRef(null, attachment.getId(),
                                        attachment.getGlobalId(), password.password.getGlobalId()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failure = e;
                }
            }
            if (failure != null) {
                throw new IOException("A password entry could not be restored", failure);
            }
        }

        return 0;
    }

    /**
     * Field names are the JSON keys. The "passwords" key must be present for getFromJson to accept
     * a file, and the list fields may still be null after parsing.
     */
    public static class PasswordData {
        public int version;

        public List<AdditionalFieldType> additionalTypes = new ArrayList<>(0);
        public List<Group> groups = new ArrayList<>(0);

        // encrypted master password
        public String hash;

        public List<PasswordContainer> passwords = new ArrayList<>(0);
    }
}
