/*
 * Backs up to-do data to a single JSON file and restores it from one, with optional password
 * encryption of the whole text. Export gathers additional field types, categories, lists and all
 * tasks. It attaches each task's contacts, tags and, optionally, attachments, then nests subtasks
 * under their parents before writing. Import reads and decrypts the file, then restores field
 * types, categories and lists first, recording in three maps how each exported id maps to a local
 * id. Tasks are imported last through addTask, which walks each subtask tree using those maps, so
 * the maps must be filled before any task is added.
 */
package com.priralor.android.todo.backup;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.contacts.specifications.ContactRefByTaskId;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.todo.backup.jsonadapters.AdditionalFieldJsonAdapter;
import com.priralor.android.todo.backup.jsonadapters.AdditionalTypeJsonAdapter;
import com.priralor.android.todo.backup.jsonadapters.ListJsonAdapter;
import com.priralor.android.todo.backup.jsonadapters.ReccurenceJsonAdapter;
import com.priralor.android.todo.backup.jsonadapters.TaskJsonAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.AdditionalField;
import com.priralor.android.todo.models.AdditionalFieldType;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;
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

public class ImportExportTodo {
    /**
     * Written into every export as the file's version field.
     */
    private static final int VERSION = 1;
    private static final String EXPORT_FILE_FORMAT = "yyyyMMddhhmmss";

    private DBTasksHelper tasksHelper;
    private DBEpimHelper epimHelper;
    private DBContactsHelper dbContactsHelper;
    private CategoryRepository categoryRepository;
    private ContactRepository contactRepository;
    private SQLiteRepository<ContactRef> contactRefRepository;
    private AttachmentRepository<Attachment> mAttachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> mAttachmentRefRepository;
    private TagRepository mTagRepository;
    /**
     * When false, export skips reading attachment references, and tasks keep whatever attachment
     * list they were loaded with.
     */
    private boolean exportAttachments;

    /**
     * Maps an additional field type id as written in the file to its id in the local database
     * after import; only importFromJson fills it.
     */
    private LongSparseArray<Long> additionalTypeId;
    /**
     * The same exported-to-local mapping for categories: a category exported as 7 that resolves to
     * local id 12 is stored as 7 → 12.
     */
    private LongSparseArray<Long> categoryId;
    /**
     * Exported-to-local id mapping for lists, used to place each imported root task in its local
     * list.
     */
    private LongSparseArray<Long> treeId;

    /**
     * Builds an instance whose exports leave attachments out.
     */
    public ImportExportTodo(Context context) {
        this(context, false);
    }

    /**
     * Every repository comes from the three shared database helpers obtained for this context.
     */
    public ImportExportTodo(Context context, boolean exportAttachments) {
        tasksHelper = DBTasksHelper.getInstance(context);
        epimHelper = DBEpimHelper.getInstance(context);
        categoryRepository = epimHelper.getCategoryRepository();
        dbContactsHelper = DBContactsHelper.getInstance(context);
        contactRepository = dbContactsHelper.getContactRepository();
        contactRefRepository = dbContactsHelper.getContactRefRepository();
        mTagRepository = epimHelper.getTagRepository();
        mAttachmentRepository = epimHelper.getAttachmentRepository();
        mAttachmentRefRepository = epimHelper.getAttachmentRefRepository();

        this.exportAttachments = exportAttachments;
    }

