/*
 * Stand-in for firebase-storage's StorageReference (see FirebaseStorage): one object of a
 * bucket, uploaded, deleted and resolved to its download address over Firebase Storage's REST
 * form.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.startsWith("/") ? pathString.substring(1) : pathString;
        return new StorageReference(storage, bucket, path.isEmpty() ? child : path + "/" + child);
    }

    /** Uploads the file behind a file Uri. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(Tasks.call(storage.executor, () -> {
            byte[] data;
            // Only a file Uri's path is read, so a content Uri fails here, unlike the SDK's
            // putFile, which also reads content Uris.
            try (InputStream in = new FileInputStream(uri.getPath())) {
                data = readAll(in);
            }
            // The whole file goes in one POST with no progress reports, pause or resume, unlike
            // the SDK's resumable upload.
            HttpURLConnection connection = open(objectsUrl() + "?uploadType=media&name=" + Uri.encode(path), "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            readAnswer(connection);
            return new UploadTask.TaskSnapshot(new StorageMetadata(this));
        }));
    }

    public Task<Void> delete() {
        return Tasks.call(storage.executor, () -> {
            readAnswer(open(objectUrl(), "DELETE"));
            return null;
        });
    }

    /** The object's public address, carrying its download token. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.call(storage.executor, () -> {
            JSONObject metadata = new JSONObject(readAnswer(open(objectUrl(), "GET")));
            String token = metadata.optString("downloadTokens").split(",")[0];
            return Uri.parse(objectUrl() + "?alt=media&token=" + token);
        });
    }

    private String objectsUrl() {
        return storage.getRoot() + "/v0/b/" + bucket + "/o";
    }

    private String objectUrl() {
        return objectsUrl() + "/" + Uri.encode(path);
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static String readAnswer(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            // Failures surface as IOException, where the SDK's tasks fail with StorageException.
            throw new IOException("Firebase Storage answered " + code);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
