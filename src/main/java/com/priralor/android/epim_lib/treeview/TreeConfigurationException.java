package com.priralor.android.epim_lib.treeview;

/**
 * Thrown when a tree view is set up with parts that do not fit it.
 */
public class TreeConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TreeConfigurationException(String detailMessage) {
        super(detailMessage);
    }
}
