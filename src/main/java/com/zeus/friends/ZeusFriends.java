/*
 * Plugin entry point. On enable it stores itself in a static field for get() and prepares
 * config.yml and lang.yml. It then registers EventsListener, declares the zf.friends and zf.admin
 * permissions, and binds Commands to both the friend and friends commands. Commands and
 * EventsListener reach the config and prefix through get(), so they depend on onEnable having run.
 */
package com.zeus.friends;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public final class ZeusFriends extends JavaPlugin  {

    // declare the plugin
    private static ZeusFriends plugin;

    /**
     * The static reference is set first because getPrefix() in the other classes calls get(). The
     * lang defaults are written before the commands are bound, so every message key exists on
     * first use.
     */
    @Override
    public void onEnable() {
        // set plugin
        plugin = this;
        // if the folder doesn't exist, make one
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdir();
        }
        // saveDefaultConfig writes the plugin's default config.yml only when the file is absent.
        // The prefix default below is then merged into whatever file is there.
        plugin.saveDefaultConfig();

        // declare the config file
        FileConfiguration config = this.getConfig();

        langFile();

        // preset config file data that has never been set
        //customizable prefix
        config.addDefault("prefix", "&7[&bZ&eF&7]&r");

        // With copyDefaults(true), saveConfig writes the prefix key when it is missing and keeps a
        // value already set in the file.
        config.options().copyDefaults(true);
        this.saveConfig();

        // Register Events
        getServer().getPluginManager().registerEvents(new EventsListener(), this);

        // Register Commands and Permissions
        Permission zf = new Permission("zf.friends");
        Permission zfA = new Permission("zf.admin");
        getServer().getPluginManager().addPermission(zf);
        getServer().getPluginManager().addPermission(zfA);
        //command executor
        getCommand("friend").setExecutor(new Commands());
        // The two commands get separate Commands instances, but pending requests are still shared
        // because requestMap is static.
        getCommand("friends").setExecutor(new Commands());


        System.out.println("[ZF] Zeus Friends System Enabled.");
    }

    @Override
    public void onDisable() {

        System.out.println("[ZF] Zeus Friends System Safely Disabled.");
    }

    /**
     * Returns null until onEnable has assigned the field.
     */
    static ZeusFriends get() {
        return plugin;
    }

    private void saveCustomYml(FileConfiguration ymlConfig, File ymlFile) {
        try {
            ymlConfig.save(ymlFile);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each addDefault supplies a value only for a missing key. With copyDefaults(true), the save
     * adds missing keys to lang.yml and leaves edited messages unchanged. %playerName% in a
     * message is filled in by the callers. The file uses a fixed path under plugins/ZeusFriends
     * rather than getDataFolder().
     */
    private void langFile() {
        //set up and create the language file
        File lang = new File("plugins/ZeusFriends/lang.yml");
        FileConfiguration langC = YamlConfiguration.loadConfiguration(lang);
        langC.addDefault("reloaded", "&bZeus Friends System successfully reloaded.");
        langC.addDefault("no-perms", "&cYou do not have the Permissions to run this command.");
        langC.addDefault("no-friends", "&cYou have no Friends. Add Friends with /Friends Add <Name>.");
        langC.addDefault("player-not-found", "&cPlayer can not be found. Friend Add Failed.");
        langC.addDefault("no-add-self", "&cYou can not add yourself!");
        langC.addDefault("already-sent", "&cYou have already sent this player a request");
        langC.addDefault("already-received", "&cThat player has already sent you a request.");
        langC.addDefault("already-friends", "&cYou are already Friends with this player.");
        langC.addDefault("request-received", "&6%playerName% &ahas sent you a friend request. Type &b/Friends Accept %playerName% &ato accept.");
        langC.addDefault("request-sent", "&aFriend request has been sent to &6%playerName%&a.");
        langC.addDefault("request-to-expired", "&cYour Friend Request to &6%playerName% &chas expired.");
        langC.addDefault("request-from-expired", "&cYour Friend Request from &6%playerName% &chas expired.");
        langC.addDefault("sent-accepted", "&6%playerName% &ahas accepted your Friend Request.");
        langC.addDefault("received-accepted", "&aYou have accepted &6%playerName%&a's Friend Request.");
        langC.addDefault("no-friend-requests", "&cYou have no Friend Requests.");
        langC.addDefault("accept-not-found", "&cPlayer can not be found. Friend Accept Failed.");
        langC.addDefault("friend-removed", "&aYou have removed &6%playerName% &afrom your Friends List.");
        langC.addDefault("warning-removed", "&cWarning! &6%playerName% &chas removed you as a Friend. PvP is Enabled!");
        langC.addDefault("not-in-friends-list", "&cCould not find Player in your Friends List.");
        langC.addDefault("no-friends-to-remove", "&cYou have no Friends to remove.");
        langC.addDefault("may-not-attack", "&cYou may not attack &6%playerName% &cas you are &aFriends&c.");
        langC.addDefault("tried-to-attack", "&6%playerName% &cjust tried to attack you, but you are &aFriends&c.");

        langC.options().copyDefaults(true);
        this.saveCustomYml(langC, lang);
    }
}
