/*
 * Exercises GTApproxModel on two small models built from UTF-8 text: sizes, description, values,
 * gradients in both layouts, accuracy evaluation and error cases. Each test loads its own model,
 * so the tests share no state.
 */
package net.syvodex.gtmodel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class GTApproxModelTest
{
    // f1 = 1 + x1 + 2*x2 + 3*x3 + x3^2, f2 = x1^2 + x2^2 + x3^2
    private static final String MODEL = "Three inputs, two outputs\n3 2 0\n1 1 2 3 0 0 1\n0 0 0 0 1 1 1\n";
    // f = x with AE = 0.5 + 0.25*x^2
    private static final String AE_MODEL = "With AE\n1 1 1\n0 1 0\n0.5 0 0.25\n";
    private static final double[] X = {1, 2, 3};
    
    private static GTApproxModel load(String text)
    {
        return new GTApproxModel(text.getBytes(StandardCharsets.UTF_8));
    }
    
    @Test
    public void load()
    {
        GTApproxModel model = load(MODEL);
        assertEquals(3, model.inputSize());
        assertEquals(2, model.outputSize());
        assertEquals("Three inputs, two outputs", model.description());
        model.dispose();
        
        assertThrows(IllegalArgumentException.class, () -> new GTApproxModel(null));
        assertThrows(IllegalArgumentException.class, () -> new GTApproxModel(new byte[0]));
        // Malformed text fails as a plain RuntimeException with this fixed message, whereas null
        // or empty bytes fail as IllegalArgumentException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> load("Too few numbers\n1 1 0\n1 2\n"));
        assertEquals("Failed to create model!", e.getMessage());
    }
    
    @Test
    public void calc()
    {
        // At X = (1, 2, 3): f1 = 1 + 1 + 4 + 9 + 9 = 24 and f2 = 1 + 4 + 9 = 14.
        assertArrayEquals(new double[] {24, 14}, load(MODEL).calc(X));
    }
    
    @Test
    public void calcGrad()
    {
        GTApproxModel model = load(MODEL);
        // F-major gives one row per output: df1 = (1, 2, 3 + 2*3) = (1, 2, 9) and df2 = (2, 4, 6).
        // X-major is its transpose, with one row per input.
        assertArrayEquals(new double[][] {{1, 2, 9}, {2, 4, 6}}, model.calcGrad(X, GTApproxModel.GRADIENT_F_MAJOR));
        assertArrayEquals(new double[][] {{1, 2}, {2, 4}, {9, 6}}, model.calcGrad(X, GTApproxModel.GRADIENT_X_MAJOR));
    }
    
    @Test
    public void accuracyEvaluation()
    {
        GTApproxModel model = load(AE_MODEL);
        assertTrue(model.hasAE());
        // At x = 2 the AE is 0.5 + 0.25*4 = 1.5 and its derivative 0.5*x = 1.
        assertArrayEquals(new double[] {1.5}, model.calcAE(new double[] {2}));
        assertArrayEquals(new double[][] {{1}}, model.calcGradAE(new double[] {2}, GTApproxModel.GRADIENT_X_MAJOR));
        
        GTApproxModel withoutAE = load(MODEL);
        assertFalse(withoutAE.hasAE());
        // Asking a model without AE for AE is an IllegalStateException, not an empty result.
        assertThrows(IllegalStateException.class, () -> withoutAE.calcAE(X));
    }
    
    @Test
    public void disposeTwice()
    {
        GTApproxModel model = load(MODEL);
        model.dispose();
        // A second dispose must be a no-op rather than throw.
        model.dispose();
    }
}
