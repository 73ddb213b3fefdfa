/*
 * getResources translates the pattern once into a regular expression. It then matches that
 * expression against paths relative to each directory root and against the entry names of each
 * jar. Matching files are collected as URLs in that order. The jars come first from manifest URLs,
 * then from the class path, kept in a LinkedHashSet.
 */
package ch.daldano.common.resource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds every resource of the classpath whose path matches an ant-style pattern given after
 * "classpath*:", as MappingManager's pattern: a double star followed by a slash stands for any
 * directories (or none), a star for any characters but '/', '?' for one such character.
 * Directories come from the class loader's roots, jars from its META-INF/MANIFEST.MF entries
 * and from java.class.path.
 */
public class PathMatchingResourceFinder {

    private final ResourceLoader resourceLoader;

    public PathMatchingResourceFinder(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public Resource[] getResources(String locationPattern) throws IOException {
        String antPattern = locationPattern.substring(locationPattern.indexOf(':') + 1).replaceFirst("^/+", "");
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < antPattern.length(); i++) {
            char c = antPattern.charAt(i);
            if (antPattern.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                // Together with the loop's increment, this skips all three characters.
                i += 2;
            } else if (c == '*') {
                // A "**" not followed by a slash becomes two [^/]* and stays within one segment.
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                // Quoted so that '.' and other regex metacharacters match literally.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Pattern pattern = Pattern.compile(regex.toString());
        ClassLoader classLoader = resourceLoader.getClassLoader();
        List<Resource> resources = new ArrayList<Resource>();

        // getResources("") lists the class loader's root directories; only file: roots are walked,
        // recursively.
        for (Enumeration<URL> roots = classLoader.getResources(""); roots.hasMoreElements();) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                Path rootPath = new File(URI.create(root.toString())).toPath();
                try (Stream<Path> files = Files.walk(rootPath)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        // Backslashes become '/' on Windows, so one pattern fits every platform.
                        String name = rootPath.relativize(file).toString().replace(File.separatorChar, '/');
                        // matches() requires the whole relative path to match, not just a part of
                        // it.
                        if (Files.isRegularFile(file) && pattern.matcher(name).matches()) {
                            resources.add(new Resource(file.toUri().toURL()));
                        }
                    }
                }
            }
        }
        Set<File> jars = new LinkedHashSet<File>();
        for (Enumeration<URL> metaInfs = classLoader.getResources("META-INF/MANIFEST.MF"); metaInfs.hasMoreElements();) {
            String path = metaInfs.nextElement().toString();
            // A manifest URL has the form jar:file:/x/lib.jar!/META-INF/MANIFEST.MF; dropping
            // "jar:" and everything from "!/" leaves the jar's file URI.
            if (path.startsWith("jar:file:") && path.contains("!/")) {
                jars.add(new File(URI.create(path.substring(4, path.indexOf("!/")))));
            }
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            // Class path entries that do not end in .jar, or are not files on disk, are ignored.
            if (entry.endsWith(".jar") && file.isFile()) {
                jars.add(file.getAbsoluteFile());
            }
        }
        for (File jar : jars) {
            // Each jar is opened and closed in turn; an unreadable jar makes getResources throw
            // IOException.
            try (JarFile jarFile = new JarFile(jar)) {
                for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && pattern.matcher(entry.getName()).matches()) {
                        resources.add(new Resource(new URL("jar:" + jar.toURI() + "!/" + entry.getName())));
                    }
                }
            }
        }
        // Directory matches come first, then jar matches in jar order; a resource found in both a
        // directory and a jar is listed twice.
        return resources.toArray(new Resource[resources.size()]);
    }
}
