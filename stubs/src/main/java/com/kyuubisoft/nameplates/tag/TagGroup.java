// Stand-in for the Nameplates add-on's API (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.nameplates.tag;

public class TagGroup {
    private final String id;
    private final String name;
    private final int priority;
    /** One active tag of this group per player. */
    private final boolean exclusive;

    public TagGroup(String id, String name, int priority, boolean exclusive) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.exclusive = exclusive;
    }

    public String getId() {
        return id;
    }

    public boolean isExclusive() {
        return exclusive;
    }
}
