/*
 * Puts the app's static fields back to their first values between tests. On the first call it
 * lists the compiled app classes under the root that holds Config.class, loads and initialises
 * each one, and records every non-synthetic, non-enum static field that is either non-final or
 * holds a Map. Each call then empties the recorded maps and writes the recorded values back into
 * the non-final fields.
 */
package com.vtiger.apps.gvtigerpro;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The app keeps its stores, models and caches in static fields, as one process would. Robolectric
 * runs every test in one JVM with a new application and database, so each test starts with those
 * fields as a new process has them.
 */
public final class TestSupport {

	/**
	 * Class names are found once per JVM and reused by every later reset.
	 */
	private static List<String> appClasses;

	/** The static fields as the classes first set them, taken on the first reset. */
	private static Map<Field, Object> initial;

	public static void resetProcessState() throws Exception {
		if (initial == null) {
			initial = new HashMap<>();
			for (String name : appClasses()) {
				// true initialises the class, so its static initialisers run before its fields are
				// read.
				Class<?> type = Class.forName(name, true, TestSupport.class.getClassLoader());
				if (android.app.Application.class.isAssignableFrom(type)) {
					continue; // set by the new application of each test
				}
				for (Field field : type.getDeclaredFields()) {
					int mod = field.getModifiers();
					Object value;
					if (Modifier.isStatic(mod) && !field.isSynthetic() && !field.isEnumConstant()) {
						field.setAccessible(true);
						value = field.get(null);
						// A final field cannot be set back, so one is kept only when it holds a
						// map that can be cleared.
						if (!Modifier.isFinal(mod) || value instanceof Map) {
							initial.put(field, value);
						}
					}
				}
			}
		}
		for (Map.Entry<Field, Object> entry : initial.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Map) {
				((Map<?, ?>) value).clear(); // the caches, all empty at first
			}
			// A non-final field gets back the object recorded at the first reset; for map fields
			// that is the same map, now cleared.
			if (!Modifier.isFinal(entry.getKey().getModifiers())) {
				entry.getKey().set(null, value);
			}
		}
	}

	private static List<String> appClasses() throws Exception {
		if (appClasses == null) {
			String config = "com/vtiger/apps/gvtigerpro/Config.class";
			// Cutting the class's relative name off its file path leaves the output root, which
			// works only when classes sit in a directory and not in a jar.
			String path = Paths.get(TestSupport.class.getClassLoader().getResource(config).toURI()).toString();
			Path root = Paths.get(path.substring(0, path.length() - config.length()));
			try (Stream<Path> files = Files.walk(root.resolve("com/vtiger"))) {
				// R classes are skipped, and the 6-character '.class' is cut before separators
				// become dots; for example, 'com/vtiger/a/B$1.class' becomes 'com.vtiger.a.B$1'.
				appClasses = files.map(p -> root.relativize(p).toString())
						.filter(p -> p.endsWith(".class") && !p.contains("/R.class") && !p.contains("/R$"))
						.map(p -> p.substring(0, p.length() - 6).replace(File.separatorChar, '.'))
						.collect(Collectors.toList());
			}
		}
		return appClasses;
	}
}
