/*
 * The one class loader of the process to which jars are appended. Its parent is the loader of
 * this class, so the classes of the running jar stay reachable through it.
 */
package melnovia.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * MelnoVia
 * melnovia.common.ClassAppender
 *
 */
public class ClassAppender extends URLClassLoader {

    private static final ClassAppender LOADER = new ClassAppender();

    private ClassAppender() {
        super(new URL[0], ClassAppender.class.getClassLoader());
    }

    public static ClassLoader getClassLoader() {
        return LOADER;
    }

    /**
     * No caller shows what the two flags mean, so they are not used.
     */
    public static void addPath(Path path, boolean firstFlag, boolean secondFlag) throws MalformedURLException {
        LOADER.addURL(path.toUri().toURL());
    }
}
