/*
 * Synchronizes attachments through XML commands. It builds TRANSFER_ATTACHMENTS responses from the
 * attachment repository, optionally filtered and with Base64 file contents, and applies create,
 * update and delete operations parsed from incoming XML nodes. The fields index, attachments and
 * filterData act as a cursor shared across calls to allAttachmentsXML, so a transfer with data
 * spans several calls until FINISHED is written and reset clears the cursor. editAttachments
 * returns status fragments only for operations that failed.
 */
package com.priralor.android.epimsync.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Node;

public class AttachmentsManager {
    /**
     * Page size: when data is included, a response holds at most this many attachments before a
     * NOT_FINISHED chunk is returned.
     */
    public static final int MAX_ITEMS_COUNT = 4;

    /**
     * Static and therefore shared by every instance; each constructor call sets it to UTC again,
     * so lastChanged values are always written in UTC.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private DBEpimHelper dbHelper;
    private Context context;
    private List<Attachment> attachments;
    /**
     * Position of the last attachment already written; -1 means the next call starts a new pass
     * and reloads the list.
     */
    private int index;
    /**
     * Null means every attachment is sent, while an empty list means none is.
     */
    private ArrayList<AttachmentData> filterData;

    private SQLiteBaseObjectRepository<Attachment> repository;

    public AttachmentsManager(Context context) {
        this.context = context;
        dbHelper = DBEpimHelper.getInstance(context);

        repository = dbHelper.getAttachmentRepository();

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        reset();
    }

