// Stand-in for Bukkit's Animals: cows, pigs, sheep and chickens.
package org.bukkit.entity;

public class Animals extends Entity {
}
