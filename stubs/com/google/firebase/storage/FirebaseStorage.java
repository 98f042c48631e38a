/*
 * Stand-in for Firebase Storage (com.google.firebase.storage), which no registry here serves:
 * a bucket is a local folder of that name under java.io.tmpdir.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    /** gs://bucket/path is the file tmpdir/bucket/path. */
    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), url.replaceFirst("^gs://", "")));
    }
}
