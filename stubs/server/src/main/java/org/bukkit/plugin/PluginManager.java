// Stand-in for Bukkit's PluginManager: loads plug-ins, enables them after those they depend on,
// and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit, it enables plug-ins in order of how many others they depend on, ignores
 * registerEvents' plugin argument, and calls handlers by parameter type alone, without priorities
 * or cancellation checks.
 */
public class PluginManager {
	private final List<Plugin> plugins = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();

	/** Each file is a plug-in jar or classes folder; one class loader lets plug-ins see each other. */
	public void loadPlugins(File... files) throws Exception {
		URL[] urls = new URL[files.length];
		for (int i = 0; i < files.length; i++) {
			urls[i] = files[i].toURI().toURL();
		}
		ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
		for (File file : files) {
			plugins.add(JavaPlugin.load(file, loader));
		}
		plugins.sort(Comparator.comparingInt(plugin -> plugin.getDescription().getDepend().size()));
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public Plugin getPlugin(String name) {
		for (Plugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	public void enablePlugins() {
		plugins.forEach(Plugin::onEnable);
	}

	public void disablePlugins() {
		List<Plugin> reversed = new ArrayList<>(plugins);
		Collections.reverse(reversed);
		reversed.forEach(Plugin::onDisable);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	public void callEvent(Event event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
