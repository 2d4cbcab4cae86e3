package com.priralor.android.passwords.backup.models;

/**
 * Model that represents AdditionalFieldType object in json file
 *
 */
public class TypeJson {
    public Long id;
    public Long globalId;
    public String typeName;

    /**
     * The argument order matches the AdditionalFieldType constructor: id, global id, then name.
     */
    public TypeJson(Long id, Long globalId, String typeName) {
        this.id = id;
        this.globalId = globalId;
        this.typeName = typeName;
    }
}
