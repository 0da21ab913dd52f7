// Stand-in for Bukkit's ChatColor.
package org.bukkit;

public final class ChatColor {
    /**
     * Unlike Bukkit, the code letter keeps its case and x is not accepted.
     */
    public static String translateAlternateColorCodes(char code, String text) { return text.replaceAll("(?i)" + code + "(?=[0-9a-fk-or])", "§"); }
}
