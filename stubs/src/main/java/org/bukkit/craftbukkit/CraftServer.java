/*
 * Stand-in for the Minecraft server: the unversioned server class that NMS proxies compile against.
 */
package org.bukkit.craftbukkit;

public class CraftServer {
}
