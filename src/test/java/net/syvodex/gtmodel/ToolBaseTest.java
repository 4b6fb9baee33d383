/*
 * Checks the version string and how ToolBase.loadNativeLibrary resolves a library, using the built
 * target/libgtmodel_jni.so as the file to load. The returned string tells where the library came
 * from: either an absolute file path or system.path: plus the name. One test loads ToolBase afresh
 * from a temporary jar, so the search starts from that jar's location.
 */
package net.syvodex.gtmodel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

public class ToolBaseTest
{
    @Test
    public void versionIsThePomVersion()
    {
        assertEquals("1.0.0", Version.getVersionString());
    }
    
    @Test
    public void loadNativeLibrary() throws Exception
    {
        ToolBase.SystemInfo info = ToolBase.getSystemInfo();
        // The copy's name is built from the platform parts that SystemInfo reports, plus version
        // 1.0.0 and a -test tag, and it is placed under target. The call must return exactly this
        // absolute path.
        Path copy = Path.of("target", info.getLibDir(), info.getLibPrefix() + "gtmodel_jni-1.0.0-" + info.getOS()
                + "-" + info.getArch() + "-test." + info.getLibSuffix()).toAbsolutePath();
        Files.createDirectories(copy.getParent());
        // Without REPLACE_EXISTING, this copy fails if a copy is left over from an earlier run.
        Files.copy(Path.of("target", "libgtmodel_jni.so"), copy);
        try
        {
            assertEquals(copy.toString(), ToolBase.loadNativeLibrary("gtmodel_jni"));
        }
        finally
        {
            Files.delete(copy);
        }
        // Once the copy is deleted, the same name resolves through the system path instead.
        assertEquals("system.path:gtmodel_jni", ToolBase.loadNativeLibrary("gtmodel_jni"));
        assertThrows(UnsatisfiedLinkError.class, () -> ToolBase.loadNativeLibrary("no_such_library"));
    }
    
    @Test
    public void loadNativeLibraryFromJarInFolderUnderRoot() throws Exception
    {
        // The jar sits in the temporary folder (/tmp), so the search reaches the filesystem root.
        Path jar = Files.createTempFile("gtmodel", ".jar");
        Path lib = Files.createTempFile("gtmodel_jni", ".so");
        Files.copy(Path.of("target", "libgtmodel_jni.so"), lib, StandardCopyOption.REPLACE_EXISTING);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            // Packs every compiled class of the package into the jar, so the loader below can
            // define ToolBase from it.
            for (Path f : Files.list(Path.of("target", "classes", "net", "syvodex", "gtmodel")).toList())
            {
                out.putNextEntry(new JarEntry("net/syvodex/gtmodel/" + f.getFileName()));
                Files.copy(f, out);
            }
        }
        // A copy of the library under its own path, as this JVM already holds target/libgtmodel_jni.so.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)
        {
            @Override
            protected String findLibrary(String name)
            {
                return lib.toString();
            }
        })
        {
            // With a null parent, this loader defines the package's classes from the jar alone.
            // ToolBase is therefore a distinct class here and must be called by reflection.
            Class<?> cls = Class.forName(ToolBase.class.getName(), true, loader);
            assertEquals("system.path:gtmodel_jni", cls.getMethod("loadNativeLibrary", String.class).invoke(null, "gtmodel_jni"));
        }
        finally
        {
            // Try-with-resources has already closed the loader before this cleanup runs.
            Files.delete(jar);
            Files.delete(lib);
        }
    }
}
