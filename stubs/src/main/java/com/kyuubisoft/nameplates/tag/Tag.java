// Stand-in for the Nameplates add-on's API (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.nameplates.tag;

public class Tag {
    private final String id;
    private final String displayText;
    private final String chatColor;
    private final String permission;
    private final String groupId;
    private final TagType type;
    private final int order;
    private final boolean flag;

    public Tag(String id, String displayText, String chatColor, String permission, String groupId,
               TagType type, int order, boolean flag) {
        this.id = id;
        this.displayText = displayText;
        this.chatColor = chatColor;
        this.permission = permission;
        this.groupId = groupId;
        this.type = type;
        this.order = order;
        this.flag = flag;
    }

    public String getId() {
        return id;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getChatColor() {
        return chatColor;
    }

    public String getGroupId() {
        return groupId;
    }
}
