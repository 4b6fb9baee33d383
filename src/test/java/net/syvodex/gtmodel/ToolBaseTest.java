package net.syvodex.gtmodel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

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
        Path copy = Path.of("target", info.getLibDir(), info.getLibPrefix() + "gtmodel_jni-1.0.0-" + info.getOS()
                + "-" + info.getArch() + "-test." + info.getLibSuffix()).toAbsolutePath();
        Files.createDirectories(copy.getParent());
        Files.copy(Path.of("target", "libgtmodel_jni.so"), copy);
        try
        {
            assertEquals(copy.toString(), ToolBase.loadNativeLibrary("gtmodel_jni"));
        }
        finally
        {
            Files.delete(copy);
        }
        assertEquals("system.path:gtmodel_jni", ToolBase.loadNativeLibrary("gtmodel_jni"));
        assertThrows(UnsatisfiedLinkError.class, () -> ToolBase.loadNativeLibrary("no_such_library"));
    }
}
