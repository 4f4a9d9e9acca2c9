/*
 * Keeps the plugin's user-facing message texts in memory and serves them by key, with optional
 * {name} placeholders filled in. reload() first fills built-in defaults, copies any bundled
 * language files into the plugin's lang folder, and then overlays strings from the file named by
 * the configured language code. If that file does not exist, one is written out from the defaults
 * and the defaults stay in use. Colour codes are stored as '&' in the files and turned into
 * section-sign codes in memory.
 */
package org.lordavo.blocksigningplugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LangManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Key to display text, already colour-translated; rebuilt from scratch on every reload().
     */
    private final Map<String, String> messages = new HashMap<>();
    /**
     * Each name is looked up as a jar resource under lang/ and copied only when the data folder
     * lacks it.
     */
    private static final String[] BUNDLED_LANG_FILES = new String[]{
            "de_DE.yml",
        "en_US.yml",
        "es_ES.yml",
        "fr_CA.yml",
        "fr_FR.yml",
        "it_IT.yml",
        "ja_JP.yml",
        "pl_PL.yml",
        "pt_BR.yml",
        "ru_RU.yml",
        "tr_TR.yml",
        "uk_UA.yml",
        "zh_CN.yml"
    };

    public LangManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void reload() {
        messages.clear();
        // Defaults go in first so any key missing from the language file still resolves to
        // built-in text.
        loadDefaults();

        File langDir = new File(plugin.getDataFolder(), "lang");
        // If the folder cannot be created, the method stops here and the defaults alone are used.
        if (!langDir.exists() && !langDir.mkdirs()) {
            plugin.getLogger().warning("Could not create lang folder: " + langDir.getAbsolutePath());
            return;
        }

        ensureBundledLangFiles(langDir);

        String code = configManager.getLanguageCode();
        File langFile = new File(langDir, code + ".yml");
        // A missing file for the configured code gets a starter copy of the defaults; nothing is
        // read back this time.
        if (!langFile.exists()) {
            try {
                YamlConfiguration starter = new YamlConfiguration();
                for (Map.Entry<String, String> e : messages.entrySet()) {
                    starter.set(e.getKey(), e.getValue().replace('§', '&'));
                }
                starter.save(langFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not write starter language file: " + langFile.getName());
            }
            return;
        }

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(langFile);
        // Deep key listing also returns section paths such as "discord"; the isString check skips
        // those and any non-text values.
        for (String key : yml.getKeys(true)) {
            if (!yml.isString(key)) continue;
            String val = yml.getString(key, "");
            messages.put(key, ChatColor.translateAlternateColorCodes('&', val));
        }
    }

    /**
     * Copies each bundled file that is not already present, so files a server owner has edited are
     * kept.
     */
    private void ensureBundledLangFiles(File langDir) {
        for (String fileName : BUNDLED_LANG_FILES) {
            File outFile = new File(langDir, fileName);
            if (outFile.exists()) {
                continue;
            }
            try {
                // The false flag keeps any existing file; Bukkit throws IllegalArgumentException
                // when the jar has no such resource.
                plugin.saveResource("lang/" + fileName, false);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Missing bundled language resource in jar: lang/" + fileName);
            }
        }
    }

    /**
     * An unknown key comes back unchanged, so a missing translation shows the raw key rather than
     * null.
     */
    public String tr(String key) {
        return messages.getOrDefault(key, key);
    }

    /**
     * Each {key} token is replaced literally, one variable at a time; tokens with no matching
     * variable stay in the text. For example, "msg.duplicate_removed" with hash=ab12 gives
     * "Duplicate item removed: ab12".
     */
    public String tr(String key, Map<String, String> vars) {
        String msg = tr(key);
        if (vars == null || vars.isEmpty()) {
            return msg;
        }
        for (Map.Entry<String, String> e : vars.entrySet()) {
            msg = msg.replace("{" + e.getKey() + "}", e.getValue());
        }
        return msg;
    }

    /**
     * Built-in English texts using section-sign colour codes, the same form stored after
     * translation.
     */
    private void loadDefaults() {
        messages.put("prefix", "§c[Anti-Dupe]§r ");
        messages.put("title.no_duping", "§4 NO DUPING! ");

        messages.put("msg.duplicate_removed", "Duplicate item removed: {hash}");
        messages.put("msg.cross_duplicate_removed", "Cross-inventory duplicate removed: {hash}");

        messages.put(
                "broadcast.duplicate_removed",
                "§c[Anti-Dupe] {player} was caught duping! (Player: {player}, Hash: {hash}, Time: {time})"
        );
        messages.put(
                "broadcast.cross_duplicate_removed",
                "§c[Anti-Dupe] {player} was caught duping! (Player: {player}, Hash: {hash}, Time: {time})"
        );

        messages.put("cmd.customitem.added", "Added protected custom item name: {name}");
        messages.put("cmd.customitem.removed", "Removed protected custom item name: {name}");
        messages.put("cmd.customitem.list", "Protected custom item names: {names}");
        messages.put("cmd.recovery.none", "No recovery entries found for that player.");
        messages.put("cmd.recovery.given", "Gave latest recovered item to {player}.");
        messages.put("cmd.recovery.usage", "Usage: /antidupe recovery give <player>");

        messages.put("discord.offence_detected.title", "Anti-Dupe offence detected");
        messages.put("discord.offence_detected.description", "{player} triggered Anti-Dupe detection.");
        messages.put("discord.removed_duplicates.title", "Anti-Dupe removed duplicate items");
        messages.put("discord.removed_duplicates.description", "Duplicates were removed and backed up.");
        messages.put("discord.ban.title", "Anti-Dupe ban");
        messages.put("discord.ban.description", "{player} was banned by Anti-Dupe.");

        messages.put("discord.field.player", "Player");
        messages.put("discord.field.uuid", "UUID");
        messages.put("discord.field.world", "World");
        messages.put("discord.field.location", "Location");
        messages.put("discord.field.action", "Action");
        messages.put("discord.field.reason", "Reason");
        messages.put("discord.field.items", "Items");
    }
}
