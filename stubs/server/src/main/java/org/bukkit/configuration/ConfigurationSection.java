// Stand-in for Bukkit's ConfigurationSection: a section of a YAML configuration.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
	/** The callers ask only for the section's own keys, so deep is not followed. */
	Set<String> getKeys(boolean deep);
}
