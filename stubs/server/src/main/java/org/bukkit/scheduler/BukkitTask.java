// Stand-in for Bukkit's BukkitTask: a task that the scheduler holds.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public class BukkitTask {
	private final Future<?> future;

	BukkitTask(Future<?> future) {
		this.future = future;
	}
}
