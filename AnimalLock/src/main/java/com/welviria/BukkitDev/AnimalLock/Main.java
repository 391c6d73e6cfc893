/*
 * Bukkit plugin that lets players lock animals they have chosen through the AnimalSelector plugin,
 * keeping each lock as a row in a local SQLite database. On enable it registers the entity
 * listener, makes sure a config file exists and, if the config allows, asks the Updater whether a
 * newer release exists. The /a command's lock and unlock paths fetch the player's selected entity,
 * then open a connection, query or change the entities table and close it again. All database
 * helpers share one static connection, statement and result set, so each call leaves those fields
 * pointing at its own objects.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds all plugin state in static fields so the static database helpers and other classes can
 * reach it without an instance.
 */
public class Main extends JavaPlugin {
	/**
	 * HashMap selectedEntity - <String Playername, Entity selectedAnimal>
	 */
	public static HashMap<String, Entity> selectedEntity = new HashMap<String, Entity>();
	
	/**
	 * Assigned in onEnable, so it stays null until the server has enabled the plugin.
	 */
	public static JavaPlugin plugin;

	/**
	 * Replaced by every SQLConnect call and closed by SQLDisconnect; each query method opens and
	 * closes it around its own work, so it is normally closed between commands.
	 */
	public static Connection conn = null;
	public static PreparedStatement pst = null;
	public static ResultSet rs = null;
	/**
	 * Set only when update checking is enabled; name, version and size are filled in only when the
	 * result is UPDATE_AVAILABLE and otherwise keep their initial values.
	 */
	public static Updater.UpdateResult update;
	public static String name = "";
	public static String version;
	public static long size = 0; // file size of the available update

