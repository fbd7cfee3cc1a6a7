/*
 * Checks the built plugin jar named by the plugin.jar system property: its Guava classes must be
 * relocated and link to the relocated InternalFutureFailureAccess, and Selenium's JSON reader must
 * build AXValue from the project's own source. Each class loader has the platform loader as
 * parent, so application classes come only from the jar.
 */
package io.meltedor.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

class PluginJarIT {
	private static final String AXVALUE = "org.openqa.selenium.devtools.v112.accessibility.model.AXValue";
	private final File jar = new File(System.getProperty("plugin.jar"));

	@Test
	void guavaIsRelocatedOverTheProjectsFailureAccess() throws Exception {
		try (JarFile file = new JarFile(jar)) {
			// The unrelocated Guava package must be absent.
			assertNull(file.getEntry("com/google/common/collect/ImmutableList.class"));
			String own = "com/evvinia/com/google/common/util/concurrent/internal/InternalFutureFailureAccess.class";
			// Byte-identical to the copy the test's own class loader finds under the same path.
			assertArrayEquals(getClass().getClassLoader().getResourceAsStream(own).readAllBytes(), file.getInputStream(file.getEntry(own)).readAllBytes());
		}
		try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
			Class<?> future = loader.loadClass("com.evvinia.com.google.common.util.concurrent.AbstractFuture");
			assertEquals("com.evvinia.com.google.common.util.concurrent.internal.InternalFutureFailureAccess", future.getSuperclass().getName());
		}
	}

	@Test
	void seleniumJsonReadsTheProjectsAXValue() throws Exception {
		try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
			Class<?> axValue = loader.loadClass(AXVALUE);
			Object json = loader.loadClass("org.openqa.selenium.json.Json").getConstructor().newInstance();
			Object value = json.getClass().getMethod("toType", String.class, java.lang.reflect.Type.class)
					.invoke(json, "{\"type\":\"string\",\"value\":\"x\"}", axValue);
			assertEquals(Optional.of("x"), axValue.getMethod("getValue").invoke(value));

			// The project's source, not Selenium's, gave the class: its line numbers are those of our file.
			List<String> source = Files.readAllLines(Path.of("src/main/java", AXVALUE.replace('.', '/') + ".java"));
			// indexOf is 0-based and line numbers 1-based.
			int line = 1 + source.indexOf(source.stream().filter(l -> l.contains("requireNonNull(type")).findFirst().get());
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> axValue.getConstructors()[0].newInstance(null, Optional.empty(), Optional.empty(), Optional.empty()));
			assertEquals(line, Arrays.stream(e.getCause().getStackTrace()).filter(f -> f.getClassName().equals(AXVALUE)).findFirst().get().getLineNumber());
		}
	}
}
