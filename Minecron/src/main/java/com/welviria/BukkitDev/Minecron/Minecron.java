/*
 * Reads the tasks in config.yml into static maps keyed by task name, which RunnableTimer reads
 * every second and CommandExecutor reads when it dispatches. On enable it makes sure a config file
 * exists, loads the tasks, and starts the timer. It then checks for an update, starts Plugin
 * Metrics, and may schedule the startup commands. The /minecron command prints help, forces an
 * update download, or reloads the tasks from disk. The reload clears the maps, rereads the file,
 * and fills the maps again, on the same main thread the timer uses.
 */
package com.welviria.BukkitDev.Minecron;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Minecron extends JavaPlugin
{
	/**
	 * Set in onEnable; RunnableTimer and CommandExecutor go through it to reach the scheduler and
	 * console sender, so they rely on onEnable having run.
	 */
	public static JavaPlugin plugin;
	public static BukkitTask timerTask;
	/**
	 * Holds only the names of enabled tasks; every other task map is filled for exactly these
	 * names by populateTaskData.
	 */
	public static List<String> taskList;
	public static String versionName = "Amber";
	/**
	 * RunnableTimer acts only on the value "WEEK_RECURRING"; any other value, or none, produces a
	 * warning instead.
	 */
	public static HashMap<String, String> taskType = new HashMap<String, String>();
	public static HashMap<String, Integer> taskHour = new HashMap<String, Integer>();
	public static HashMap<String, Integer> taskMinute = new HashMap<String, Integer>();
	/**
	 * Day names are matched with List.contains against upper-case English names such as "MONDAY",
	 * so the config entries must use that exact spelling and case.
	 */
	public static HashMap<String, List<String>> taskDays = new HashMap<String, List<String>>();
	public static HashMap<String, List<String>> taskCommands = new HashMap<String, List<String>>();
	public static boolean executeOnEnable;
	public static List<String> executeOnEnableList = new ArrayList<String>();
	/**
	 * Filled only on startup; name, version and size are set only when the check returns
	 * UPDATE_AVAILABLE, otherwise they keep "" , null and 0.
	 */
	public static Updater.UpdateResult update;
	public static String name = "";
	public static String version;
	public static long size = 0;
	
	@Override
	public void onEnable()
	{
		PluginDescriptionFile pdfFile = this.getDescription();
		plugin = this;
		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
		
		// If config.yml is missing, saveResource with replace set to true writes the copy bundled
		// in the plugin jar into the data folder.
		File f = new File(plugin.getDataFolder() + "/config.yml");
		if (f.exists())
		{
			Bukkit.getLogger().info("Found configuration file.");
		}
		else
		{
			Bukkit.getLogger().info("Configuration file not found. Creating one for you...");
			System.out.println(plugin.getDataFolder());
			plugin.saveResource("config.yml", true);
		}
		
		// Must come before the timer starts so taskList is no longer null when RunnableTimer first
		// iterates it.
		populateTaskData();
		Runnable timer = new RunnableTimer();
		// 20 ticks is about a second, so even a lagging server reaches every minute, and
		// RunnableTimer checks each minute once. It runs on the main thread, as the reload that
		// rewrites the task data does.
		timerTask = Bukkit.getServer().getScheduler().runTaskTimer(plugin, timer, 0, 20);
		
		// The timing covers only the update check and its log lines, not the config load or
		// Metrics.
		long startTime = System.currentTimeMillis();
		
		Bukkit.getLogger().info("Checking for update from BukkitDev...");
		if (Config.updateCheck())
		{
			Updater updater = new Updater(plugin, "minecron", this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
			update = updater.getResult();
			if (update == Updater.UpdateResult.UPDATE_AVAILABLE)
			{
				name = 		updater.getLatestVersionString();
				size = 		updater.getFileSize();
				// Keeps the text after the last 'v', so a name ending in "vN" gives "N"; with no
				// 'v', lastIndexOf returns -1, +1 gives 0, and the whole name is kept.
				version = 	updater.getLatestVersionString().substring(updater.getLatestVersionString().lastIndexOf('v') + 1);
				
				Bukkit.getLogger().info("There is a new update available!");
				Bukkit.getLogger().info("File name: " + name);
				Bukkit.getLogger().info("Latest Version: " + version);
				Bukkit.getLogger().info("File size: " + size);
				Bukkit.getLogger().info("You can update by typing '/minecron update' in game.");
			}
			else if (updater.getResult() == Updater.UpdateResult.NO_UPDATE)
			{
				Bukkit.getLogger().info("You have the latest version of Minecron. (Yay)");
			}
		}
		else
		{
			Bukkit.getLogger().info("WARNING: You have disabled update checking in the configuration file!");
			Bukkit.getLogger().info("This could be preventing you from downloading an important update.");
		}
		
		long endTime = System.currentTimeMillis();
		long duration = (endTime - startTime);
		
		Bukkit.getLogger().info("Update Check Time: " + duration + "ms");
		
		Bukkit.getLogger().info("");
		
		try
		{
			Metrics metrics = new Metrics(this);
			metrics.start();
			Bukkit.getLogger().info("Connnected to Plugin Metrics.");
		}
		catch (IOException e)
		{
			// Only IOException is caught here; startup goes on without Metrics.
			Bukkit.getLogger().info("Could not connect to Plugin Metrics. :");
		}
		
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been enabled!");
		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
		
		// Waits 200 ticks, about ten seconds at 20 ticks per second, off the main thread. runTask
		// then moves the dispatch back onto the main thread, where the commands run.
		if (executeOnEnable)
		{
			Bukkit.getScheduler().runTaskLaterAsynchronously(Minecron.this, new Runnable() {
				@Override
				public void run() {
					Bukkit.getScheduler().runTask(Minecron.plugin, new Runnable() {
						@Override
						public void run() {
							CommandExecutor.executeEnableCommands();
						}
					});
				}
			}, 200);
		}
	}
	
	@Override
	public void onDisable() 
	{
		PluginDescriptionFile pdfFile = this.getDescription();
		// Empties the shared maps so nothing from this run is left in them if the plugin is
		// enabled again in the same JVM.
		clearTaskData();
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been disabled.");
	}
	
	public void populateTaskData()
	{
		// getKeys(false) returns only the direct children of "tasks", which are the task names; a
		// missing "tasks" section makes getConfigurationSection return null and this line throw.
		// The keys are copied into a new ArrayList so entries can be removed below.
		taskList = new ArrayList<String>(this.getConfig().getConfigurationSection("tasks").getKeys(false));
		// Removing through the iterator drops disabled tasks without a
		// ConcurrentModificationException; a task with no "enabled" key reads as false and is
		// dropped.
		for (Iterator<String> iterator = taskList.iterator(); iterator.hasNext();)
		{
			String task = iterator.next();
			if (!this.getConfig().getBoolean("tasks." + task + ".enabled"))
				iterator.remove();
		}
		
		// put replaces any entry with the same key but never removes old keys, so callers clear
		// the maps first, as the reload does.
		for (String task : taskList)
		{
			taskType.put(task, this.getConfig().getString("tasks." + task + ".taskType"));
		}
		
		for (String task : taskList)
		{
			// A missing hour or minute reads as 0, so such a task matches at hour 0 or minute 0.
			taskHour.put(task, this.getConfig().getInt("tasks." + task + ".time.hour"));
		}
		
		for (String task : taskList)
		{
			taskMinute.put(task, this.getConfig().getInt("tasks." + task + ".time.minute"));
		}
		
		for (String task : taskList)
		{
			// The list is copied so the stored value is a separate ArrayList owned by this map.
			List<String> tempDays = new ArrayList<String>(this.getConfig().getStringList("tasks." + task + ".days"));
			taskDays.put(task, tempDays);
		}
		
		for (String task : taskList)
		{
			List<String> tempCommands = new ArrayList<String>(this.getConfig().getStringList("tasks." + task + ".execute"));
			taskCommands.put(task, tempCommands);
		}
		
		executeOnEnable = plugin.getConfig().getBoolean("executeOnEnable.enabled");
		// This field is replaced with a new list rather than cleared, so clearTaskData does not
		// need to touch it.
		executeOnEnableList = plugin.getConfig().getStringList("executeOnEnable.commands");
	}
	
	public void clearTaskData()
	{
		// taskList is null until populateTaskData first runs, so this needs that to have happened.
		taskList.clear();
		taskType.clear();
		taskHour.clear();
		taskMinute.clear();
		taskDays.clear();
		taskCommands.clear();
	}
	
	/**
	 * Returns false only for other commands, or for /minecron with one unknown argument or two or
	 * more arguments, which makes Bukkit show the usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		PluginDescriptionFile pdfFile = this.getDescription();
		if (cmd.getName().equalsIgnoreCase("minecron"))
		{
			if (args.length == 0)
			{
				sender.sendMessage(ChatColor.BLUE + "-=-=-=-=-=-Minecron-=-=-=-=-=-");
				sender.sendMessage(ChatColor.BLUE + "/minecron" + ChatColor.GRAY + " Shows this help page.");
				sender.sendMessage(ChatColor.BLUE + "/minecron update" + ChatColor.GRAY + " Force Minecron to update from BukkitDev.");
				sender.sendMessage(ChatColor.BLUE + "/minecron reload" + ChatColor.GRAY + " Reloads the Minecron configuration file.");
				sender.sendMessage(ChatColor.BLUE + "-=-=-=-=-=-{ v" + pdfFile.getVersion() + " }-=-=-=-=-=-");
				return true;
			}
			else if (args.length == 1)
			{
				if (args[0].equalsIgnoreCase("update"))
				{
					// Both update and reload are limited to operators; anyone else only gets a
					// refusal message.
					if (sender.isOp())
					{
						Bukkit.getLogger().info(sender.getName() + " is forcing Minecron to update.");
						sender.sendMessage(ChatColor.BLUE + "Forcing update...");
				        Updater updater = new Updater(this, "minecron", this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
				        Updater.UpdateResult result = updater.getResult();
				        // SUCCESS, FAIL_DOWNLOAD and FAIL_DBO get their own messages; every other
				        // result is reported as an unknown error.
				        switch(result) 
				        {
				            case SUCCESS:
				            	sender.sendMessage(ChatColor.BLUE + "Awesome! New update downloaded!");
				            	sender.sendMessage(ChatColor.BLUE + "Please reload or restart the server to apply the downloaded update.");
				               	break;
				            case FAIL_DOWNLOAD:
				            	sender.sendMessage(ChatColor.BLUE + "Oh noes! Failed to download the new update!");
				            	sender.sendMessage(ChatColor.BLUE + "Please try again later or contact us if this keeps happening.");
				                break;
				            case FAIL_DBO:
				            	sender.sendMessage(ChatColor.BLUE + "Oh noes! Failed to connect to dev.bukkit.org");
				            	sender.sendMessage(ChatColor.BLUE + "Please try again later or contact us if this keeps happening.");
				                break;
				            default:
				            	sender.sendMessage(ChatColor.BLUE + "Oh noes! Unknown Error!");
				            	sender.sendMessage(ChatColor.BLUE + "Please try again later or contact us if this keeps happening.");
				                break;
				        }
				        return true;
					}
					else
					{
						sender.sendMessage(ChatColor.RED + "You do not have permissions to force Minecron to update!");
						return true;
					}
				}
				else if (args[0].equalsIgnoreCase("reload"))
				{
					if (sender.isOp())
					{
						// Recreates config.yml from the jar if it was deleted, so reloadConfig
						// below finds a file.
						File f = new File(plugin.getDataFolder() + "/config.yml");
						if (f.exists())
						{
							sender.sendMessage(ChatColor.BLUE + "Configuration file found.");
						}
						else
						{
							sender.sendMessage(ChatColor.RED + "Configuration file not found. Creating one for you...");
							System.out.println(plugin.getDataFolder());
							plugin.saveResource("config.yml", true);
						}
					
						// clearTaskData empties the old maps, reloadConfig drops the cached config
						// so the file is read again from disk, and only then does populateTaskData
						// fill the maps; the timer cannot run between these steps because both run
						// on the main thread.
						clearTaskData();
						reloadConfig();
						populateTaskData();
						sender.sendMessage(ChatColor.BLUE + "Minecron configuration reloaded from disk.");
					}
					else
					{
						sender.sendMessage(ChatColor.RED + "You do not have permissions to reload Minecron.");
					}
					return true;
				}
			}
		}
		
		return false;
	}
}
