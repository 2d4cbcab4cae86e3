package com.priralor.android.passwords.backup.models;

/**
 * Model that represents AdditionalField object in json file
 *
 */
public class AdditionalFieldJson {
    /**
     * Field names are the JSON keys, so renaming one changes the backup format.
     */
    public Long idType;
    public String value;

    public AdditionalFieldJson(long idType, String value) {
        this.idType = idType;
        this.value = value;
    }
}
