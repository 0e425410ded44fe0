/*
 * Runs the same kind of harness against the plug-in version that keeps Skype names in its own
 * config.yml. That file sits beside its message settings under the data folder. config reads the
 * saved file after a run. Tests restart the server on the same temp folder to show that names
 * survive. They also show that the plug-in refuses player names that would collide with setting
 * keys.
 */
package net.landerex.skypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server, as its README start command does, with a fresh data folder. */
class MainTest {

	/**
	 * Only the set and lookup forms; this version has no remove or admin commands.
	 */
	private static final String USAGE = "/skype [set <skype> | <player>]\n";

	@TempDir
	File dir;

	private String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8))
				.run(new File("target/classes"), new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString(StandardCharsets.UTF_8);
	}

	private String config() throws Exception {
		return Files.readString(Path.of(dir.getPath(), "plugins", "002_skypes", "config.yml"));
	}

	@Test
	void skypeShowsVersionCommandsAndOwnSkype() throws Exception {
		assertEquals("CONSOLE: §bThe plugin has been successfully activated Version: 1.0\n"
				+ "alex: §bVersion: 1.0\nalex: §bCommands:\nalex: §e/skype set §7<yourskype>\nalex: §e/skype §7<player>\n"
				+ "alex: §eYour Skype: null\n"
				+ "CONSOLE: §cThe plugin has been successfully disabled\n", run("alex skype.player /skype"));
	}

	@Test
	void setStoresTheNameAcrossARestart() throws Exception {
		assertTrue(run("Alex skype.set /skype set live:alex").contains("Alex: §aYour Skype is now §blive:alex\nCONSOLE"));
		// The key is the lower-cased player name, and the same file also holds the message
		// settings in their '&' form.
		assertTrue(config().contains("alex: live:alex"));
		assertTrue(config().contains("skypeset: '&aYour Skype is now &b%skype'"));
		assertTrue(run("alex skype.player /skype").contains("alex: §eYour Skype: live:alex\n"));
	}

	@Test
	void lookupShowsThePlayersSkypeOrNotFound() throws Exception {
		run("alex skype.set /skype set live:alex");
		String out = run("bob skype.player.others /skype Alex", "bob skype.player.others /skype Carl");
		// The lookup echoes the name as typed while finding the entry stored as alex.
		assertTrue(out.contains("bob: §eAlex's Skype: §blive:alex\n"), out);
		assertTrue(out.contains("bob: §cCarl has no Skype\n"), out);
	}

	@Test
	void rulesRefuseMissingPermissionsAndSettingKeys() throws Exception {
		// A player named skypemessage would overwrite that message setting, because players and
		// settings share one top-level map, so the set is refused.
		String out = run("alex - /skype", "alex skype.player /skype set live:alex", "alex skype.player /skype bob",
				"skypemessage skype.set /skype set live:x");
		assertTrue(out.contains("alex: §bVersion: 1.0\nalex: " + USAGE
				+ "alex: §cYou no have permissions\nalex: §cYou no have permissions\n"
				+ "skypemessage: §cThis name cannot be used\nCONSOLE"), out);
		// YAML writes the apostrophe in %player's as '' inside single quotes, and no live: value
		// appears, so none of the refused commands stored a name.
		assertTrue(config().startsWith("skypemessage: '&e%player''s Skype: &b%skype'\n"));
		assertFalse(config().contains("live:"));
	}

	@Test
	void threeArgumentsDoNotExist() throws Exception {
		assertTrue(run("alex skype.player /skype a b c").contains("alex: §cThis command doesnt exist\nalex: " + USAGE));
	}
}
