// Stand-in for the Bukkit server API: anything in a world that can deal or take damage.
package org.bukkit.entity;

public interface Entity {
}
