// Stand-in for Bukkit's Entity: something in the world, with an id, that may die.
package org.bukkit.entity;

import java.util.UUID;

public class Entity {
	private final UUID uniqueId = UUID.randomUUID();
	private boolean dead;

	public UUID getUniqueId() {
		return uniqueId;
	}

	public boolean isDead() {
		return dead;
	}

	public void remove() {
		dead = true;
	}
}
