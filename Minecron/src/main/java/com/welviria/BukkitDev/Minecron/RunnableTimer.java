/*
 * The scheduled task reads the shared task maps in Minecron. For each enabled task it compares the
 * current local hour, minute and weekday with the stored values. On a match it queues
 * CommandExecutor.executeCommands for that task name.
 */
package com.welviria.BukkitDev.Minecron;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * Runs every second and checks once a minute. It fires a task when the current hour, minute and
 * weekday match its settings.
 */
public class RunnableTimer implements Runnable
{
	/**
	 * Holds the number of whole minutes since the epoch at the last check; it starts at 0, so the
	 * first run always goes ahead.
	 */
	private long lastMinute;
	
	@Override
	public void run()
	{
		// Integer division gives the epoch minute, so 125000 ms gives 2. The value changes once a
		// minute, so each task is checked at most once per minute.
		long minute = System.currentTimeMillis() / 60000;
		if (minute == lastMinute)
			return;
		lastMinute = minute;
		for (final String taskName : Minecron.taskList)
		{
			// Tasks of any other type are skipped, with a warning logged for them on every
			// minute's check.
			if ("WEEK_RECURRING".equals(Minecron.taskType.get(taskName)))
			{
				Date date = new Date();
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(date);
				
				// The stored Integer is unboxed for the comparison, so a task name missing from
				// taskMinute or taskHour would throw NullPointerException here.
				if (Minecron.taskMinute.get(taskName) == calendar.get(Calendar.MINUTE))
				{
					if (Minecron.taskHour.get(taskName) == calendar.get(Calendar.HOUR_OF_DAY))
					{
						List<String> days = Minecron.taskDays.get(taskName);
						boolean correctDay = false;
				
						// Turns the Calendar weekday constant into the upper-case name that the
						// config's day list is checked against.
						switch (calendar.get(Calendar.DAY_OF_WEEK))
						{
							case Calendar.SUNDAY:	
								{
									if (days.contains("SUNDAY"))
										correctDay = true;
									break;
								}
							case Calendar.MONDAY:
								{
									if (days.contains("MONDAY"))
										correctDay = true;
									break;
								}
							case Calendar.TUESDAY:
								{
									if (days.contains("TUESDAY"))
										correctDay = true;
									break;
								}
							case Calendar.WEDNESDAY:
								{
									if (days.contains("WEDNESDAY"))
										correctDay = true;
									break;
								}
							case Calendar.THURSDAY:
								{
									if (days.contains("THURSDAY"))
										correctDay = true;
									break;
								}
							case Calendar.FRIDAY:
								{
									if (days.contains("FRIDAY"))
										correctDay = true;
									break;
								}
							case Calendar.SATURDAY:
								{
									if (days.contains("SATURDAY"))
										correctDay = true;
								}
						}
						
						if (correctDay)
						{
							Bukkit.getLogger().info("Running Commands...");
							// The commands are dispatched on the main thread's next tick.
							Bukkit.getServer().getScheduler().runTask(Minecron.plugin, new Runnable() {
								@Override
								public void run() {
									CommandExecutor.executeCommands(taskName);
								}
							});
						}
						else
						{
							Bukkit.getLogger().info("Did not pass day test.");
						}
					}
				}
			}
			else
			{
				Bukkit.getLogger().info("WARNING: The task '" + taskName + "' does not have a valid taskType.");
			}
		}
	}
}
