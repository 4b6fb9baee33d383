/*
 * Locates and loads the native gtmodel_jni library when the class is first initialized, which the
 * model and version classes trigger by constructing an instance. getSystemInfo maps the os.name
 * and os.arch properties to a file prefix, suffix, OS tag, architecture tag and library subfolder.
 * findNativeLibrary turns those into a filename regex and walks upward from the folder holding the
 * code source, checking each folder and then its library subfolder. loadNativeLibrary loads the
 * path found, or falls back to a lookup by bare name on the JVM library path.
 */
package net.syvodex.gtmodel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Pattern;

public class ToolBase
{
    /**
     * A static initializer runs once per class loader, so later constructions do not reload the
     * library.
     */
    static
    {
        loadNativeLibrary("gtmodel_jni");
    }
    
    public static class SystemInfo
    {
        private String _os = null;
        private String _prefix = null;
        private String _suffix = null;
        private String _libdir = null;
        private String _arch = null;
        
        protected SystemInfo(String os, String prefix, String suffix, String libdir, String arch)
        {
            _os = os; _prefix = prefix; _suffix = suffix; _libdir = libdir; _arch = arch;
        }
        public String getOS()
        {
            return _os;
        }
        public String getLibPrefix()
        {
            return _prefix;
        }
        public String getLibSuffix()
        {
            return _suffix;
        }
        public String getLibDir()
        {
            return _libdir;
        }
        public String getArch()
        {
            return _arch;
        }
    }
    
    /**
     * Searches for files in the directory matching pattern.
     * 
     */
    private static String searchInDirectory(String rootPathName, Pattern pattern)
    {
        // A null folder yields null, which callers read as not found.
        if(rootPathName == null)
            return null;

        assert(pattern != null);
        File dir = new File(rootPathName);
        String result = null;
        if(dir.exists() == true)
        {
            File[] files = dir.listFiles();
            // The first match in listing order wins; that order is unspecified, so with several
            // matching files the choice is not fixed.
            for(File f: files)
            {
                if(pattern.matcher(f.getName()).matches() == true)
                    if(f.isFile() == true)
                    {
                        result = f.getAbsolutePath();
                        break;
                    }
            }
        }
        return result;
    }

    /**
     * Searches for native libraries in the folder containing the code source of the root class and, if none is found,
     * in its library subfolder, then repeats the search in parent folders up to searchDepth levels.
     * Functions returns path name to the first matching file found, or null.
     * If the passed root Class object is null then this class object is used.
     * 
     */
    private static String findNativeLibrary(String basename, Class<?> root, int searchDepth)
    {
        Class<?> cls = (root == null)? ToolBase.class : root;
        URL url = cls.getProtectionDomain().getCodeSource().getLocation();
        String path = null;
        try
        {
            // The location path is percent-encoded; escaping '+' first stops URLDecoder's form
            // decoding from turning a literal plus into a space.
            path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        File pathFile = new File(path);
        // A jar location is a file, so the search starts in its parent folder; a classes directory
        // is used as is.
        String pathName = pathFile.isDirectory()? path : pathFile.getParent();
        SystemInfo sysInfo = getSystemInfo();
        String os = sysInfo.getOS();
        String prefix = sysInfo.getLibPrefix();
        String suffix = sysInfo.getLibSuffix();
        String libSubdir = sysInfo.getLibDir();
        String arch = sysInfo.getArch();
        // For example, on Linux amd64 with basename gtmodel_jni this gives
        // libgtmodel_jni-[^-]*-linux-x64-[^.]*\.so, matching a name such as
        // libgtmodel_jni-a-linux-x64-b.so.
        String fileNamePattern = prefix + basename + "-[^-]*-" + os + "-" + arch + "-[^.]*\\." + suffix;

        Pattern pattern = Pattern.compile(fileNamePattern);
        String result = null;
        // Each level checks the folder, then its lib subfolder, then moves to the parent, for at
        // most searchDepth levels or until the filesystem root has been searched.
        for(int i = 0; i < searchDepth && pathName != null; i++)
        {
            result = searchInDirectory(pathName, pattern);
            if(result != null)
                break;
            result = searchInDirectory(pathName + File.separator + libSubdir, pattern);
            if(result != null)
                break;
            File fpn = new File(pathName);
            // The walk stops once a folder on the path does not exist.
            if(fpn.exists() == false)
                break;
            pathName = fpn.getParent();
        }
        
        return result;
    }
    
    public static SystemInfo getSystemInfo()
    {
        String osName = System.getProperty("os.name");
        String os = null;
        String prefix = null;
        String suffix = null;
        String subdir = null;
        
        // Operating systems other than Linux and Windows leave all four fields null.
        if ( osName.startsWith ( "Linux" ) )
        {
            prefix = "lib";
            os = "linux";
            suffix = "so";
            subdir = "lib";
        }
        else if ( osName.startsWith ( "Windows" ) )
        {
            prefix = "";
            os = "windows";
            suffix = "dll";
            subdir = "bin";
        }        
        
        String osArch = System.getProperty( "os.arch" );
        String arch = null;
        // The 32-bit names all map to the single tag x86, and amd64 maps to x64; any other
        // architecture gives null.
        if ( osArch.equals ( "x86" ) || osArch.equals("i386") || osArch.equals("i686") )
        {
            arch = "x86";
        }
        else if ( osArch.equals ( "amd64" ) )
        {
            arch = "x64";
        }
        
        return new SystemInfo(os, prefix, suffix, subdir, arch);
    }
    
    public static String loadNativeLibrary(String jniLibName)
    {
        // A depth of 3 searches the starting folder and up to two of its parents.
        String jniLibPath = findNativeLibrary(jniLibName, null, 3);
        
        if(jniLibPath != null)
        {
            System.load(jniLibPath);
        }
        else
        {
            System.loadLibrary(jniLibName);
            // The returned string marks the fallback with a prefix instead of a real file path.
            jniLibPath = "system.path:" + jniLibName;
        }
        
        return jniLibPath;
    }
    
};
