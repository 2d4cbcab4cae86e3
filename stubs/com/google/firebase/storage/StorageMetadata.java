/* Stand-in for firebase-storage's StorageMetadata (see FirebaseStorage): the uploaded object. */
package com.google.firebase.storage;

public class StorageMetadata {

    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    public StorageReference getReference() {
        return reference;
    }
}
