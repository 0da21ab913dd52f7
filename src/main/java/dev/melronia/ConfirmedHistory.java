/*
 * Filled by detections and by staff warnings and kicks; each add past the cap drops the oldest
 * entry from the back.
 */
package dev.melronia;

import java.util.List;
import java.util.UUID;

/** The 512 most recent confirmed events, newest first. */
final class ConfirmedHistory {
    record Entry(long time, UUID player, String name, String type, String reason) {}
    private final java.util.Deque<Entry> entries = new java.util.ArrayDeque<>();

    void add(org.bukkit.entity.Player player, String type, String reason) {
        entries.addFirst(new Entry(System.currentTimeMillis(), player.getUniqueId(), player.getName(), type, reason));
        if (entries.size() > 512) entries.removeLast();
    }

    /**
     * A null player matches everyone; limit counts matching entries, newest first.
     */
    List<Entry> latest(UUID player, int limit) { return entries.stream().filter(entry -> player == null || entry.player().equals(player)).limit(limit).toList(); }

    int size() { return entries.size(); }

    /**
     * Other players' entries keep their order.
     */
    void clear(UUID player) { entries.removeIf(entry -> entry.player().equals(player)); }
}
