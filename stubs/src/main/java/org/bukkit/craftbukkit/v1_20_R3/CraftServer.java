/*
 * Stand-in for the Minecraft server: a running server whose package is versioned.
 */
package org.bukkit.craftbukkit.v1_20_R3;

public class CraftServer {
}
