/*
 * Checks where Configuration takes its settings from. With no file, the built-in defaults apply. A
 * file named stamp-<application name in lower case>.conf under /usr/local/meltedor/conf is used
 * for that application in place of the shared stamp.conf. The stamp.config.file system property
 * names a file whose settings are read. clear() removes the file properties after each test, so a
 * path set by one test is not seen by the next.
 */
package io.meltedor.plugin.stamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigurationTest {
	private static final Path CONF = Path.of("/usr/local/meltedor/conf");

	@AfterEach
	void clear() {
		System.clearProperty("stamp.config.file");
		System.clearProperty("config.file");
	}

	@Test
	void appFileOverGeneralFileAndConfigFileOverBoth() throws Exception {
		// Stops before touching a stamp.conf already on this machine, which the finally block
		// below would otherwise delete.
		assertFalse(Files.exists(CONF.resolve("stamp.conf")), "a stamp.conf of this machine is in the way");
		Files.createDirectories(CONF);
		Files.writeString(CONF.resolve("stamp.conf"), "stamp.calibrate.inverse = true");
		Files.writeString(CONF.resolve("stamp-confapp.conf"), "stamp.calibrate.grid = true");
		try {
			Configuration app = new Configuration("ConfApp");
			assertTrue(app.isCalibrate());
			// Inverse stays false although stamp.conf sets it, so the app file replaces the shared
			// file rather than being merged over it key by key.
			assertFalse(app.isCalibrateInverse());
			Configuration other = new Configuration("other");
			assertFalse(other.isCalibrate());
			assertTrue(other.isCalibrateInverse());
		} finally {
			Files.delete(CONF.resolve("stamp.conf"));
			Files.delete(CONF.resolve("stamp-confapp.conf"));
		}

		Path file = Files.createTempFile("stamp", ".conf");
		Files.writeString(file, "stamp.async.suffix = \"_x\"");
		System.setProperty("stamp.config.file", file.toString());
		Configuration given = new Configuration("ConfApp");
		assertEquals("_x", given.getAsyncSuffix());
		assertFalse(given.isCalibrate());
	}

	@Test
	void defaultsWithoutAnyFile() {
		Configuration configuration = new Configuration("none");
		assertFalse(configuration.isCalibrate());
		assertFalse(configuration.isAsyncMode());
		assertEquals("http://localhost:9515", configuration.getChromeDriverUrl());
		assertTrue(configuration.getChromeOptions().contains("--headless=new"));
	}
}
