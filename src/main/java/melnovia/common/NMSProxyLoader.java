/*
 * Builds a jar of translated classes from the running jar and appends it to the class path, at
 * most once per process. An index entry lists class names one per line. Each name's packaged .bin
 * bytes pass through the static transform method of a reflectively loaded runtime class, then are
 * written as a .class entry into a temporary jar. That jar reaches ClassAppender only after every
 * listed class succeeds, and it is deleted if any step fails.
 */
package melnovia.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * MelnoVia
 * melnovia.common.NMSProxyLoader
 *
 */
public class NMSProxyLoader {

    /**
     * Every packaged entry, the index included, sits under this directory inside the running jar.
     */
    private static final String PREFIX = "META-INF/melnovia/nms-proxy/";
    /**
     * Set only after the temporary jar is appended, so a failed run leaves it false and a later
     * call retries; the method's synchronization guards it.
     */
    private static boolean initialized;

    public static synchronized void init() throws Throwable {
        if (initialized || PrimitiveSettings.IS_ISOLATED_MODE) {
            return;
        }
        // When the code source is a directory rather than a jar, isFile is false and the method
        // returns without work.
        File jarFile = new File(MelnoVia.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!jarFile.isFile()) {
            return;
        }
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry index = jar.getJarEntry(PREFIX + "index");
            if (index == null) {
                return;
            }
            ClassLoader loader = ClassAppender.getClassLoader();
            // The class is initialized through the ClassAppender loader, so it must be reachable
            // there, or ClassNotFoundException escapes.
            Class<?> runtime = Class.forName("melnovia.module.nms.NMSProxyRuntime", true, loader);
            Method transform = runtime.getMethod("transform", String.class, byte[].class);
            File output = File.createTempFile("melnovia-nms-proxy-", ".jar");
            boolean success = false;
            try {
                // When present, the source manifest is copied into the new jar.
                Manifest manifest = jar.getManifest();
                // Translate every class listed in the index into a temporary jar
                try (JarOutputStream out = manifest == null ? new JarOutputStream(Files.newOutputStream(output.toPath())) : new JarOutputStream(Files.newOutputStream(output.toPath()), manifest); BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(index), StandardCharsets.UTF_8))) {
                    String className;
                    while ((className = reader.readLine()) != null) {
                        // Each name is trimmed once; blank lines are skipped.
                        className = className.trim();
                        if (className.isEmpty()) {
                            continue;
                        }
                        // For example, a.b.C reads PREFIX + a/b/C.bin and writes a/b/C.class.
                        String path = className.replace('.', '/');
                        JarEntry entry = jar.getJarEntry(PREFIX + path + ".bin");
                        if (entry == null) {
                            throw new IllegalStateException("Missing packaged NMSProxy class: " + className);
                        }
                        byte[] bytes;
                        try (InputStream inputStream = jar.getInputStream(entry); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            byte[] data = new byte[8192];
                            int length;
                            while ((length = inputStream.read(data)) != -1) {
                                buffer.write(data, 0, length);
                            }
                            bytes = buffer.toByteArray();
                        }
                        try {
                            bytes = (byte[]) transform.invoke(null, className, bytes);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so the transform's own exception
                            // becomes the cause.
                            throw new IllegalStateException("NMSProxy translation failed: " + className, e.getCause());
                        }
                        out.putNextEntry(new JarEntry(path + ".class"));
                        out.write(bytes);
                        out.closeEntry();
                    }
                }
                // If appending throws, success stays false and the finally block deletes the jar.
                ClassAppender.addPath(output.toPath(), false, true);
                success = true;
                output.deleteOnExit();
                initialized = true;
            } finally {
                if (!success) {
                    Files.deleteIfExists(output.toPath());
                }
            }
        }
    }
}
