package com.pelsavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Makes a build target jar as the wizard's downloads are: android's classes and resources.arsc
 * (from the android 4.1.1.4 jar Maven copies to target/) plus the running JDK's java.* classes.
 * It is made once per test run and copied into each libs folder that asks for it.
 */
public class TargetJar {

	private static final File MADE = new File("target/test-target.jar");

	/** Writes libs/name (e.g. "2.3_level9.jar") and returns it. */
	public static synchronized File install(File libsDir, String name) throws IOException {
		if (!MADE.exists())
			make();
		libsDir.mkdirs();
		File target = new File(libsDir, name);
		Files.copy(MADE.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	private static void make() throws IOException {
		File tmp = new File(MADE.getPath() + ".tmp");
		Set<String> names = new HashSet<String>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
				ZipFile android = new ZipFile("target/android-platform.jar")) {
			for (Iterator<? extends ZipEntry> it = android.entries().asIterator(); it.hasNext();) {
				ZipEntry e = it.next();
				if (e.isDirectory() || !names.add(e.getName()))
					continue;
				out.putNextEntry(new ZipEntry(e.getName()));
				try (InputStream in = android.getInputStream(e)) {
					in.transferTo(out);
				}
			}
			FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
			Path base = jrt.getPath("/modules/java.base");
			try (Stream<Path> walk = Files.walk(base.resolve("java"))) {
				for (Iterator<Path> it = walk.iterator(); it.hasNext();) {
					Path p = it.next();
					String name = base.relativize(p).toString();
					if (Files.isDirectory(p) || !name.endsWith(".class") || !names.add(name))
						continue;
					out.putNextEntry(new ZipEntry(name));
					Files.copy(p, out);
				}
			}
		}
		if (!tmp.renameTo(MADE))
			throw new IOException("cannot write " + MADE);
	}
}
