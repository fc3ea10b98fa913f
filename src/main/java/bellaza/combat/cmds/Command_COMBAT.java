/*
 * Runs the /combat subcommands that players use to invite each other to a duel, answer the invite,
 * agree on a draw, and let a winner kill or revive the loser. All state lives in the plugin's
 * shared collections. waitingList maps inviter to invitee while an invite is pending, and
 * bukkitSchedulerManager holds that invite's timeout task under the inviter. combatMap maps
 * inviter to accepter for the length of the fight, and quitWaitList holds players who asked to end
 * it. Calls follow the order start, then accept or deny (or the timeout), then quit, kill or
 * revive, while the repeating check in CombatMain can end a fight as a draw at any point. Every
 * message comes from messages.yml and is colour-translated through plugin.colorize.
 */
package bellaza.combat.cmds;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import bellaza.combat.CombatMain;

/**
 * Holds only the plugin reference, so every branch reads and writes the same maps and lists that
 * the repeating distance check in CombatMain walks.
 */
public class Command_COMBAT implements CommandExecutor {

    private CombatMain plugin;
    public Command_COMBAT(CombatMain plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Non-player senders such as the console are turned away, because every branch needs a
        // UUID, a location or clickable chat components.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Please run command as player!");
            return true;
        }

        Player player = (Player)sender;

        // help
        if (args.length == 0) {
            // A bare "/combat" prints each line of the "help" list and does nothing else.
            for (String s : plugin.getMessages().getStringList("help")) {
                player.sendMessage(plugin.colorize(s));
            }
            return true;
        }
        
