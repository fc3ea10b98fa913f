// Stand-in for the Bukkit server API: the static entry to the one running (stand-in) server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {}

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
