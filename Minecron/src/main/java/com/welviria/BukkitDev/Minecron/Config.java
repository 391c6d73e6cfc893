/*
 * Static accessors reading the plugin's loaded configuration, so Minecron.plugin must already be
 * set before either is called.
 */
package com.welviria.BukkitDev.Minecron;

import java.util.ArrayList;
import java.util.List;

public class Config { 
	public static boolean updateCheck(){
		return Minecron.plugin.getConfig().getBoolean("updateCheck");
	}
	public static List<String> taskList(){
		return new ArrayList<String>(Minecron.plugin.getConfig().getConfigurationSection("tasks").getKeys(false));
	}
}
