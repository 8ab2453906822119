/*
 * Stand-in for the Minecraft server: holds the running server, which the server sets.
 */
package org.bukkit;

public class Bukkit {

    private static Object server;

    public static Object getServer() {
        return server;
    }

    public static void setServer(Object server) {
        Bukkit.server = server;
    }
}
