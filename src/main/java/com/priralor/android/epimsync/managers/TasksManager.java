/*
 * Converts tasks, task lists and additional field types between the local databases and an XML
 * command format, in both directions. Outgoing data is written page by page. The phase, offset,
 * totalCount, filter and idsOnly fields persist between calls, so a caller starts with allIdsXML
 * or allDataXML and then keeps calling nextPortion until the returned XML carries the FINISHED id;
 * at that point reset clears the state. Incoming XML is parsed into TaskListData, TaskData and
 * AdditionalTypeData objects. The edit methods resolve the global ids in these objects to local
 * rows, apply create, update and delete operations, and return status elements. Task edits also
 * rewrite attachment, contact and tag references and start the geofence service for place
 * reminders.
 */
package com.priralor.android.epimsync.managers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.models.types.Type;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.contacts.specifications.ContactRefByTaskId;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.AdditionalField;
import com.priralor.android.todo.models.AdditionalFieldType;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.EListSync;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.ETaskSync;
import com.priralor.android.todo.models.TRecurrence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Paging state lives in instance fields, so two transfers interleaved on one instance would share
 * offset and phase. The date formats and batch size are static and shared by every instance.
 */
public class TasksManager {
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Date-only pattern, used when a task's start or due time has its time part disabled. Unlike
     * dateTimeFormat, which the constructor switches to UTC, no shown code sets this format's time
     * zone, so it formats in the device default zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Page size for the id-only task export; the detailed export uses a fixed page of 50 instead.
     */
    private static int batchSize = 250;

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private Context context;
    /**
     * Filled lazily on the first detailed task page and looked up by a task's list id. reset never
     * clears it, so the lists are loaded once per manager.
     */
    private LongSparseArray<EList> listsById = null;
    /**
     * Looked up by the type id stored in each additional field when outgoing fields are written.
     * It is loaded together with additionalTypes and cleared by reset.
     */
    private LongSparseArray<AdditionalFieldType> additionalTypesById;
    /**
     * Non-deleted categories, loaded on the first task page while totalCount is still negative,
     * and handed to every task query of the transfer.
     */
    private LongSparseArray<Category> categoriesById = null;
    /**
     * Number of tasks already written in the current transfer. It serves both as the query offset
     * for the next page and as the progress compared against totalCount.
     */
    private int offset = 0;
    /**
     * A value of -1 means no task page has been written yet. The first page replaces it with the
     * task count, or with the number of tasks found when a task filter is set.
     */
    private long totalCount = -1;

    private DBTasksHelper tasksHelper;
    private DBEpimHelper epimHelper;
    private CategoryRepository categoryRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private TagRepository tagRepository;
    private SQLiteRepository<ContactRef> contactRefRepository;
    private ContactRepository contactRepository;

    /**
     * When non-null, only lists whose global ids appear here are exported; an empty filter stops
     * list output at once.
     */
    private ArrayList<TaskListData> taskListFilter;
    /**
     * When non-null, the task page fetches exactly these global ids in one query instead of
     * paging. An empty filter makes the list page report FINISHED.
     */
    private ArrayList<TaskData> taskFilter;

    /**
     * Holds 0 before the list page of a transfer has been written and 1 afterwards. allIdsXML and
     * allDataXML both branch on it, and reset returns it to 0.
     */
    int phase;

    /**
     * Cached type list. allTaskListsXML loads it only when it is null, while the first detailed
     * task page reloads it in every case.
     */
    List<AdditionalFieldType> additionalTypes;

    /**
     * Parsed task list operation. Without an operation element the constructor returns early,
     * leaving operation and listSync null. When an operation is present, a missing opNum throws.
     */
    public static class TaskListData {
        public Long globalId = null;
        public CommandManager.Operation operation;
        public int opNum;
        public EListSync listSync;

        public TaskListData(Node cNode) throws Exception {
            Node node = CommandManager.getChild(cNode, "id");
            if (node != null) {
                // The id element is optional; without it globalId stays null.
                globalId = Long.parseLong(node.getFirstChild().getNodeValue());
            }
            node = CommandManager.getChild(cNode, "operation");
            if (node == null) {
                return;
            }
            // The operation element holds an ordinal, so its number indexes Operation.values(). A
            // number outside the enum's range throws ArrayIndexOutOfBoundsException.
            operation = CommandManager.Operation.values()[Integer.parseInt
                    (node.getFirstChild().getNodeValue())];
            node = CommandManager.getChild(cNode, "opNum");
            if (node == null) {
                throw new Exception("No opNum");
            }
            opNum = Integer.parseInt(node.getFirstChild().getNodeValue());


            // listSync carries only the global id and no local id; the edit methods later resolve
            // that global id to a local row.
            listSync = new EListSync(null, globalId);
            node = CommandManager.getChild(cNode, "title");
            if (node != null) {
                listSync.setTitle(CommandManager.getComplexValue(node));
            }
            node = CommandManager.getChild(cNode, "index");
            if (node != null) {
                listSync.setIndex(Integer.parseInt(node.getFirstChild().getNodeValue()));
            }
        }
    }

    /**
     * Parsed task operation. References kept outside ETaskSync (category, attachments, assignees,
     * tags) are held as raw global ids or values until the edit methods resolve them. Ordering
     * compares operations only, which lets editTasks group them.
     */
    public static class TaskData implements Comparable<TaskData> {
        public ETaskSync taskSync;
        public Long globalId;
        public CommandManager.Operation operation;
        public int opNum;


        /**
         * Holds the category's global id from the XML until createTask or updateTask replaces it
         * with the local id.
         */
        public long categoryId;
        public ArrayList<Long> attachmentIds = new ArrayList<>();
        public ArrayList<Long> contactIds = new ArrayList<>();
        public ArrayList<String> tags = new ArrayList<>();

        /**
         * Set to -1 when an additional field names a type that is missing from the supplied map.
         * That field is dropped and parsing continues.
         */
        public int status = 0;

