/*
 * File whose toString returns only its name, without the directory, so anything that displays it
 * through toString shows the bare file name.
 */
package com.priralor.android.passwords.models;

import java.io.File;
import java.net.URI;

@SuppressWarnings("WeakerAccess")
public class PasswordsFile extends File {

    public PasswordsFile(File dir, String name) {
        super(dir, name);
    }

    public PasswordsFile(String path) {
        super(path);
    }

    public PasswordsFile(String dirPath, String name) {
        super(dirPath, name);
    }

    public PasswordsFile(URI uri) {
        super(uri);
    }

    @Override
    public String toString() {
        return getName();
    }

}
