/*
 * Keeps per-session punishment counts and manual exemptions in static in-memory maps keyed by
 * UUID, with each exemption's expiry in epoch millis.
 */
package dev.melronia;

import java.util.Map;
import java.util.UUID;

final class NativeSession {
    static final Map<UUID, Integer> punishments = new java.util.HashMap<>();
    private static final Map<UUID, Long> exemptions = new java.util.HashMap<>();

    static boolean eligible(UUID player) { return exemptions.getOrDefault(player, 0L) <= System.currentTimeMillis(); }

    /**
     * An expiry of 0 lifts the exemption.
     */
    static void manualExempt(UUID player, long expiry) { if (expiry == 0) exemptions.remove(player); else exemptions.put(player, expiry); }

    static Map<UUID, Long> manualExemptions() {
        // Expired entries are pruned before the live map is returned.
        exemptions.values().removeIf(expiry -> expiry <= System.currentTimeMillis());
        return exemptions;
    }
}
