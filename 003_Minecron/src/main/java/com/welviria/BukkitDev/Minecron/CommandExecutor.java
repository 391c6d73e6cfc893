/*
 * Looks up one task's commands in the map Minecron fills, logs a header, then dispatches each
 * command in list order as the server console.
 */
package com.welviria.BukkitDev.Minecron;

import java.util.List;

import org.bukkit.Bukkit;

public class CommandExecutor {
	
	public static void executeCommands(String task) {
		List<String> executeCommands = Minecron.taskCommands.get(task);
		Bukkit.getLogger().info("------Executing set commands for the task '" + task + "'------");
		for(String command : executeCommands) {
			Bukkit.getServer().dispatchCommand(Minecron.plugin.getServer().getConsoleSender(), command);
		}
	}

}
