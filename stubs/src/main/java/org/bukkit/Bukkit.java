// Stand-in for Bukkit's static Bukkit class: answers for the stand-in server that is running.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    /** The online player of that name, whatever its case, or null. */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    /** The online player with that UUID, or null. */
    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }
}
