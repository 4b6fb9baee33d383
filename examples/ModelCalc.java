import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.syvodex.gtmodel.GTApproxModel;
import net.syvodex.gtmodel.Version;

/**
 * Loads a model from the stored procedure in the file named by the first argument and
 * evaluates it at the point given by the rest.
 */
public class ModelCalc
{
    public static void main(String[] args) throws Exception
    {
        double[] x = new double[args.length - 1];
        for(int i = 0; i < x.length; i++)
            x[i] = Double.parseDouble(args[i + 1]);
        
        System.out.println("gtmodel_jni version: " + Version.getVersionString());
        GTApproxModel model = new GTApproxModel(Files.readAllBytes(Path.of(args[0])));
        System.out.println("Description: " + model.description());
        System.out.println("Inputs: " + model.inputSize() + ", outputs: " + model.outputSize());
        System.out.println("Values: " + Arrays.toString(model.calc(x)));
        System.out.println("Gradient: " + Arrays.deepToString(model.calcGrad(x, GTApproxModel.GRADIENT_F_MAJOR)));
        if(model.hasAE())
        {
            System.out.println("AE: " + Arrays.toString(model.calcAE(x)));
            System.out.println("AE gradient: " + Arrays.deepToString(model.calcGradAE(x, GTApproxModel.GRADIENT_F_MAJOR)));
        }
        model.dispose();
    }
}
