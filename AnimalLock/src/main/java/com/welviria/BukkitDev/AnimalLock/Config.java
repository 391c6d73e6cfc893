/*
 * Reads boolean settings from the plugin's config.yml through AnimalLock.plugin; a missing key
 * reads as false.
 */
package com.welviria.BukkitDev.AnimalLock;

public class Config {
	
	public static boolean updateCheck() {
		return AnimalLock.plugin.getConfig().getBoolean("updateCheck");
	}
	
	public static boolean disablePlayerInteract() {
		return AnimalLock.plugin.getConfig().getBoolean("protected.disablePlayerInteract");
	}
	
	public static boolean disablePlayerDamage() {
		return AnimalLock.plugin.getConfig().getBoolean("protected.disablePlayerDamage");
	}
	
}
