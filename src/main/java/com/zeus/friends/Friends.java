/*
 * Bukkit plugin entry point that, on enable, keeps itself in a static field for get(), creates the
 * data folder and config with a default prefix, and registers the event listener and the friend
 * and friends command executors.
 */
package com.zeus.friends;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Friends extends JavaPlugin {
    private static Friends plugin;

    @Override
    public void onEnable() {
        // Set first so get() returns this instance to any code run later.
        plugin = this;
        if(!plugin.getDataFolder().exists()){
            plugin.getDataFolder().mkdir();
        }
        plugin.saveDefaultConfig();
        final FileConfiguration config = this.getConfig();
        config.addDefault("prefix", "&7[&bZ&eF&7]&r");
        // Adds the prefix to the saved config only when the key is absent.
        config.options().copyDefaults(true);
        saveConfig();
        getServer().getPluginManager().registerEvents(new EventsListener(),this);
        getCommand("friend").setExecutor(new Commands());
        // Each command gets its own Commands instance.
        getCommand("friends").setExecutor(new Commands());
        System.out.println("[ZF] Zeus Friends System Enabled.");
    }

    @Override
    public void onDisable() {
        System.out.println("[ZF] Zeus Friends System Safely Disabled.");
    }
    static Friends get() {
        return plugin;
    }
}
