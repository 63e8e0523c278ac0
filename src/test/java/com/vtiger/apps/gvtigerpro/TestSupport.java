package com.vtiger.apps.gvtigerpro;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The app keeps its stores, models and caches in static fields, as one process would. Robolectric
 * runs every test in one JVM with a new application and database, so each test starts with those
 * fields as a new process has them: references unset, collections empty.
 */
public final class TestSupport {

	private static List<String> appClasses;

	public static void resetProcessState() throws Exception {
		for (String name : appClasses()) {
			Class<?> type = Class.forName(name, false, TestSupport.class.getClassLoader());
			if (android.app.Application.class.isAssignableFrom(type)) {
				continue; // set by the new application of this test
			}
			for (Field field : type.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (!Modifier.isStatic(mod) || field.getType().isPrimitive() || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(null);
				if (!Modifier.isFinal(mod)) {
					field.set(null, value instanceof Map ? new java.util.HashMap<>() : null);
				} else if (value instanceof Map) {
					((Map<?, ?>) value).clear();
				}
			}
		}
	}

	private static List<String> appClasses() throws Exception {
		if (appClasses == null) {
			String config = "com/vtiger/apps/gvtigerpro/Config.class";
			String path = Paths.get(TestSupport.class.getClassLoader().getResource(config).toURI()).toString();
			Path root = Paths.get(path.substring(0, path.length() - config.length()));
			try (Stream<Path> files = Files.walk(root.resolve("com/vtiger"))) {
				appClasses = files.map(p -> root.relativize(p).toString())
						.filter(p -> p.endsWith(".class") && !p.contains("/R.class") && !p.contains("/R$"))
						.map(p -> p.substring(0, p.length() - 6).replace(File.separatorChar, '.'))
						.collect(Collectors.toList());
			}
		}
		return appClasses;
	}
}
