package com.welviria.BukkitDev.Minecron;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * Runs every second and checks once a minute. A task fires when its configured hour and minute
 * equal the current ones, so each matching minute gives one run.
 */
public class RunnableTimer implements Runnable{
	private long lastMinute;
	
	@SuppressWarnings("deprecation")
	public void run(){
		long minute = System.currentTimeMillis() / 60000;
		if(minute == lastMinute)
			return;
		lastMinute = minute;
		/* Check each task to see if the current time matches the task's time,
		 * 	and for weekly tasks also the day of the week.
		 */
		for(String taskName : Minecron.taskList){
			int currentHour;
			int currentMinute;
			int currentDay;
			// Only WEEK_RECURRING is handled. Any other or missing type logs a warning on every
			// run.
			if("WEEK_RECURRING".equals(Minecron.plugin.getConfig().getString("tasks." + taskName + ".taskType"))){
				Date date = new Date();
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(date);
				
				// HOUR_OF_DAY is 0 to 23 in the JVM's default time zone, so configured hours use
				// 24-hour form.
				currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				currentMinute = calendar.get(Calendar.MINUTE);
				currentDay = calendar.get(Calendar.DAY_OF_WEEK);
				
				if(Minecron.plugin.getConfig().getInt("tasks." + taskName + ".time.minute") == currentMinute && Minecron.plugin.getConfig().getInt("tasks." + taskName + ".time.hour") == currentHour){
					// Check Day
					List<String> days = Minecron.plugin.getConfig().getStringList("tasks." + taskName + ".days");
					boolean correctDay = false;
					// Day names must match exactly in upper case, e.g. "MONDAY". "Monday" never
					// matches.
					switch(currentDay){
						case Calendar.SUNDAY:
							if(days.contains("SUNDAY"))
								correctDay = true;
							break;
						case Calendar.MONDAY:
							if(days.contains("MONDAY"))
								correctDay = true;
							break;
						case Calendar.TUESDAY:
							if(days.contains("TUESDAY"))
								correctDay = true;
							break;
						case Calendar.WEDNESDAY:
							if(days.contains("WEDNESDAY"))
								correctDay = true;
							break;
						case Calendar.THURSDAY:
							if(days.contains("THURSDAY"))
								correctDay = true;
							break;
						case Calendar.FRIDAY:
							if(days.contains("FRIDAY"))
								correctDay = true;
							break;
						case Calendar.SATURDAY:
							if(days.contains("SATURDAY"))
								correctDay = true;
							break;
					}
					
					if(correctDay){
						// Execute specified commands
						List<String> executeCommands = Minecron.plugin.getConfig().getStringList("tasks." + taskName + ".execute");
						
						Bukkit.getLogger().info("------Executing set commands for the task '" + taskName + "'------");
						for(String command: executeCommands){
							// Sent as the console, so each command runs with console rights.
							Bukkit.getServer().dispatchCommand(Minecron.plugin.getServer().getConsoleSender(), command);
						}
					}
				}
			} else {
				Bukkit.getLogger().info("WARNING: The task '" + taskName + "' does not have a valid taskType.");
				Bukkit.getLogger().info(Minecron.plugin.getConfig().getString("tasks." + taskName + ".taskType"));
			}
		}
	}
}
