// Stand-in for Bukkit's scheduler: 20 ticks a second in real time; sync tasks run on the server's
// main thread, async ones on threads of their own.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(
			task -> new Thread(task, "Server thread"));
	private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, task -> {
		Thread thread = new Thread(task, "Async task");
		thread.setDaemon(true);
		return thread;
	});

	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return schedule(main, task, 0, 0);
	}

	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(main, task, delay, period);
	}

	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(async, task, delay, period);
	}

	public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
		return schedule(async, task, delay, 0);
	}

	/** The host's part: runs the task on the main thread and waits for it. */
	public void runAndWait(Runnable task) throws Exception {
		main.submit(logged(task)).get();
	}

	public void shutdown() {
		main.shutdownNow();
		async.shutdownNow();
	}

	private BukkitTask schedule(ScheduledExecutorService executor, Runnable task, long delay, long period) {
		long tick = 50;
		return new BukkitTask(period > 0
				? executor.scheduleAtFixedRate(logged(task), delay * tick, period * tick, TimeUnit.MILLISECONDS)
				: executor.schedule(logged(task), delay * tick, TimeUnit.MILLISECONDS));
	}

	// A task that throws is reported and, when repeating, keeps its place, as in Bukkit.
	private static Runnable logged(Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		};
	}
}