    /**
     * Reads the stream line by line and rejoins the lines with "\n", so the result ends with a
     * newline and "\r\n" endings become "\n". Closing the reader also closes the stream.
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
     * Inserts or updates one task and its whole subtree, relinking tags, attachments and contacts.
     * It reads additionalTypeId and categoryId, so it can only run after importFromJson has filled
     * them.
     */
    public void addTask(ETask task, long listID, long parentID, File imageSaveFolder) {
        try {
            // A task whose global id resolves to a local one is updated in place; if resolving
            // throws, the task is treated as new.
            task.setId(tasksHelper.resolveTaskGlobalId(task.getGlobalId()));
        } catch (Exception e) {
            task.setId(null);
        }
        task.setListID(listID);
        task.setParentID(parentID);
        // Swaps the exported category id for its local one; LongSparseArray.get returns null when
        // the file listed no such category.
        task.getCategory().setId(categoryId.get(task.getCategory().getId()));

        if (task.getAdditionalFields() != null && task.getAdditionalFields().size() > 0) {
            // Field ids are cleared so they don't carry exported row ids, and each type id is
            // translated through additionalTypeId.
            for (AdditionalField field : task.getAdditionalFields()) {
                field.setId(null);
                field.setType(additionalTypeId.get(field.getTypeId()));
            }
        }
        if (task.getId() == null) {
            tasksHelper.addTask(task, true);
        } else {
            // On update, the task's old contact links are removed so the contact loop below writes
            // only the imported set. An updated task with no imported contacts ends up with none.
            tasksHelper.updateTask(task, true);
            contactRefRepository.delete(new ContactRefByTaskId(task.getId()));
        }
        // Linking needs a local id, so a task that still has none after the add is skipped along
        // with its whole subtree.
        if (task.getId() != null) {
            if (task.getTagList() != null) {
                ArrayList<TagRef> newTags = new ArrayList<>();
                for (Tag tag : task.getTagList()) {
                    // Tags are matched by value: an existing tag with the same value is reused,
                    // otherwise the imported tag is stored and its ids are used. All of the task's
                    // tag links are then replaced in one updateObjectRef call.
                    Tag newTag = mTagRepository.getFirst(new TagByValue(tag.getValue()));
                    if (newTag == null) {
                        mTagRepository.put(tag);
                        newTags.add(new TagRef(null, tag.getId(), tag.getGlobalId(), task.getId(), task.getGlobalId(), 1));
                    } else
                        newTags.add(new TagRef(null, newTag.getId(), newTag.getGlobalId(), task.getId(), task.getGlobalId(), 1));
                }
                mTagRepository.updateObjectRef(task, 1, newTags);
            }
            if (task.getAttachmentList() != null) {
                // Existing attachment links are read once so that re-importing does not link an
                // already linked attachment a second time.
                List<AttachmentRef> presentRefs = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId()));
                for (Attachment attachment : task.getAttachmentList()) {
                    try {
                        attachment.resolveGlobalId(epimHelper);
                    } catch (Exception e) {
                        attachment.setId(null);
                    }
                    File f = new File(attachment.getFilePath());
                    // Only the file name is kept, placed under imageSaveFolder; for example,
                    // "/old/dir/a.jpg" becomes imageSaveFolder/a.jpg.
                    attachment.setFilePath(new File(imageSaveFolder, f.getName()).getAbsolutePath());
                    mAttachmentRepository.put(attachment);
                    if (!AttachmentRef.links(presentRefs, attachment.getId())) {
                        AttachmentRef attachmentRef = new AttachmentRef(null, attachment.getId(), attachment.getGlobalId(), task.getGlobalId());
                        mAttachmentRefRepository.put(attachmentRef);
                    }
                }
            }
            if (task.getContacts() != null && task.getContacts().size() > 0) {
                ArrayList<ContactRef> newContacts = new ArrayList<>(task.getContacts().size());
                for (Contact contact : task.getContacts()) {
                    try {
                        contact.resolveGlobalId(dbContactsHelper);
                    } catch (Exception e) {
                        contact.setId(null);
                    }
                    // A contact not found locally by global id is inserted first, so the reference
                    // gets a local contact id.
                    if (contact.getId() == null) {
                        contactRepository.put(contact);
                    }
                    newContacts.add(new ContactRef(null, task.getId(), contact.getId(), 1));
                }
                contactRefRepository.put(newContacts);
            }

            // Writes the additional fields, whose ids were cleared and types translated above.
            tasksHelper.updateTaskAdditionalField(task);

