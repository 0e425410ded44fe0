// Stand-in for the Bukkit API: the static entry to the one running server.
package org.bukkit;

public final class Bukkit {

	static Server server;

	public static Server getServer() {
		return server;
	}
}
