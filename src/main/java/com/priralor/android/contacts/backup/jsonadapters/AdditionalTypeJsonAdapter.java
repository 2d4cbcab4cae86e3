/*
 * Moshi adapters mapping an additional type to and from the shared type JSON. Every stored field
 * passes through unchanged, except the integer parent section, which is written as one of four
 * lowercase names and matched back on read.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import android.text.TextUtils;

import com.priralor.android.contacts.backup.models.TypeJson;
import com.priralor.android.contacts.models.types.AdditionalType;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class AdditionalTypeJsonAdapter {
    @FromJson
    AdditionalType fromJson(TypeJson json) {
        // Starts at SECTION_NONE, so a null, empty or unmatched name leaves the type without a
        // section. Matching is case-sensitive, so "Phone" with a capital also falls through to
        // SECTION_NONE.
        int parentSection = AdditionalType.SECTION_NONE;
        if (!TextUtils.isEmpty(json.parentSection)) {
            if (json.parentSection.equals("address")) {
                parentSection = AdditionalType.SECTION_ADDRESS;
            } else if (json.parentSection.equals("additional")) {
                parentSection = AdditionalType.SECTION_ADDITIONAL;
            } else if (json.parentSection.equals("internet")) {
                parentSection = AdditionalType.SECTION_INTERNET;

            } else if (json.parentSection.equals("phone")) {
                parentSection = AdditionalType.SECTION_PHONE;
            }
        }

        // The id, global id, type name, content type and parent id are passed as they were read,
        // and only the section is translated.
        return new AdditionalType(json.id, json.globalId, json.typeName, json.contentType,
                json.parentId, parentSection);
    }

    @ToJson
    TypeJson toJson(AdditionalType additionalCategory) {
        // Only a positive parent id writes a section, named as fromJson reads it; SECTION_NONE
        // writes none and reads back as 0.
        String parentSection = null;
        if (additionalCategory.getParentId() > 0) {
            // A positive parent id whose section matches none of the four constants also leaves
            // parentSection null.
            if (additionalCategory.getParentSection() == AdditionalType.SECTION_ADDRESS) {
                parentSection = "address";
            } else if (additionalCategory.getParentSection() == AdditionalType.SECTION_ADDITIONAL) {
                parentSection = "additional";
            } else if (additionalCategory.getParentSection() == AdditionalType.SECTION_INTERNET) {
                parentSection = "internet";
            } else if (additionalCategory.getParentSection() == AdditionalType.SECTION_PHONE) {
                parentSection = "phone";
            }
        }

        // The content type and parent id are written even when no section name was produced.
        return new TypeJson(additionalCategory.getId(), additionalCategory.getGlobalId(), additionalCategory.getTypeName(),
                additionalCategory.getContentType(), additionalCategory.getParentId(), parentSection);
    }
}
