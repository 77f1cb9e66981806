// Stand-in for the Nameplates add-on's API (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.nameplates.tag;

public class TagGroup {
    private final String id;
    private final String name;
    private final int priority;
    private final boolean flag;

    public TagGroup(String id, String name, int priority, boolean flag) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.flag = flag;
    }

    public String getId() {
        return id;
    }
}
