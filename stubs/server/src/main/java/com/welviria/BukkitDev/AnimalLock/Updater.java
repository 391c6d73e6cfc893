// Stand-in for the BukkitDev update checker that AnimalLock copied into its package: the one
// implementation is stubs.Updater.
package com.welviria.BukkitDev.AnimalLock;

import java.io.File;

import org.bukkit.plugin.Plugin;

public class Updater extends stubs.Updater {
	public Updater(Plugin plugin, String slug, File pluginFile, UpdateType type, boolean announce) {
		super(plugin, slug, pluginFile, type, announce);
	}
}
