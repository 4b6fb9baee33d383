package net.syvodex.gtmodel;

public class Version
{
    private native static String cgetVersionString();
    /**
     * Returns the version string of the gtmodel_jni library.
     */
    public static String getVersionString()
    {
        // Triggers ToolBase loading so the native method is linked before it is called.
        new ToolBase();   //  Load the JNI library.
        return cgetVersionString();
    }
};
