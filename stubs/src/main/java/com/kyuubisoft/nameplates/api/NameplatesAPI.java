// Stand-in for the Nameplates add-on's API (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.nameplates.api;

import com.kyuubisoft.nameplates.tag.Tag;
import com.kyuubisoft.nameplates.tag.TagGroup;
import standin.PluginVerbs;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One instance per running server: groups, tags and each player's active tags. */
public final class NameplatesAPI {
    private final Map<String, TagGroup> groups = new ConcurrentHashMap<>();
    private final Map<String, Tag> tags = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> active = new ConcurrentHashMap<>();

    private NameplatesAPI() {}

    public static boolean isAvailable() {
        return PluginVerbs.present("nameplates");
    }

    public static NameplatesAPI getInstance() {
        return isAvailable() ? PluginVerbs.state(NameplatesAPI.class, NameplatesAPI::new) : null;
    }

    public TagGroup getGroup(String id) {
        return groups.get(id);
    }

    public void addGroup(TagGroup group) {
        groups.put(group.getId(), group);
    }

    public Tag getTag(String id) {
        return tags.get(id);
    }

    public void addTag(Tag tag) {
        tags.put(tag.getId(), tag);
    }

    public void activateTag(UUID player, String tagId) {
        Tag tag = tags.get(tagId);
        if (tag == null) throw new IllegalArgumentException("unknown tag " + tagId);
        Set<String> set = active.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet());
        TagGroup group = groups.get(tag.getGroupId());
        // A group that allows one active tag per player drops the player's other tags of it.
        if (group != null && group.isExclusive()) {
            set.removeIf(id -> tags.containsKey(id) && group.getId().equals(tags.get(id).getGroupId()));
        }
        set.add(tagId);
    }

    public void deactivateTag(UUID player, String tagId) {
        Set<String> set = active.get(player);
        if (set != null) set.remove(tagId);
    }

    public Set<String> getActiveTags(UUID player) {
        return Set.copyOf(active.getOrDefault(player, Set.of()));
    }
}
