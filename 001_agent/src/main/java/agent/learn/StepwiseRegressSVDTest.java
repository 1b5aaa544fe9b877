/*
 * Driver that reads a data file into a boolean occurrence matrix and a log-transformed target
 * vector, then prints both. It builds the inputs the boolean StepwiseRegressSVD constructor takes,
 * but stops after printing them. main allocates the static arrays before readInValue fills them.
 */
package agent.learn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class StepwiseRegressSVDTest {

    private static boolean [][]occuredmatrix;
    private static double []qvalues;
    
    private static void readInValue(String filename) {
        try (FileReader fileIn=new FileReader(filename);
             BufferedReader in=new BufferedReader(fileIn)) {
            int line=0;
            String entryline=in.readLine();
            while(entryline!=null) {
                StringTokenizer s=new StringTokenizer(entryline," ");
                Double q=new Double(s.nextToken());
                // Targets are stored as natural logs, so each must be positive: a 0 gives negative
                // infinity and a negative value gives NaN.
                qvalues[line]=Math.log(q.doubleValue());
                occuredmatrix[line][0]=true;
                int pos=1;
                while(s.hasMoreTokens()) {
                    Integer oc=new Integer(s.nextToken());
                    // Only the token 1 marks an occurrence, and any other integer leaves the
                    // default false.
                    if(oc.intValue()==1)
                        occuredmatrix[line][pos]=true;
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
	// This adds the always-present intercept column 0.
	int hsize=(new Integer(args[2])).intValue()+1;
        occuredmatrix=new boolean[vsize][hsize];
        qvalues=new double[vsize];
        readInValue(filename);
        double []sign=new double[vsize];
        for(int i=0;i<vsize;i++) {
            sign[i]=1.0;
        }
        System.out.println("Occured_Matrix=");
        for(int i=0;i<vsize;i++) {
            for(int k=0;k<hsize;k++) {
                System.out.println("["+i+"]["+k+"]="+occuredmatrix[i][k]);
            }
        }
        
        System.out.println("Qualities=");
        for(int i=0;i<vsize;i++) {
            System.out.println("q["+i+"]="+qvalues[i]);
        }
    }
}
