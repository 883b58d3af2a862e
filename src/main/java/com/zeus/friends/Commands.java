/*
 * Handles the friend and friends commands: reload, list, add, accept and remove. A pending request
 * exists only in the static requestMap, keyed by the receiver's UUID with the sender's UUID as
 * value. An accept or a delayed task after 2400 ticks removes it. Accepted friendships are written
 * for both players to plugins/ZeusFriends/data/<uuid>.yml as two parallel lists, Friends (UUID
 * strings) and Names, where entry i of one belongs to entry i of the other. Message texts are read
 * from lang.yml on each call and prefixed by getPrefix().
 */
package com.zeus.friends;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class Commands implements CommandExecutor {
    private ZeusFriends plugin;
    /**
     * These are fields rather than locals because the forEach lambda in the add branch cannot
     * assign a local variable. found means the sender already asked this target; foundR means the
     * target already asked the sender.
     */
    private boolean found;
    private boolean foundR;
    private boolean alreadyFriends;

    // create a hashmap to link requests (receiver -> sender)
    private static HashMap<UUID, UUID> requestMap = new HashMap<>();

    /**
     * Dispatches on the number of arguments: one for reload, list or help, two for add, accept or
     * remove. A player giving more than two arguments gets false, so Bukkit shows the command's
     * usage. lang.yml is loaded from disk on every call, so edited messages apply without a
     * reload.
     */
    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        // variable for lang.yml
        File langFile = new File("plugins/ZeusFriends/lang.yml");
        YamlConfiguration langC = YamlConfiguration.loadConfiguration(langFile);

        // reload is tested before the Player check so the console can run it too. reloadConfig()
        // rereads config.yml, which changes the prefix; lang.yml needs no reload because it is
        // read per call.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (commandSender.hasPermission("zf.admin") || commandSender.isOp()) {
                plugin = ZeusFriends.get();
                plugin.reloadConfig();
                commandSender.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("reloaded")));
                return true;
            } else {
                commandSender.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-perms")));
            }
        }

        if (commandSender instanceof Player) {
            Player p = (Player) commandSender;
            if (!(command.getName().equalsIgnoreCase("friends") || command.getName().equalsIgnoreCase("friend"))) {
                return true;
            }

            // Players with zf.friends pass directly. Otherwise permCheck lets admins and operators
            // through and sends everyone else a no-permission message before this returns.
            if (!(p.hasPermission("zf.friends") || permCheck(p, "zf.admin"))) {
                return true;
            }
            if(args.length == 0) {
                this.helpText(commandSender);
                return true;
            }

            else if (args.length == 1) {

                // Only the Names list is shown, one green line per friend. A missing data file and
                // an empty list both get the no-friends message.
                if (args[0].equalsIgnoreCase("list")) { // /friends list
                    UUID pUUID = p.getUniqueId();
                    File pFile = new File("plugins/ZeusFriends/data/" + pUUID + ".yml");
                    YamlConfiguration pConfig = YamlConfiguration.loadConfiguration(pFile);
                    if (pFile.exists()) {
                        List<String> friendsList = pConfig.getStringList("Names");
                        if (friendsList.isEmpty()) {
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-friends")));
                        } else {
                            for (String friend : friendsList) {
                                p.sendMessage(ChatColor.GREEN + friend);
                            }
                        }
                    } else {
                        p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-friends")));
                    }

                }
                else if (args[0].equalsIgnoreCase("help")) { // /friends help
                    this.helpText(commandSender);
                }
                else { // any other single argument
                    this.helpText(commandSender);
                    return true;
                }
            }
            else if (args.length == 2) {  // /friends add/accept/remove
                if (args[0].equalsIgnoreCase("add")) {
                    // friend adding code here
                    String pName = p.getName();
                    UUID pUUID = p.getUniqueId();
                    // Bukkit.getPlayer by name finds only online players, so a request can be sent
                    // only to someone currently online.
                    Player friend = Bukkit.getPlayer(args[1]);
                    //check if the player is online or not
                    if (friend == null) {
                        p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("player-not-found")));
                    } else {
                        String fName = friend.getName();
                        UUID fUUID = friend.getUniqueId();
                        if (pUUID.equals(fUUID)) {
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-add-self")));
                            return true;
                        }

                        // have you already sent the player the request?
                        found = false;
                        foundR = false;
                        // Checks every pending request in both directions. Example: B earlier sent
                        // A a request, so the map holds A -> B. When A now runs add B, an entry
                        // has key pUUID and value fUUID, so foundR is set and A is told a request
                        // is already waiting.
                        requestMap.forEach((k, v) -> {
                            if (k.equals(fUUID) && v.equals(pUUID)) {
                                found = true;
                            }
                            if (k.equals(pUUID) && v.equals(fUUID)) {
                                foundR = true;
                            }
                        });
                        if (found) {
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("already-sent")));
                            return true;
                        }
                        if (foundR) {
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("already-received")));
                            return true;
                        }

                        // are you already friends?
                        File pFile = new File("plugins/ZeusFriends/data/" + pUUID + ".yml");
                        YamlConfiguration pConfig = YamlConfiguration.loadConfiguration(pFile);
                        if (pFile.exists()) {
                            List<String> pList = pConfig.getStringList("Friends");
                            alreadyFriends = false;
                            for (String f : pList) {
                                UUID testUUID = UUID.fromString(f);
                                if (testUUID.equals(fUUID)) {
                                    alreadyFriends = true;
                                }
                            }
                            if (alreadyFriends) {
                                p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("already-friends")));
                                return true;
                            }

                        }

                        // The %playerName% placeholder is filled after colour codes are
                        // translated, so the name goes into the already coloured text.
                        friend.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("request-received")).replaceAll("%playerName%", pName));
                        p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("request-sent")).replaceAll("%playerName%", fName));
                        // Add the UUID's to the hashmap
                        requestMap.put(fUUID, pUUID);
                        /* Create a BukkitRunnable to make the request expire after a set amount of time. */
                        /* This delay is for 120 seconds after the request is sent.
                            If the request was already accepted, it is no longer in the map and nothing happens.
                         */
                        plugin = ZeusFriends.get();
                        // The map holds one pending request per receiver, so a later request from
                        // another player to the same receiver replaces this entry. The timer
                        // therefore removes the entry only if it still points to this sender; an
                        // accepted or replaced request ends without expiry messages. 2400 ticks is
                        // 120 seconds at 20 ticks per second.
                        BukkitRunnable friendRequestExpire = new BukkitRunnable() {
                            public void run() {
                                if (requestMap.containsKey(fUUID)) {
                                    if (requestMap.get(fUUID).equals(pUUID)) {
                                        requestMap.remove(fUUID, pUUID);
                                        p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("request-to-expired")).replaceAll("%playerName%", fName));
                                        friend.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("request-from-expired")).replaceAll("%playerName%", pName));
                                    }
                                }
                            }
                        };
                        // Run the BukkitRunnable
                        friendRequestExpire.runTaskLater(plugin, 2400L);

                    }
                }
                else if (args[0].equalsIgnoreCase("accept")) {
                    //turn commandSender into a player called friend for ease of reading
                    Player friend = (Player) commandSender;
                    String fName = friend.getName();
                    UUID fUUID = friend.getUniqueId();
                    // Get the player that sent the request
                    Player pl = Bukkit.getPlayer(args[1]);
                    // The requester is resolved through Bukkit.getPlayer, so they must be online
                    // for the accept to proceed.
                    if (pl == null) {
                        friend.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("accept-not-found")));
                        return true;
                    }
                    // The accepting player's UUID is the map key, so this tests whether anyone has
                    // a request pending to them.
                    if (!requestMap.containsKey(fUUID)) {
                        friend.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-friend-requests")));
                        return true;
                    }
                    else {
                        // If the pending request came from a different player than the one named
                        // in args[1], the block below is skipped and no message is sent.
                        String pName = pl.getName();
                        UUID pUUID = pl.getUniqueId();
                        // Check if the sender is correct
                        if (requestMap.get(fUUID).equals(pUUID)) {
                            // remove the UUID's from the request map
                            requestMap.remove(fUUID, pUUID);
                            // message them to tell them they have accepted
                            pl.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("sent-accepted")).replaceAll("%playerName%", fName));
                            friend.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("received-accepted")).replaceAll("%playerName%", pName));
                            // store the friends in the file so that you can list them
                            // p = sender; f = receiver
                            // code for player who sent the request
                            File pFile = new File("plugins/ZeusFriends/data/" + pUUID + ".yml");
                            YamlConfiguration pConfig = YamlConfiguration.loadConfiguration(pFile);
                            // code for receiver of the request
                            File fFile = new File("plugins/ZeusFriends/data/" + fUUID + ".yml");
                            YamlConfiguration fConfig = YamlConfiguration.loadConfiguration(fFile);
                            // check if files exist; make them if they don't
                            if (!pFile.exists()) {
                                this.saveCustomYml(pConfig, pFile);
                            }
                            if (!fFile.exists()) {
                                this.saveCustomYml(fConfig, fFile);
                            }
                            // add the uuid of the users
                            List<String> pList = pConfig.getStringList("Friends");
                            // Each friend's UUID and name are appended at the same position of the
                            // two lists, which keeps Friends and Names parallel. remove and the
                            // join handler rely on this to delete the matching name by index.
                            // getStringList gives an empty list for a missing key, so a new file
                            // starts with both lists empty.
                            List<String> fList = fConfig.getStringList("Friends");
                            pList.add(fUUID.toString());
                            fList.add(pUUID.toString());
                            // add the player names
                            List<String> npList = pConfig.getStringList("Names");
                            List<String> nfList = fConfig.getStringList("Names");
                            npList.add(fName);
                            nfList.add(pName);
                            // save the yml list
                            pConfig.set("Friends", pList);
                            pConfig.set("Names", npList);
                            fConfig.set("Friends", fList);
                            fConfig.set("Names", nfList);
                            // save the configs
                            this.saveCustomYml(pConfig, pFile);
                            this.saveCustomYml(fConfig, fFile);
                        }
                    }
                }
                else if (args[0].equalsIgnoreCase("remove")) {
                    /* Remove Friend Code */
                    // get player uuid
                    String pName = p.getName();
                    UUID pUUID = p.getUniqueId();
                    File pFile = new File("plugins/ZeusFriends/data/" + pUUID + ".yml");
                    YamlConfiguration pConfig = YamlConfiguration.loadConfiguration(pFile);
                    // get friend to delete name
                    String fName = args[1];
                    if (pFile.exists()) {
                        List<String> names = pConfig.getStringList("Names");
                        if (names.isEmpty() || !names.contains(fName)) {
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("not-in-friends-list")));
                        } else {
                            // remove the name from the list
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("friend-removed")).replaceAll("%playerName%", fName));
                            // The name's position selects the UUID to drop from the parallel
                            // Friends list. Example: Names [Alex, Sam] and Friends [u1, u2].
                            // Removing Sam gives index 1, so u2 is removed and then used to find
                            // the other player.
                            int index = names.indexOf(fName);
                            names.remove(fName);
                            pConfig.set("Names", names);
                            // remove the UUID from the list
                            List<String> friends = pConfig.getStringList("Friends");
                            String fUUID = friends.remove(index);
                            // save the file with the friend removed
                            pConfig.set("Friends", friends);
                            this.saveCustomYml(pConfig, pFile);
                            /* Inform Other users about the removal */
                            Player f = Bukkit.getPlayer(UUID.fromString(fUUID));
                            if(f != null) {
                                // if they are online
                                f.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("warning-removed")).replaceAll("%playerName%",  pName));
                                File fFile = new File("plugins/ZeusFriends/data/" + f.getUniqueId() + ".yml");
                                YamlConfiguration fConfig = YamlConfiguration.loadConfiguration(fFile);
                                List<String> fFriends = fConfig.getStringList("Friends");
                                // The lookup here runs the other way, by this player's UUID in the
                                // friend's Friends list. Its index then removes the matching entry
                                // from the friend's Names.
                                if (fFriends.isEmpty() || !fFriends.contains(pUUID.toString())) {
                                    f.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("not-in-friends-list")));
                                } else {
                                    // remove them from  the list
                                    int fIndex = fFriends.indexOf(pUUID.toString());
                                    fFriends.remove(pUUID.toString());
                                    fConfig.set("Friends", fFriends);
                                    List<String> fNames = fConfig.getStringList("Names");
                                    fNames.remove(fIndex);
                                    fConfig.set("Names", fNames);
                                    this.saveCustomYml(fConfig, fFile);
                                }
                            }
                            else {
                                // if they are offline, note the removal for their next join
                                File fOffline = new File("plugins/ZeusFriends/data/" + fUUID + "-offline.yml");
                                YamlConfiguration fOfflineConfig = YamlConfiguration.loadConfiguration(fOffline);
                                // Saving the loaded config first creates the file if it is
                                // missing. Existing Removed entries are kept, because the list is
                                // read from the loaded config before the new UUID is appended.
                                this.saveCustomYml(fOfflineConfig, fOffline);
                                List<String> fRemoved = fOfflineConfig.getStringList("Removed");
                                fRemoved.add(pUUID.toString());
                                fOfflineConfig.set("Removed", fRemoved);
                                // The remover's name is stored under Names.<uuid> so the join
                                // handler can show it in the warning without that player being
                                // online.
                                fOfflineConfig.set("Names." + pUUID.toString(), p.getName());
                                this.saveCustomYml(fOfflineConfig, fOffline);
                            }
                        }
                    } else {
                        p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-friends-to-remove")));
                    }

                }

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * An IOException is printed to the error stream rather than thrown, so callers continue either
     * way.
     */
    private void saveCustomYml(FileConfiguration ymlConfig, File ymlFile) {
        try {
            ymlConfig.save(ymlFile);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Reads the prefix from the live plugin config each time, so reload changes it at once. With
     * no prefix key the fixed default is returned without a trailing space. A configured prefix
     * gets one space appended.
     */
    private String getPrefix() {
        FileConfiguration config = ZeusFriends.get().getConfig();

        if (config.getString("prefix") == null) {
            return ChatColor.translateAlternateColorCodes('&', "&7[&bZ&eF&7]&r");
        } else {
            return ChatColor.translateAlternateColorCodes('&', config.getString("prefix")) + " ";
        }
    }


    /**
     * Sends a fixed command summary. Unlike the other messages, this text is hard-coded rather
     * than read from lang.yml.
     */
    private void helpText(CommandSender p) {
        p.sendMessage(ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "-----------" + ChatColor.RESET + ChatColor.GRAY + " [ " + ChatColor.AQUA + "Zeus " + ChatColor.YELLOW + "Friends System " + ChatColor.GRAY + "] " + ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "-----------");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/Friends Help " + ChatColor.GRAY + "(" + ChatColor.GREEN + "This Command" + ChatColor.GRAY + ")");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/Friends Reload");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/Friends List");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/Friends Add " + ChatColor.GRAY + "[" + ChatColor.GREEN + "Name" + ChatColor.GRAY + "]");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/Friends Accept " + ChatColor.GRAY + "[" + ChatColor.GREEN + "Name" + ChatColor.GRAY + "]");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/Friends Remove " + ChatColor.GRAY + "[" + ChatColor.GREEN + "Name" + ChatColor.GRAY + "] ");
        p.sendMessage(ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "--------------------------------------------");
    }


    /**
     * Passes if the player has the permission or is an operator. Otherwise it tells the player and
     * returns false. It is called only when zf.friends is missing.
     */
    private boolean permCheck(Player p, String perm) {
        if (!p.hasPermission(perm) && !p.isOp()) {
            p.sendMessage(getPrefix() + ChatColor.RED + "You do not have the Permissions to run this command.");
            return false;
        }
        return true;
    }
}
