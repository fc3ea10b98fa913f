package bellaza.combat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import bellaza.combat.cmds.Command_COMBAT;
import bellaza.combat.listeners.CombatListener;

public class CombatMain extends JavaPlugin {

    /**
     * Each fight is stored once, with the player who sent the request as key and the accepter as
     * value, so every lookup must test both keys and values.
     */
    public HashMap<UUID,UUID> combatMap = new HashMap<UUID,UUID>();
    public HashMap<UUID,UUID> waitingList = new HashMap<UUID,UUID>();
    /**
     * These players have asked to quit their fight; a matching request from the opponent turns it
     * into a draw.
     */
    public ArrayList<UUID> quitWaitList = new ArrayList<UUID>();
    /**
     * This maps a requester's UUID to the id of that request's timeout task, so accept or deny can
     * cancel it.
     */
    public HashMap<UUID,Integer> bukkitSchedulerManager = new HashMap<UUID,Integer>();
    public ArrayList<UUID> winners = new ArrayList<UUID>();
    public ArrayList<UUID> losers = new ArrayList<UUID>();
    public HashMap<UUID,Integer> winSchedulerManager = new HashMap<UUID,Integer>();

    public FileConfiguration messages;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveResource("messages.yml",false);
        File file_messages = new File(getDataFolder(), "messages.yml");
        messages = YamlConfiguration.loadConfiguration(file_messages);
        getCommand("combat").setExecutor(new Command_COMBAT(this));
        getServer().getPluginManager().registerEvents(new CombatListener(this),this);
        runDistanceChecker();
    }

    public void runDistanceChecker() {
        // The check runs at once, then every 80 ticks (4 seconds at 20 ticks per second).
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){

            @Override
            public void run() {
                // from player to splayer; iterate over a copy so entries can be removed
                for (UUID key : new ArrayList<UUID>(combatMap.keySet())) {
                    Player player = Bukkit.getPlayer(key);
                    Player splayer = Bukkit.getPlayer(combatMap.get(key));

                    // check for distance
                    if (!player.getWorld().equals(splayer.getWorld()) || player.getLocation().distance(splayer.getLocation()) >= getConfig().getInt("auto-quit-distance")) {
                        // Different worlds end the fight as a draw; that test runs first because
                        // Location.distance throws across worlds. The threshold test is inclusive,
                        // so standing exactly at auto-quit-distance already ends the fight as a draw.
                        for (String s:getMessages().getStringList("draw-by-distance")) {
                            player.sendMessage(colorize(s));
                            splayer.sendMessage(colorize(s));
                        }
                        // A draw removes the fight entry, both quit requests and, after a knockout,
                        // the winner's automatic revive and both confirm-list entries, so the pair
                        // may start a new fight afterwards.
                        combatMap.remove(player.getUniqueId());
                        if (quitWaitList.contains(player.getUniqueId())) {
                            quitWaitList.remove(player.getUniqueId());
                        }
                        if (quitWaitList.contains(splayer.getUniqueId())) {
                            quitWaitList.remove(splayer.getUniqueId());
                        }
                        clearConfirmLists(player, splayer);
                    }

                }
            }
        }, 0, 80);
    }

    /**
     * Ends a decided fight without kill or revive: the winner's automatic revive is cancelled and
     * neither player stays on the confirm lists.
     */
    public void clearConfirmLists(Player player, Player splayer) {
        for (UUID id : new UUID[] {player.getUniqueId(), splayer.getUniqueId()}) {
            if (winners.remove(id)) {
                Bukkit.getScheduler().cancelTask(winSchedulerManager.get(id));
            }
            losers.remove(id);
        }
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    public String colorize(String input) {
        return ChatColor.translateAlternateColorCodes('&', input);
    }
}
