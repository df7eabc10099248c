// Stand-in for Bukkit's ChatColor: the colours the plugin uses and its two helpers.
package org.bukkit;

public enum ChatColor {
    /**
     * Only three of Bukkit's colours.
     */
    GOLD('6'), GRAY('7'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String translateAlternateColorCodes(char altChar, String text) {
        return text.replaceAll("\\Q" + altChar + "\\E(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }

    public static String stripColor(String text) {
        return text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