        /**
         * Parses one task element. additionalFieldTypes is looked up by the type value sent in the
         * XML. Like TaskListData, the constructor returns early without an operation, leaving
         * taskSync null, and throws when opNum is absent.
         */
        public TaskData(Node cNode, LongSparseArray<AdditionalFieldType> additionalFieldTypes)
                throws Exception {
            globalId = null;
            Node node = CommandManager.getChild(cNode, "id");
            if (node != null) {
                globalId = Long.parseLong(node.getFirstChild().getNodeValue());
            }

            node = CommandManager.getChild(cNode, "operation");
            if (node == null) {
                return;
            }
            operation = CommandManager.Operation.values()[Integer.parseInt
                    (node.getFirstChild().getNodeValue())];
            node = CommandManager.getChild(cNode, "opNum");
            if (node == null) {
                throw new Exception("No opNum");
            }
            opNum = Integer.parseInt(node.getFirstChild().getNodeValue());

            Node subNode;

            // parentID and listID are given the global ids received in the XML. They become local
            // ids only in createTask or updateTask.
            taskSync = new ETaskSync(null, globalId);
            node = CommandManager.getChild(cNode, "parentId");
            if (node != null) {
                taskSync.setParentID(Long.valueOf(node.getFirstChild().getNodeValue()));
            }
            node = CommandManager.getChild(cNode, "listId");
            if (node != null) {
                taskSync.setListID(Long.valueOf(node.getFirstChild().getNodeValue()));
            }
            node = CommandManager.getChild(cNode, "expanded");
            if (node != null) {
                taskSync.setExpanded(node.getFirstChild().getNodeValue().equals("1"));
            }
            node = CommandManager.getChild(cNode, "googlePos");
            if (node != null) {
                taskSync.setGooglePos(CommandManager.getComplexValue(node));
            }
            node = CommandManager.getChild(cNode, "index");
            if (node != null) {
                String asdf = "" + node.getFirstChild().getNodeValue();
                taskSync.setIndex(Integer.parseInt(node.getFirstChild().getNodeValue()));
            }
            node = CommandManager.getChild(cNode, "title");
            if (node != null) {
                taskSync.setSubject(CommandManager.getComplexValue(node));
            }
            node = CommandManager.getChild(cNode, "startTime");
            if (node != null) {
                GregorianCalendar calendar = new GregorianCalendar();
                String strDate = node.getFirstChild().getNodeValue();
                // A value longer than ten characters is parsed as date and time in UTC and enables
                // the time part. A value of ten characters or fewer goes through the date-only
                // pattern and disables it, so the flag round-trips with allTasksXML.
                if (strDate.length() > 10) {
                    calendar.setTime(dateTimeFormat.parse(strDate));
                    taskSync.setEnableStartTime(true);
                } else {
                    calendar.setTime(dateFormat.parse(strDate));
                    taskSync.setEnableStartTime(false);
                }
                taskSync.setStartTime(calendar);
            }
            node = CommandManager.getChild(cNode, "dueTime");
            if (node != null) {
                GregorianCalendar calendar = new GregorianCalendar();
                String strDate = node.getFirstChild().getNodeValue();
                if (strDate.length() > 10) {
                    calendar.setTime(dateTimeFormat.parse(strDate));
                    taskSync.setEnableDueTime(true);
                } else {
                    calendar.setTime(dateFormat.parse(strDate));
                    taskSync.setEnableDueTime(false);
                }
                taskSync.setDueTime(calendar);
            }
            node = CommandManager.getChild(cNode, "completion");
            if (node != null) {
                int completion = Integer.valueOf(node.getFirstChild().getNodeValue());
                // Completion above 100 is reset to 0 rather than capped: 150 is stored as 0, while
                // 100 stays 100.
                if (completion > 100) {
                    completion = 0;
                }
                taskSync.setCompletion((byte) completion);
            }
            node = CommandManager.getChild(cNode, "showInCalendar");
            if (node != null) {
                taskSync.setShowedInCalendar(node.getFirstChild().getNodeValue().equals("1"));
            }
            node = CommandManager.getChild(cNode, "priority");
            if (node != null) {
                int priority = Integer.valueOf(node.getFirstChild().getNodeValue());
                // Maps the sender's scale: -2 LOWEST, -1 LOW, 0 MEDIUM, 1 HIGH, 2 HIGHEST. Any
                // other number, such as 3, becomes UNKNOWN.
                Priority newPriority = priority == -2 ? Priority.LOWEST :
                        priority == -1 ? Priority.LOW :
                                priority == 0 ? Priority.MEDIUM :
                                        priority == 1 ? Priority.HIGH :
                                                priority == 2 ? Priority.HIGHEST : Priority.UNKNOWN;

                taskSync.setPriority(newPriority);
            }

            // getElementsByTagName searches all descendants, not only direct children, so every
            // non-empty alertTime element in the subtree adds one reminder.
            NodeList nodes = ((Element) cNode).getElementsByTagName("alertTime");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node subnode = nodes.item(i).getFirstChild();
                GregorianCalendar timeCalendar = new GregorianCalendar();
                String strDate = subnode.getNodeValue();
                if (!TextUtils.isEmpty(strDate)) {
                    timeCalendar.setTime(dateTimeFormat.parse(strDate));
                    taskSync.addReminderTime(timeCalendar);
                }
            }

            node = CommandManager.getChild(cNode, "repeatInfo");
            if (node != null) {
                // The recurrence is anchored on the start time, else on the due time, else on the
                // current moment.
                GregorianCalendar calendar = new GregorianCalendar();
                if (taskSync.getStartTime() != null) {
                    calendar = taskSync.getStartTime();
                } else if (taskSync.getDueTime() != null) {
                    calendar = taskSync.getDueTime();
                }

                // endTime and every other repeatInfo child except regenerateCount are parsed
                // without a presence check.
                String strDate = CommandManager.getChildValue(node, "endTime");
                GregorianCalendar endTime = new GregorianCalendar();
                endTime.setTime(dateTimeFormat.parse(strDate));
                // repeatType is an ordinal that indexes both DBTasksHelper.types and
                // TRecurrence.RecurrenceType.
                int recurrenceId = Integer.parseInt(CommandManager.getChildValue(node, "repeatType"));
                int number = Integer.parseInt(CommandManager.getChildValue(node, "number"));
                byte regenerateCount = 0;
                // regenerateCount is optional; when it is absent the count stays 0 and
                // isRegenerate stays false.
                if (CommandManager.getChildValue(node, "regenerateCount") != null) {
                    regenerateCount = (byte) Integer.parseInt(CommandManager.getChildValue(node, "regenerateCount"));
                }

                int type = DBTasksHelper.types[recurrenceId];
                // An interval above 1 changes the internal type. A table type of 3 with an
                // interval of exactly 2 becomes 4; any other interval above 1 gives 8. For
                // example, type 3 with number 3 becomes 8.
                if (number > 1) {
                    if (type == 3 && number == 2) {
                        type = 4;
                    } else {
                        type = 8;
                    }
                }

                // The received seven-bit mask is rotated left within seven bits: bit 6 wraps to
                // bit 0 and bits 0 to 5 move up one place. For example, 0x40 becomes 0x01 and 0x05
                // becomes 0x0A. allTasksXML applies the inverse rotation on export.
                byte weekMask = (byte) Integer.parseInt(CommandManager.getChildValue(node, "weekMask"));
                // rotate the week mask bits by one position
                weekMask = (byte) (((weekMask & 0x40) >> 6) + ((weekMask << 1) & 0x7F));
                // Type 3 with more than one selected day is also promoted to 8. For example, a
                // rotated mask of 0x0A has two bits set, so count is 2. A type already changed to
                // 4 above skips this check.
                if (type == 3) {
                    // count the selected days
                    int count = 0;
                    for (int i = 0; i < 7; i++) {
                        int bit = 1 << i;
                        count += ((bit & weekMask) > 0) ? 1 : 0;
                    }
                    if (count > 1) {
                        type = 8;
                    }
                }


                boolean isRegenerate = false;
                // Any positive regenerate count forces type 8 and marks the recurrence as
                // regenerating, overriding both adjustments above.
                if (regenerateCount > 0) {
                    isRegenerate = true;
                    type = 8;
                }

                TRecurrence.RecurrenceType recurrenceType = TRecurrence.RecurrenceType.values()[recurrenceId];
                // repeatEndType is capped at 2 before it indexes RangeType, so any larger value
                // maps to the third range type. The day, week and month children are narrowed to
                // byte.
                TRecurrence recurrence = new TRecurrence(type, calendar, recurrenceType,
                        number,
                        (byte) Integer.parseInt(CommandManager.getChildValue(node, "day")),
                        weekMask,
                        (byte) Integer.parseInt(CommandManager.getChildValue(node, "weekNumber")),
                        (byte) Integer.parseInt(CommandManager.getChildValue(node, "weekDay")),
                        (byte) Integer.parseInt(CommandManager.getChildValue(node, "month")),
                        TRecurrence.RangeType.values()[Math.min(2,
                                Integer.parseInt(CommandManager.getChildValue(node, "repeatEndType")))],
                        Integer.parseInt(CommandManager.getChildValue(node, "occurCount")),
                        endTime,
                        regenerateCount,
                        isRegenerate);
                taskSync.setRecurrence(recurrence);
            }

