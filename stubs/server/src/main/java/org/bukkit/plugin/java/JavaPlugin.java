// Stand-in for Bukkit's JavaPlugin: a plug-in's main class, with its description, data folder
// plugins/<name>, jar (or classes folder) and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit's, getConfig reads only plugins/<name>/config.yml, without the jar's config.yml as
 * defaults, and saveResource skips an existing file silently where Bukkit logs a warning; load,
 * which Bukkit's JavaPlugin lacks, creates the main class through its no-argument constructor.
 */
public abstract class JavaPlugin implements Plugin {
	private PluginDescriptionFile description;
	private File file;
	private File dataFolder;
	private FileConfiguration config;

	/** The host's part: reads plugin.yml from the plug-in's file and creates its main class. */
	public static JavaPlugin load(File file, ClassLoader loader) throws Exception {
		try (InputStream in = open(file, "plugin.yml")) {
			PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(in));
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
			plugin.description = description;
			plugin.file = file;
			plugin.dataFolder = new File("plugins", description.getName());
			return plugin;
		}
	}

	private static InputStream open(File file, String name) throws IOException {
		return file.isDirectory() ? new FileInputStream(new File(file, name))
				: new URL("jar:" + file.toURI() + "!/" + name).openStream();
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return false;
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	protected File getFile() {
		return file;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		try (InputStream in = new FileInputStream(new File(dataFolder, "config.yml"))) {
			config = new FileConfiguration(new Yaml().load(in));
		} catch (IOException e) {
			config = new FileConfiguration(null);
		}
	}

	public void saveResource(String name, boolean replace) {
		File target = new File(dataFolder, name);
		if (target.exists() && !replace) {
			return;
		}
		target.getParentFile().mkdirs();
		try (InputStream in = open(file, name)) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found in " + file, e);
		}
	}
}
