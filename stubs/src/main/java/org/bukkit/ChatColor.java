// Stand-in for the Bukkit API: turns an alternate colour character into the § code.
package org.bukkit;

public final class ChatColor {

    private ChatColor() {
    }

    /**
     * The alternate character becomes § only where a colour or format code (0-9, a-f, k-o, r, x)
     * follows it; the code letter is written lower case.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
