/*
 * Tests NMSProxyLoader.init() from a jar, through the real classes in a class loader of their own
 * with the stand-in server set.
 */
package melnovia.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.ClassRemapper;

/**
 * MelnoVia
 * melnovia.common.NMSProxyLoaderTest
 *
 */
public class NMSProxyLoaderTest {

    /**
     * The binary name of the nested class keeps its '$', so the .bin entry becomes
     * melnovia/common/NMSProxyLoaderTest$Proxy.bin.
     */
    private static final String PROXY = Proxy.class.getName();
    /**
     * These two classes are named by string and loaded through each test's own loader, so every
     * test starts with fresh static state in them.
     */
    private static final String LOADER = "melnovia.common.NMSProxyLoader";
    private static final String APPENDER = "melnovia.common.ClassAppender";

    @TempDir
    Path dir;

    /**
     * Compiled against the unversioned CraftServer, the cast only succeeds on the versioned server
     * object once the class has been translated into the server's package.
     */
    public static class Proxy implements Function<Object, Object> {

        public Object apply(Object server) {
            return (CraftServer) server;
        }
    }

    @Test
    public void initAppendsTranslatedProxiesOnce() throws Throwable {
        // The blank lines and spaces around the name make the index itself test that surrounding
        // whitespace is tolerated.
        ClassLoader loader = loader("\n " + PROXY + " \n", bytes(Proxy.class));
        call(loader, LOADER, "init");
        // Because of the second call, the single URL asserted below shows that a repeated init
        // appends nothing.
        call(loader, LOADER, "init");
        URLClassLoader appender = (URLClassLoader) call(loader, APPENDER, "getClassLoader");
        assertEquals(1, appender.getURLs().length);
        Object server = call(loader, "org.bukkit.Bukkit", "getServer");
        // Returning the same object proves that the translated cast accepted the versioned server.
        assertSame(server, ((Function<Object, Object>) appender.loadClass(PROXY).newInstance()).apply(server));
    }

    @Test
    public void failuresThrowAndDeleteTheJar() throws Throwable {
        // The count of prefixed files in the system temp directory is taken first, so the two
        // failing inits below must leave it unchanged.
        int before = jars();
        // The index names a class for which the jar has no .bin entry.
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> call(loader("a.b.C", new byte[0]), LOADER, "init"));
        assertEquals("Missing packaged NMSProxy class: a.b.C", missing.getMessage());
        // A single zero byte is not a class file, and the test expects the reader's
        // ArrayIndexOutOfBoundsException as the cause.
        IllegalStateException failed = assertThrows(IllegalStateException.class, () -> call(loader(PROXY, new byte[1]), LOADER, "init"));
        assertEquals("NMSProxy translation failed: " + PROXY, failed.getMessage());
        assertTrue(failed.getCause() instanceof ArrayIndexOutOfBoundsException);
        assertEquals(before, jars());
    }

    @Test
    public void isolatedModeAppendsNothing() throws Throwable {
        // The property is set before loader() runs, because the fresh loader initializes
        // PrimitiveSettings anew and reads it then; the finally block keeps it from leaking into
        // other tests.
        System.setProperty("melnovia.isolated", "true");
        try {
            ClassLoader loader = loader(PROXY, bytes(Proxy.class));
            call(loader, LOADER, "init");
            assertEquals(0, ((URLClassLoader) call(loader, APPENDER, "getClassLoader")).getURLs().length);
        } finally {
            System.clearProperty("melnovia.isolated");
        }
    }

    /**
     * A loader with no parent over a jar of MelnoVia, the index and the .bin, the project, ASM and
     * the stand-in, with the versioned server set.
     */
    private ClassLoader loader(String index, byte[] bin) throws Exception {
        Path jar = Files.createTempFile(dir, "melnovia", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            put(out, "melnovia/common/MelnoVia.class", bytes(MelnoVia.class));
            put(out, "META-INF/melnovia/nms-proxy/index", index.getBytes(StandardCharsets.UTF_8));
            put(out, "META-INF/melnovia/nms-proxy/" + PROXY.replace('.', '/') + ".bin", bin);
        }
        // With a null parent, only bootstrap classes and these URLs are visible, and the temp jar
        // comes first, so MelnoVia resolves from it.
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL(), source(MelnoVia.class), source(ClassReader.class), source(ClassRemapper.class), source(Bukkit.class)}, null);
        // A versioned server makes the runtime's server package org/bukkit/craftbukkit/v1_20_R3/.
        Object server = loader.loadClass("org.bukkit.craftbukkit.v1_20_R3.CraftServer").newInstance();
        loader.loadClass("org.bukkit.Bukkit").getMethod("setServer", Object.class).invoke(null, server);
        return loader;
    }

    private static void put(JarOutputStream out, String name, byte[] bytes) throws Exception {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    private static byte[] bytes(Class<?> type) throws Exception {
        // Paths.get needs the class to sit in a directory; a resource inside a jar would not map
        // to a path.
        return Files.readAllBytes(Paths.get(type.getResource("/" + type.getName().replace('.', '/') + ".class").toURI()));
    }

    private static URL source(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    private static Object call(ClassLoader loader, String className, String method) throws Throwable {
        try {
            return loader.loadClass(className).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapping lets assertThrows see the exception init itself threw.
            throw e.getCause();
        }
    }

    private static int jars() {
        return new File(System.getProperty("java.io.tmpdir")).list((folder, name) -> name.startsWith("melnovia-nms-proxy-")).length;
    }
}
