/*
 * Applies the per-player friendship files to in-game events. On join it replays removals that the
 * remove command queued in <uuid>-offline.yml while the player was offline. Each remover is
 * deleted from the player's parallel Friends and Names lists. When a player hits another player,
 * directly or with a projectile they shot, it cancels the damage if the attacker's UUID is in the
 * victim's Friends list and tells both players. Message texts come from lang.yml, read again on
 * each event.
 */
package com.zeus.friends;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class EventsListener implements Listener {

    /**
     * Each Removed entry is a remover's UUID string. The name shown in the warning is read from
     * Names.<uuid> in the same offline file.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        /* Check if the player has friends that removed them while they were offline  */
        // get language file setup
        File langFile = new File("plugins/ZeusFriends/lang.yml");
        YamlConfiguration langC = YamlConfiguration.loadConfiguration(langFile);

        Player friend = e.getPlayer();
        UUID uuid = friend.getUniqueId();
        // Get Offline  Yaml File
        File fFileOffline = new File("plugins/ZeusFriends/data/" + uuid + "-offline.yml");
        YamlConfiguration fConfigOffline = YamlConfiguration.loadConfiguration(fFileOffline);
        // get yml file if it exists
        if (fFileOffline.exists()) {
            // check if there are any names on the removed list
            List<String> fOfflineList = fConfigOffline.getStringList("Removed");
            if (!fOfflineList.isEmpty()) { // if there are names
                // The player's own file is reloaded and saved once per queued removal, so each
                // pass works on the result of the one before.
                for (String offline : fOfflineList) {
                    // inform the user of removal
                    friend.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("warning-removed")).replaceAll("%playerName%", fConfigOffline.getString("Names." + offline)));
                    // load the player's own friend file, creating it if missing
                    File fFile = new File("plugins/ZeusFriends/data/" + uuid + ".yml");
                    YamlConfiguration fConfig = YamlConfiguration.loadConfiguration(fFile);
                    if (!fFile.exists()) {
                        this.saveCustomYml(fConfig, fFile);
                    }
                    // get list of friends and names
                    List<String> fList = fConfig.getStringList("Friends");
                    List<String> fNames = fConfig.getStringList("Names");
                    // The index is taken before removal so the matching Names entry goes too. If
                    // the UUID is no longer in Friends, indexOf returns -1 and there is nothing to
                    // remove.
                    int index = fList.indexOf(offline);
                    // remove stuff from lists
                    fList.remove(offline);
                    if (index != -1) {
                        fNames.remove(index);
                    }
                    // save the lists
                    fConfig.set("Names", fNames);
                    fConfig.set("Friends", fList);
                    this.saveCustomYml(fConfig, fFile);
                }
            }
            // clear the list
            fOfflineList.clear();
            // Emptying Removed means a later join does not warn or remove again. The Names entries
            // in the offline file are left in place.
            fConfigOffline.set("Removed", fOfflineList);
            this.saveCustomYml(fConfigOffline, fFileOffline);
        }
    }
    /**
     * Only the victim's file is consulted, so the hit is blocked when the attacker appears in the
     * victim's Friends list. With no data file or an empty list, the damage goes through.
     */
    @EventHandler
    public void onEntityTakeDamage(EntityDamageByEntityEvent e) {
        /* Friend PvP event */
        if (e.getEntity() instanceof Player && e.getDamager() instanceof Player) {
            // get language file setup
            File langFile = new File("plugins/ZeusFriends/lang.yml");
            YamlConfiguration langC = YamlConfiguration.loadConfiguration(langFile);

            Player v = (Player) e.getEntity();
            Player d = (Player) e.getDamager();
            String vName = v.getName();
            UUID vUUID = v.getUniqueId();
            String dName = d.getName();
            UUID dUUID = d.getUniqueId();
            File vFile = new File("plugins/ZeusFriends/data/" + vUUID + ".yml");
            YamlConfiguration vConfig = YamlConfiguration.loadConfiguration(vFile);

            if (vFile.exists()) {
                List<String> friendList = vConfig.getStringList("Friends");
                if (!friendList.isEmpty()) {
                    // The loop does not stop at a match; it compares every stored UUID with the
                    // attacker's.
                    for (String friendId : friendList) {
                        UUID friendUUID = UUID.fromString(friendId);
                        if (dUUID.equals(friendUUID)) {
                            // prevent attacking
                            d.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("may-not-attack")).replaceAll("%playerName%", vName));
                            v.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("tried-to-attack")).replaceAll("%playerName%", dName));
                            e.setCancelled(true);
                        }
                    }
                }
            }
        }
        else if (e.getEntity() instanceof Player && e.getDamager() instanceof Projectile) {
            // if the projectile is shot by a player
            if (((Projectile) e.getDamager()).getShooter() instanceof Player) {
                // get language file setup
                File langFile = new File("plugins/ZeusFriends/lang.yml");
                YamlConfiguration langC = YamlConfiguration.loadConfiguration(langFile);

                Player v = (Player) e.getEntity();
                // For projectiles the shooter is treated as the attacker. This branch puts display
                // names into the messages, while the melee branch uses account names.
                Player d = (Player) ((Projectile) e.getDamager()).getShooter();
                if (d != null) {
                    UUID vUUID = v.getUniqueId();
                    String vName = v.getDisplayName();
                    UUID dUUID = d.getUniqueId();
                    String dName = d.getDisplayName();
                    File vFile = new File("plugins/ZeusFriends/data/" + vUUID + ".yml");
                    YamlConfiguration vConfig = YamlConfiguration.loadConfiguration(vFile);
                    if (vFile.exists()) {
                        List<String> friendList = vConfig.getStringList("Friends");
                        if (!friendList.isEmpty()) {
                            for (String friendId : friendList) {
                                UUID friendUUID = UUID.fromString(friendId);
                                if (dUUID.equals(friendUUID)) {
                                    // prevent attacking
                                    d.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("may-not-attack")).replaceAll("%playerName%", vName));
                                    v.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("tried-to-attack")).replaceAll("%playerName%", dName));
                                    e.setCancelled(true);
                                }
                            }
                        }
                    }
                }
            }

        }
    }
    /**
     * An IOException is printed rather than thrown, so the join handler carries on with the next
     * entry.
     */
    public void saveCustomYml(FileConfiguration ymlConfig, File ymlFile) {
        try {
            ymlConfig.save(ymlFile);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    /* Returns the prefix defined in the config so that I can prefix messages */
    private String getPrefix() {
        // Reads the current config on each call. A missing prefix falls back to the fixed default
        // without a trailing space; a configured one gets a space appended.
        FileConfiguration config = ZeusFriends.get().getConfig();
        if (config.getString("prefix") == null) {
            return ChatColor.translateAlternateColorCodes('&', "&7[&bZ&eF&7]&r");
        } else {
            return ChatColor.translateAlternateColorCodes('&', config.getString("prefix")) + " ";
        }
    }
}