	/**
	 * Runs once at startup, before any command: plugin must be assigned before the listener and
	 * config steps use it, and the config file must exist before Config.updateCheck() is
	 * consulted.
	 */
	@Override
    public void onEnable(){
        Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
    	PluginDescriptionFile pdfFile = this.getDescription();
    	
    	plugin = this; // init plugin
    	
    	plugin.getServer().getPluginManager().registerEvents(new EntityListener(), this);
    	
        // Checks the data folder directly so a default copy is written only on first run or after
        // the file is deleted.
        File f = new File(plugin.getDataFolder() + "/config.yml");
        if (f.exists()) {
        	Bukkit.getLogger().info("Found configuration file.");
        }else {
        	Bukkit.getLogger().info("Configuration file not found. Creating one for you...");
        	System.out.println(plugin.getDataFolder());
        	// The true flag lets saveResource overwrite, which only matters here because the file
        	// was just found missing.
        	plugin.saveResource("config.yml", true);
        }

        // Timing starts here, so the logged duration covers only the update check, not listener
        // registration or config setup.
        long startTime = System.currentTimeMillis(); // Get the system time

    	Bukkit.getLogger().info("Checking for update from BukkitDev...");
    	// With checking disabled no Updater is created, so the update field stays null.
    	if (Config.updateCheck()) { // read configuration to know if we should check for an update
        	Updater updater = new Updater(plugin, "animal-lock", this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
        	update = updater.getResult();

        	if(update == Updater.UpdateResult.UPDATE_AVAILABLE) {
        		name = updater.getLatestVersionString();
        		size = updater.getFileSize();
        		// Keeps everything after the last 'v' in the release name, so "AnimalLock v1.2"
        		// gives "1.2"; with no 'v', lastIndexOf returns -1, the start index becomes 0 and
        		// the whole name is kept.
        		version = updater.getLatestVersionString().substring(updater.getLatestVersionString().lastIndexOf('v') + 1);
        		Bukkit.getLogger().info("There is a new update available!");
        		Bukkit.getLogger().info("File name: " + name);
        		Bukkit.getLogger().info("Latest Version: " + version);
        		Bukkit.getLogger().info("File size: " + size);
        	}else if(updater.getResult() == Updater.UpdateResult.NO_UPDATE) {
        		Bukkit.getLogger().info("You have the latest version of Animal Lock. (Yay)");
        	}
    	}else {
    		Bukkit.getLogger().info("WARNING: You have disabled update checking in the configuration file!");
    		Bukkit.getLogger().info("This could be preventing you from downloading an important update.");
    	}

        long endTime = System.currentTimeMillis(); // Get the system time
        long duration = (endTime - startTime); // Calculate the duration
        Bukkit.getLogger().info("-Update Check Time: " + duration + "ms-");
        Bukkit.getLogger().info("");
        Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been enabled.");
        Bukkit.getLogger().info("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
    }

    /**
     * Clears the selection map and closes the shared connection if one was ever opened; the null
     * check covers a server that never ran a database command.
     */
    @Override
    public void onDisable() {
    	PluginDescriptionFile pdfFile = this.getDescription();
        Bukkit.getLogger().info(pdfFile.getName() + " v" + pdfFile.getVersion() + " has been disabled.");
        selectedEntity.clear();
        try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }

    /**
     * Opens a fresh SQLite connection on every call, overwriting conn, then creates the entities
     * table if the database metadata does not list it. The database path is relative to the
     * server's working directory.
     */
    public static void SQLConnect() {
    	try {
			conn = DriverManager.getConnection("jdbc:sqlite:plugins/AnimalLock/AnimalLock.db");

			DatabaseMetaData dbm = conn.getMetaData();
			// check if "entities" table is there
			ResultSet tables = dbm.getTables(null, null, "entities", null);
			// A returned row means a table named entities exists; only when there is none is the
			// CREATE statement run.
			if (tables.next()) {
			  // Table exists
			}
			else {
			  // Table does not exist
			  String createTable = "CREATE TABLE "+"entities"+" (entity_id CHAR(40), lock_type TEXT, name TEXT, owner TEXT, locked_time DATETIME)";
			  // The five columns match the INSERT in the lock command: entity UUID text, lock
			  // type, an optional name, owner player name and lock time.
			  try {
			      Statement stmt = conn.createStatement();
			      stmt.executeUpdate(createTable);
			  }catch (SQLException e ) {
			      e.printStackTrace();
			  }
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
    }

    /**
     * Must follow a successful SQLConnect; every helper here pairs them so the connection does not
     * stay open between commands.
     */
    public static void SQLDisconnect() {
    	try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns true only if a row has both this entity UUID and this owner name. An animal with no
     * lock row also returns false, and any exception is printed and yields false as well.
     */
    public static boolean canAccessEntity(UUID entity_id, String player) {
    	try {
	            SQLConnect();

	            // Both values are bound as strings; the UUID is stored in its standard text form,
	            // which is what the lock command inserts.
	            pst = conn.prepareStatement("SELECT * FROM entities WHERE entity_id = ? AND owner = ?");
	            pst.setString(1, String.valueOf(entity_id));
	            pst.setString(2, player);
	            rs = pst.executeQuery();
	            // Only the existence of a row matters, so the first next() decides the result and
	            // the statement, result set and connection are closed before either return.
	            if(rs.next()) {
	            	pst.close();
	                rs.close();
	                SQLDisconnect();
	                return true;
	            }else {
	            	pst.close();
	    			rs.close();
	    			SQLDisconnect();
	    			return false;
	            }
        }catch(Exception ex) {
            ex.printStackTrace();
            SQLDisconnect();
        }
        return false;
    }

    /**
     * Reports whether any lock row exists for the entity, whatever its owner; query errors are
     * printed and count as unlocked.
     */
    public static boolean isLocked(UUID entity_id) {
    	try {
	            SQLConnect();

	            // The UUID is placed inside quotes in the SQL text, matching the string form
	            // written by the lock command.
	            pst = conn.prepareStatement("SELECT * FROM entities WHERE entity_id = '"+entity_id+"'");
	            rs = pst.executeQuery();
	            if(rs.next()) {
	            	pst.close();
	    			rs.close();
	    			SQLDisconnect();
	                return true;
	            }else {
	            	pst.close();
	    			rs.close();
	    			SQLDisconnect();
	                return false;
	            }
        }catch(Exception ex) {
            ex.printStackTrace();
            SQLDisconnect();
        }
        return false;
    }

    /**
     * Looks the plugin up by name on each call; the instanceof test also returns null when a
     * plugin with that name is not an AnimalSelector, so callers must handle null.
     */
    public static AnimalSelector getAnimalSelector() {
        Plugin animalSelector = Bukkit.getServer().getPluginManager().getPlugin("AnimalSelector");

        // AnimalSelector may not be loaded
        if (animalSelector == null || !(animalSelector instanceof AnimalSelector)) {
        	Bukkit.getLogger().info("[WARNING] AnimalSelector isn't loaded yet.");
            return null;
        }else {
        	return (AnimalSelector)animalSelector;
        }
    }

	/**
	 * Handles only /a with zero or one argument. Returning false, as for console senders, an
	 * unknown subcommand or extra arguments, lets Bukkit show the command's usage text.
	 */
	@Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		PluginDescriptionFile pdfFile = this.getDescription();
		if (cmd.getName().equalsIgnoreCase("a")) { // if the command was /a ...
			if(args.length == 0) { // if only "/a" was typed
				sender.sendMessage(ChatColor.AQUA + "-=-=-=-=-=-Animal Lock-=-=-=-=-=-");
		        sender.sendMessage(ChatColor.AQUA + "/a" + ChatColor.GRAY + " Shows this help page.");
		        sender.sendMessage(ChatColor.AQUA + "/a lock" + ChatColor.GRAY + " Locks your selected animal.");
		        sender.sendMessage(ChatColor.AQUA + "/a update" + ChatColor.GRAY + " Force AnimalLock to update to the latest version on BukkitDev.");
		        sender.sendMessage(ChatColor.AQUA + "/a unlock" + ChatColor.GRAY + " Unlocks your selected animal.");
				sender.sendMessage(ChatColor.YELLOW + "..::Commands in the next few updates::..");
				sender.sendMessage(ChatColor.AQUA + "/a info" + ChatColor.GRAY + " Shows information about the selected animal.");
				sender.sendMessage(ChatColor.AQUA + "/a reload" + ChatColor.GRAY + " Reloads the configuration file.");
				sender.sendMessage(ChatColor.AQUA + "-=-=-=-=-=-{ v"+pdfFile.getVersion()+" }-=-=-=-=-=-");
				return true;
			}else if(args.length == 1) {
				if(args[0].equalsIgnoreCase("lock")) {
					// Lock needs a Player, both for the cast below and for the owner name stored
					// with the lock.
					if(!(sender instanceof Player)) { // Checking to make sure playername ISN'T console...
						sender.sendMessage(ChatColor.RED + "You cannot execute this command through the console!");
						return false;
					}

					if(sender.isOp() || sender.hasPermission("animallock.lock")) { // (sender.hasPermission("animallock.lock") -> checks if player has the permission "animallock.lock" to execute this command.
							// getAnimalSelector is called up to three times here; the null check
							// must come first so getPlayerSelectedEntity is never called on a
							// missing plugin.
							if(getAnimalSelector() == null || getAnimalSelector().getPlayerSelectedEntity(sender.getName()) == null) { // if the player did not select an animal
								sender.sendMessage(ChatColor.AQUA + "Please select an animal by holding sneak then right clicking.");
								return true;
							}
							Entity entity = getAnimalSelector().getPlayerSelectedEntity(sender.getName());
							// start of locking code
							if(entity instanceof Animals) {
								// The type check comes first, so a dead non-animal gets the type
								// message rather than the death message.
								if(entity.isDead()) {
									sender.sendMessage(ChatColor.RED + "That entity has died.");
									return true;
								}
								
								UUID entity_id = entity.getUniqueId();
								Player player = (Player)sender;
								try {
									// Checks for an existing row for this UUID before inserting,
									// so each entity has at most one lock, owned by whoever locked
									// it first.
									SQLConnect();

							            pst = conn.prepareStatement("SELECT * FROM entities WHERE entity_id = '"+entity_id+"'");
							            rs = pst.executeQuery();
							            if(rs.next()) {
							            	player.sendMessage(ChatColor.RED + "Already locked.");
							                pst.close();
							                rs.close();
							                SQLDisconnect();
							                return true;
							            }else {
							            	// The connection stays open after the lookup because
							            	// the insert below reuses it; SQLDisconnect runs in
							            	// the finally block instead.
							            	pst.close();
							                rs.close();
							                // The lock time is the server's local time as
							                // year-month-day hour:minute:second text, stored in
							                // the DATETIME column.
							                Date dt = new Date();
							                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							                String currentTime = sdf.format(dt);
							                // This is to insert data into the database
							                String addLock = "INSERT INTO entities (entity_id, lock_type, name, owner, locked_time) VALUES (?, 'PRIVATE', null, ?, ?)";
							                // New locks always get type PRIVATE and a null name;
							                // only the UUID, owner and time vary.
							                try {
							                	PreparedStatement stmt = conn.prepareStatement(addLock);
							                	stmt.setString(1, String.valueOf(entity_id));
							                	stmt.setString(2, player.getName());
							                	stmt.setString(3, currentTime);
							                	stmt.executeUpdate();
								                stmt.close();
								                player.sendMessage(ChatColor.AQUA + "Locked.");
							                }catch(Exception e) {
							                	e.printStackTrace();
							                	// The finally block still closes the connection
							                	// before this false reaches Bukkit.
							                	return false;
							                }finally {
							                	SQLDisconnect();
							                }
							                return true;
							            }
								 }catch(Exception ex) {
								     ex.printStackTrace();
								     SQLDisconnect();
								     return false;
								 }
								// end of locking code
							}else {
								sender.sendMessage(ChatColor.RED + "Could not lock entity due to it's type.");
								return true;
							}
					}else {
						sender.sendMessage(ChatColor.RED + "You do not have permissions to lock animals.");
						return true;
					}
				}else if(args[0].equalsIgnoreCase("unlock")) {
					// Unlock checks only permission, selection and death here; the Animals type
					// test from the lock path is not repeated.
					if(!(sender instanceof Player)) { // Checking to make sure playername ISN'T console...
						sender.sendMessage(ChatColor.RED + "You cannot execute this command through the console!");
						return false;
					}

					if(sender.isOp() || sender.hasPermission("animallock.unlock")) { // (sender.hasPermission("animallock.unlock") -> checks if player has the permission "animallock.unlock" to execute this command.
							if(getAnimalSelector() == null || getAnimalSelector().getPlayerSelectedEntity(sender.getName()) == null) { // if the player did not select an animal
								sender.sendMessage(ChatColor.AQUA + "Please select an animal by holding sneak then right clicking.");
								return true;
							}
							Entity entity = getAnimalSelector().getPlayerSelectedEntity(sender.getName());
							
							// A dead selected entity is refused before any database work.
							if(entity.isDead()) {
								sender.sendMessage(ChatColor.RED + "That entity has died.");
								return true;
							}
							
							// start of unlocking code
							UUID entity_id = entity.getUniqueId();
							Player player = (Player)sender;
							// canAccessEntity opens and closes its own connection, so a second
							// connection is opened below for the delete.
							if(canAccessEntity(entity_id, player.getName())) {
								try {
									SQLConnect();
										// This is to remove the lock from the database
										String unlock = "DELETE FROM entities WHERE entity_id = '"+entity_id+"'";
										try {
											// Deletes every row for this UUID; ownership was
											// already confirmed, so only the owner's lock can be
											// removed this way.
											Statement stmt = conn.createStatement();
										    stmt.executeUpdate(unlock);
										    stmt.close();
										    player.sendMessage(ChatColor.AQUA + "Unlocked.");
										}catch(Exception e) {
										    e.printStackTrace();
										    return false;
									 	}finally {
									   		SQLDisconnect();
									 	}
										return true;
								 }catch(Exception ex) {
								     ex.printStackTrace();
								     SQLDisconnect();
								     return false;
								 }
							}else {
								player.sendMessage(ChatColor.RED + "You do not own that entity!");
								return true;
							}
					}else {
						sender.sendMessage(ChatColor.RED + "You do not have permissions to lock animals.");
						return true;
					}
				}else if(args[0].equalsIgnoreCase("update")){
					// Ops pass without the permission node; everyone else needs animallock.update.
					if(sender.isOp() || sender.hasPermission("animallock.update")) { // Check if player has permission to force updates of Animal Lock
						sender.sendMessage(ChatColor.AQUA + "Forcing update...");
						// Uses the NO_VERSION_CHECK type with the plugin's own jar, and the result
						// is read right after construction to choose the reply.
						Updater updater = new Updater(this, "animal-lock", this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
						Updater.UpdateResult result = updater.getResult();

						// Only SUCCESS, FAIL_DOWNLOAD and FAIL_DBO get their own messages; every
						// other result falls to the generic error.
						switch(result){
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
					}else{
						sender.sendMessage(ChatColor.DARK_RED + "You are not allowed to force Animal Lock to update.");
					}
					return true;
				}
				// Any single argument other than lock, unlock or update ends here.
				return false;
			}
		}
		
		// Reached for commands not named a and for two or more arguments.
		return false;
	}
}
