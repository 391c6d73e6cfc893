/*
 * Runs the configured commands through the server console sender, either the list stored for one
 * task name in Minecron's shared command map or the list meant for startup.
 */
package com.welviria.BukkitDev.Minecron;

import java.util.List;

import org.bukkit.Bukkit;

public class CommandExecutor 
{
	public static void executeCommands(String taskName) 
	{
		// A name missing from taskCommands gives null here, and the loop then throws
		// NullPointerException.
		List<String> executeCommands = Minecron.taskCommands.get(taskName);
		Bukkit.getLogger().info("------Executing set commands for the task '" + taskName + "'------");
		for (String command : executeCommands) 
		{
			Bukkit.getServer().dispatchCommand(Minecron.plugin.getServer().getConsoleSender(), command);
		}
	}
	
	public static void executeEnableCommands()
	{
		Bukkit.getLogger().info("------Executing set commands for the task 'onEnable'------");
		for (String command : Minecron.executeOnEnableList)
		{
			Bukkit.getServer().dispatchCommand(Minecron.plugin.getServer().getConsoleSender(), command);
		}
	}
}
