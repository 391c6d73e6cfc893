// Stand-in for the Bukkit server: loads the plug-ins, runs their commands and events on its main
// thread, and has a console on standard input (one command a line) that prints what the console
// and players are sent.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private static final Set<String> ANIMALS = Set.of("cow", "pig", "sheep", "chicken");

	final Map<String, Player> players = new HashMap<>();
	private final List<Entity> entities = new ArrayList<>();
	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			print(message);
		}

		@Override
		public boolean isOp() {
			return true;
		}

		@Override
		public boolean hasPermission(String node) {
			return true;
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}
	};
	private boolean stopped;

	public Server(PrintStream out) {
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// Each new server replaces the one that Bukkit returns; Bukkit itself refuses to set its
		// server a second time.
		Bukkit.server = this;
	}

	/** Starts with the jars in plugins/ and reads console commands until stop or end of input. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(System.out);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		server.start(jars == null ? new File[0] : jars);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (!server.stopped && (line = in.readLine()) != null) {
			server.console(line);
		}
		if (!server.stopped) {
			server.console("stop");
		}
	}

	public void start(File... files) throws Exception {
		pluginManager.loadPlugins(files);
		scheduler.runAndWait(pluginManager::enablePlugins);
	}

	/** Runs one console line on the main thread and returns when it is done. */
	public void console(String line) throws Exception {
		scheduler.runAndWait(() -> handle(line.trim(), line.trim().split("\\s+")));
	}

	private void handle(String line, String[] word) {
		switch (word[0]) {
		case "" -> {
		}
		case "as" -> dispatchCommand(player(word[1]), line.split("\\s+", 3)[2]);
		case "op" -> player(word[1]).setOp(true);
		case "perm" -> player(word[1]).addPermission(word[2]);
		case "spawn" -> {
			entities.add(ANIMALS.contains(word[1]) ? new Animals() : new Entity());
			print("Spawned " + word[1] + " as entity " + entities.size());
		}
		case "sneak", "click" -> {
			Player player = player(word[1]);
			player.setSneaking(word[0].equals("sneak"));
			call(new PlayerInteractEntityEvent(player, entity(word[2])));
		}
		case "hit" -> call(new EntityDamageByEntityEvent(player(word[1]), entity(word[2])));
		case "kill" -> entity(word[1]).remove();
		case "stop" -> {
			pluginManager.disablePlugins();
			scheduler.shutdown();
			stopped = true;
		}
		default -> dispatchCommand(console, line);
		}
	}

	private Player player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
	}

	private Entity entity(String number) {
		return entities.get(Integer.parseInt(number) - 1);
	}

	private void call(Event event) {
		pluginManager.callEvent(event);
		print(event.isCancelled() ? "Event cancelled." : "Event allowed.");
	}

	/** Prints a line of the console, without its colour codes. */
	public void print(String line) {
		out.println(line.replaceAll("\u00A7.", ""));
	}

	public Logger getLogger() {
		return logger;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/** Runs say, or the plug-in command that plugin.yml declares; false from it sends the usage. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] word = commandLine.split(" ");
		String name = word[0].toLowerCase();
		String[] args = Arrays.copyOfRange(word, 1, word.length);
		if (name.equals("say")) {
			print("[Server] " + String.join(" ", args));
			return true;
		}
		for (Plugin plugin : pluginManager.getPlugins()) {
			Map<String, Object> command = plugin.getDescription().getCommands().get(name);
			if (command != null) {
				if (!plugin.onCommand(sender, new Command(name), word[0], args)) {
					// Bukkit replaces <command> in the usage with the label and sends nothing when
					// the usage is empty; here the text goes out as it is, and a missing usage
					// prints null.
					sender.sendMessage(String.valueOf(command.get("usage")));
				}
				return true;
			}
		}
		sender.sendMessage("Unknown command.");
		return false;
	}
}
