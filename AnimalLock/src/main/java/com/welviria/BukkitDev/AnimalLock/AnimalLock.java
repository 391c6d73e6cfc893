/*
 * Bukkit plugin entry point that locks animals to their owners through a SQLite table named
 * entities. onEnable stores the instance in the static plugin field, which Config reads, registers
 * the entity listener, copies a default config.yml if none exists, and may check for a newer
 * release. The static helpers share one static connection, statement and result set: each lookup
 * calls SQLConnect first, which opens the database and creates the table on first use, and
 * SQLDisconnect last, so a connection lives for one lookup only. The /a command sends lock and
 * unlock to SQLFunctions with the entity the player chose through AnimalSelector.
 */
package com.welviria.BukkitDev.AnimalLock;

import com.welviria.BukkitDev.AnimalSelector.AnimalSelector;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class AnimalLock extends JavaPlugin {
	/**
	 * Assigned in onEnable; Config reads the configuration through it, so a Config call made
	 * before enable throws NullPointerException.
	 */
	public static JavaPlugin plugin;
	/**
	 * Opened by SQLConnect and closed by SQLDisconnect around each lookup, here and in
	 * SQLFunctions.
	 */
	public static Connection conn = null;
	public static PreparedStatement pst = null;
	public static ResultSet rs = null;
	/**
	 * Stays null when updateCheck is false, because the check is then skipped.
	 */
	public static Updater.UpdateResult update;
	/**
	 * Name, version and size keep these defaults unless the startup check reports
	 * UPDATE_AVAILABLE.
	 */
	public static String name = "";
	public static String version;
	public static long size = 0;
	AnimalLock AnimalLock;

	@Override
	public void onEnable() {
		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-"); 
		PluginDescriptionFile pdfFile = this.getDescription();
		plugin = this;
		AnimalLock = this;
		// Register listeners
		plugin.getServer().getPluginManager().registerEvents(new EntityListener(), this);
		// Check for configuration file
		File f = new File(plugin.getDataFolder() + "/config.yml");
		// The bundled file is copied only when none exists, so edited settings on disk are kept
		// across restarts.
		if(f.exists()) {
			Bukkit.getLogger().info("Found configuration file."); 
		} else {
			Bukkit.getLogger().info("Configuration file not found. Creating one for you...");
			System.out.println(plugin.getDataFolder());
			plugin.saveResource("config.yml", true);
		}
		// Check for updates
		long startTime = System.currentTimeMillis();
		Bukkit.getLogger().info("Checking for update from BukkitDev...");
		if(Config.updateCheck()) {
			Updater updater = new Updater(plugin, "animal-lock", getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
			update = updater.getResult();
			if(update == Updater.UpdateResult.UPDATE_AVAILABLE) {
				name = updater.getLatestVersionString();
				size = updater.getFileSize();
				// Keeps the text after the last 'v'; for "AnimalLock v1.2" that is "1.2". With no
				// 'v', lastIndexOf gives -1, so the +1 yields 0 and the whole string is kept.
				version = updater.getLatestVersionString().substring(updater.getLatestVersionString().lastIndexOf('v') + 1);
				Bukkit.getLogger().info("There is a new update available!");
				Bukkit.getLogger().info("File name: " + name);
				Bukkit.getLogger().info("Latest Version: " + version);
				Bukkit.getLogger().info("File size: " + size);
			} else if(updater.getResult() == Updater.UpdateResult.NO_UPDATE) {
				Bukkit.getLogger().info("You have the latest version of Animal Lock. (Yay)");
			}
		} else {
			Bukkit.getLogger().info("WARNING: You have disabled update checking in the configuration file!");
			Bukkit.getLogger().info("This could be preventing you from downloading an important update.");
		}
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		Bukkit.getLogger().info("-Update Check Time: " + duration + "ms-");
		Bukkit.getLogger().info("");
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been enabled.");
		Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-"); 
	}

	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been disabled."); 
		// SQLDisconnect already closes conn after each lookup, and closing a closed JDBC
		// connection does nothing, so this only matters if a connection was left open.
		try {
			if (conn != null) {
				conn.close(); 
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void SQLConnect() {
		try { 
			// The path is relative to the server's working directory. Each call opens a new
			// connection and overwrites conn.
			conn = DriverManager.getConnection("jdbc:sqlite:plugins/AnimalLock/AnimalLock.db");  
			DatabaseMetaData dbm = conn.getMetaData();
			// A returned row means the table exists, so setup stops here. Errors are printed and
			// not rethrown, so the caller goes on to use conn.
			ResultSet tables = dbm.getTables(null, null,"entities", null);
			if (tables.next()) { return; } 
			else { // Need to create the entities table.
				// entity_id holds the UUID's 36-character string. locked_time receives "yyyy-MM-dd
				// HH:mm:ss" text from lockEntity, which leaves name null.
				String createTable = "CREATE TABLE entities (entity_id CHAR(40), " +
						"lock_type TEXT, name TEXT, owner TEXT, locked_time DATETIME)";
				try {
					Statement stmt = conn.createStatement();
					stmt.executeUpdate(createTable);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs conn set by SQLConnect; with conn null the close call throws NullPointerException,
	 * which this catch does not handle.
	 */
	public static void SQLDisconnect() {
		try {
			conn.close(); 
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when a row matches both the UUID and the owner name. With a row (uuid, "A"),
	 * player "A" gets true and player "B" gets false. A missing row or any exception also gives
	 * false.
	 */
	public static boolean canAccessEntity(UUID entity_id, String player) {
		try {
			SQLConnect();
			pst = conn.prepareStatement("SELECT * FROM entities WHERE entity_id = ? AND owner = ?");
			// Compared as the UUID's string form, the same form lockEntity stores.
			pst.setString(1, String.valueOf(entity_id));
			pst.setString(2, player);
			rs = pst.executeQuery();
			if (rs.next()) { // We have something, so they can access the entity.
				pst.close();
				rs.close();
				SQLDisconnect();
				return true;
			}
			else {
				pst.close();
				rs.close();
				SQLDisconnect();
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SQLDisconnect();
			return false;
		}
	}

	/**
	 * True when any row exists for the UUID, whoever owns it. On an exception it returns false, so
	 * a failed lookup reads as unlocked.
	 */
	public static boolean isLocked(UUID entity_id) {
		try {
			SQLConnect();
			pst = conn.prepareStatement("SELECT * FROM entities WHERE entity_id = ?");
			pst.setString(1, String.valueOf(entity_id));
			rs = pst.executeQuery();
			if (rs.next()) { // A lock row exists for this entity.
				pst.close();
				rs.close();
				SQLDisconnect();
				return true; 
			} else {
				pst.close();
				rs.close();
				SQLDisconnect();
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SQLDisconnect();
			return false;
		}
	}
	
	/**
	 * Get the AnimalSelector plugin.
	 */
	public static AnimalSelector getAnimalSelector() {
		// Casting null succeeds, so when no plugin has this name the null branch below logs the
		// warning and returns null.
		AnimalSelector plugin = (AnimalSelector)Bukkit.getServer().getPluginManager().getPlugin("AnimalSelector");

		if (plugin != null && plugin instanceof AnimalSelector) {
			return plugin;
		} else {
			Bukkit.getLogger().info("[WARNING] AnimalSelector isn't loaded yet.");
			return null;
		}
	}

	/**
	 * Returning false makes Bukkit show the command's usage text. That happens when the console
	 * runs lock or unlock, for an unknown subcommand and for two or more arguments.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {        
		PluginDescriptionFile pdfFile = this.getDescription();
		// Parent command
		if (cmd.getName().equalsIgnoreCase("a")){ 
			// Default help page
			if(args.length == 0) {
				sender.sendMessage(ChatColor.AQUA + "-=-=-=-=-=-" + "Animal Lock" + "-=-=-=-=-=-");
				sender.sendMessage(ChatColor.AQUA + "/a" + ChatColor.GRAY + " Shows this help page.");
				sender.sendMessage(ChatColor.AQUA + "/a lock" + ChatColor.GRAY + " Locks your selected animal.");
				sender.sendMessage(ChatColor.AQUA + "/a update" + ChatColor.GRAY + " Force AnimalLock to update to the latest version on BukkitDev.");
				sender.sendMessage(ChatColor.AQUA + "/a unlock" + ChatColor.GRAY + " Unlocks your selected animal.");
				sender.sendMessage(ChatColor.YELLOW + "..::Commands in the next few updates::..");
				sender.sendMessage(ChatColor.AQUA + "/a info" + ChatColor.GRAY + " Shows information about the selected animal.");
				sender.sendMessage(ChatColor.AQUA + "/a reload" + ChatColor.GRAY + " Reloads the configuration file.");
				// Finished with help page.
				sender.sendMessage(ChatColor.AQUA + "-=-=-=-=-=-" + "{ v" + pdfFile.getVersion() + " }" + "-=-=-=-=-=-");
				// end of help page
				return true;
			}
			else if(args.length == 1) {
				if(args[0].equalsIgnoreCase("lock")) {
					if (!(sender instanceof Player)) {
						sender.sendMessage(ChatColor.RED + "You cannot execute this command through the console!");
						return false;
					}
					if(!sender.isOp() && !sender.hasPermission("animallock.lock")) {
						sender.sendMessage(ChatColor.RED + "You do not have permissions to lock animals.");
						return true;
					} else {
						// The selection is looked up by the sender's name. A missing
						// AnimalSelector plugin and an empty selection get the same prompt.
						if(AnimalLock.getAnimalSelector() == null || AnimalLock.getAnimalSelector().getPlayerSelectedEntity(sender.getName()) == null) {
							sender.sendMessage(ChatColor.AQUA + "Please select an animal by holding sneak then right clicking.");
							return true;
						} else {
							if(!(sender instanceof Player)) {
								sender.sendMessage(ChatColor.RED + "This command is for in game players only!");
								return true;
							}
							Player player = (Player) sender;
							Entity entity = AnimalLock.getAnimalSelector().getPlayerSelectedEntity(sender.getName());
							// lockEntity returns false only when a database call throws, so other
							// outcomes report success to Bukkit.
							return SQLFunctions.lockEntity(player.getName(), entity);
						}
					}
				} else if (args[0].equalsIgnoreCase("unlock")) {
					if (!(sender instanceof Player)) {
						sender.sendMessage(ChatColor.RED + "You cannot execute this command through the console!");
						return false;
					}
					if(!sender.isOp() && !sender.hasPermission("animallock.unlock")) {
						sender.sendMessage(ChatColor.RED + "You do not have permissions to lock animals.");
						return true;
					} else {
						if(AnimalLock.getAnimalSelector() == null || AnimalLock.getAnimalSelector().getPlayerSelectedEntity(sender.getName()) == null) {
							sender.sendMessage(ChatColor.AQUA + "Please select an animal by holding sneak then right clicking.");
							return true;
						}
						Entity entity = AnimalLock.getAnimalSelector().getPlayerSelectedEntity(sender.getName());
						if(!(sender instanceof Player)) {
							sender.sendMessage(ChatColor.RED + "You canno texecute this command through the console!");
							return true;
						} else {
							// unlockEntity deletes the rows only after canAccessEntity confirms
							// the sender owns the entity.
							return SQLFunctions.unlockEntity(sender.getName(), entity);
						}
					}
				}
				// Force manual updating.
				else if (args[0].equalsIgnoreCase("update")) {
					// No Player check here, so the console may also force an update.
					if(!sender.isOp() && !sender.hasPermission("animallock.update")) {
						sender.sendMessage(ChatColor.DARK_RED + "You are not allowed to force Animal Lock to update.");
						return true;
					} else {
						sender.sendMessage(ChatColor.AQUA + "Forcing update...");
						Updater updater = new Updater(this, "animal-lock", this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
						Updater.UpdateResult result = updater.getResult();
						// Results other than the three listed fall through to the unknown-error
						// message.
						switch(result) {
						case SUCCESS:
							sender.sendMessage(ChatColor.AQUA + "Awesome! New update downloaded!");
							sender.sendMessage(ChatColor.AQUA + "Please reload or restart the server to apply the downloaded update.");
							break;
						case FAIL_DOWNLOAD:
							sender.sendMessage(ChatColor.AQUA + "Oh noes! Failed to download the new update!");
							sender.sendMessage(ChatColor.AQUA + "Please try again later or contact us if this keeps happening.");
							break;
						case FAIL_DBO:
							sender.sendMessage(ChatColor.AQUA + "Oh noes! Failed to connect to dev.bukkit.org");
							sender.sendMessage(ChatColor.AQUA + "Please try again later or contact us if this keeps happening.");
							break;
						default:
							sender.sendMessage(ChatColor.AQUA + "Oh noes! Unknown Error!");
							sender.sendMessage(ChatColor.AQUA + "Please try again later or contact us if this keeps happening.");
							break;
						}
						return true;
					}
				}
				// Single argument that matches no subcommand.
				return false;
			}
			return false;	
		}
		// Commands other than "a" are left unhandled.
		return false;
	}
}
