// Stand-in for the author's AnimalSelector plug-in: sneak + right-click on an entity selects it
// for that player.
package com.welviria.BukkitDev.AnimalSelector;

import java.util.HashMap;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AnimalSelector extends JavaPlugin implements Listener {
	private final HashMap<String, Entity> selectedEntity = new HashMap<String, Entity>();

	@Override
	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);
	}

	@EventHandler
	public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
		if (event.getPlayer().isSneaking()) {
			selectedEntity.put(event.getPlayer().getName(), event.getRightClicked());
		}
	}

	/** The entity that the player selected last, or null. */
	public Entity getPlayerSelectedEntity(String playerName) {
		return selectedEntity.get(playerName);
	}
}
