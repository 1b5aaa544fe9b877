/*
 * Command-line driver that loads a space-separated numeric data file into a real design matrix and
 * a target vector, prints both, then runs stepwise regression on them and prints the result. main
 * sizes the static arrays from its arguments before readInValue fills them, so the two share state
 * and must run in that order.
 */
package agent.learn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class StepwiseRegressSVDHaldTest {

    private static double [][]designmatrix;
    private static double []qvalues;
    
    /**
     * Each line holds the target value first, then the regressor values, and column 0 is forced to
     * 1.0 as the intercept. The file may have at most vsize lines and hsize-1 values per line, or
     * the array writes go out of bounds.
     */
    private static void readInValue(String filename) {
        try (FileReader fileIn=new FileReader(filename);
             BufferedReader in=new BufferedReader(fileIn)) {
            int line=0;
            String entryline=in.readLine();
            while(entryline!=null) {
                StringTokenizer s=new StringTokenizer(entryline," ");
                Double q=new Double(s.nextToken());
                qvalues[line]=q.doubleValue();
                designmatrix[line][0]=1.0;
                int pos=1;
                while(s.hasMoreTokens()) {
                    Double oc=new Double(s.nextToken());
                    designmatrix[line][pos]=oc.doubleValue();
                    pos++;
                }
                entryline=in.readLine();
                line++;
            }
        }
        catch (IOException e) {
            System.out.println(e);
            System.exit(1);
        }
    }
	
    public static void main(String[] args)
    {
	String filename=args[0];
	int vsize=(new Integer(args[1])).intValue();
	// One extra column is added for the intercept: with 4 regressors, hsize is 5.
	int hsize=(new Integer(args[2])).intValue()+1;
        designmatrix=new double[vsize][hsize];
        qvalues=new double[vsize];
        readInValue(filename);
        double []sign=new double[vsize];
        for(int i=0;i<vsize;i++) {
            sign[i]=1.0;
        }
        System.out.println("Design_Matrix=");
        for(int i=0;i<vsize;i++) {
            for(int k=0;k<hsize;k++) {
                System.out.println("["+i+"]["+k+"]="+designmatrix[i][k]);
            }
        }
        
        System.out.println("Qualities=");
        for(int i=0;i<vsize;i++) {
            System.out.println("q["+i+"]="+qvalues[i]);
        }
        
        // This uses the constructor for a real design matrix.
        StepwiseRegressSVD regress=new StepwiseRegressSVD(designmatrix,hsize,sign,qvalues,1.0e-5,0.95,0.9);
        System.out.println("Converged="+regress.isConverged());
        System.out.println("Coefficients=");
        // The array has hsize entries, and columns the stepwise search left out hold 0.0 here and
        // in the F values.
        double []coef=regress.getCoefs();
        for(int i=0;i<coef.length;i++) {
            System.out.println("["+i+"]="+coef[i]);
        }
        System.out.println("ChiSquare="+regress.getChiSquare());	
        System.out.println("Fvalues=");
        for(int i=0;i<coef.length;i++) {
            System.out.println("["+i+"]="+regress.getFval(i));
        }
    }
}
