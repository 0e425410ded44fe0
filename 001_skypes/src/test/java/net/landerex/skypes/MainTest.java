package net.landerex.skypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the stand-in server, as its README start command does, with a fresh data
 * folder, against the MariaDB on localhost:3306 that its bundled config.yml names.
 */
class MainTest {

	/**
	 * Used with user root and an empty password by both emptyTable and rows, which go around the
	 * plug-in to reach the table.
	 */
	private static final String URL = "jdbc:mysql://localhost:3306/test";
	private static final String USAGE = "/skype [set <skype> | remove | <player> | admin]\n";

	@TempDir
	File dir;

	@BeforeEach
	void emptyTable() throws Exception {
		// Dropping the table rather than deleting rows keeps rows written by earlier tests from
		// leaking into later ones.
		try (Connection conn = DriverManager.getConnection(URL, "root", "")) {
			conn.createStatement().executeUpdate("DROP TABLE IF EXISTS `skypes`");
		}
	}

	/**
	 * Each line reads "<player> <permissions or -> /<command> [arguments]". The returned text
	 * begins with the CONSOLE enable message and ends with the disable message.
	 */
	private String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Passing target/classes as the jar makes the server load plugin.yml, config.yml and the
		// main class from the compiled classes, so the build must have run first.
		new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8))
				.run(new File("target/classes"), new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Every row of the table as name=skype, sorted by name. */
	private String rows() throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection conn = DriverManager.getConnection(URL, "root", "");
				ResultSet result = conn.createStatement().executeQuery("SELECT `name`, `skype` FROM `skypes` ORDER BY `name`")) {
			while (result.next()) {
				rows.append(result.getString(1)).append('=').append(result.getString(2)).append(' ');
			}
		}
		// trim drops the trailing space after the last row, so an empty table gives "".
		return rows.toString().trim();
	}

	@Test
	void skypeShowsVersionCommandsAndOwnSkype() throws Exception {
		// The help block, shared by both asserts below.
		String list = "alex: §bVersion: 1.0\nalex: §bSkypePlugin || Commands:\nalex: §e/skype set §3<yourskype>\n"
				+ "alex: §e/skype remove\nalex: §e/skype §3<player>\n";
		assertEquals("CONSOLE: §bThe plugin has been successfully activated Version: 1.0\n"
				+ list + "alex: §eYour Skype: N/A\n"
				+ "CONSOLE: §cThe plugin has been successfully disabled\n", run("alex skype.player /skype"));
		run("alex skype.set /skype set live:alex");
		// Adding skype.admin appends two admin hint lines after the own Skype.
		assertTrue(run("alex skype.player,skype.admin /skype").contains(list + "alex: §eYour Skype: live:alex\n"
				+ "alex: §e/skype admin set <player> <skype>\nalex: §e/skype admin remove <player>\n"));
	}

	@Test
	void setInsertsOnceThenUpdates() throws Exception {
		// Alex and alex end in one row named alex, so the second set updates that row instead of
		// inserting a second one.
		String out = run("Alex skype.set /skype set live:one", "alex skype.set /skype set live:two");
		assertTrue(out.contains("Alex: §aYour Skype is now §blive:one\n"), out);
		assertTrue(out.contains("alex: §aYour Skype is now §blive:two\n"), out);
		assertEquals("alex=live:two", rows());
	}

	@Test
	void lookupShowsThePlayersSkypeOrNotFound() throws Exception {
		// Looking up Alex finds the row stored as alex and prints the stored lower-case name; a
		// name with no row gives the "has no Skype" message.
		String out = run("alex skype.set /skype set live:alex", "bob skype.player.others /skype Alex",
				"bob skype.player.others /skype carl");
		assertTrue(out.contains("bob: §ealex's Skype: §blive:alex\n"), out);
		assertTrue(out.contains("bob: §ccarl has no Skype\n"), out);
	}

	@Test
	void removeStoresNotAvailableAndLookupFindsNone() throws Exception {
		// remove leaves the row in place with N/A as its value, and lookup treats that value as
		// having no Skype.
		String out = run("alex skype.set /skype set live:alex", "alex skype.player,skype.player.others /skype remove",
				"bob skype.player.others /skype alex");
		assertTrue(out.contains("alex: §aThe Skype of alex was removed\nbob: §calex has no Skype\n"), out);
		assertEquals("alex=N/A", rows());
	}

	@Test
	void adminHints() throws Exception {
		String lines = "adm: §e/skype admin set <player> <skype>\nadm: §e/skype admin remove <player>\n";
		// Bare admin prints a help hint. admin help lists both admin forms. admin set and admin
		// remove without their arguments print their hint and then USAGE, which shows that
		// onCommand returned false.
		String out = run("adm skype.admin,skype.player.others /skype admin", "adm skype.admin /skype admin help",
				"adm skype.admin /skype admin set", "adm skype.admin /skype admin remove");
		assertTrue(out.contains("adm: §eUse /skype admin help\n" + lines + "adm: " + USAGE
				+ "adm: §eUse /skype set <player> <skype>\nadm: " + USAGE
				+ "adm: §eUse /skype remove <player>\nadm: " + USAGE), out);
	}

	@Test
	void adminSetInsertsOrUpdatesThePlayersRow() throws Exception {
		// The reply repeats Carl as typed, but the player's own set and the later admin set on
		// carl all update one row.
		String out = run("adm skype.admin /skype admin set Carl live:c", "carl skype.set /skype set live:own",
				"adm skype.admin /skype admin set carl live:new");
		assertTrue(out.contains("adm: §aThe Skype of Carl is now §blive:c\n"), out);
		assertEquals("carl=live:new", rows());
	}

	@Test
	void adminRemoveStoresNotAvailable() throws Exception {
		String out = run("carl skype.set /skype set live:c", "adm skype.admin /skype admin remove carl");
		assertTrue(out.contains("adm: §aThe Skype of carl was removed\n"), out);
		assertEquals("carl=N/A", rows());
	}

	@Test
	void rulesRefuseMissingPermissions() throws Exception {
		// With - the bare command still shows the version and then USAGE. set with only
		// skype.player and a lookup without skype.player.others are each refused. The match ending
		// in CONSOLE proves nothing is printed before the disable message, and the empty table
		// proves nothing was written.
		String out = run("alex - /skype", "alex skype.player /skype set live:alex", "alex skype.player /skype bob");
		assertTrue(out.contains("alex: §bVersion: 1.0\nalex: " + USAGE
				+ "alex: §cYou no have permissions\nalex: §cYou no have permissions\nCONSOLE"), out);
		assertEquals("", rows());
	}

	@Test
	void unknownFormDoesNotExist() throws Exception {
		// Three arguments match no form of the command.
		assertTrue(run("alex skype.player /skype a b c").contains("alex: §cThis command doesnt exist\n"));
	}
}