        if (args[0].equals("start")) {
            if (args.length == 2) {
                // Bukkit.getPlayer(String) looks only at online players, so an offline or
                // misspelled name gives null and the "not-online" message.
                if (Bukkit.getPlayer(args[1]) != null) {

                    Player splayer = Bukkit.getPlayer(args[1]);

                    // tries to fight themselves
                    if (splayer.equals(player)) {
                        player.sendMessage(plugin.colorize(plugin.getMessages().getString("invalid-use")));
                        return true;
                    }


                    // check for distance
                    if (!player.getWorld().equals(splayer.getWorld()) || player.getLocation().distance(splayer.getLocation()) > plugin.getConfig().getDouble("min-invite-distance")) {
                        // The world test comes first because Location.distance throws across
                        // worlds. The limit is inclusive: with min-invite-distance 10, a distance
                        // of 10.0 still sends the invite, while 10.5 is refused.
                        player.sendMessage(plugin.colorize(plugin.getMessages().getString("distance")));
                        return true;
                    }

                    // check for duplicate requests
                    if (plugin.waitingList.containsKey(player.getUniqueId()) || plugin.waitingList.containsKey(splayer.getUniqueId()) || plugin.waitingList.containsValue(player.getUniqueId()) || plugin.waitingList.containsValue(splayer.getUniqueId())) {
                        // Testing both keys and values blocks anyone who has sent or received a
                        // pending invite. If A invited B, neither A nor B can invite C or be
                        // invited until that invite ends. This keeps at most one waitingList entry
                        // pointing at any UUID, which accept and deny rely on.
                        player.sendMessage(plugin.colorize(plugin.getMessages().getString("already-invited")));
                        return true;
                    }

                    // check for already in combat
                    if (plugin.combatMap.containsKey(player.getUniqueId()) || plugin.combatMap.containsKey(splayer.getUniqueId()) || plugin.combatMap.containsValue(player.getUniqueId()) || plugin.combatMap.containsValue(splayer.getUniqueId())) {
                        // A fighter is either the key (inviter) or the value (accepter) of a
                        // combatMap entry, so all four lookups are needed to catch both sides.
                        player.sendMessage(plugin.colorize(plugin.getMessages().getString("already-mid-combat")));
                        return true;
                    }

                    // all checks valid:

                    // send messages
                    player.sendMessage(plugin.colorize(plugin.getMessages().getString("request-sent").replace("{player}",splayer.getName())));
                    for (String s : plugin.getMessages().getStringList("request-received")) {
                        splayer.sendMessage(plugin.colorize(s.replace("{sender}",player.getName())));
                    }

                    // accept deny button
                    TextComponent accept = new TextComponent(plugin.colorize(plugin.getMessages().getString("accept")));
                    // The configured text is forced to green bold. Hovering shows "O", and
                    // clicking makes the invitee run "/combat accept" as themselves.
                    accept.setColor(ChatColor.GREEN);
                    accept.setBold(true);
                    accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder(ChatColor.GREEN + "O").create()));
                    accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combat accept"));

                    TextComponent deny = new TextComponent(plugin.colorize(plugin.getMessages().getString("deny")));
                    deny.setColor(ChatColor.RED);
                    deny.setBold(true);
                    deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder(ChatColor.RED + "X").create()));
                    deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combat deny"));

                    // Both buttons go on one chat line, separated by a space, and are sent through
                    // spigot() because plain sendMessage takes only strings.
                    TextComponent full = new TextComponent("");
                    full.addExtra(accept);
                    full.addExtra(" ");
                    full.addExtra(deny);

                    splayer.spigot().sendMessage(full);

                    // add to waitlist
                    plugin.waitingList.put(player.getUniqueId(),splayer.getUniqueId());

                    // bukkit scheduler automatic deny after 600 ticks
                    Integer taskID = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            // Runs after 600 ticks, 30 seconds at the normal 20 ticks per second,
                            // unless accept or deny cancels it first. Expiry counts as a denial:
                            // the inviter gets "request-denied-against" and the invitee gets
                            // "request-denied-for".
                            plugin.waitingList.remove(player.getUniqueId());
                            player.sendMessage(plugin.colorize(plugin.getMessages().getString("request-denied-against")));
                            splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("request-denied-for")));
                        }
                    }, 600L);
                    // The task ID is stored under the inviter, the same key waitingList uses, so
                    // accept and deny can cancel it once they have found the inviter.
                    plugin.bukkitSchedulerManager.put(player.getUniqueId(), taskID);

                    return true;
                }
                else {
                    player.sendMessage(plugin.colorize(plugin.getMessages().getString("not-online")));
                }
            }
            else {
                // Reached when start is given no name or more than one, for example "/combat
                // start" or "/combat start A B".
                player.sendMessage(plugin.colorize(plugin.getMessages().getString("invalid-use")));
            }
        }
        else if (args[0].equals("accept")) {
            // Only the invitee can accept, since they appear as a value in waitingList, never as a
            // key.
            if (plugin.waitingList.containsValue(player.getUniqueId())) {
                Player splayer = null;
                // Scans for the inviter whose value is this player. The duplicate checks in start
                // leave at most one match.
                for (UUID key : plugin.waitingList.keySet()) {
                    if (plugin.waitingList.get(key).equals(player.getUniqueId())) {
                        splayer = Bukkit.getPlayer(key);
                    }
                }

                // The inviter becomes the combatMap key and the accepter the value. The repeating
                // check in CombatMain measures the distance from each key to its value.
                plugin.combatMap.put(splayer.getUniqueId(),player.getUniqueId());
                plugin.waitingList.remove(splayer.getUniqueId());
                // Cancelling the timeout keeps it from later announcing a denial for a fight that
                // has already begun.
                Bukkit.getScheduler().cancelTask(plugin.bukkitSchedulerManager.get(splayer.getUniqueId()));

                for (String s : plugin.getMessages().getStringList("request-accepted")) {
                    player.sendMessage(plugin.colorize(s));
                    splayer.sendMessage(plugin.colorize(s));
                }

                // A player with no pending invite skips this block and reaches the final return
                // without any message.
                return true;
            }
        }
        else if (args[0].equals("deny")) {
            if (plugin.waitingList.containsValue(player.getUniqueId())) {
                Player splayer = null;
                for (UUID key : plugin.waitingList.keySet()) {
                    if (plugin.waitingList.get(key).equals(player.getUniqueId())) {
                        splayer = Bukkit.getPlayer(key);
                    }
                }
                // Clears the same entries as accept but starts no fight. The inviter gets
                // "request-denied-against" here, the same line the timeout sends.
                plugin.waitingList.remove(splayer.getUniqueId());
                Bukkit.getScheduler().cancelTask(plugin.bukkitSchedulerManager.get(splayer.getUniqueId()));
                player.sendMessage(plugin.colorize(plugin.getMessages().getString("request-denied-for")));
                splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("request-denied-against")));
                return true;
            }
        }
        else if (args[0].equals("quit")) {
            if (args.length == 1) {
                if (plugin.combatMap.containsKey(player.getUniqueId()) || plugin.combatMap.containsValue(player.getUniqueId())) {

                    // Finds the partner. If some entry holds this player as its value, the partner
                    // is that key. Otherwise this player is the key and the partner is its value.
                    // isKey records which case applies, so the right combatMap entry is removed
                    // later.
                    Boolean isKey = false;
                    Boolean isDone = false;
                    UUID splayerUUID = null;
                    for (UUID key : plugin.combatMap.keySet()) {
                        if (plugin.combatMap.get(key).equals(player.getUniqueId())) {
                            splayerUUID = key;
                            isDone = true;
                        }
                    }
                    if (!isDone) {
                        splayerUUID = plugin.combatMap.get(player.getUniqueId());
                        isKey = true;
                    }
                    Player splayer = Bukkit.getPlayer(splayerUUID);

                    // check for already quitting
                    if (plugin.quitWaitList.contains(player.getUniqueId())) {
                        player.sendMessage(plugin.colorize(plugin.getMessages().getString("already-quitting")));
                        return true;
                    }

                    // if other player already in quitList
                    if (plugin.quitWaitList.contains(splayer.getUniqueId()) && !plugin.quitWaitList.contains(player.getUniqueId())) {
                        for (String s : plugin.getMessages().getStringList("draw-by-quitting")) {
                            player.sendMessage(plugin.colorize(s));
                            splayer.sendMessage(plugin.colorize(s));
                        }
                        // combatMap is keyed by the inviter, so the entry is removed under
                        // whichever of the two players is that key.
                        if (isKey) {
                            plugin.combatMap.remove(player.getUniqueId());
                        }
                        else {
                            plugin.combatMap.remove(splayer.getUniqueId());
                        }
                        plugin.quitWaitList.remove(player.getUniqueId());
                        plugin.quitWaitList.remove(splayer.getUniqueId());
                        // After a knockout the draw also cancels the winner's automatic revive and
                        // takes both players off the confirm lists.
                        plugin.clearConfirmLists(player, splayer);
                        return true;
                    }

                    // if no player in quitList
                    else if (!plugin.quitWaitList.contains(splayer.getUniqueId()) && !plugin.quitWaitList.contains(player.getUniqueId())) {
                        // First request: the partner gets a button that runs "/combat quit" as
                        // them, which leads into the draw branch above. The request has no timeout
                        // and stays until the fight ends.
                        player.sendMessage(plugin.colorize(plugin.getMessages().getString("quit-sent")));
                        for (String s : plugin.getMessages().getStringList("quit-received")) {
                            splayer.sendMessage(plugin.colorize(s));
                        }

                        // accept button
                        TextComponent accept = new TextComponent(plugin.colorize(plugin.getMessages().getString("accept")));
                        accept.setColor(ChatColor.GREEN);
                        accept.setBold(true);
                        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder(ChatColor.GREEN + "O").create()));
                        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combat quit"));

                        splayer.spigot().sendMessage(accept);

                        plugin.quitWaitList.add(player.getUniqueId());
                        return true;
                    }

                    // if this player is already in quitList
                    else if (plugin.quitWaitList.contains(splayer.getUniqueId()) && plugin.quitWaitList.contains(player.getUniqueId())) {
                        return true;
                    }
                }
                else {
                    // Also reached by someone who was never matched, or whose fight has already
                    // ended.
                    player.sendMessage(plugin.colorize(plugin.getMessages().getString("not-in-combat")));
                }
            }
        }
        else if (args[0].equals("kill")) {
            // Quit, kill and revive each repeat the same partner lookup as quit, because combatMap
            // stores a fight under one of the two players only.
            if (plugin.combatMap.containsKey(player.getUniqueId()) || plugin.combatMap.containsValue(player.getUniqueId())) {
                // Kill and revive are open only to a player listed in winners. Both end the fight,
                // clear any quit requests, cancel the winner's automatic revive, and take the pair off
                // winners and losers.
                if (plugin.winners.contains(player.getUniqueId())) {
                    Boolean isKey = false;
                    Boolean isDone = false;
                    UUID splayerUUID = null;
                    for (UUID key : plugin.combatMap.keySet()) {
                        if (plugin.combatMap.get(key).equals(player.getUniqueId())) {
                            splayerUUID = key;
                            isDone = true;
                        }
                    }
                    if (!isDone) {
                        splayerUUID = plugin.combatMap.get(player.getUniqueId());
                        isKey = true;
                    }
                    Player splayer = Bukkit.getPlayer(splayerUUID);

                    // The loser receives every line of "if-killed" and the winner the single
                    // "killer" line. Beyond these messages, the branch changes only the shared
                    // collections, not the players themselves.
                    for (String s:plugin.getMessages().getStringList("if-killed")) {
                        splayer.sendMessage(plugin.colorize(s));
                    }
                    player.sendMessage(plugin.colorize(plugin.getMessages().getString("killer")));
                    if (isKey) {
                        plugin.combatMap.remove(player.getUniqueId());
                    }
                    else {
                        plugin.combatMap.remove(splayer.getUniqueId());
                    }
                    if (plugin.quitWaitList.contains(player.getUniqueId())) {
                        plugin.quitWaitList.remove(player.getUniqueId());
                    }
                    if (plugin.quitWaitList.contains(splayer.getUniqueId())) {
                        plugin.quitWaitList.remove(splayer.getUniqueId());
                    }
                    // Unboxing the Integer expects a task ID stored under the winner in
                    // winSchedulerManager, the same lookup clearConfirmLists in CombatMain makes.
                    Bukkit.getScheduler().cancelTask(plugin.winSchedulerManager.get(player.getUniqueId()));
                    plugin.winners.remove(player.getUniqueId());
                    plugin.losers.remove(splayer.getUniqueId());
                    return true;
                }
            }
        }
        else if (args[0].equals("revive")) {
            // Follows the same steps as kill, including the winner requirement. Only the message
            // keys differ: "if-revived" for the loser and "reviver" for the winner.
            if (plugin.combatMap.containsKey(player.getUniqueId()) || plugin.combatMap.containsValue(player.getUniqueId())) {
                if (plugin.winners.contains(player.getUniqueId())) {
                    Boolean isKey = false;
                    Boolean isDone = false;
                    UUID splayerUUID = null;
                    for (UUID key : plugin.combatMap.keySet()) {
                        if (plugin.combatMap.get(key).equals(player.getUniqueId())) {
                            splayerUUID = key;
                            isDone = true;
                        }
                    }
                    if (!isDone) {
                        splayerUUID = plugin.combatMap.get(player.getUniqueId());
                        isKey = true;
                    }
                    Player splayer = Bukkit.getPlayer(splayerUUID);

                    for (String s:plugin.getMessages().getStringList("if-revived")) {
                        splayer.sendMessage(plugin.colorize(s));
                    }
                    player.sendMessage(plugin.colorize(plugin.getMessages().getString("reviver")));
                    if (isKey) {
                        plugin.combatMap.remove(player.getUniqueId());
                    }
                    else {
                        plugin.combatMap.remove(splayer.getUniqueId());
                    }
                    if (plugin.quitWaitList.contains(player.getUniqueId())) {
                        plugin.quitWaitList.remove(player.getUniqueId());
                    }
                    if (plugin.quitWaitList.contains(splayer.getUniqueId())) {
                        plugin.quitWaitList.remove(splayer.getUniqueId());
                    }
                    Bukkit.getScheduler().cancelTask(plugin.winSchedulerManager.get(player.getUniqueId()));
                    plugin.winners.remove(player.getUniqueId());
                    plugin.losers.remove(splayer.getUniqueId());
                    return true;
                }
            }
        }
        else {
            // Any unrecognised first word, such as "/combat foo", gets "invalid-use".
            player.sendMessage(plugin.colorize(plugin.getMessages().getString("invalid-use")));
        }
        // Known subcommands that fail quietly, such as accept with no invite or kill by a
        // non-winner, end here. Returning true keeps Bukkit from printing the command's usage
        // text.
        return true;
    }
}
