/*
 * Bukkit plugin entry class that, when enabled, makes sure config.yml exists, builds the list of
 * enabled task names and schedules RunnableTimer every 20 ticks on the main server thread. It then
 * optionally checks for an update and starts Metrics. The static fields plugin and taskList are
 * the state RunnableTimer and Config read, so plugin is assigned and populateData runs before the
 * timer is scheduled. The /minecron command prints help or, for operators, downloads the latest
 * file without a version check.
 */
package com.welviria.BukkitDev.Minecron;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
	 * Set in onEnable; Config and RunnableTimer reach the configuration through it, so neither
	 * works before the plugin is enabled.
	 */
	public static JavaPlugin plugin;
	public static BukkitTask timerTask;
	/**
	 * Holds only the names of enabled tasks, rebuilt by populateData; RunnableTimer walks it once
	 * per minute.
	 */
	public static List<String> taskList;
	
	/**
	 * This string shows the release name of this build.
	 */
	public static String versionName = "Amber";
	
	/**
	 * update is set only when update checking is on; name, version and size change from their
	 * defaults only when that check reports an available update.
	 */
	public static Updater.UpdateResult update;
	public static String name = "", version;
	public static long size = 0;
	
	@Override
	public void onEnable() {		
		PluginDescriptionFile pdfFile = this.getDescription();
		// Must come before Config.updateCheck and the timer, which read the configuration through
		// this static field.
		plugin = this;

		// Welcome Message
		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");

		// Check if config.yml exists so we know if we should create one.
		File f = new File(plugin.getDataFolder() + "/config.yml");
		if (f.exists()) {
			Bukkit.getLogger().info("Found configuration file.");
		} else {
			Bukkit.getLogger().info("Configuration file not found. Creating one for you...");
			System.out.println(plugin.getDataFolder());
			// Copies the bundled config.yml into the data folder with replace on, but only when no
			// file exists there, so an existing file keeps its edits.
			plugin.saveResource("config.yml", true);
		}
		
		// Runs after the file is ensured so getConfig sees the user's tasks; a task enabled after
		// this is not picked up until populateData runs again.
		populateData();
		
		Runnable timer = new RunnableTimer();
		// Starts with no delay, then repeats every 20 ticks, which is a second at 20 ticks per
		// second, so even a lagging server reaches every minute. Runs on the main server thread.
		// RunnableTimer checks each minute once.
		timerTask = Bukkit.getServer().getScheduler().runTaskTimer(plugin, timer, 0, 20);
		
		//Update Checker
		long startTime = System.currentTimeMillis();
		Bukkit.getLogger().info("Checking for update from BukkitDev...");
		if(Config.updateCheck()){
			Updater updater = new Updater(plugin, "minecron", this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false); // Only check whether a new update exists, don't download it.
			update = updater.getResult();
			if(update == Updater.UpdateResult.UPDATE_AVAILABLE){
				name = updater.getLatestVersionString();
				size = updater.getFileSize();
				// Keeps the text after the last 'v': "Minecron v1.4" gives "1.4"; with no 'v',
				// lastIndexOf returns -1, so the whole string is kept.
				version = updater.getLatestVersionString().substring(updater.getLatestVersionString().lastIndexOf('v') + 1);
				Bukkit.getLogger().info("There is a new update available!");
				Bukkit.getLogger().info("File name: " + name);
				Bukkit.getLogger().info("Latest Version: " + version);
				Bukkit.getLogger().info("File size: " + size);
				Bukkit.getLogger().info("You can update by typing '/minecron update' in game.");
			} else if(updater.getResult() == Updater.UpdateResult.NO_UPDATE){
				Bukkit.getLogger().info("You have the latest version of Minecron. (Yay)");
			}
		} else {
			Bukkit.getLogger().info("WARNING: You have disabled update checking in the configuration file!");
			Bukkit.getLogger().info("This could be preventing you from downloading an important update.");
		}
		long endTime = System.currentTimeMillis();
		// Measures only the update-check branch, including building the Updater.
		long duration = endTime - startTime;
		Bukkit.getLogger().info("Update Check Time: " + duration + "ms");
		Bukkit.getLogger().info("");
		//Metrics
		try{
			Metrics metrics = new Metrics(this);
			metrics.start();
			Bukkit.getLogger().info("Connnected to Plugin Metrics.");
		} catch (IOException e) {
			Bukkit.getLogger().info("Could not connect to Plugin Metrics. :(");
		}
 
		// This will print out the name and version.
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been enabled!");
		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
	}

	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been disabled.");
	}
	
	public void populateData(){
		// getKeys(false) yields only the direct children of tasks, that is the task names, not
		// their nested settings.
		taskList = new ArrayList<String>(getConfig().getConfigurationSection("tasks").getKeys(false));
		for(Iterator<String> it = taskList.iterator(); it.hasNext();){
			String task = it.next();
			// getBoolean returns false when the key is absent, so a task without an enabled entry
			// is dropped; removing through the iterator avoids a ConcurrentModificationException.
			if(!getConfig().getBoolean("tasks." + task + ".enabled"))
				it.remove();
		}
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		PluginDescriptionFile pdfFile = this.getDescription();
		
		if (cmd.getName().equalsIgnoreCase("minecron")) {
			if (args.length == 0) { // /minecron (no args)
				sender.sendMessage(ChatColor.BLUE + "-=-=-=-=-=-Minecron-=-=-=-=-=-");
				sender.sendMessage(ChatColor.BLUE + "/minecron" + ChatColor.GRAY + " Shows this help page.");
				sender.sendMessage(ChatColor.BLUE + "/minecron update" + ChatColor.GRAY + " Force Minecron to update from BukkitDev.");
				sender.sendMessage(ChatColor.BLUE + "-=-=-=-=-=-{ v" + pdfFile.getVersion() + " }-=-=-=-=-=-");
				return true;
			} else {
				// Only exactly one argument equal to "update" is handled; anything else returns
				// false, which makes Bukkit show the command's usage text.
				if(args.length == 1 && args[0].equalsIgnoreCase("update")){
					if(sender.isOp()){
						Bukkit.getLogger().info(sender.getName() + " is forcing Minecron to update.");
						sender.sendMessage(ChatColor.BLUE + "Forcing update...");
						
						Updater updater = new Updater(this, "minecron", this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true); // Download the latest file without comparing versions.
						Updater.UpdateResult result = updater.getResult();
						switch(result){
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
							// Covers every result other than the three named cases.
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
				} else {
					return false;
				}
			}
		}
		return false;
	}
}