            // Notes are stored trimmed, with carriage returns dropped and each newline turned into
            // <br/>, so "a\r\nb" becomes "a<br/>b". The export turns <br/> into a carriage return
            // only, giving "a\rb". Blank notes leave the task's notes unset.
            if (CommandManager.getChild(cNode, "notes") != null) {
                String notes = CommandManager.getChildValue(cNode, "notes");
                if (!TextUtils.isEmpty(notes) && notes.trim().length() > 0) {
                    taskSync.setNotes(notes.trim().replace("\r", "").
                            replace("\n", "<br/>"));
                }
            }

            node = CommandManager.getChild(cNode, "location");
            if (node != null) {
                taskSync.setLocation(CommandManager.getComplexValue(node));
            }
            // A categoryId that does not parse as a long becomes -1; when the element is absent
            // the field stays 0. In both cases createTask and updateTask skip resolution, because
            // neither value is above 0.
            node = CommandManager.getChild(cNode, "categoryId");
            if (node != null) {
                try {
                    categoryId = Long.parseLong(node.getFirstChild().getNodeValue());
                } catch (Exception e) {
                    categoryId = -1L;
                }
            }

            // Non-element children, such as whitespace text between additionalField elements, are
            // skipped.
            node = CommandManager.getChild(cNode, "additionalFields");
            if (node != null) {
                subNode = node.getFirstChild();
                while (subNode != null) {
                    if (subNode.getNodeType() != Node.ELEMENT_NODE) {
                        subNode = subNode.getNextSibling();
                        continue;
                    }
                    AdditionalFieldType type = additionalFieldTypes.get(
                            Long.parseLong(CommandManager.getChildValue(subNode, "type")));
                    if (type == null) {
                        status = -1;
                    } else {
                        String value = CommandManager.getChildValue(subNode, "value");
                        taskSync.addAdditionalField(new AdditionalField(null, null, 0L,
                                type.getId(), value));
                    }

                    subNode = subNode.getNextSibling();
                }
            }

            // Comma-separated global ids. Empty pieces from doubled or trailing commas are
            // skipped, so "5,,7," yields 5 and 7.
            node = CommandManager.getChild(cNode, "attachmentIDs");
            if (node != null) {
                String ids = CommandManager.getComplexValue(node);
                if (!ids.isEmpty()) {
                    for (String attachmentId : ids.split(",")) {
                        if (attachmentId.length() > 0) {
                            attachmentIds.add(Long.parseLong(attachmentId));
                        }
                    }
                }
            }

            // Same comma-separated format as attachmentIDs; the ids are contact global ids.
            node = CommandManager.getChild(cNode, "assigneeIDs");
            if (node != null) {
                String ids = CommandManager.getComplexValue(node);
                if (!ids.isEmpty()) {
                    for (String contactId : ids.split(",")) {
                        if (contactId.length() > 0) {
                            contactIds.add(Long.parseLong(contactId));
                        }
                    }
                }
            }

            // Commas and spaces both separate tags, so a single tag cannot contain a space. For
            // example, "work, home urgent" yields work, home and urgent.
            node = CommandManager.getChild(cNode, "tags");
            if (node != null) {
                String ids = CommandManager.getComplexValue(node);
                if (!ids.isEmpty()) {
                    for (String value : ids.replace(" ", ",").split(",")) {
                        if (value.trim().length() > 0) {
                            tags.add(value.trim());
                        }
                    }
                }
            }
        }


