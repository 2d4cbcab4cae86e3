/*
 * Creates files with random UUID names and returns their absolute paths. Raw bytes go to a base
 * folder or one of its subfolders, note sheet images go to the private "photos" directory, and
 * text and empty temporary files go to the cache directory. getAbsolutePath picks the base folder,
 * and the attachment helpers build on it through ATTACHMENT_PATH. The byte, string and download
 * writers delete a partly written file and rethrow when writing fails. downloadNoteSheetImage and
 * computeMd5 compute MD5 digests while reading streams.
 */
package com.priralor.android.essentialpim.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.priralor.android.essentialpim.EPIMApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class FileManager {
    /**
     * Subfolder name shared by createAttachment and getAttachmentPath; both use the non-public
     * base folder, so they resolve to the same directory.
     */
    public static final String ATTACHMENT_PATH = ".Attachment";

    public static String createAttachment(Context context, byte[] data, String fileExtension) throws IOException {
        return createFile(context, data, ATTACHMENT_PATH, false, fileExtension);
    }

    /**
     * Only builds a File named "<uuid>.tmp" in the cache directory; nothing is created on disk.
     */
    public static File createEmptyTempFile(Context context) throws IOException {
        File folder = context.getCacheDir();
        if (!folder.exists())
            folder.mkdirs();

        String fileName = UUID.randomUUID().toString()+".tmp";
        return new File(folder, fileName);
    }

    /**
     * The file lands in the base folder, or in its entryPrefix subfolder when the prefix is
     * non-empty. For example, prefix ".Attachment" and extension "pdf" give
     * <base>/.Attachment/<uuid>.pdf.
     */
    public static String createFile(Context context, byte[] data, String entryPrefix, boolean createInPublic, String fileExtension) throws IOException {
        FileOutputStream outputStream = null;
        File file = null;

        File folder;
        if(TextUtils.isEmpty(entryPrefix))
            folder = new File(getAbsolutePath(context, createInPublic));
        else
            folder = new File(getAbsolutePath(context, createInPublic), entryPrefix);
        // If the folder cannot be created, the FileOutputStream constructor throws and the catch
        // below handles it.
        if(!folder.exists())
            folder.mkdirs();

        try{
            String fileName = UUID.randomUUID().toString();

            if(!TextUtils.isEmpty(fileExtension)) {
                fileName += "." + fileExtension;
            }

            file = new File(folder, fileName);
            outputStream = new FileOutputStream(file.getAbsolutePath());
            outputStream.write(data, 0, data.length);
            outputStream.flush();
        } catch (Exception e){
            // Removes a partly written file so that a failed write leaves no fragment behind.
            if (file!= null && file.exists()){
                file.delete();
            }
            throw e;
        } finally {
            if(outputStream != null) {
                outputStream.close();
            }
        }

        // file is non-null here, because every exception in the try block is rethrown.
        return file.getAbsolutePath();
    }

    /**
     * Copies the content behind a URI into an extensionless UUID-named file in the photos
     * directory. The cast requires the content resolver to return a FileInputStream, which is what
     * allows channel-to-channel copying.
     */
    public static String createNoteSheetImage(Context context, Uri uri) throws IOException {
        File folder = new File(getNoteSheetImagePath(context));
        if(!folder.exists()) {
            folder.mkdirs();
        }

        File file = new File(folder, UUID.randomUUID().toString());

        // copy the content behind uri into file
        FileChannel inChannel = ((FileInputStream) context.getContentResolver().openInputStream(uri)).getChannel();
        FileChannel outChannel = new FileOutputStream(file).getChannel();
        try
        {
            // transferTo may copy fewer bytes than requested. For example, if 4096 of 5000 bytes
            // are copied, the count is below the size and the copy is treated as running out of
            // space.
            if (inChannel.transferTo(0, inChannel.size(), outChannel) < inChannel.size()) {
                throw new RuntimeException("Not enough space");
            }
        }
        finally
        {
            // Both channels are closed whether or not the copy succeeded.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        return file.getAbsolutePath();
    }


    /**
     * Same write-and-clean-up steps as createFile, but the target is the photos directory and the
     * name has no extension.
     */
    public static String createNoteSheetImage(Context context, byte[] data) throws IOException {
        FileOutputStream outputStream = null;
        File file = null;
        File folder = new File(getNoteSheetImagePath(context));
        if(!folder.exists())
            folder.mkdirs();

        try{
            String fileName = UUID.randomUUID().toString();

            file = new File(folder, fileName);
            outputStream = new FileOutputStream(file.getAbsolutePath());
            outputStream.write(data, 0, data.length);
            outputStream.flush();
        } catch (Exception e){
            if (file!= null && file.exists()){
                file.delete();
            }
            throw e;
        } finally {
            if(outputStream != null) {
                outputStream.close();
            }
        }

        return file.getAbsolutePath();
    }

    public static String createTempFile(Context context, String data, String fileExtension) throws IOException {
        File folder = context.getCacheDir();
        if(!folder.exists())
            folder.mkdirs();

        String fileName = UUID.randomUUID().toString();
        if(!TextUtils.isEmpty(fileExtension)) {
            fileName += "." + fileExtension;
        }
        File file = new File(folder, fileName);
        FileOutputStream outputStream = new FileOutputStream(file.getAbsolutePath());
        try {
            // The writer uses the platform default charset. Closing it at the next step pushes its
            // buffered characters into the file and also closes outputStream.
            OutputStreamWriter myOutWriter =  new OutputStreamWriter(outputStream);
            myOutWriter.append(data);
            myOutWriter.close();
            outputStream.flush();

        } catch (Exception e) {
            if (file.exists()){
                file.delete();
            }
            throw e;
        } finally {
            outputStream.close();
        }

        return file.getAbsolutePath();
    }
    /**
     * Returns true for a null or empty path and for a file that does not exist. It returns false
     * only when deleting an existing file fails.
     */
    public static boolean deleteFile(@NonNull String filePath) {
        if(!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);

            if(file.exists()) {
                return file.delete();
            }
        }

        return true;
    }

    /**
     * Streams the URL's content into a new file in the photos directory, 1024 bytes at a time. The
     * DigestInputStream feeds every byte read into MD5, and the 16-byte digest is appended to the
     * caller's byteArrayOutputStream. An IOException deletes the partial file and is rethrown.
     */
    public static File downloadNoteSheetImage(Context context, String urlPath, ByteArrayOutputStream byteArrayOutputStream) throws IOException {
        int count;

        byte[] buff = new byte[1024];
        File folder = new File(getNoteSheetImagePath(context));
        if(!folder.exists())
            folder.mkdirs();

        File file = new File(folder, UUID.randomUUID().toString());
        URL url = null;
        try {
            url = new URL(urlPath);
            URLConnection connection = url.openConnection();

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            try (InputStream inputStream = connection.getInputStream();
                 DigestInputStream digestInputStream = new DigestInputStream(inputStream, messageDigest)) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(digestInputStream, 1024);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    while((count = bufferedInputStream.read(buff)) != -1) {
                        fileOutputStream.write(buff, 0, count);
                    }
                }finally {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    bufferedInputStream.close();
                }
            }

            // Taken after the read loop has reached end of stream, so the digest covers the whole
            // download.
            byte[] digest = messageDigest.digest();
            byteArrayOutputStream.write(digest, 0, digest.length);

        } catch (IOException e) {
            if(file.exists()) {
                file.delete();
            }
            throw e;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return file;
    }


    /**
     * Returns the base folder path: the public application folder, or the first mounted
     * external files dir, falling back to the private "attachments" dir.
     */
    public static String getAbsolutePath(Context context, boolean createInPublic) {

        // When a folder is found, the first mounted entry wins. Any NullPointerException during
        // the scan sends control to the private fallback below.
        File folder = null;
        if(createInPublic) {
            folder = new File(EPIMApplication.getExternalStorageDirectory(context), "EssentialPIM");
        }
        else {
            try {
                File[] allFiles = ContextCompat.getExternalFilesDirs(context, null);
                if (allFiles != null) {
                    for (File oneOfFiles : allFiles) {
                        if (EnvironmentCompat.getStorageState(oneOfFiles).equals(Environment.MEDIA_MOUNTED)) {
                            folder = oneOfFiles;
                            break;
                        }
                    }
                }
            } catch (NullPointerException e) {
                folder = null;
            }
        }

        if(folder == null) {
            folder = context.getDir("attachments", Context.MODE_PRIVATE);
        }

        return folder.getAbsolutePath();
    }

    /**
     * Only builds the path; unlike getNewAttachmentFile, it does not create the folder.
     */
    public static File getAttachmentPath(Context context) {
        return new File(getAbsolutePath(context, false), ATTACHMENT_PATH);
    }

    /**
     * Creates the attachment folder if needed but returns only a File object; the file itself is
     * not created.
     */
    public static File getNewAttachmentFile(Context context, String fileExtension) throws IOException {
        File folder = getAttachmentPath(context);
        if(!folder.exists())
            folder.mkdirs();

        String fileName = UUID.randomUUID().toString();

        if(!TextUtils.isEmpty(fileExtension)) {
            fileName += "." + fileExtension;
        }

        return new File(folder, fileName);
    }

    public static String getNoteSheetImagePath(Context context) {
        // Context.getDir creates the private directory if it does not exist yet.
        return context.getDir("photos", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Reads the stream to the end and closes it, returning 32 lowercase hex digits. It returns
     * null for a null stream or for any Throwable raised while reading.
     */
    static String computeMd5(final InputStream inputStream) {
        if (inputStream == null)
            return null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            DigestInputStream md5DigestInputStream = new DigestInputStream(inputStream, messageDigest);
            byte[] buffer = new byte[8192];
            // read all file content
            while (md5DigestInputStream.read(buffer) != -1) {}
            md5DigestInputStream.close();

            // bytes to hex
            byte[] digest = messageDigest.digest();
            // Signum 1 reads the digest bytes as an unsigned positive number, so a first byte with
            // its high bit set does not produce a minus sign.
            BigInteger bigInteger = new BigInteger(1, digest);
            StringBuilder md5 = new StringBuilder(bigInteger.toString(16));
            while (md5.length() < 32) md5.insert(0, "0");
            return md5.toString();

        } catch (Throwable throwable) {
            return null;
        }
    }
}
