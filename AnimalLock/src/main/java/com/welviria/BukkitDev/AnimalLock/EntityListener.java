package com.welviria.BukkitDev.AnimalLock;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Keeps other players from using or hurting a locked entity, as far as config.yml's protected
 * section says. The owner is never stopped.
 */
public class EntityListener implements Listener {

	@EventHandler
	public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
		if(Config.disablePlayerInteract() && !canUse(event.getPlayer(), event.getRightClicked())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
		if(Config.disablePlayerDamage() && event.getDamager() instanceof Player
				&& !canUse((Player) event.getDamager(), event.getEntity())) {
			event.setCancelled(true);
		}
	}

	/**
	 * Tells the player when they may not, because someone else locked the entity.
	 */
	private boolean canUse(Player player, Entity entity) {
		UUID entity_id = entity.getUniqueId();
		if(AnimalLock.isLocked(entity_id) && !AnimalLock.canAccessEntity(entity_id, player.getName())) {
			player.sendMessage(ChatColor.RED + "You do not own that entity!");
			return false;
		}
		return true;
	}
}
