// Stand-in for Bukkit's chat colours: each prints as its section-sign code.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), GRAY('7'), YELLOW('e'), RED('c'), DARK_RED('4'), BLUE('9');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
