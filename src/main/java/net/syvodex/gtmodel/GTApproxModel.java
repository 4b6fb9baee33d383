package net.syvodex.gtmodel;

/**
 * Wraps one native model whose handle stays nonzero from construction until dispose().
 */
public class GTApproxModel
{
    public static final int GRADIENT_F_MAJOR = 0;      //  Defines order of components in the gradient array.
    public static final int GRADIENT_X_MAJOR = 1;      //  Defines order of components in the gradient array.
    
    private long _cInstance = 0;    //  Pointer to the native model object (C++).
    
    /* Return pointer to the object (C++) via stored procedure.
     * Return value:
     * 0 in case of error. 
     * Otherwise, it is the valid pointer.
     */
    private native static long cload( byte[] stored_procedure);
    private native static void crelease( long model);
    private native int cinputSize();
    private native int coutputSize();
    private native String cdescription();
    private native double[] ccalc(double[] inX);
    private native double[][] ccalcGrad(double[] inX, int gDir);
    private native boolean chasAE();
    private native double[] ccalcAE(double[] inX);
    private native double[][] ccalcGradAE(double[] inX, int gDir);
    
    public GTApproxModel( byte[] stored_procedure)
    {
        // The library has to be loaded before cload runs, or the native call cannot be linked.
        new ToolBase();   //  Load the JNI library.
        
        if(stored_procedure == null || stored_procedure.length == 0)
            throw new IllegalArgumentException("Non-existent stored procedure is not acceptable!");
        
        // cload reports an error by returning 0, so a zero handle means construction failed.
        _cInstance = cload(stored_procedure);
        if(_cInstance == 0)
            throw new RuntimeException("Failed to create model!");
    };
    
    public int inputSize()
    {
        return cinputSize();
    }
    
    public int outputSize()
    {
        return coutputSize();
    }
    
    public String description()
    {
        return cdescription();
    }
    
    public double[] calc(double[] x)
    {
        return ccalc(x);
    }
    
    /**
     * gDir takes GRADIENT_F_MAJOR or GRADIENT_X_MAJOR to choose the component order of the
     * returned array.
     */
    public double[][] calcGrad(double[] x, int gDir)
    {
        return ccalcGrad(x, gDir);
    }
    
    public double[] calcAE(double[] x)
    {
        return ccalcAE(x);
    }
    
    public double[][] calcGradAE(double[] x, int gDir)
    {
        return ccalcGradAE(x, gDir);
    }
    
    public boolean hasAE()
    {
        return chasAE();
    }
    
    public void dispose()
    {
        // The handle is zeroed after release, so calling dispose() again, or finalize()
        // afterwards, does not release it twice.
        if(_cInstance != 0)
        {
            crelease(_cInstance);
            _cInstance = 0;
        }
    }
    
    /**
     * Frees the native model if dispose() was never called.
     */
    public void finalize()
    {
        dispose();
    }
};
