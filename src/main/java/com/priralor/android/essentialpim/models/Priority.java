package com.priralor.android.essentialpim.models;

/**
 * Priority of an event or a task. The id is what the databases and parcels store; the constants
 * are declared in id order, so values()[id] is the priority with that id.
 */
public enum Priority {
    HIGH(0), MEDIUM(1), LOW(2), LOWEST(3), HIGHEST(4), UNKNOWN(5);

    private final int id;

    Priority(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * An id that no priority has gives UNKNOWN.
     */
    public static Priority valueOfID(int id) {
        for (Priority priority : values()) {
            if (priority.id == id) {
                return priority;
            }
        }
        return UNKNOWN;
    }
}
