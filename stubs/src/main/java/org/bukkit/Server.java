// Stand-in for the Bukkit game server: it loads one plug-in jar, enables it, hands the commands
// read from its input to the plug-in, one line a command, and disables it at the end of input.
// Each line holds the player's name, the player's permissions (comma-separated, - for none) and
// the command as typed, e.g. "alex skype.player,skype.set /skype set live:alex".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

	private final File workDir;
	private final PrintStream out;
	private final ConsoleCommandSender console;

	/** Plug-ins get their data folders under workDir/plugins; every message is printed to out. */
	public Server(File workDir, PrintStream out) {
		this.workDir = workDir;
		this.out = out;
		this.console = new Sender("CONSOLE", null);
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: java -jar server.jar <plug-in jar>");
			System.exit(2);
		}
		new Server(new File("."), System.out).run(new File(args[0]), new BufferedReader(new InputStreamReader(System.in)));
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	/** Runs the plug-in in the jar (or class folder) from enable, through every line of in, to disable. */
	public void run(File jar, BufferedReader in) throws Exception {
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader())) {
			PluginDescriptionFile description;
			try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
				description = new PluginDescriptionFile(stream);
			}
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
			plugin.init(description, new File(workDir, "plugins/" + description.getName()), loader);
			plugin.onEnable();
			for (String line; (line = in.readLine()) != null; ) {
				String[] words = line.trim().split("\\s+");
				if (words.length < 3 || !words[2].startsWith("/")) {
					if (!line.isBlank()) {
						out.println("Expected: <player> <permissions or -> /<command> [arguments]");
					}
					continue;
				}
				Sender player = new Sender(words[0], words[1].equals("-") ? Set.of() : Set.of(words[1].split(",")));
				String label = words[2].substring(1);
				String[] args = Arrays.copyOfRange(words, 3, words.length);
				Map.Entry<String, Map<String, Object>> declared = description.getCommands().entrySet().stream()
						.filter(command -> command.getKey().equalsIgnoreCase(label)).findFirst().orElse(null);
				if (declared == null) {
					player.sendMessage("Unknown command. Type \"/help\" for help.");
				} else if (!plugin.onCommand(player, new Command(declared.getKey()), label, args)) {
					player.sendMessage(String.valueOf(declared.getValue().get("usage")).replace("<command>", label));
				}
			}
			plugin.onDisable();
		}
	}

	/** A named player with exactly the given permissions; with none given, the console, which has all. */
	private class Sender implements Player, ConsoleCommandSender {

		private final String name;
		private final Set<String> permissions;

		Sender(String name, Set<String> permissions) {
			this.name = name;
			this.permissions = permissions;
		}

		@Override
		public void sendMessage(String message) {
			out.println(name + ": " + message);
		}

		@Override
		public boolean hasPermission(String permission) {
			return permissions == null || permissions.contains(permission);
		}

		@Override
		public String getName() {
			return name;
		}
	}
}
