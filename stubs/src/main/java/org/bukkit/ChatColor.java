// Stand-in for Bukkit's ChatColor: the colour codes that the plug-in uses.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GRAY('7'), GREEN('a'), RED('c'), RESET('r'), STRIKETHROUGH('m'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Turns each altColorChar followed by a colour code, such as &a, into that colour. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll("\\Q" + altColorChar + "\\E([0-9a-fA-Fk-oK-OrR])", "\u00a7$1");
    }

    /** Drops every colour from the text, as the stand-in server prints it. */
    public static String stripColor(String text) {
        return text.replaceAll("\u00a7[0-9a-fA-Fk-oK-OrR]", "");
    }
}
