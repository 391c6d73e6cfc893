// Stand-in for the Plugin Metrics client that Minecron copied into its package: every ten minutes
// it POSTs the plug-in's name, version and players online to the address in the system property
// metrics.url (see stubs.DevServer).
package com.welviria.BukkitDev.Minecron;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Metrics {
	private final Plugin plugin;
	private final URL url;

	public Metrics(Plugin plugin) throws IOException {
		this.plugin = plugin;
		this.url = new URL(System.getProperty("metrics.url", "https://report.mcstats.org/plugin/"));
	}

	public void start() {
		Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::postPlugin, 0, 20 * 60 * 10);
	}

	private void postPlugin() {
		String data = "plugin=" + URLEncoder.encode(plugin.getDescription().getName(), StandardCharsets.UTF_8)
				+ "&version=" + URLEncoder.encode(plugin.getDescription().getVersion(), StandardCharsets.UTF_8)
				+ "&players=" + Bukkit.getOnlinePlayers().size();
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data.getBytes(StandardCharsets.UTF_8));
			}
			connection.getInputStream().close();
		} catch (IOException e) {
			Bukkit.getLogger().info("Could not report to Plugin Metrics: " + e);
		}
	}
}
