package org.lordavo.blocksigningplugin;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.lordavo.blocksigningplugin.commands.AntiDupeCommand;
import org.lordavo.blocksigningplugin.config.PluginConfig;
import org.lordavo.blocksigningplugin.events.InventoryEventHandler;
import org.lordavo.blocksigningplugin.events.PlayerEventHandler;

/**
 * Signs every item that online players carry with a unique hash and removes duplicated items.
 */
public class BlockSigningPlugin extends JavaPlugin {
    /**
     * Kept as a field so onDisable can flush the log. It stays null if enabling failed before it
     * was set.
     */
    private ConfigManager configManager;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        configManager.saveDefaultConfig();
        // getConfig() must read the file that saveDefaultConfig may have just replaced.
        reloadConfig();
        configManager.loadConfigValues();
        configManager.setupBansFile();
        configManager.setupDupeLogFile();

        // Runs after the config is reloaded and read. The instance is not kept.
        new LangManager(this, configManager).reload();

        ItemHashManager itemHashManager = new ItemHashManager(this, configManager);
        // Custom stack sizes are read before any scan task is scheduled below.
        itemHashManager.initializeCustomStackSizes();
        InventoryMonitor inventoryMonitor = new InventoryMonitor(this, configManager, itemHashManager);
        ExternalInventoryHashAssigner hashAssigner = new ExternalInventoryHashAssigner(this, configManager, itemHashManager);
        // Of the three managers only hashAssigner listens to events. inventoryMonitor works only
        // through the timers below.
        getServer().getPluginManager().registerEvents(hashAssigner, this);

        PluginConfig pluginConfig = new PluginConfig(this);
        pluginConfig.loadConfig();
        getServer().getPluginManager().registerEvents(new InventoryEventHandler(this, pluginConfig), this);
        getServer().getPluginManager().registerEvents(new PlayerEventHandler(this, pluginConfig), this);
        getCommand("antidupe").setExecutor(new AntiDupeCommand(this, pluginConfig));

        // Each task first runs one period after the start, then every period.
        BukkitScheduler scheduler = getServer().getScheduler();
        long unhashedTicks = configManager.getUnhashedCheckIntervalTicks();
        long scanTicks = configManager.getScanIntervalTicks();
        long crossScanTicks = configManager.getCrossScanIntervalTicks();
        // With the bundled config the periods are 20, 100 and 600 ticks.
        scheduler.runTaskTimer(this, inventoryMonitor::checkForUnhashedItems, unhashedTicks, unhashedTicks);
        scheduler.runTaskTimer(this, inventoryMonitor::scanForDuplicates, scanTicks, scanTicks);
        scheduler.runTaskTimer(this, hashAssigner::scanForCrossInventoryDuplicates, crossScanTicks, crossScanTicks);
        // The flush shares the scan period, so a scan's detections reach the file by the next
        // flush at the latest. Cross-scan ones wait for a flush or for stop.
        scheduler.runTaskTimer(this, configManager::flushPendingDupeLogs, scanTicks, scanTicks);
    }

    @Override
    public void onDisable() {
        // The plug-in is disabled by now, so the flush saves at once and the last batch is written.
        if (configManager != null) {
            configManager.flushPendingDupeLogs();
        }
    }
}
