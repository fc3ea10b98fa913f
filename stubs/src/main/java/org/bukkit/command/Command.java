// Stand-in for the Bukkit server API: a command known to the server.
package org.bukkit.command;

public class Command {
}
