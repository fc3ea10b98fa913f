package bellaza.combat.listeners;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import bellaza.combat.CombatMain;

/**
 * Limits fights to the pairs in combatMap, turns a lethal hit into a knockout with a revive/kill
 * choice, and clears pairs, requests and results when a player quits.
 */
public class CombatListener implements Listener {

	/**
	 * The plugin holds all shared state read here: combatMap, waitingList, winners, losers,
	 * quitWaitList and the task-id maps.
	 */
	private CombatMain plugin;
	public CombatListener(CombatMain plugin) { this.plugin = plugin; }
	
	
	/* ################################ */
	/*          PVP DISALLOWED          */
	/* ################################ */
	
	@EventHandler
	public void onDamageDealtToPlayer(EntityDamageByEntityEvent event) {
		
		/* ==== VARIABLES ==== */
		Player player = null;
		Player splayer = null;
		int taskID;
		
		/* someone dealing damage to another */
		if (event.getDamager() instanceof Player) { player = (Player)event.getDamager(); }
		else { return; }
		if (player.isOnline() == false) { return; }
		
		/* someone receiving damage from the other */
		if (event.getEntity() instanceof Player) { splayer = (Player)event.getEntity(); }
		else { return; }
		if (splayer.isOnline() == false) { return; }
		
		/* not supposed to fight that player */
		if (plugin.combatMap.containsKey(player.getUniqueId())) {
			// combatMap stores each pair once, with either player as key, so an attacker stored as
			// a key may only hit the player stored as its value.
			if (!plugin.combatMap.get(player.getUniqueId()).equals(splayer.getUniqueId())) {
				if (plugin.getConfig().getBoolean("display-anti-pvp-prompt")) {
					player.sendMessage(plugin.colorize(plugin.getMessages().getString("cant-pvp")));
				}
				event.setCancelled(true);
				return;
			}
		}
		if (plugin.combatMap.containsKey(splayer.getUniqueId())) {
			if (!plugin.combatMap.get(splayer.getUniqueId()).equals(player.getUniqueId())) {
				if (plugin.getConfig().getBoolean("display-anti-pvp-prompt")) {
					player.sendMessage(plugin.colorize(plugin.getMessages().getString("cant-pvp")));
				}
				event.setCancelled(true);
				return;
			}
		}
		
		/* not supposed to fight anyone */
		if (!plugin.combatMap.containsKey(player.getUniqueId()) && !plugin.combatMap.containsKey(splayer.getUniqueId())) {
			// Getting past these three checks means one of the two is a key whose value is the
			// other, so only paired players can damage each other.
			if (plugin.getConfig().getBoolean("display-anti-pvp-prompt")) {
				player.sendMessage(plugin.colorize(plugin.getMessages().getString("cant-pvp")));
			}
			event.setCancelled(true);
			return;
		}
		
		/* attacker's fight is already decided, no further hits */
		if (plugin.winners.contains(player.getUniqueId()) || plugin.losers.contains(player.getUniqueId())) {
			if (plugin.getConfig().getBoolean("display-anti-pvp-prompt")) {
				player.sendMessage(plugin.colorize(plugin.getMessages().getString("cant-pvp")));
			}
			event.setCancelled(true);
			return;
		}
		
		
		/* ================================== */
		/* ==== PAST THIS POINT = GO PVP ==== */
		/* ================================== */
		
		
		/* if hit would have killed the user, provide a grace period */
		if (splayer.getHealth() - event.getDamage() <= 1.0) {
			// A hit that would leave the target at 1.0 health or less is cancelled rather than
			// applied, so nobody dies; both players are reset to 20.0 and marked as winner and
			// loser.
			event.setCancelled(true);
			player.setHealth(20.0);
			splayer.setHealth(20.0);
			player.sendMessage(plugin.colorize(plugin.getMessages().getString("on-victory")));
			player.sendMessage(plugin.colorize(plugin.getMessages().getString("winner").replace("{player}", player.getName())));
			splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("on-loss")));
			splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("winner").replace("{player}", player.getName())));
			
			// clickable /combat revive button
			TextComponent revive = new TextComponent(plugin.colorize(plugin.getMessages().getString("revive")));
			revive.setColor(ChatColor.GREEN);
			revive.setBold(true);
			revive.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.GREEN+"O").create()));
			revive.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combat revive"));
			// clickable /combat kill button
			TextComponent kill = new TextComponent(plugin.colorize(plugin.getMessages().getString("kill")));
			kill.setColor(ChatColor.RED);
			kill.setBold(true);
			kill.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.RED+"X").create()));
			kill.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/combat kill"));
			// combine buttons
			TextComponent full = new TextComponent("");
			full.addExtra(revive);
			full.addExtra(" ");
			full.addExtra(kill);
			player.spigot().sendMessage(full);
			
			// syncDelayedTask for using the /combat revive automatically
			final Player fplayer = player;
			// player is assigned twice above, so the Runnable uses the final copy. The delay is in
			// server ticks: 3600 ticks, or 180 seconds at 20 ticks per second, before the winner runs
			// /combat revive automatically.
			taskID = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
				@Override public void run() {
					fplayer.performCommand("combat revive");
				}
			}, 3600L);
			// The task id is keyed by the winner's UUID.
			plugin.winSchedulerManager.put(player.getUniqueId(), taskID);
			
			// add to lists
			plugin.winners.add(player.getUniqueId());
			plugin.losers.add(splayer.getUniqueId());
		}
	}
	
	
	/* ################################ */
	/*        MID-COMBAT COMMANDS       */
	/* ################################ */
	
	@EventHandler(priority=EventPriority.HIGH)
	public void onCommandMidCombat(PlayerCommandPreprocessEvent event) {
		
		/* ==== VARIABLES ==== */
		Player player = event.getPlayer();
		
		/* if player is not supposed to fight EDGE CASE */
		if (!plugin.combatMap.containsKey(player.getUniqueId())) { if (!plugin.combatMap.containsValue(player.getUniqueId())) { return; } }
		// Players whose fight is decided skip the filter, so the clickable /combat revive and
		// /combat kill buttons still run even if "combat" is on the list.
		if (plugin.winners.contains(player.getUniqueId()) || plugin.losers.contains(player.getUniqueId())) { return; }
		
		/* parse the command name: AKA >>/tp<< test */
		String[] parser = event.getMessage().split(" ");
		// Example: "/Essentials:TP bob" gives "/Essentials:TP", then "Essentials:TP", then "TP",
		// then "tp".
		String parsed = parser[0];
		parsed = parsed.replace("/", "");									// toss out / chars to check
		if (parsed.contains(":")) {
			parsed = parsed.replace(parsed.substring(0, parsed.indexOf(":")+1), "");		// some plugins have /plugin:tp as the command method
		}
		// The name is lowercased after stripping, so entries in disallowed-commands only match if
		// they are lowercase.
		parsed = parsed.toLowerCase();
		
		/* check the config list of disallowed commands */
		if (plugin.getConfig().getStringList("disallowed-commands").contains(parsed)) {
			event.setCancelled(true);
			player.sendMessage(plugin.colorize(plugin.getMessages().getString("not-allowed-during-combat")));
		}
	}
	
	
	/* ################################ */
	/*           LEAVE MID-COMBAT       */
	/* ################################ */
	
	@EventHandler
	public void onLeaveMidCombat(PlayerQuitEvent event) {
		
		/* ==== VARIABLES ==== */
		Player player = event.getPlayer();
		Player splayer = null;
		UUID splayerUUID = null;
		Boolean isKey = false;
		Boolean isDone = false;
		
		/* if player is not supposed to fight EDGE CASE */
		if (!plugin.combatMap.containsKey(player.getUniqueId())) { if (!plugin.combatMap.containsValue(player.getUniqueId())) { return; } }
		// Winners and losers are handled by onLeaveWhileWinner and onLeaveWhileLoser, so only one
		// quit handler acts on a decided fight.
		if (plugin.winners.contains(player.getUniqueId()) || plugin.losers.contains(player.getUniqueId())) { return; }
		
		/* forced to go through each key in the map because of not having inverse search ability */
		for (UUID key : plugin.combatMap.keySet()) {
			// A match means the quitting player is the value and key is the opponent. With no
			// match the player is the key, and the plain lookup below finds the opponent.
			if (plugin.combatMap.get(key).equals(player.getUniqueId())) {
				splayerUUID = key;
				isDone = true;
			}
		}
		if (!isDone) {
			splayerUUID = plugin.combatMap.get(player.getUniqueId());
			isKey = true;
		}
		
		/* message fellow player */
		splayer = Bukkit.getPlayer(splayerUUID);
		splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("logged-off").replace("{player}", player.getName())));
		
		/* now remove the combat pair */
		if (isKey) { plugin.combatMap.remove(player.getUniqueId()); }
		else { plugin.combatMap.remove(splayer.getUniqueId()); }
		
		/* remove from quit wait list */
		if (plugin.quitWaitList.contains(player.getUniqueId())) { plugin.quitWaitList.remove(player.getUniqueId()); }
		if (plugin.quitWaitList.contains(splayer.getUniqueId())) { plugin.quitWaitList.remove(splayer.getUniqueId()); }
	}
	
	
	/* ################################ */
	/*        MOVE WHILE KNOCKED        */
	/* ################################ */
	
	@EventHandler
	public void onMoveWhileKnockedDown(PlayerMoveEvent event) {
		
		// Cancelling every move keeps a knocked-down loser in place until they leave the losers
		// list.
		if (plugin.losers.contains(event.getPlayer().getUniqueId())) {
			event.setCancelled(true);
		}
	}
	
	
	/* ################################ */
	/*    LEAVE MID-WAITING AS A KEY    */
	/* ################################ */
	
	@EventHandler
	public void onLeaveMidWaitingAsKey(PlayerQuitEvent event) {
		
		/* ==== VARIABLES ==== */
		Player player = event.getPlayer();
		Player splayer = null;
		UUID splayerUUID = null;
		
		if (plugin.waitingList.containsKey(player.getUniqueId())) {
			splayerUUID = plugin.waitingList.get(player.getUniqueId());
			
			splayer = Bukkit.getPlayer(splayerUUID);
			plugin.waitingList.remove(player.getUniqueId());
			// The pending request task is stored under the requester's UUID, which is the
			// waitingList key. It is cancelled together with the entry.
			Bukkit.getScheduler().cancelTask(plugin.bukkitSchedulerManager.get(player.getUniqueId()));
			splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("request-denied-against")));
		}
	}
	
	
	/* ################################ */
	/*    LEAVE MID-WAITING AS A VALUE  */
	/* ################################ */
	
	@EventHandler
	public void onLeaveMidWaitingAsValue(PlayerQuitEvent event) {
		
		/* ==== VARIABLES ==== */
		Player player = event.getPlayer();
		Player splayer = null;
		UUID splayerUUID = null;
		
		// Here the quitting player is the requested side. The loop finds the requester's key so
		// that its entry and task can be removed.
		if (plugin.waitingList.containsValue(player.getUniqueId())) {
			for (UUID key : plugin.waitingList.keySet()) {
				if (plugin.waitingList.get(key).equals(player.getUniqueId())) {
					splayerUUID = key;
				}
			}
			
			splayer = Bukkit.getPlayer(splayerUUID);
			plugin.waitingList.remove(splayer.getUniqueId());
			Bukkit.getScheduler().cancelTask(plugin.bukkitSchedulerManager.get(splayer.getUniqueId()));
			splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("request-denied-against")));
		}
	}
	
	
	/* ################################ */
	/*        LEAVE WHILE WINNER        */
	/* ################################ */
	
	@EventHandler
	public void onLeaveWhileWinner(PlayerQuitEvent event) {
		
		/* ==== VARIABLES ==== */
		Player player = event.getPlayer();
		Player splayer = null;
		UUID splayerUUID = null;
		Boolean isKey = false;
		Boolean isDone = false;
		
		if (!plugin.winners.contains(player.getUniqueId())) { return; }
			
			/* forced to go through each key in the map because of not having inverse search ability */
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
			
			splayer = Bukkit.getPlayer(splayerUUID);
			for (String s : plugin.getMessages().getStringList("if-revived")) { splayer.sendMessage(plugin.colorize(s)); }
			
			/* now remove the combat pair */
			if (isKey) { plugin.combatMap.remove(player.getUniqueId()); }
			else { plugin.combatMap.remove(splayer.getUniqueId()); }
			
			if (plugin.quitWaitList.contains(player.getUniqueId())) { plugin.quitWaitList.remove(player.getUniqueId()); }
			if (plugin.quitWaitList.contains(splayer.getUniqueId())) { plugin.quitWaitList.remove(splayer.getUniqueId()); }
			
		/* cancel the automatic revive, remove from confirm lists */
		Bukkit.getScheduler().cancelTask(plugin.winSchedulerManager.get(player.getUniqueId()));
		plugin.winners.remove(player.getUniqueId());
		plugin.losers.remove(splayer.getUniqueId());
	}
	
	/* ################################ */
	/*        LEAVE WHILE LOSER         */
	/* ################################ */
	
	
	@EventHandler
	public void onLeaveWhileLoser(PlayerQuitEvent event) {
		
		/* ==== VARIABLES ==== */
		Player player = event.getPlayer();
		Player splayer = null;
		UUID splayerUUID = null;
		Boolean isKey = false;
		Boolean isDone = false;
		
		if (!plugin.losers.contains(player.getUniqueId())) { return; }
			
			/* forced to go through each key in the map because of not having inverse search ability */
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
			
			splayer = Bukkit.getPlayer(splayerUUID);
			
			/* message fellow player */
			splayer.sendMessage(plugin.colorize(plugin.getMessages().getString("logged-off").replace("{player}", player.getName())));
			
			/* now remove the combat pair */
			if (isKey) { plugin.combatMap.remove(player.getUniqueId()); }
			else { plugin.combatMap.remove(splayer.getUniqueId()); }
			
			if (plugin.quitWaitList.contains(player.getUniqueId())) { plugin.quitWaitList.remove(player.getUniqueId()); }
			if (plugin.quitWaitList.contains(splayer.getUniqueId())) { plugin.quitWaitList.remove(splayer.getUniqueId()); }
		
		/* remove from confirm lists */
		plugin.winners.remove(splayer.getUniqueId());
		// Both sides leave the confirm lists, so neither is still treated as being in a decided
		// fight.
		plugin.losers.remove(player.getUniqueId());
	}


}
