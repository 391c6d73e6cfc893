/*
 * Plugin entry point that holds each enabled task's settings in static maps keyed by task name,
 * which CommandExecutor reads to run a task's commands. On enable it writes the bundled config.yml
 * if absent, fills the maps from the config's tasks section, starts a repeating timer, checks for
 * a newer release through Updater when the config allows, and starts Metrics. The /minecron
 * command shows help, forces a download or reloads the task data from disk, and onDisable empties
 * the maps.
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

public class Minecron extends JavaPlugin {

	/**
	 * Set in onEnable; static so other classes, such as CommandExecutor, can reach the server's
	 * console sender.
	 */
	public static JavaPlugin plugin;
	public static BukkitTask timerTask;
	public static List<String> taskList;
	public static String versionName = "Amber";
	/**
	 * Per-task settings keyed by the names in taskList; populateTaskData only adds entries, so
	 * clearTaskData must run before any repopulate.
	 */
	public static HashMap<String, String> taskType = new HashMap<String, String>();
	public static HashMap<String, Integer> taskHour = new HashMap<String, Integer>();
	public static HashMap<String, Integer> taskMinute = new HashMap<String, Integer>();
	public static HashMap<String, List<String>> taskDays = new HashMap<String, List<String>>();
	public static HashMap<String, List<String>> taskCommands = new HashMap<String, List<String>>();
	
	/**
	 * Result of the startup check; stays null when update checking is turned off, and name and
	 * size keep their defaults unless an update is available.
	 */
	public static Updater.UpdateResult update;
	public static String name = "";
	public static String version;
	public static long size = 0;

	/**
	 * Task data is loaded before the timer is scheduled so the timer never sees empty maps; the
	 * update check and its timing come after that, within this call.
	 */
	@Override
	public void onEnable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		plugin = this;

		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");

		// Check for File Exist, if not exist. Create file.
		File f = new File(plugin.getDataFolder() + "/config.yml");
		if(f.exists()) { 
			Bukkit.getLogger().info("Found configuration file.");
		} else {
			Bukkit.getLogger().info("Configuration file not found. Creating one for you...");
			System.out.println(plugin.getDataFolder());
			// With replace set to true this copies the bundled config.yml out of the jar; it only
			// runs when no file exists, so no edited config is overwritten.
			plugin.saveResource("config.yml", true);
		}

		// Initiate Task Data
		populateTaskData();

		// Start Timer Task
		Runnable timer = new RunnableTimer(); 
		// 20 ticks, about one run per second, starting with no delay, so even a lagging server
		// reaches every minute; RunnableTimer checks each minute once. It runs on the main thread,
		// as the reload that rewrites the task data does.
		timerTask = Bukkit.getServer().getScheduler().runTaskTimer(plugin, timer, 0l, 20l);

		// Check for Update 
		long startTime = System.currentTimeMillis();
		Bukkit.getLogger().info("Checking for update from BukkitDev...");

		if(Config.updateCheck()) {
			Updater updater = new Updater(plugin, "minecron", this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
			update = updater.getResult();
			if (update == Updater.UpdateResult.UPDATE_AVAILABLE) {
				name = updater.getLatestVersionString();
				size = updater.getFileSize();
				// Keeps the text after the last 'v': a latest version string of "Minecron v1.5"
				// gives "1.5", and with no 'v' lastIndexOf returns -1, so the whole string is
				// kept.
				version = updater.getLatestVersionString().substring(updater.getLatestVersionString().lastIndexOf('v') + 1);
				Bukkit.getLogger().info("There is a new update available!");
				Bukkit.getLogger().info("File name: " + name);
				Bukkit.getLogger().info("Latest Version: " + version);
				Bukkit.getLogger().info("File size: " + size);
				Bukkit.getLogger().info("You can update by typing '/minecron update' in game.");
			} else if (updater.getResult() == Updater.UpdateResult.NO_UPDATE) {
				Bukkit.getLogger().info("You have the latest version of Minecron. (Yay)");
			}
		} else {
			Bukkit.getLogger().info("WARNING: You have disabled update checking in the configuration file!");
			Bukkit.getLogger().info("This could be preventing you from downloading an important update.");
		}

		// Update Timer Endpoint.
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		Bukkit.getLogger().info("Update Check Time: " + duration + "ms");
		Bukkit.getLogger().info("");

		// Start Metrics
		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
			Bukkit.getLogger().info("Connnected to Plugin Metrics.");
		} catch (IOException e){
			Bukkit.getLogger().info("Could not connect to Plugin Metrics. :(");
		}

		// POST Data
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been enabled!");
		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
	}

	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();

		// Clear Task Data
		clearTaskData();

		// POST Data
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been disabled.");
	}

	/**
	 * Builds taskList from the direct children of the tasks section (getKeys(false) skips nested
	 * keys), drops each task whose enabled flag is false or absent, then fills one map per setting
	 * for the rest. Example: tasks backup (enabled: true) and restart (enabled: false) leave
	 * taskList as [backup], and only backup gets map entries. A missing hour or minute reads as 0,
	 * and a missing days or execute list as an empty list.
	 */
	public void populateTaskData() {
		//Populate Task List.
		taskList = new ArrayList<String>(getConfig().getConfigurationSection("tasks").getKeys(false));

		// Remove disabled tasks from list.
		for(Iterator<String> it = taskList.iterator(); it.hasNext();) {
			String task = it.next();
			if(!getConfig().getBoolean("tasks." + task + ".enabled")) {
				it.remove();
			}
		}

		//Populate Task Type.
		for(String task : taskList) {
			taskType.put(task, getConfig().getString("tasks." + task + ".taskType"));
		}

		//Populate Task Times.
		for(String task : taskList) {
			taskHour.put(task, getConfig().getInt("tasks." + task + ".time.hour"));
		}
		for(String task : taskList) {
			taskMinute.put(task, getConfig().getInt("tasks." + task + ".time.minute"));
		}

		//Populate Task Days.
		for(String task : taskList) {
			// Copied into a new list so the map holds a list separate from the configuration's.
			List<String> tempDays = new ArrayList<String>(getConfig().getStringList("tasks." + task + ".days"));
			taskDays.put(task, tempDays);
		}

		//Populate Task Commands.
		for(String task : taskList) {
			List<String> tempCommands = new ArrayList<String>(getConfig().getStringList("tasks." + task + ".execute"));
			taskCommands.put(task, tempCommands);
		}
	}

	/**
	 * Clears in place rather than replacing, so the same map objects stay shared with other
	 * classes.
	 */
	public void clearTaskData() {
		taskList.clear();
		taskType.clear();
		taskHour.clear();
		taskMinute.clear();
		taskDays.clear();
		taskCommands.clear();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		PluginDescriptionFile pdfFile = this.getDescription();
		if(cmd.getName().equalsIgnoreCase("minecron")) {
			if(args.length == 0) {
				sender.sendMessage(ChatColor.BLUE + "-=-=-=-=-=-Minecron-=-=-=-=-=-");
				sender.sendMessage(ChatColor.BLUE + "/minecron" + ChatColor.GRAY + " Shows this help page.");
				sender.sendMessage(ChatColor.BLUE + "/minecron update" + ChatColor.GRAY + " Force Minecron to update from BukkitDev.");
				sender.sendMessage(ChatColor.BLUE + "/minecron reload" + ChatColor.GRAY + " Reloads the Minecron configuration file.");
				sender.sendMessage(ChatColor.BLUE + "-=-=-=-=-=-{ v" + pdfFile.getVersion() + " }-=-=-=-=-=-");
				return true;
			} else if(args.length == 1) {
				if(args[0].equalsIgnoreCase("update")) {
					if(sender.isOp()) {
						Bukkit.getLogger().info(sender.getName() + " is forcing Minecron to update.");
						sender.sendMessage(ChatColor.BLUE + "Forcing update...");
						// NO_VERSION_CHECK downloads the latest file without comparing versions;
						// the outcome is mapped to a message below, and any unlisted result is
						// reported as unknown.
						Updater updater = new Updater(this, "minecron", this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
						Updater.UpdateResult result = updater.getResult();
						switch(result) {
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
					} else {
						sender.sendMessage(ChatColor.RED + "You do not have permissions to force Minecron to update!");
						return true;
					}
				} else if(args[0].equalsIgnoreCase("reload")) {
					if(sender.isOp()) {
						// Check for File Exist, if not exist. Create file.
						File f = new File(plugin.getDataFolder() + "/config.yml");
						if(f.exists()) { 
							sender.sendMessage(ChatColor.BLUE + "Configuration file found.");
						} else {
							sender.sendMessage(ChatColor.RED + "Configuration file not found. Creating one for you...");
							System.out.println(plugin.getDataFolder());
							plugin.saveResource("config.yml", true);
						}

						// Order matters: clear first because populateTaskData only adds entries,
						// so tasks removed or disabled in the file would otherwise keep their
						// entries, and reloadConfig runs before populate so the new file contents
						// are read.
						clearTaskData();
						reloadConfig();
						populateTaskData();
						sender.sendMessage(ChatColor.BLUE + "Minecron configuration reloaded from disk.");
					} else {
						sender.sendMessage(ChatColor.RED + "You do not have permissions to reload Minecron.");
					}

					// Reached with or without op, so the reload subcommand is always reported as
					// handled.
					return true;
				}
			}
		}
		return false;
	}
}
