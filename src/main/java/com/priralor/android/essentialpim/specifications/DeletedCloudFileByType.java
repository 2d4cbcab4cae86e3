/*
 * Builds an SQL selection matching rows whose cloud_object_type equals the given integer, e.g. 2
 * gives cloud_object_type=2.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public class DeletedCloudFileByType implements Specification {
	private final int type;

	public DeletedCloudFileByType(int cloudObjectType) {
		this.type = cloudObjectType;
	}

	@Override
	public String getSelection() {
		return "cloud_object_type=" + String.valueOf(type);
	}
}
