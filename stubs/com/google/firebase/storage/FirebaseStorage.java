/*
 * Stand-in for com.google.firebase:firebase-storage (not served by a registry). A small working
 * replacement written for this project, with only the members the notes' Google sync calls. It
 * speaks Firebase Storage's REST form (/v0/b/<bucket>/o...) to https://firebasestorage.googleapis.com,
 * or to the machine named by the system property "google.server" (unset by default), which
 * also points the app's Google API clients.
 */
package com.google.firebase.storage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseStorage {

    private static final String DEFAULT_ROOT = "https://firebasestorage.googleapis.com";
    private static FirebaseStorage instance;

    final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** A reference from a "gs://bucket/path" address. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (!fullUrl.startsWith("gs://")) {
            throw new IllegalArgumentException("The storage Uri must start with gs://");
        }
        String rest = fullUrl.substring(5);
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        return new StorageReference(this, bucket, path);
    }

    String getRoot() {
        String server = System.getProperty("google.server");
        return server != null ? server : DEFAULT_ROOT;
    }
}
