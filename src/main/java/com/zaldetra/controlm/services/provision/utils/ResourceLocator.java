/*
 * Locates resources by name, first as files under the working directory and the user's home
 * directory, then on the classpath under the root and a "silent" folder. The roots and classpath
 * prefixes are fixed once in the static initializer. getResource returns a URL from either source,
 * while getResourceAsStreamFromClassPath returns an InputStream and searches only the classpath.
 */
package com.zaldetra.controlm.services.provision.utils;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ResourceLocator {
	private static final ProvisionLogger log = ProvisionLogger.getLogger(ResourceLocator.class.getName());

	private static final Path[] roots;
	private static final String[] classPathResourcesLocations;

	static {
		classPathResourcesLocations = new String[] { "/", "/silent/" };
		roots = getRoots();
	}

	private static Path[] getRoots() {
		List<Path> locations = new ArrayList<>();
		locations.add(Paths.get("."));
		locations.add(Paths.get(System.getProperty("user.home")));
		return locations.toArray(new Path[0]);
	}

	public static URL getResource(String filename) {
		log.debug("Getting resource '{}'", filename);

		URL result;
		result = getResourceFileFromFileSystem(filename);
		// A filesystem match takes precedence over the classpath.
		if (result == null) {
			result = getResourceFileFromClassPath(filename);
		}
		return result;
	}

	private static URL getResourceFileFromClassPath(final String filename) {
		URL result = null;
		log.debug("looking for file in classpath: " + filename);
		for(String location : classPathResourcesLocations){
			log.debug("location + filename: " + location + "+" + filename);
			// The slash-prefixed name is tried through Class.getResource first, then the slash is
			// stripped because ClassLoader.getResource expects names without one.
			result = ClassLoader.class.getResource(location + filename);
			if (result != null) {
				return result;
			}
			if(location.startsWith("/")){
				location = location.substring(1);
				result = ResourceLocator.class.getClassLoader().getResource(location + filename);
				if (result != null) {
					return result;
				}
			}
		}
		// Returns null when no prefix matches.
		return result;
	}

	public static InputStream getResourceAsStreamFromClassPath(final String filename) {
		InputStream result = null;
		log.debug("looking for file in classpath: " + filename);
		for(String location : classPathResourcesLocations){
			log.debug("location + filename: " + location + "+" + filename);
			result = ClassLoader.class.getResourceAsStream(location + filename);
			if (result != null) {
				return result;
			}
			if(location.startsWith("/")){
				location = location.substring(1);
				result = ResourceLocator.class.getClassLoader().getResourceAsStream(location + filename);
				if (result != null) {
					return result;
				}
			}
		}
		return result;
	}

	private static URL getResourceFileFromFileSystem(final String filename) {
		URL result = null;
		log.debug("looking for file in filesystem: " + filename);
		File f;
		// Every root is checked without stopping early, so when both roots hold the file, the
		// home-directory copy, checked last, wins.
		for (Path root : roots) {
			log.debug("root: " + root);
			// Roots that are not existing directories are skipped.
			if (root.toFile().isDirectory()) {
				f = root.resolve(filename).toFile();
				log.debug("file: " + f.getName());
				if (f.isFile()) {
					try {
						log.debug("Using {}", f.getAbsolutePath());
						result = f.toURI().toURL();
					} catch (MalformedURLException e) {
						// A URL conversion failure is only logged, which keeps any result found at
						// an earlier root.
						log.error("Failed to open "+f.getAbsolutePath(), e);
					}
				}
			}
		}
		return result;
	}
}