        /**
         * Ordering uses only the declaration order of the Operation enum. opNum and globalId play
         * no part, so tasks with the same operation compare equal.
         */
        @Override
        public int compareTo(@NonNull TaskData o) {
            return operation.compareTo(o.operation);
        }
    }

    /**
     * Parsed additional field type operation. Only the name is read, defaulting to an empty
     * string, and the type is built with the global id and no local id.
     */
    public static class AdditionalTypeData {
        public Long globalId = null;
        public CommandManager.Operation operation;
        public int opNum;
        public AdditionalFieldType additionalFieldType;

        public AdditionalTypeData(Node cNode) throws Exception {
            Node node = CommandManager.getChild(cNode, "id");
            if (node != null) {
                globalId = Long.parseLong(node.getFirstChild().getNodeValue());
            }
            node = CommandManager.getChild(cNode, "operation");
            if (node == null) {
                return;
            }
            operation = CommandManager.Operation.values()[Integer.parseInt
                    (node.getFirstChild().getNodeValue())];
            node = CommandManager.getChild(cNode, "opNum");
            if (node == null) {
                throw new Exception("No opNum");
            }
            opNum = Integer.parseInt(node.getFirstChild().getNodeValue());


            node = CommandManager.getChild(cNode, "name");
            String name = "";
            if (node != null) {
                name = CommandManager.getComplexValue(node);
            }

            additionalFieldType = new AdditionalFieldType(null, globalId, name);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public TasksManager(Context context) {
        this.context = context;
        phase = 0;
        tasksHelper = DBTasksHelper.getInstance(context);
        // dateTimeFormat is static, so switching it to UTC here affects every instance and every
        // later parse and format.
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        categoryRepository = DBEpimHelper.getInstance(context).getCategoryRepository();
        epimHelper = DBEpimHelper.getInstance(context);
        attachmentRefRepository = epimHelper.getAttachmentRefRepository();
        tagRepository = epimHelper.getTagRepository();
        contactRepository = DBContactsHelper.getInstance(context).getContactRepository();
        contactRefRepository = DBContactsHelper.getInstance(context).getContactRefRepository();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    public String allIdsXML() {
        StringBuilder sb = new StringBuilder();
        // The first call of a transfer clears earlier state, sets idsOnly so that nextPortion
        // returns here, and writes the list page with its types. Later calls write pages of up to
        // batchSize tasks with only ids and change times, until a page reports FINISHED and reset
        // runs.
        if (phase == 0) {
            reset();
            idsOnly = true;
            allTaskListsXML(sb);
            phase++;
        } else {
            allTasksXML(false, sb);
        }
        return sb.toString();
    }

    /**
     * Writes the whole list page in one response: every task list, optionally filtered by
     * taskListFilter, and every additional field type. The closing id is FINISHED only when an
     * empty task filter means no task pages follow; otherwise NOT_FINISHED tells the caller to
     * request task pages.
     */
    public void allTaskListsXML(StringBuilder sb) {
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<command>\n");
        sb.append("\t<type>").append(CommandManager.CommandType.TRANSFER_TASKS.ordinal())
                .append("</type>\n");

        Cursor cursor = tasksHelper.fetchAllTaskLists();
        try {
            if (cursor.getCount() > 0) {
                sb.append("\t<taskLists>\n");
                cursor.moveToFirst();
                long oid;
                // The cursor is walked with an explicit loop so that filtered-out rows can advance
                // with moveToNext and continue. Each exit from the loop comes from the last row or
                // from an empty filter.
                while (true) {
                    oid = cursor.getLong(cursor.getColumnIndex("global_id"));
                    boolean hasId;
                    // if we have list of ids -> exclude unknown
                    if (taskListFilter != null) {
                        // An empty filter ends the walk at once, leaving an empty taskLists
                        // element.
                        if (taskListFilter.size() == 0) {
                            break;
                        }
                        hasId = false;
                        // The filter is scanned linearly for each row, so the cost grows with rows
                        // times filter size.
                        for (TaskListData taskListData : taskListFilter) {
                            if (taskListData.globalId == oid) {
                                hasId = true;
                                break;
                            }
                        }
                        if (!hasId) {
                            if (!cursor.moveToNext()) {
                                break;
                            }
                            continue;
                        }
                    }

                    sb.append("\t\t<taskList>\n");
                    sb.append("\t\t\t<id>").append(oid).append("</id>\n");
                    // updated is read as epoch milliseconds and written in UTC through
                    // dateTimeFormat.
                    long changed = cursor.getLong(cursor.getColumnIndex("updated"));
                    sb.append("\t\t\t<lastChanged>")
                            .append(dateTimeFormat.format(new Date(changed))).append("</lastChanged>\n");
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    sb.append("\t\t\t<title>").append(CommandManager.prepareToXML(title)).append("</title>\n");
                    // googleId is read by column position 3, not by name, so it depends on the
                    // column order of the fetchAllTaskLists query.
                    String googleId = cursor.getString(3);
                    if (googleId != null) {
                        sb.append("\t\t\t<googleId>").append(CommandManager.prepareToXML(googleId)).append("</googleId>\n");
                    }
                    int index = cursor.getInt(cursor.getColumnIndex("list_index"));
                    sb.append("\t\t\t<index>").append(index).append("</index>\n");
                    sb.append("\t\t</taskList>\n");

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
                sb.append("\t</taskLists>\n");
            }

            // Types are loaded only if no list is cached. The types element is written even when
            // no types exist.
            if (additionalTypes == null) {
                additionalTypes = tasksHelper.getAdditionalTypes();
                additionalTypesById= tasksHelper.getSparseArray(additionalTypes);
            }
            sb.append("\t<types>\n");
            if (additionalTypes != null) {
                for (int i = 0; i < additionalTypes.size(); i++) {
                    Type type = additionalTypes.get(i);
                    sb.append("\t\t<type>\n");
                    sb.append("\t\t\t<id>").append(type.getGlobalId()).append("</id>\n");
                    sb.append("\t\t\t<lastChanged>").append(dateTimeFormat.format(new Date(type.getLastChanged()))).append("</lastChanged>\n");
                    sb.append("\t\t\t<name>").append(CommandManager.prepareToXML(type.getTypeName())).append("</name>\n");
                    sb.append("\t\t</type>\n");
                }
            }
            sb.append("\t</types>\n");

            // An empty task filter means no task pages will follow, so the transfer finishes here
            // and reset clears the state. A null or non-empty filter leaves the transfer open for
            // allTasksXML.
            if (taskFilter != null && taskFilter.size() == 0) {
                sb.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
                reset();
            } else {
                sb.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
            }
            sb.append("</command>");
        } finally {
            cursor.close();
        }
    }

    /**
     * Detailed form, used by allDataXML. The id-only transfer calls the two-argument form with
     * false.
     */
    public void allTasksXML(StringBuilder sb) {
        allTasksXML(true, sb);
    }

    /**
     * Writes one page of tasks and advances offset by the number written. withDetails chooses
     * between a 50-task page with every field and a batchSize page of ids and change times. With a
     * task filter, all listed global ids are fetched in one query, however many there are.
     */
    public void allTasksXML(boolean withDetails, StringBuilder sb) {
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<command>\n");
        sb.append("\t<type>").append(CommandManager.CommandType.TRANSFER_TASKS.ordinal())
                .append("</type>\n");
        List tasks;


        // Runs once per transfer, while totalCount is still -1: it counts the tasks and loads the
        // category and type lookups that the queries and writers below need.
        if (totalCount < 0) {
            totalCount = tasksHelper.getAllSyncTasksCount();

            List<Category> categories = categoryRepository.get(SpecificationUtil.and(new CategoryDeleted(false)));
            categoriesById = categoryRepository.getSparseArray(categories);

            if (withDetails) {
                additionalTypes = tasksHelper.getAdditionalTypes();
                additionalTypesById = tasksHelper.getSparseArray(additionalTypes);
            }
        }
        if (taskFilter != null) {
            // With a filter, totalCount becomes the number of tasks found and the whole set is
            // written in this page, so offset reaches totalCount and the transfer finishes at
            // once. For example, a filter of three ids that all exist gives offset 3 of 3.
            List<Long> ids = new ArrayList<Long>(taskFilter.size());
            for (TaskData taskData : taskFilter) {
                ids.add(taskData.globalId);
            }
            tasks = tasksHelper.getSyncTasksByGlobalIdList(ids, categoriesById);
            totalCount = tasks.size();
        } else if (withDetails) {
            // Paging example: 120 tasks with details give pages of 50, 50 and 20. The first two
            // pages end NOT_FINISHED and the third ends FINISHED. In the id-only mode the same 120
            // tasks fit in one 250-task page.
            tasks = tasksHelper.getAllSyncTasks(categoriesById, offset, 50, "_id");
        } else {
            tasks = tasksHelper.getAllSyncTasks(categoriesById, offset, batchSize, "_id");
        }


        // Index of this page's tasks. It lets a parent be found in memory before falling back to a
        // database lookup.
        LongSparseArray taskArray = tasksHelper.getSparseArray(tasks);

        // The count element is written only on the first page of a transfer.
        if (offset == 0) {
            sb.append("\t<count>").append(totalCount).append("</count>\n");
        }
        if (tasks != null && tasks.size() > 0) {
            sb.append("\t<tasks>\n");
            for (ETaskSync etask : (List<ETaskSync>) tasks) {
                sb.append("\t\t<task>\n");
                sb.append("\t\t\t<id>").append(etask.getGlobalId()).append("</id>\n");
                sb.append("\t\t\t<lastChanged>")
                        .append(dateTimeFormat.format(etask.getLastChanged().getTime())).append("</lastChanged>\n");
                // lastChangedIndex and lastIndex are written in both modes, alongside id and
                // lastChanged.
                sb.append("\t\t\t<lastChangedIndex>")
                        .append(dateTimeFormat.format(etask.getLastChangedIndex().getTime())).append("</lastChangedIndex>\n");
                sb.append("\t\t\t<lastIndex>").append(etask.getLastIndex()).append("</lastIndex>\n");
                if (withDetails) {
                    if (listsById == null) {
                        List<EList> lists = tasksHelper.getAllLists();
                        listsById = tasksHelper.getSparseArray(lists);
                    }
                    // A task whose parent id equals its own id gets no parentId element. The
                    // parent's global id is sent, not its local id, and the element is left out
                    // when the parent cannot be found.
                    if (etask.getParentID() > 0 && etask.getParentID() != etask.getId()) {
                        EPIMGlobalObject parent = (ETask) taskArray.get(etask.getParentID());
                        if (parent == null) {
                            parent = tasksHelper.getTask(etask.getParentID());
                        }
                        if (parent != null) {
                            sb.append("\t\t\t<parentId>").append(parent.getGlobalId()).append("</parentId>\n");
                        }
                    }

                    // A list id missing from listsById leaves the listId element out.
                    EPIMGlobalObject list = listsById.get(etask.getListID());
                    if (list != null) {
                        sb.append("\t\t\t<listId>").append(list.getGlobalId()).append("</listId>\n");
                    }
                    sb.append("\t\t\t<expanded>").append(etask.getExpanded() ? 1 :
                            0).append("</expanded>\n");
                    if (etask.getGooglePos() != null && etask.getGooglePos().length() > 0) {
                        sb.append("\t\t\t<googlePos>").append(CommandManager.prepareToXML(etask.getGooglePos())).append("</googlePos>\n");
                    }
                    if (etask.getGoogleID() != null && etask.getGoogleID().length() > 0) {
                        sb.append("\t\t\t<googleId>").append(CommandManager.prepareToXML(etask.getGoogleID())).append("</googleId>\n");
                    }
                    if (etask.getSubject() != null && etask.getSubject().length() > 0) {
                        sb.append("\t\t\t<title>").append(CommandManager.prepareToXML(etask.getSubject())).append("</title>\n");
                    }
                    if (etask.getStartTime() != null) {
                        // Start and due times use the date-time pattern only when their time part
                        // is enabled, matching the length check used when parsing.
                        String date = etask.isEnabledStartTime() ?
                                dateTimeFormat.format(etask.getStartTime().getTime()) :
                                dateFormat.format(etask.getStartTime().getTime());
                        sb.append("\t\t\t<startTime>").append(date).append("</startTime>\n");
                    }
                    if (etask.getDueTime() != null) {
                        String date = etask.isEnabledDueTime() ?
                                dateTimeFormat.format(etask.getDueTime().getTime()) :
                                dateFormat.format(etask.getDueTime().getTime());
                        sb.append("\t\t\t<dueTime>").append(date).append("</dueTime>\n");
                    }
                    // Converts the priority id to the sender's scale: id 3 becomes -2, 4 becomes
                    // 2, 5 becomes 3, and any other id n becomes -(n-1), so ids 0, 1 and 2 give 1,
                    // 0 and -1.
                    int priority = etask.getPriority().getId() == 3 ? -2 :
                            etask.getPriority().getId() == 4 ? 2 :
                                    etask.getPriority().getId() == 5 ? 3 :
                                            -1 * (etask.getPriority().getId() - 1);
                    if (CommandManager.winVersion < 7.5f) {
                        // For old versions transform priorities:
                        // -2 = -1, 2 = 1, 3 = 0, other as is
                        priority = priority == -2 ? -1 : (priority == 2 ? 1 : (priority == 3 ? 0 : priority));
                    }

                    sb.append("\t\t\t<completion>").append(etask.getCompletion()).append("</completion>\n");
                    sb.append("\t\t\t<index>").append(etask.getIndex()).append("</index>\n");
                    sb.append("\t\t\t<showInCalendar>").append(etask.getShowedInCalendar() ? 1 :
                            0).append("</showInCalendar>\n");
                    sb.append("\t\t\t<priority>").append(priority).append("</priority>\n");
                    Category category = etask.getCategory();
                    // Categories with a local id of 1 or less are not sent, so such a task carries
                    // no categoryId element.
                    if (category != null && category.getId() > 1) {
                        long categoryId = category.getGlobalId();
                        sb.append("\t\t\t<categoryId>").append(categoryId).append("</categoryId>\n");
                    }
                    String value = etask.getLocation();
                    if (value != null && value.length() > 0) {
                        sb.append("\t\t\t<location>").append(CommandManager.prepareToXML(value)).append("</location>\n");
                    }

                    // Each reminder time becomes its own alertTime element; the parser collects
                    // these with getElementsByTagName.
                    for (GregorianCalendar timeCalendar : etask.getRemindersTime()) {
                        sb.append("\t\t\t<alertTime>").append(dateTimeFormat.format(timeCalendar.getTime())).append("</alertTime>\n");
                    }

                    TRecurrence recurrence = etask.getRecurrence();
                    // Only tasks whose recurrence type is non-zero get a repeatInfo element.
                    if (recurrence.getType() != 0) {
                        // swap bits
                        byte weekMask = (byte) (((recurrence.getWeekMask() & 1) << 6) + (recurrence.getWeekMask() >> 1));
                        sb.append("\t\t\t<repeatInfo>\n");
                        sb.append("\t\t\t\t<endTime>").append(dateTimeFormat.format(recurrence.getEndDate().getTime())).append("</endTime>\n");
                        sb.append("\t\t\t\t<repeatType>").append(recurrence.getRecurrenceType().ordinal()).append("</repeatType>\n");
                        sb.append("\t\t\t\t<repeatEndType>").append(recurrence.getRangeType().ordinal()).append("</repeatEndType>\n");
                        sb.append("\t\t\t\t<occurCount>").append(recurrence.getOccurrences()).append("</occurCount>\n");
                        sb.append("\t\t\t\t<number>").append(recurrence.getNumber()).append("</number>\n");
                        sb.append("\t\t\t\t<day>").append(recurrence.getDay()).append("</day>\n");
                        sb.append("\t\t\t\t<weekMask>").append(weekMask).append("</weekMask>\n");
                        sb.append("\t\t\t\t<weekNumber>").append(recurrence.getWeekNumber()).append("</weekNumber>\n");
                        sb.append("\t\t\t\t<weekDay>").append(recurrence.getWeekDay()).append("</weekDay>\n");
                        sb.append("\t\t\t\t<month>").append(recurrence.getMonth()).append("</month>\n");
                        // regenerateCount is written only for regenerating recurrences; the parser
                        // treats it as optional.
                        if (recurrence.isRegenerate()) {
                            sb.append("\t\t\t\t<regenerateCount>").append(recurrence.getRegenerateNumber()).append("</regenerateCount>\n");
                        }
                        sb.append("\t\t\t</repeatInfo>\n");
                    }

                    // Each <br/> marker becomes a carriage return before XML escaping.
                    if (etask.getNotes() != null && etask.getNotes().length() > 0) {
                        sb.append("\t\t\t<notes>").append(CommandManager.prepareToXML(etask.getNotes().replaceAll("<br/>", "\r"))).append("</notes>\n");
                    }


                    // Additional fields are fetched per task by local id. Each field's type is
                    // written as its global id, looked up through additionalTypesById.
                    List<AdditionalField> additionalFields = tasksHelper.getAdditionalField(etask.getId());
                    if (additionalFields != null && additionalFields.size() > 0) {
                        sb.append("\t\t\t<additionalFields>\n");
                        for (AdditionalField afield : additionalFields) {
                            sb.append("\t\t\t\t<additionalField>\n");
                            if (afield.getValue().length() > 0) {
                                sb.append("\t\t\t\t\t<value>").append(CommandManager.prepareToXML(afield.getValue())).append("</value>\n");
                            }
                            sb.append("\t\t\t\t\t<type>").append(additionalTypesById.get(afield.getTypeId()).getGlobalId()).append("</type>\n");
                            sb.append("\t\t\t\t</additionalField>\n");
                        }
                        sb.append("\t\t\t</additionalFields>\n");
                    }

                    // Attachment references are keyed by the task's global id and exported only
                    // when attachment sync is on. Their ids are joined with commas, with no
                    // trailing comma.
                    if (CommandManager.syncAttachments) {
                        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(etask.getGlobalId()));
                        if (attachmentRefs.size() > 0) {
                            StringBuilder attachments = new StringBuilder();
                            for (int i = 0; i < attachmentRefs.size() - 1; i++) {
                                attachments.append(attachmentRefs.get(i).getAttachmentGlobalId()).append(",");
                            }
                            attachments.append(attachmentRefs.get(attachmentRefs.size() - 1).getAttachmentGlobalId());
                            sb.append("\t\t\t<attachmentIDs>").append(attachments.toString()).append("</attachmentIDs>\n");
                        }
                    }

                    // Assignee references are keyed by the task's local id. The referenced
                    // contacts are fetched in one query, and their global ids are joined with
                    // commas.
                    List<ContactRef> contactRefs = contactRefRepository.get(new ContactRefByTaskId(etask.getId()));
                    if (contactRefs.size() > 0) {
                        List<Long> ids = new ArrayList<>(contactRefs.size());
                        for (int i = 0; i < contactRefs.size(); i++) {
                            ids.add(contactRefs.get(i).getContactId());
                        }
                        if (ids.size() > 0) {
                            List<Contact> contacts = contactRepository.get(new ContactByIdList(SQLiteRepository.getCommaSeparatedIdList(ids)));
                            StringBuilder sbContact = new StringBuilder();
                            for (int i = 0; i < contacts.size() - 1; i++) {
                                sbContact.append(contacts.get(i).getGlobalId()).append(",");
                            }
                            sbContact.append(contacts.get(contacts.size() - 1).getGlobalId());
                            sb.append("\t\t\t<assigneeIDs>").append(sbContact.toString()).append("</assigneeIDs>\n");
                        }
                    }

                    // Tags are sent by value and joined with commas. They are read with the same
                    // code 1 that createTask and updateTask use for tag and contact references.
                    List<Tag> tags = tagRepository.getTagByRefObjectId(etask.getId(), 1);
                    if (tags.size() > 0) {
                        StringBuilder sbTag = new StringBuilder();
                        for (int i = 0; i < tags.size(); i++) {
                            Tag tag = tags.get(i);
                            sbTag.append(tag.getValue());
                            if (i < tags.size() - 1) {
                                sbTag.append(",");
                            }
                        }
                        sb.append("\t\t\t<tags>").append(sbTag.toString()).append("</tags>\n");
                    }
                }

                sb.append("\t\t</task>\n");
            }
            // offset advances only when the page had tasks; an empty page leaves it unchanged.
            offset += tasks.size();
            sb.append("\t</tasks>\n");
        }

        // When offset reaches totalCount, FINISHED is sent and reset clears the phase, filters and
        // caches for the next transfer. Otherwise NOT_FINISHED asks for another portion.
        if (offset < totalCount) {
            sb.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
            sb.append("</command>");
        } else {
            sb.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
            sb.append("</command>");
            reset();
        }
    }

    /**
     * True while an id-only transfer started by allIdsXML is running. nextPortion uses it to
     * choose which method continues, and reset clears it.
     */
    private boolean idsOnly;

    /**
     * Starts or continues a detailed transfer. Filters are captured only at phase 0, so the nulls
     * that nextPortion passes on later calls leave them unchanged. An empty list filter skips the
     * list page and goes straight to tasks. After reset, a call starts a new transfer with
     * whatever filters it receives.
     */
    public String allDataXML(ArrayList<TaskListData> taskListFilter, ArrayList<TaskData> taskFilter) {
        if (phase == 0) {
            this.taskListFilter = taskListFilter;
            this.taskFilter = taskFilter;
            if (taskListFilter != null && taskListFilter.size() == 0) {
                phase++;
            }
        }

        StringBuilder sb = new StringBuilder();
        if (phase == 0) {
            phase++;
            allTaskListsXML(sb);
        } else {
            allTasksXML(sb);
        }
        return sb.toString();
    }

    /**
     * Applies list operations in the order given and returns status elements. When
     * CommandManager.winVersion is 7 or higher, only failures (negative codes) are reported. Below
     * 7, every operation is reported, and a create also echoes the list's global id.
     */
    public String editTaskLists(ArrayList<TaskListData> operations) {
        StringBuilder sb = new StringBuilder();

        if (CommandManager.winVersion >= 7f) {
            int code;
            for (TaskListData taskListData : operations) {
                // code stays 0 for any operation other than CREATE, UPDATE and DELETE, so such an
                // operation is never reported.
                code = 0;

                switch (taskListData.operation) {
                    case CREATE:
                        code = createTaskList(taskListData);
                        break;

                    case UPDATE:
                        code = updateTaskList(taskListData);
                        break;

                    case DELETE:
                        code = deleteTaskList(taskListData);
                        break;
                }

                if (code < 0) {
                    sb.append("\t\t<status>\n");
                    sb.append("\t\t\t<opNum>").append(taskListData.opNum).append("</opNum>\n");
                    sb.append("\t\t\t<code>").append(code).append("</code>\n");
                    sb.append("\t\t</status>\n");
                }
            }
        } else {
            for (TaskListData taskListData : operations) {
                sb.append("\t\t<status>\n");
                sb.append("\t\t\t<opNum>").append(taskListData.opNum).append("</opNum>\n");
                int code;
                switch (taskListData.operation) {
                    case CREATE:
                        code = createTaskList(taskListData);
                        sb.append("\t\t\t<code>").append(code).append("</code>\n");
                        sb.append("\t\t\t<id>").append(taskListData.listSync.getGlobalId()).append("</id>\n");
                        break;

                    case UPDATE:
                        code = updateTaskList(taskListData);
                        sb.append("\t\t\t<code>").append(code).append("</code>\n");
                        break;

                    case DELETE:
                        code = deleteTaskList(taskListData);
                        sb.append("\t\t\t<code>").append(code).append("</code>\n");
                        break;
                }
                sb.append("\t\t</status>\n");
            }
        }
        return sb.toString();
    }

    public String editTasks(ArrayList<TaskData> operations) {
        StringBuilder sb = new StringBuilder();

        // Sort task
        Collections.sort(operations);

        // The reporting rules match editTaskLists: version 7 and above reports failures only,
        // while older versions get a status for every task, including the global id on create.
        if (CommandManager.winVersion >= 7f) {
            int code;
            for (TaskData taskData : operations) {
                code = 0;
                switch (taskData.operation) {
                    case CREATE:
                        code = createTask(taskData);
                        break;

                    case UPDATE:
                        code = updateTask(taskData);
                        break;

                    case DELETE:
                        code = deleteTask(taskData);
                        break;
                }

                if (code < 0) {
                    sb.append("\t\t<status>\n");
                    sb.append("\t\t\t<opNum>").append(taskData.opNum).append("</opNum>\n");
                    sb.append("\t\t\t<code>").append(code).append("</code>\n");
                    sb.append("\t\t</status>\n");
                }
            }
        } else {
            for (TaskData taskData : operations) {
                sb.append("\t\t<status>\n");
                sb.append("\t\t\t<opNum>").append(taskData.opNum).append("</opNum>\n");
                int code;
                switch (taskData.operation) {
                    case CREATE:
                        code = createTask(taskData);
                        sb.append("\t\t\t<code>").append(code).append("</code>\n");
                        sb.append("\t\t\t<id>").append(taskData.taskSync.getGlobalId()).append("</id>\n");
                        break;

                    case UPDATE:
                        code = updateTask(taskData);
                        sb.append("\t\t\t<code>").append(code).append("</code>\n");
                        break;

                    case DELETE:
                        code = deleteTask(taskData);
                        sb.append("\t\t\t<code>").append(code).append("</code>\n");
                        break;
                }
                sb.append("\t\t</status>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the list and task variants, type results are reported only for failures, whatever
     * CommandManager.winVersion is.
     */
    public String editTypes(ArrayList<AdditionalTypeData> operations) {
        StringBuilder sb = new StringBuilder();

        for (AdditionalTypeData typeData : operations) {
            int code = 0;

            switch (typeData.operation) {
                case CREATE:
                    code = createAdditionalType(typeData);
                    break;

                case UPDATE:
                    code = updateAdditionalType(typeData);
                    break;

                case DELETE:
                    code = deleteAdditionalType(typeData);
                    break;
            }

            if (code < 0) {
                sb.append("\t\t<status>\n");
                sb.append("\t\t\t<opNum>").append(typeData.opNum).append("</opNum>\n");
                sb.append("\t\t\t<code>").append(code).append("</code>\n");
                sb.append("\t\t</status>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Continues whichever transfer is running: the id-only one if allIdsXML started it, otherwise
     * the detailed one. The null filters are ignored unless the transfer is back at phase 0.
     */
    public String nextPortion() {
        if (idsOnly) {
            return allIdsXML();
        }
        return allDataXML(null, null);
    }
    /////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////////////////////

    private int createTaskList(TaskListData taskListData) {
        // A positive row id from addList means success; any other result is reported as -1.
        long rowId = tasksHelper.addList(taskListData.listSync, true);
        return rowId > 0 ? 0 : -1;
    }

    private int createAdditionalType(AdditionalTypeData typeData) {
        // Same rule as createTaskList: only a positive row id counts as success.
        long rowId = tasksHelper.addAdditionalFieldType(typeData.additionalFieldType);
        return rowId > 0 ? 0 : -1;
    }

    /**
     * Order matters. Global ids for category, parent and list are turned into local ids before
     * addTask, because taskSync still holds the received values. A RuntimeException during
     * resolution returns -1 before anything is written. The task's additional fields and its
     * attachment, contact and tag references are written after the task row exists.
     */
    private int createTask(TaskData taskData) {
        String TAG = "createTask " + taskData.globalId;
        try {
            // Only a positive category id is resolved; 0 or -1 from parsing is passed on
            // unchanged.
            if (taskData.categoryId > 0) {
                taskData.categoryId = DBEpimHelper.getInstance(context).resolveCategoryGlobalId(taskData.categoryId);
            }
            if (taskData.taskSync.getParentID() > 0) {
                taskData.taskSync.setParentID(tasksHelper.resolveTaskGlobalId(taskData.taskSync.getParentID()));
            }
            taskData.taskSync.setListID(tasksHelper.resolveListGlobalId(taskData.taskSync.getListID()));
        } catch (RuntimeException e) {
            return -1;
        }
        // Without a matching category, the task gets a new, empty Category object.
        Category category = categoryRepository.get(taskData.categoryId);
        if (category == null) {
            category = new Category();
        }
        taskData.taskSync.setCategory(category);

        // addTask must run before the reference writes below, which use the task's ids. A result
        // below 1 is treated as failure.
        long id = tasksHelper.addTask(taskData.taskSync, false);
        if (id < 1) {
            return -1;
        }
        tasksHelper.updateTaskAdditionalField(taskData.taskSync);
        if (CommandManager.syncAttachments) {
            if (taskData.attachmentIds.size() > 0) {
                List<AttachmentRef> attachmentRefs = new ArrayList<>(taskData.attachmentIds.size());
                for (Long attachmentGlobalId : taskData.attachmentIds) {
                    Long attachmentId = epimHelper.resolveGlobalId(attachmentGlobalId, Attachment.class, epimHelper.getWritableDatabase());
                    // Each attachment reference stores the resolved local attachment id, the
                    // received global id and the task's global id.
                    attachmentRefs.add(new AttachmentRef(null, attachmentId, attachmentGlobalId, taskData.taskSync.getGlobalId()));
                }
                attachmentRefRepository.put(attachmentRefs);
            }
        }
        if (taskData.contactIds.size() > 0) {
            List<ContactRef> contactRefs = new ArrayList<>(taskData.contactIds.size());
            DBContactsHelper contactsHelper = DBContactsHelper.getInstance(context);
            for (Long contactGlobalId : taskData.contactIds) {
                // Assignees whose global id cannot be resolved are skipped, so the remaining
                // assignees are still linked.
                try {
                    Long contactId = contactsHelper.resolveGlobalId(contactGlobalId, Contact.class, contactsHelper.getWritableDatabase());
                    contactRefs.add(new ContactRef(null, taskData.taskSync.getId(), contactId, 1));
                } catch (RuntimeException e) {
                    // Nothing
                }
            }
            contactRefRepository.put(contactRefs);
        }
        if (taskData.tags.size() > 0) {
            List<TagRef> tagRefs = new ArrayList<>();
            for (String tagValue : taskData.tags) {
                // Tags are matched by value. An unknown value is first stored as a new Tag so that
                // its ids exist for the reference.
                Tag tag = tagRepository.getFirst(new TagByValue(tagValue));
                if (tag == null) {
                    tag = new Tag(null, null, tagValue, 0L);
                    tagRepository.put(tag);
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), taskData.taskSync.getId(), taskData.taskSync.getGlobalId(), 1));
                } else {
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), taskData.taskSync.getId(), taskData.taskSync.getGlobalId(), 1));
                }
            }
            // updateObjectRef receives the full set of references for the task; with no tags,
            // deleteObjectRef removes any existing references instead.
            tagRepository.updateObjectRef(taskData.taskSync, 1, tagRefs);

        } else {
            tagRepository.deleteObjectRef(taskData.taskSync, 1);
        }
        return 0;
    }

    private int updateTaskList(TaskListData taskListData) {
        // Resolves the list's global id to its local id before updating; a false result from
        // updateList gives -1.
        taskListData.listSync.setId(tasksHelper.resolveListGlobalId(taskListData.listSync.getGlobalId()));
        boolean ok = tasksHelper.updateList(taskListData.listSync, true);
        return ok ? 0 : -1;
    }

    private int updateAdditionalType(AdditionalTypeData typeData) {
        // The type's global id is resolved to its local id first, and only a positive result from
        // updateAdditionalFieldType counts as success.
        typeData.additionalFieldType.setId(tasksHelper.resolveAdditionalFieldTypeGlobalId(typeData.additionalFieldType.getGlobalId()));
        long rowId = tasksHelper.updateAdditionalFieldType(typeData.additionalFieldType);
        return rowId > 0 ? 0 : -1;
    }

    /**
     * Resolves ids the same way as createTask. The task's own global id must then map to an
     * existing row, or the method returns -1 without changing anything. References are replaced
     * rather than merged: attachments and assignees are deleted and added again from the received
     * lists.
     */
    private int updateTask(TaskData taskData) {
        try {
            if (taskData.categoryId > 0) {
                taskData.categoryId = DBEpimHelper.getInstance(context).resolveCategoryGlobalId(taskData.categoryId);
            }
            if (taskData.taskSync.getParentID() > 0) {
                taskData.taskSync.setParentID(tasksHelper.resolveTaskGlobalId(taskData.taskSync.getParentID()));
            }
            taskData.taskSync.setListID(tasksHelper.resolveListGlobalId(taskData.taskSync.getListID()));
        } catch (RuntimeException e) {
            return -1;
        }
        Category category = categoryRepository.get(taskData.categoryId);
        if (category == null) {
            taskData.taskSync.setCategory(new Category());
        } else {
            taskData.taskSync.setCategory(category);
        }
        Long id;
        try {
            id = tasksHelper.resolveTaskGlobalId(taskData.taskSync.getGlobalId());
        } catch (RuntimeException e) {
            return -1;
        }

        // Reading the current row confirms the task exists. The row is read again after the update
        // so that the geofence choice uses the stored completion state.
        ETask    currTask = tasksHelper.getTask(id);
        if (currTask == null) {
            return -1;
        }
        taskData.taskSync.setId(id);

        tasksHelper.updateTask(taskData.taskSync, false);
        tasksHelper.updateTaskAdditionalField(taskData.taskSync);
        currTask = tasksHelper.getTask(id);

        // remove from geofence service for completed tasks and add for other
        if (currTask.isCompleted()) {
            removeGeofences(currTask.getPlaceReminder());
        } else {
            addGeofences(currTask.getPlaceReminder());
        }

        if (CommandManager.syncAttachments) {
            // Existing attachment references are removed first, so an empty received list clears
            // them.
            attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(taskData.taskSync.getGlobalId()));
            if (taskData.attachmentIds.size() > 0) {
                List<AttachmentRef> attachmentRefs = new ArrayList<>(taskData.attachmentIds.size());
                for (Long attachmentGlobalId : taskData.attachmentIds) {
                    Long attachmentId = epimHelper.resolveGlobalId(attachmentGlobalId, Attachment.class, epimHelper.getWritableDatabase());
                    attachmentRefs.add(new AttachmentRef(null, attachmentId, attachmentGlobalId, taskData.taskSync.getGlobalId()));
                }
                attachmentRefRepository.put(attachmentRefs);
            }
        }
        // Contact references are keyed by local task id and removed before the new ones are added;
        // an empty list leaves the task with no assignees.
        contactRefRepository.delete(new ContactRefByTaskId(taskData.taskSync.getId()));
        if (taskData.contactIds.size() > 0) {
            List<ContactRef> contactRefs = new ArrayList<>(taskData.contactIds.size());
            DBContactsHelper contactsHelper = DBContactsHelper.getInstance(context);
            for (Long contactGlobalId : taskData.contactIds) {
                try {
                    Long contactId = contactsHelper.resolveGlobalId(contactGlobalId, Contact.class, contactsHelper.getWritableDatabase());
                    contactRefs.add(new ContactRef(null, taskData.taskSync.getId(), contactId, 1));
                } catch (RuntimeException e) {
                    // Nothing
                }
            }
            contactRefRepository.put(contactRefs);
        }
        if (taskData.tags.size() > 0) {
            List<TagRef> tagRefs = new ArrayList<>();
            for (String tagValue : taskData.tags) {
                Tag tag = tagRepository.getFirst(new TagByValue(tagValue));
                if (tag == null) {
                    tag = new Tag(null, null, tagValue, 0L);
                    tagRepository.put(tag);
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), taskData.taskSync.getId(), taskData.taskSync.getGlobalId(), 1));
                } else {
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), taskData.taskSync.getId(), taskData.taskSync.getGlobalId(), 1));
                }
            }
            tagRepository.updateObjectRef(taskData.taskSync, 1, tagRefs);

        } else {
            tagRepository.deleteObjectRef(taskData.taskSync, 1);
        }
        return 0;
    }

    private int deleteTaskList(TaskListData taskListData) {
        // A false result from deleteList gives -1.
        boolean ok = tasksHelper.deleteList(tasksHelper.resolveListGlobalId(taskListData.listSync.getGlobalId()), true, false);
        return ok ? 0 : -1;
    }

    private int deleteAdditionalType(AdditionalTypeData typeData) {
        // Returns -1 when no row was deleted.
        int count = tasksHelper.deleteAdditionalFieldType(tasksHelper.resolveAdditionalFieldTypeGlobalId(typeData.additionalFieldType.getGlobalId()));
        return count > 0 ? 0 : -1;
    }

    /**
     * All steps run in one try block. Attachment references are removed first, by global id. The
     * task is then read so its place reminders are still available after deletion. Next the row,
     * its additional fields and its contact references are deleted, and finally its geofences are
     * removed. Any exception stops the remaining steps and is only printed, and the method returns
     * 0 in every case.
     */
    private int deleteTask(TaskData taskData) {
        try {
            attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(taskData.taskSync.getGlobalId()));
            long id = tasksHelper.resolveTaskGlobalId(taskData.taskSync.getGlobalId());
            ETask task = tasksHelper.getTask(id);
            tasksHelper.deleteTask(id, false);
            tasksHelper.deleteTaskAdditionalField(taskData.taskSync);
            contactRefRepository.delete(new ContactRefByTaskId(id));
            removeGeofences(task.getPlaceReminder());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sends the reminders to GeofenceService for removal; a null or empty list starts no service.
     * The random action string gives each Intent a different action, so Intent.filterEquals treats
     * them as distinct.
     */
    public void removeGeofences(ArrayList<PlaceReminder> geofences) {
        if (geofences != null && geofences.size() > 0) {
            Intent geofenceService = new Intent(context, GeofenceService.class);
            geofenceService.setAction(String.valueOf(Math.random()));
            geofenceService.putExtra("action", GeofenceService.Action.REMOVE);
            geofenceService.putExtra("geofence", geofences);
            context.startService(geofenceService);
        }
    }

    /**
     * Same as removeGeofences, but sends the ADD action.
     */
    public void addGeofences(ArrayList<PlaceReminder> geofences) {
        if (geofences != null && geofences.size() > 0) {
            Intent geofenceService = new Intent(context, GeofenceService.class);
            geofenceService.setAction(String.valueOf(Math.random()));
            geofenceService.putExtra("action", GeofenceService.Action.ADD);
            geofenceService.putExtra("geofence", geofences);
            context.startService(geofenceService);
        }
    }

    /**
     * Returns the manager to its state before a transfer. listsById is not cleared, so the list
     * lookup persists across transfers.
     */
    public void reset() {
        offset = 0;
        totalCount = -1;
        taskListFilter = null;
        taskFilter = null;
        phase = 0;
        additionalTypes = null;
        additionalTypesById = null;
        categoriesById = null;
        idsOnly = false;
    }
}
