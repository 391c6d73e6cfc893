package com.welviria.BukkitDev.AnimalLock;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * These are shared static statement and result fields, reused by each call.
 */
public class SQLFunctions {
	public static PreparedStatement pst = null;
	public static ResultSet rs = null;

	/**
	 * Returns true whenever the player was sent a message, and false when a database call
	 * throws. Only Animals that are still alive can be locked.
	 */
	public static boolean lockEntity(String strPlayer, Entity entity) {
		// First, get the player.
		Player player = Bukkit.getPlayerExact(strPlayer);

		if(entity instanceof Animals) {
			if(entity.isDead()) {
				player.sendMessage(ChatColor.RED + "That entity has died.");
				return true;
			} else {
				UUID entity_id = entity.getUniqueId();
				try {
					AnimalLock.SQLConnect();

					// Check for locks...
					pst = AnimalLock.conn.prepareStatement("SELECT * FROM entities WHERE entity_id = ?");
					pst.setString(1, String.valueOf(entity_id));
					rs = pst.executeQuery();
					// An existing lock blocks a new one whoever owns it, so each entity has at
					// most one row inserted here.
					if (rs.next()) { // We have something, so the entity is locked.
						player.sendMessage(ChatColor.RED + "Already locked.");
						pst.close();
						rs.close();
						AnimalLock.SQLDisconnect();
						return true;
					} else {
						pst.close();
						rs.close();
					}

					// The timestamp uses the server's local time zone, in the same text format as
					// the locked_time column.
					Date dt = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentTime = sdf.format(dt);

					// Every lock is stored as 'PRIVATE' with a null name.
					String addLock = "INSERT INTO entities (entity_id, lock_type, name, owner, locked_time)" +
							" VALUES (?, 'PRIVATE', null, ?, ?)";

					try {
						PreparedStatement stmt = AnimalLock.conn.prepareStatement(addLock);
						stmt.setString(1, String.valueOf(entity_id));
						stmt.setString(2, player.getName());
						stmt.setString(3, currentTime);
						stmt.executeUpdate();
						stmt.close();
						player.sendMessage(ChatColor.AQUA + "Locked.");
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					} finally {
						AnimalLock.SQLDisconnect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					AnimalLock.SQLDisconnect();
					return false;
				}
			}

			return true; 
		}

		else {
			player.sendMessage(ChatColor.RED + "Could not lock entity due to it's type.");
			return true; 
		}

	}

	/**
	 * Ownership is checked through canAccessEntity, which opens and closes its own connection
	 * before this method opens another.
	 */
	public static boolean unlockEntity(String strPlayer, Entity entity) {
		// First, convert player to Player
		Player player = Bukkit.getPlayer(strPlayer);
		// First, check to see if entity is dead
		if(entity.isDead()) {
			player.sendMessage(ChatColor.RED + "That entity has died.");
			return true;
		}
		// Next, get entity UUID
		UUID entity_id = entity.getUniqueId();
		// Check to see if owns entity
		if(AnimalLock.canAccessEntity(entity_id, player.getName())) {
			// If so, execute operation.
			try {
				AnimalLock.SQLConnect();
				// This deletes every row for the entity, not just the caller's row.
				String unlock = "DELETE FROM entities WHERE entity_id = ?";
				try {
					PreparedStatement stmt = AnimalLock.conn.prepareStatement(unlock);
					stmt.setString(1, String.valueOf(entity_id));
					stmt.executeUpdate();
					stmt.close();
					player.sendMessage(ChatColor.AQUA + "Unlocked.");
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					AnimalLock.SQLDisconnect();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				AnimalLock.SQLDisconnect();
				return false;
			}
		} else {
			// If not, return error
			player.sendMessage(ChatColor.RED + "You do not own that entity!");
		}
		
		return true;
	}

}
