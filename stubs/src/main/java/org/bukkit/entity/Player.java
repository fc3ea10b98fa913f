// Stand-in for the Bukkit server API: an online player of the stand-in server, who prints what they receive.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements Entity, CommandSender {

    private final Server server;
    private final String name;
    private final UUID id;
    private Location location;
    private double health = 20.0;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Returns nothing and fires no event; Bukkit's teleport returns a boolean and fires a teleport
     * event.
     */
    public void teleport(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    public double getHealth() {
        return health;
    }

    /**
     * No range check here; Bukkit throws for health below zero or above the maximum, and zero
     * health kills the player.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    /** Runs the command as this player, without the event that a typed command fires. */
    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        /** Prints the text, each clickable part followed by its command in braces. */
        public void sendMessage(BaseComponent component) {
            Player.this.sendMessage(plain(component));
        }

        private String plain(BaseComponent component) {
            StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.getText() : "");
            if (component.getClickEvent() != null) {
                text.append(" {").append(component.getClickEvent().getValue()).append('}');
            }
            if (component.getExtra() != null) {
                for (BaseComponent extra : component.getExtra()) {
                    text.append(plain(extra));
                }
            }
            return text.toString();
        }
    }
}