            // Children receive this task's local id as parent and the same list, so the hierarchy
            // is rebuilt depth first.
            if (task.getChildren() != null)
                for (ETask childTask : task.getChildren())
                    addTask(childTask, listID, task.getId(), imageSaveFolder);
        }
    }

    /**
     * Writes every list's tasks as nested trees. A non-empty password encrypts the whole JSON
     * string, and FileWriter replaces any existing file content.
     */
    public void exportToJson(File file, String password) throws IOException {
        // importFromJson registers the same set of custom adapters, which keeps the written and
        // read formats in step.
        Moshi moshi = new Moshi.Builder()
                .add(new AdditionalFieldJsonAdapter())
                .add(new AdditionalTypeJsonAdapter())
                .add(new ListJsonAdapter())
                .add(new ReccurenceJsonAdapter())
                .add(new TaskJsonAdapter())
                .add(new AttachmentJsonAdapter())
                .build();

        JsonAdapter<TodoData> todoDataAdapter = moshi.adapter(TodoData.class);

        TodoData todoData = new TodoData();
        todoData.version = VERSION;
        todoData.additionalFieldTypes = tasksHelper.getAdditionalTypes();
        todoData.categories = categoryRepository.get();
        todoData.trees = tasksHelper.getAllLists();

        // A flat list of tasks; children are linked into their parents further down.
        List<ETask> tasks = tasksHelper.getListTasks(-1L, 1, false);

        // Every task is enriched here, including children. Because fillChildTask attaches these
        // same objects, the contacts, tags and attachments also appear in the nested output.
        for (ETask task : tasks) {
            List<ContactRef> contacts = contactRefRepository.get(new ContactRefByTaskId(task.getId()));
            if (contacts.size() > 0) {
                List<Long> listId = new ArrayList<>();
                for (ContactRef contactRef : contacts)
                    listId.add(contactRef.getContactId());
                task.setContacts(contactRepository.get(new ContactByIdList(SQLiteRepository.getCommaSeparatedIdList(listId))));
            }

            task.setTagList(mTagRepository.getTagByRefObjectId(task.getId(), 1));

            if (exportAttachments) {
                List<AttachmentRef> attachmentRefs = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId()));
                if (attachmentRefs.size() > 0) {
                    ArrayList<Long> attachmentIds = new ArrayList<>();
                    for (AttachmentRef attachmentRef : attachmentRefs)
                        attachmentIds.add(attachmentRef.getAttachmentId());
                    task.setAttachmentList(mAttachmentRepository.get(attachmentIds));
                }
            }

            // Tasks with a parent id below 1 are roots. Only roots go to the top level; their
            // descendants are reached through getChildren.
            if (task.getParentID() < 1) {
                todoData.tasks.add(task);
                fillChildTask(task, tasks);
            }
        }

        String data = todoDataAdapter.toJson(todoData);
        // An empty or null password leaves the JSON as plain text, so the file must later be
        // imported with an empty password too.
        if (!TextUtils.isEmpty(password)) {
            data = SimpleCrypto.encrypt(password, data);
        }
        FileWriter fileWriter = new FileWriter(file);
        try {
            fileWriter.append(data);

            fileWriter.flush();
        } finally {
            fileWriter.close();
        }
    }

    /**
     * Scans the full flat list for each parent, so the cost grows with the square of the task
     * count. Children are appended in list order, then filled recursively.
     */
    public void fillChildTask(ETask parentTask, List<ETask> tasks) {
        for (ETask task : tasks) {
            if (task.getParentID() == parentTask.getId()) {
                parentTask.getChildren().add(task);
                fillChildTask(task, tasks);
            }
        }
    }

    /**
     * Restores in a fixed order: field types, categories, lists, then tasks, because each task
     * needs the first three maps to translate its ids. Returns 0 whenever it doesn't throw.
     */
    public int importFromJson(File file, String password, File imageSaveFolder) throws IOException {
        Moshi moshi = new Moshi.Builder()
                .add(new AdditionalFieldJsonAdapter())
                .add(new AdditionalTypeJsonAdapter())
                .add(new ListJsonAdapter())
                .add(new ReccurenceJsonAdapter())
                .add(new TaskJsonAdapter())
                .add(new AttachmentJsonAdapter())
                .build();

        JsonAdapter<TodoData> todoDataAdapter = moshi.adapter(TodoData.class);

        // The whole file is read into memory, and the stream is closed even if reading fails.
        FileInputStream fileInputStream = new FileInputStream(file);
        String stringData;
        try {
            stringData = convertStreamToString(fileInputStream);
        } finally {
            fileInputStream.close();
        }

        if (!TextUtils.isEmpty(password)) {
            stringData = SimpleCrypto.decrypt(password, stringData);
        }

        TodoData todoData = todoDataAdapter.fromJson(stringData);

        // The maps are recreated on each import, so ids from an earlier file can't carry over into
        // this one.
        additionalTypeId = new LongSparseArray<>();
        categoryId = new LongSparseArray<>();
        treeId = new LongSparseArray<>();

        // Loaded once before the list loop, so lists added during this import are not candidates
        // for the title match.
        List<EList> presentTrees = tasksHelper.getAllLists();
        Long key;

        if (todoData.additionalFieldTypes != null) {
            for (AdditionalFieldType additionalType : todoData.additionalFieldTypes) {
                // The exported id is saved as the key before setId overwrites it with the local
                // id.
                key = additionalType.getId();

                try {
                    additionalType.setId(tasksHelper.resolveAdditionalFieldTypeGlobalId(additionalType.getGlobalId()));
                } catch (Exception e) {
                    additionalType.setId(null);
                }
                if (additionalType.getId() == null) {
                    tasksHelper.addAdditionalFieldType(additionalType);
                } else {
                    tasksHelper.updateAdditionalFieldType(additionalType);
                }

                // Records exported id → the id the type carries after the add or update.
                additionalTypeId.put(key, additionalType.getId());
            }
        }

        if (todoData.categories != null) {
            for (Category category : todoData.categories) {
                key = category.getId();

                try {
                    category.resolveGlobalId(epimHelper);
                } catch (Exception e) {
                    category.setId(null);
                }

                if (category.getId() == null) {
                    categoryRepository.put(category);
                } else
                    categoryRepository.update(category);

                categoryId.put(key, category.getId());
            }
        }

        if (todoData.trees != null) {
            for (EList tree : todoData.trees) {
                key = tree.getId();

                try {
                    tree.setId(tasksHelper.resolveListGlobalId(tree.getGlobalId()));
                } catch (Exception e) {
                    tree.setId(null);
                }

                // Fall back to an existing list with the same title
                if (tree.getId() == null) {
                    for (EList presentTree: presentTrees ) {
                        // There is no break, so if several existing lists share the title, the
                        // last one in presentTrees wins.
                        if (presentTree.getTitle().equals(tree.getTitle()))
                            tree.setId(presentTree.getId());
                    }
                }

                // Add and update failures are printed and the loop continues, so one bad list does
                // not stop the rest.
                if (tree.getId() == null)
                    try {
                        tasksHelper.addList(tree, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else
                    try {
                        tasksHelper.updateList(tree, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                // Records whatever id the list carries after the add or update, keyed by its
                // exported id.
                treeId.put(key, tree.getId());
            }
        }

        if (todoData.tasks != null) {
            for (ETask task : todoData.tasks) {
                try {
                    // Root tasks get parent id 0. Each root is imported in its own try, so a
                    // failing subtree does not stop the remaining roots.
                    addTask(task, treeId.get(task.getListID()), 0, imageSaveFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * The shape of the JSON document; field names become the JSON keys.
     */
    private static class TodoData {
        public int version;
        public List<AdditionalFieldType> additionalFieldTypes;
        public List<Category> categories;
        public List<EList> trees;
        public List<ETask> tasks;

        /**
         * Lists start empty so that export can add roots to tasks directly.
         */
        public TodoData() {
            additionalFieldTypes = new ArrayList<>(0);
            categories = new ArrayList<>(0);
            trees = new ArrayList<>(0);
            tasks = new ArrayList<>();
        }
    }
}