    /**
     * Writes the decoded bytes to a new file whose extension is the text after the last dot, e.g.
     * "report.v2.pdf" gives "pdf" and "README" gives null. A file failure is rethrown unchecked,
     * which stops the caller's loop; otherwise it returns 0 when put yields a positive id, else
     * -1.
     */
    private int create(AttachmentData attachment) {
        if (attachment.data != null) {
            try {
                String filename = attachment.attachment.getFilename();
                String extension = filename.contains(".") ?
                        filename.substring(filename.lastIndexOf(".") + 1) : null;
                String path = FileManager.createAttachment(context, attachment.data, extension);
                attachment.attachment.setFilePath(path);
            } catch (Exception e) {
                // a lot of exceptions there. Simple catch all
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        long resultId = repository.put(attachment.attachment);
        return resultId > 0 ? 0 : -1;
    }

    /**
     * The global id is resolved before deleting, and a non-positive repository result maps to -1.
     */
    private int delete(AttachmentData attachment) {
        // resolve global id
        attachment.attachment.resolveGlobalId(dbHelper);
        long resultId = repository.delete(attachment.attachment);
        return resultId > 0 ? 0 : -1;
    }

    /**
     * Same file handling as create, but the global id is resolved first; without new data the
     * stored file path stays as it was.
     */
    private int update(AttachmentData attachment) {
        // resolve global id
        attachment.attachment.resolveGlobalId(dbHelper);

        // if there is no new data, then keep the old file
        if (attachment.data != null) {
            try {
                String filename = attachment.attachment.getFilename();
                String extension = filename.contains(".") ?
                        filename.substring(filename.lastIndexOf(".") + 1) : null;
                String path = FileManager.createAttachment(context, attachment.data, extension);
                attachment.attachment.setFilePath(path);
            } catch (Exception e) {
                // a lot of exceptions there. Simple catch all
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        long resultId = repository.put(attachment.attachment);
        return resultId > 0 ? 0 : -1;
    }

    public static class AttachmentData {
        public Attachment attachment;
        public Long globalId = null;
        public CommandManager.Operation operation;
        public int opNum;
        public byte[] data;

        /**
         * The id is optional; a missing operation returns early, leaving operation and attachment
         * unset. The operation is an ordinal into Operation.values(), opNum is required, the
         * filename defaults to empty and data is Base64-decoded.
         */
        public AttachmentData(Node itemNode) throws Exception {
            Node node = CommandManager.getChild(itemNode , "id");
            if (node != null) {
                globalId = Long.parseLong(node.getFirstChild().getNodeValue());
            }
            node = CommandManager.getChild(itemNode , "operation");
            if (node == null) {
                return;
            }
            operation = CommandManager.Operation.values()[Integer.parseInt(node.getFirstChild().getNodeValue())];
            node = CommandManager.getChild(itemNode , "opNum");
            if (node != null) {
                opNum = Integer.parseInt(node.getFirstChild().getNodeValue());
            } else {
                throw new Exception("No opNum");
            }

            String filename = "";
            node = CommandManager.getChild(itemNode, "filename");
            if (node != null) {
                filename = CommandManager.getComplexValue(node);
            }

            node = CommandManager.getChild(itemNode , "data");
            if (node != null) {
                String encodedData = node.getFirstChild().getNodeValue();
                data = Base64.decode(encodedData, Base64.DEFAULT);
            }

            attachment = new Attachment(null, globalId, filename, null, 0L, "");
        }
    }

    public void allAttachmentsXML(StringBuilder builder) {
        allAttachmentsXML(true, builder);
    }

    /**
     * With withData false, no header, footer or paging is written, so every matching attachment
     * goes out in one call.
     */
    public void allAttachmentsXML(boolean withData, StringBuilder builder) {
        if (withData) {
            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            builder.append("<command>\n");
            builder.append("\t<type>").append(CommandManager.CommandType.TRANSFER_ATTACHMENTS.ordinal()).append("</type>\n");
        }

        ArrayList<AttachmentData> resAttachByFilter = filterData;

        // Start of a pass: the list is reloaded and the count is written. With a filter it is the
        // filter's size, which can differ from what is emitted if some filter ids match nothing.
        if (index < 0) {
            attachments = repository.get();
            if (resAttachByFilter != null) {
                builder.append("\t<count>").append(resAttachByFilter.size()).append("</count>\n");
            } else {
                builder.append("\t<count>").append(attachments.size()).append("</count>\n");
            }
        }

        // When the list is empty or already fully sent, no attachments element is written and the
        // method falls through to reset and FINISHED.
        if (index + 1 < attachments.size()) {
            builder.append("\t<attachments>\n");
            int processedCount = 0;
            for (int i = index + 1; i < attachments.size(); i++) {
                Attachment attachment = attachments.get(i);
                if (resAttachByFilter != null) {
                    boolean isFind = false;
                    // An empty filter ends the loop at once, giving an empty attachments element.
                    if (resAttachByFilter.size() == 0) {
                        // just break, if result list is empty
                        break;
                    }

                    // Search the attachment in the filter list
                    for (AttachmentData eachAttachment : resAttachByFilter) {
                        // Linear search; each filter entry needs a non-null globalId, because
                        // longValue is called on it.
                        if (eachAttachment.globalId.longValue() == attachment.getGlobalId()) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind) {
                        // go to the next attachment
                        continue;
                    }
                }

                builder.append("\t\t<attachment>\n");
                builder.append("\t\t\t<id>").append(attachment.getGlobalId()).append("</id>\n");
                builder.append("\t\t\t<lastChanged>").append(dateFormat.format(attachment.getLastChangedDate())).append("</lastChanged>\n");

                if (!TextUtils.isEmpty(attachment.getFilename())) {
                    builder.append("\t\t\t<filename>").append(CommandManager.prepareToXML(attachment.getFilename())).append("</filename>\n");
                }

                // The file is embedded only when data is wanted, a path is stored and the file
                // exists; otherwise the element carries just its id, date and name.
                if (withData && !TextUtils.isEmpty(attachment.getFilePath())) {
                    File file = new File(attachment.getFilePath());
                    if (file.exists()) {
                        try {
                            byte[] data = Files.toByteArray(file);
                            String encodedData = Base64.encodeToString(data, Base64.DEFAULT);
                            builder.append("\t\t\t<data>").append(encodedData).append("</data>\n");
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The cursor is cleared before rethrowing, so the next call starts a
                            // fresh pass.
                            reset();
                            throw new RuntimeException(e);
                        }
                    }
                }

                builder.append("\t\t</attachment>\n");

                processedCount++;

                // Example with 10 attachments and no filter: the first call writes 0 to 3 with
                // index 3, the second writes 4 to 7 with index 7, and the third writes 8 and 9. At
                // i=9, i < 9 is false, so the loop ends and FINISHED is written. A page is not
                // split if its fourth item is the last one.
                if (processedCount >= MAX_ITEMS_COUNT && i < attachments.size() - 1 && withData) {
                    builder.append("\t</attachments>\n");
                    builder.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
                    builder.append("</command>");
                    // The next call resumes at i+1; skipped filtered-out items do not count toward
                    // the page size.
                    index = i;
                    return;
                }
            }
            index = attachments.size() - 1;
            builder.append("\t</attachments>\n");
        }

        // Reached only after a complete pass; it also drops the filter.
        reset();

        if (withData) {
            builder.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
            builder.append("</command>");
        }
    }

    /**
     * Stores the filter and builds one page; repeated calls with the cursor still set return the
     * following pages.
     */
    public String allDataXML(ArrayList<AttachmentData> resAttach) {
        filterData = resAttach;
        StringBuilder builder = new StringBuilder();
        allAttachmentsXML(builder);

        return builder.toString();
    }

    /**
     * Resets first, which abandons any transfer in progress and clears the filter, so all
     * attachments are listed. The FINISHED id comes before the list, which is written without data
     * or paging.
     */
    public String allIdsXML() {
        reset();

        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        builder.append("<command>\n");
        builder.append("\t<type>").append(CommandManager.CommandType.TRANSFER_ATTACHMENTS.ordinal()).
                append("</type>\n");
        builder.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).
                append("</id>\n");

        allAttachmentsXML(false, builder);

        builder.append("</command>");

        return builder.toString();
    }

    /**
     * Operations other than the three handled keep a result of 0 and report nothing. An exception
     * from create or update propagates and skips the remaining items.
     */
    public String editAttachments(ArrayList<AttachmentData> attachments) {
        StringBuilder resultXML = new StringBuilder();

        for (AttachmentData attachment : attachments) {
            int isSuccess = 0;

            switch (attachment.operation) {
                case CREATE:
                    isSuccess = create(attachment);
                    break;

                case UPDATE:
                    isSuccess = update(attachment);
                    break;

                case DELETE:
                    isSuccess = delete(attachment);
                    break;

                default:
                    break;
            }


            // Only failures are reported, each with its opNum and code -1.
            if (isSuccess < 0) {
                resultXML.append("\t\t<status>\n");
                resultXML.append("\t\t\t<opNum>").append(attachment.opNum).append("</opNum>\n");
                resultXML.append("\t\t\t<code>").append(isSuccess).append("</code>\n");
                resultXML.append("\t\t</status>\n");
            }
        }

        return resultXML.toString();
    }

    public void reset() {
        index = -1;
        attachments = null;
        filterData = null;
    }
}
