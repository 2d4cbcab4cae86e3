/*
 * Describes a tag-searchable item: its tag reference, request code and preview intent.
 */
package com.priralor.android.essentialpim;

import android.content.Context;
import android.content.Intent;

public interface TagSearchable {
    int getTagRef();
    int getRequestCode();
    Intent getPreviewIntent(Context context);
}
