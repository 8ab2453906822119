/*
 * Translates NMS proxy classes, compiled against the unversioned org.bukkit.craftbukkit package,
 * into the package of the running server, which is taken once when this class initializes.
 */
package melnovia.module.nms;

import org.bukkit.Bukkit;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * MelnoVia
 * melnovia.module.nms.NMSProxyRuntime
 *
 */
public class NMSProxyRuntime {

    private static final String UNVERSIONED = "org/bukkit/craftbukkit/";
    private static final String SERVER_PACKAGE = Bukkit.getServer().getClass().getPackage().getName().replace('.', '/') + '/';

    public static byte[] transform(String className, byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassRemapper(writer, new Remapper() {
            @Override
            public String map(String internalName) {
                return internalName.startsWith(UNVERSIONED) ? SERVER_PACKAGE + internalName.substring(UNVERSIONED.length()) : internalName;
            }
        }), 0);
        return writer.toByteArray();
    }
}
