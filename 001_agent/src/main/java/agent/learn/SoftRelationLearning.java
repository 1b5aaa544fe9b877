package agent.learn;

import agent.simplest.GenericPointer;
import agent.simplest.Log;
import agent.simplest.State;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SoftRelationLearning implements Serializable {

	Dists unaffectdist_DB;
	ThreeHash nles_DB;
	ScheduleTimeDB scheduleDB;
	ScheduleTimeDB cleanscheduleDB;
	LearnControl learnControl;

	Double Regress_TOL;
	ToolsLearning toolsLearn;
	LearnPropertyEventHandler learnPropHandler;
	GenericPointer NleConfThresh;
	boolean  SoftRelSourceDependent;

	protected Log log;
    // log facility; set by Instantiate calling State.findComponent
    protected int FAC_LEARN = Learning.FAC_LEARN;

    public void Instantiate(
    	ThreeHash in_nles_DB,
		Dists in_unaffectdist_DB,
		ScheduleTimeDB in_scheduleDB,
		ScheduleTimeDB in_cleanscheduleDB,
		Double in_Regress_TOL,
		GenericPointer in_NleConfThresh,
		boolean in_SoftRelSourceDependent,
		ToolsLearning in_toolsLearn,
		LearnControl in_learnControl,
		LearnPropertyEventHandler in_learnPropHandler
	) {
		// save parameters in local members
		nles_DB						= in_nles_DB;
		unaffectdist_DB				= in_unaffectdist_DB;
		learnControl				= in_learnControl;
		scheduleDB					= in_scheduleDB;
		cleanscheduleDB				= in_cleanscheduleDB;
		toolsLearn					= in_toolsLearn;
		Regress_TOL					= in_Regress_TOL;
		learnPropHandler			= in_learnPropHandler;
		NleConfThresh				= in_NleConfThresh;
		SoftRelSourceDependent		= in_SoftRelSourceDependent;

		// log facility
		log = (Log)State.findComponent("Log");
        FAC_LEARN = Learning.FAC_LEARN;
	}


	/**
	 *	Several tables are updated for every method the agent knows:
	 *	   Once, when convertData is called
	 *
	 *	The 1st table, 'matrixDB' saves indexes, which of the learnable methods
	 *	to the left have an influence on a given method.
	 *	if value[j] has an influence on value[i], 'm[i][j]' is set to 'true'
	 *	Default: 'm[i][0]'= 'true'
	 *
	 *	The 2nd table, 'valueDB' saves the corresponding values at time 'i'.
	 *	So row 'valueDB[i]' correspondents to row 'm[i]'
	 */
	 

	 private Hashtable matrixDB;
	 private Hashtable valueDB;
	 int  howmanylines[];
	 int  hsize;

	 /**
	  * Calculate data matrix and - table
	  */


	 private void convertData() {

		// Each element of cleanscheduleDB is one schedule, a Vector of ScheduleObj in execution
		// order.
		int vsize = cleanscheduleDB.size();

		/* Count for every method the number of times it gets executed:
		 */

		Vector allmethods = learnPropHandler.getAllMethods();
		Vector localmethods =  learnPropHandler.getLocalMethods();


		int howmanymethods = allmethods.size();
		int[] howmanynonzero = new int[howmanymethods];
        
        // count the appearence of methods in the data matrix ...
        
        for (int k=0; k<cleanscheduleDB.size(); k++) {
            Vector tmpsched = (Vector) cleanscheduleDB.elementAt(k);
            
            // all methods in that tuple were used as well!
            for (int j=0; j<tmpsched.size();j++) {
                ScheduleObj tmpmeth = (ScheduleObj)tmpsched.elementAt(j);
                // Every method name in a schedule has to appear in allmethods; indexOf would give
                // -1 and the increment would throw otherwise.
                howmanynonzero[allmethods.indexOf(tmpmeth.getName())]++;
            }
        }

		/* now allocate matrices for every methods:
		   Problem: need to allocate them with size arrays, because the number
		   of coefficents is unpredictable;
		   Unused array fields have to be marked */

        // +1 for start value
        hsize=howmanymethods-1+1;
        
        log.log("hsize="+hsize+", vsize="+vsize,5,FAC_LEARN);
        log.log("cschedule="+cleanscheduleDB,5,FAC_LEARN);
        log.log("learnPropHandler.getAllMethods()="+allmethods,5,FAC_LEARN);
        
        for (int ul=0; ul<howmanymethods; ul++) 
        log.log("Howmanyzero["+ul+"]="+howmanynonzero[ul],5,FAC_LEARN);
		Enumeration e = localmethods.elements();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			// Matrix rows equal how often the method ran in the window; a local method that never
			// ran gets a zero-row matrix.
			int tmpvsize=howmanynonzero[allmethods.indexOf(name)]; // number of lines
			boolean[][] tmpma = new boolean[tmpvsize][hsize];
			for (int i=0; i<tmpvsize; i++)
				tmpma[i][0]=true;		  // standard value
			matrixDB.put(name,tmpma);
		}

		/* Counter for number of lines in matrixDB for every method */

		howmanylines = new int[howmanymethods];

		/* Use the schedule winow to fill the matrix */

		for (int i=0;i<vsize;i++) { 		 /* in every line ... */
			Vector tmpsched = (Vector) cleanscheduleDB.elementAt(i);
			int tmpschedsize = tmpsched.size();

			// ... over all table-positions
			for (int k=0;k<tmpschedsize;k++) {
				ScheduleObj tmpmeth=(ScheduleObj)tmpsched.elementAt(k);

				/* Automatically: Table valueDB has same size! transfer the value;
				   eventually create a table entry at first */

				Vector valuevec = (Vector)valueDB.get(tmpmeth.getName());
				if (valuevec==null) {
					// Each value vector gains one entry per execution, in the same order as the
					// matrix rows.
					valuevec = new Vector(scheduleDB.getWindowSize().intValue());
					valueDB.put(tmpmeth.getName(),valuevec);
				}
				if (this.SoftRelSourceDependent) {
					/* PROBLEM COBB DOUGLAS:

					   The end value y=x_1^a * x_2^b
					   has to be transferred into

					   log(y) = a*log(x_1)+b*log(x_2)

					   Generate a new ScheduleObj:  */

					ScheduleObj transformed = new ScheduleObj(tmpmeth.getName(),
					tmpmeth.getQuality(), tmpmeth.getCost(), tmpmeth.getDuration(),
					tmpmeth.getStart(),tmpmeth.getFinish(),tmpmeth.isSelfExecuted());

					/* Calculate product of all used quality entries
					   in stored schedule */

					double qlog = 0;
					double clog = 0;
					double dlog = 0;

					// Divides by the product of quality, cost and duration of all methods run
					// earlier in this schedule (summed as logs), so the log makeRegression takes
					// is the method's log minus that log-sum; every such value must be positive,
					// or Math.log gives NaN or -infinity.
					for (int m=0; m<k; m++) {
						ScheduleObj totransform =
						  (ScheduleObj) tmpsched.elementAt(m);
						qlog += Math.log(totransform.getQuality());
						clog += Math.log(totransform.getCost());
						dlog += Math.log(totransform.getDuration());
					}
					qlog=tmpmeth.getQuality()/Math.exp(qlog);
					clog=tmpmeth.getCost()/Math.exp(clog);
					dlog=tmpmeth.getDuration()/Math.exp(dlog);

					transformed.setQuality(qlog);
					transformed.setCost(clog);
					transformed.setDuration(dlog);
					// The transformed copy is stored; the ScheduleObj in the schedule itself is
					// left unchanged.
					valuevec.addElement(transformed);
				} else {
					valuevec.addElement(tmpmeth);
				}

				/* Create lines in matrixDB: counter saves how many values got
				   written for any method */

				howmanylines[allmethods.indexOf(tmpmeth.getName())]++;
				this.log.log("Method["+i+"]["+k+"]="+tmpmeth.getName(),5,FAC_LEARN);

				// setindex is this method's position in allmethods; each later method in the
				// schedule records it as an influence.
				int setindex=allmethods.indexOf(tmpmeth.getName());
				// Only methods executed after tmpmeth in the same schedule are marked, so
				// influence runs from earlier to later.
				for (int l = k+1; l < tmpschedsize; l++) {
					ScheduleObj meth =
					  (ScheduleObj) tmpsched.elementAt(l);
					// Only local methods have a matrix; a non-local method appearing later in a
					// schedule gives null here and is not regressed, so nothing is marked for it.
					boolean[][] Matrix =
					  (boolean[][])matrixDB.get(meth.getName());
					if (Matrix == null)
						continue;
					int methindex = allmethods.indexOf(meth.getName());
					// The method's own column is left out, so positions below it keep their index
					// and those above shift down by one after column 0: own position 2 of 4 maps
					// sources 0,1 to columns 1,2 and 3 to column 3.
					if (setindex<methindex) {
						/*
						   Attention: if methindex==setindex an entry has to
						   be made after the reservated entry [*][0];

						   At least the first schedule entry in any schedule
						   will always save at allmethods.indexOf(meth)+1;

						   What happens, if currently a NEW method is introduced?
						   That method is always executed as first,
						   so there is no danger, that it may already have
						   been executed before!
						 */

						/* set entry for method meth
						   to true, because it was executed
						   already the time before    */

						Matrix[howmanylines[methindex]][setindex+1]=true;
					} else {
						/*
						   methindex < setindex :
						   equality was already checked!
						 */
						Matrix[howmanylines[methindex]][setindex]=true;
					}
				}
			}
		}
	} // convertData



	/***************************************************************************
	 *  Soft Relationship NLE's:
	 *
	 *	Multiple regression of the logged values of a method against
	 *  the matrix of the methods executed before it.
	 */
	 private void makeRegression(String methodname, int kind, double nleconfthresh, 
        Vector coefvec, Vector bvec, boolean[] converged, boolean[] underdetermined, 
        boolean[] colinear, double[] chisign) {

        int	methodpos_allmethods = learnPropHandler.getAllMethods().indexOf(methodname);

        Vector valuevec = (Vector)valueDB.get(methodname);
        // Without recorded values no regression runs, and the result slots for this kind stay null
        // or false.
        if (valuevec != null && valuevec.size()>0) {
            this.log.log("multiple regression for m="+methodname,0,FAC_LEARN);
            double val_vector[] = new double[valuevec.size()];
            for (int k=0;k<valuevec.size();k++) { // for all VALUES
                ScheduleObj so = (ScheduleObj)valuevec.elementAt(k);
                // for imprecise models, the logarithms of all variables are taken
                val_vector[k] = Math.log(so.getValue(kind));
            }
            
            // and now to matrixDB ...
            boolean[][] ocma = (boolean[][])matrixDB.get(methodname);

            // The row count comes from howmanylines, which must equal valuevec.size() for
            // val_vector and the matrix to line up.
            int tmpvsize = howmanylines[methodpos_allmethods];
            double[] sign = new double[tmpvsize];
            for (int i=0; i<tmpvsize; i++)
                sign[i]=1;		  // Standard -> allow no leading affection

            log.log("Occured_Matrix for"+methodname,5,FAC_LEARN);
            for (int i=0; i<tmpvsize; i++) {
                String result = val_vector[i]+" ";
                for (int k=0; k<this.hsize; k++) {
                    if (ocma[i][k])
                        result = result+" 1";
                    else
                        result = result+" 0";
                }
                log.log(result,5,FAC_LEARN);
            }

            // Regress method with best-performing linear combination (wrt. current model)
            this.log.log("Regressing m="+methodname+" for QUALITY",5,FAC_LEARN);
        
            StepwiseRegressSVD regress = new StepwiseRegressSVD(ocma,this.hsize,
                                            sign,val_vector,Regress_TOL.doubleValue(),
                                            nleconfthresh,0.9);

            // check, if results are useable
            colinear[kind] = regress.isColinear();             // there were colinear arrays
            underdetermined[kind] = regress.isUnderdetermined();  // system is underdetermined
            converged[kind] = regress.isConverged();           // regression converged

            // Reconstruct found coefs
            double[] coef   = regress.getCoefs();      // coefs
            // Coefficients were fitted in log space; exponentiating turns them back into
            // multiplicative factors.
            for (int i=0; i<this.hsize; i++)
                coef[i] = Math.pow(Math.E,coef[i]);
            coefvec.setElementAt(coef,kind);

            // calculate significances
            double[] tvals  = regress.getTvals();      // T-values for coefs

            double[] beta = new double[this.hsize];
            for (int i=0; i<this.hsize; i++) {
                // A zero t-value gives significance 0; otherwise the significance is 1 minus the
                // Student value with n-1 degrees of freedom.
                if (Math.abs(tvals[i])>0) {
                    Double tmp = BetaFunct.Student(tvals[i],tmpvsize-1);
                    if (tmp == null) {
                        this.log.log("Error in calculating Student'sche Distribution",
                            0,FAC_LEARN);
                    }
                    // Without a Student value the significance stays 0.
                    else
                        beta[i] = 1-tmp.doubleValue();
                }
                else {
                    beta[i]=0;
                }
            }
            bvec.setElementAt(beta,kind);

            // get chi-square value ?
            chisign[kind] = 1;
            // The chi-square goodness-of-fit is computed only with more rows than coefficients;
            // otherwise it stays 1.
            if (tmpvsize > this.hsize) {
                chisign[kind] = GammaFunct.getGammaQ((tmpvsize-this.hsize)/2.0, regress.getChiSquare()/2.0);
            }
            log.log("ChiSquare="+regress.getChiSquare()+", sign="+chisign[kind],5,FAC_LEARN);

            this.log.log("REGRESSION DONE",0,FAC_LEARN);
            this.log.log("---------------",0,FAC_LEARN);
        }
        else {
            this.log.log("multiple regression for m ="+methodname+
                 " not possible: NO DATA",0,FAC_LEARN);
        }
    } // makeRegression


	/**
	 *  Make regression: decide, which nles-entries have to be changed!
	 */

	private void decideOnResult(String methodname, Vector coefvec, Vector bvec, 
        boolean[] converged, boolean[] underdetermined, boolean[] colinear,
        double[] chisign) {

        // Only the quality regression's status gates the update, because update only regresses
        // kind 0.
        if (converged[0] && !colinear[0] && !underdetermined[0]) {
            int	methodpos_allmethods = learnPropHandler.getAllMethods().indexOf(methodname);

            for (int j=1; j < hsize; j++) {
                // get source method
                String sourcemeth = "";
                // Maps column j back to a source method, reversing the own-column skip in
                // convertData; column 0, the intercept, is never visited.
                if (j<=methodpos_allmethods && j-1>=0) 
                    sourcemeth = (String)learnPropHandler.getAllMethods().elementAt(j-1);
                else 
                    sourcemeth = (String)learnPropHandler.getAllMethods().elementAt(j);

                // get current set of soft-relationship nles for (methodname,sourcemeth)
                LDist powerdist = (LDist)nles_DB.getVectorPos(methodname,sourcemeth,"softrel",2);

                if (powerdist != null) {
                    // compare new values (modelled in regression) with old ones in nles
                    boolean changed = false;
                    for (int k=0;k<3;k++) {
                        Vector tmpvec = powerdist.getDataDist(k);
                        double val  = ((Double)tmpvec.elementAt(0)).doubleValue();
                        double conf = ((Double)tmpvec.elementAt(1)).doubleValue();

                        if (coefvec.elementAt(k)!=null) {
                            double[] tmpcoef = (double[])coefvec.elementAt(k);
                            double[] tmpbeta = (double[])bvec.elementAt(k);
                            // Any difference in value or confidence for any kind triggers a
                            // rewrite of the whole entry.
                            if (val != tmpcoef[j] || conf != tmpbeta[j]) {
                                changed = true;
                            }
                        }
                    }

                    // only update nles if new db differs from old one?
                    if (changed) {
                        changed = false;
                        // seems to be worthwhile to update; take conf-level as indicator for goodness-of-fit
                        double valq = -1, valc = -1, vald = -1,
                           confq = -1, confc = -1, confd = -1;
                        if (coefvec.elementAt(0) != null) {
                            valq  = ((double[])coefvec.elementAt(0))[j];
                            confq = ((double[])bvec.elementAt(0))[j];

                            // normalize database if wished by agent developer
                            if (this.SoftRelSourceDependent) {
                                // Divides by the source method's largest observed value; a missing
                                // distribution or a maximum of 0 or less leaves the coefficient
                                // unscaled.
                                LDist effectordist = (LDist) this.unaffectdist_DB.get(sourcemeth);
                                if (effectordist != null) {
                                    double maxval = effectordist.getMax(LDist.QUALITY);
                                    if (maxval > 0)
                                        valq /= maxval;
                                }
                            }
                        }
                        if (coefvec.elementAt(1) != null) {
                            valc  = ((double[])coefvec.elementAt(1))[j];
                            confc = ((double[])bvec.elementAt(1))[j];

                            // normalize database if wished by agent developer
                            if (this.SoftRelSourceDependent) {
                                LDist effectordist = (LDist) this.unaffectdist_DB.get(sourcemeth);
                                if (effectordist != null) {
                                    double maxval = effectordist.getMax(LDist.COST);
                                    if (maxval > 0)
                                        valc /= maxval;
                                }
                            }
                        }
                        if (coefvec.elementAt(2) != null) {
                            vald  = ((double[])coefvec.elementAt(2))[j];
                            confd = ((double[])bvec.elementAt(2))[j];

                            // normalize database if wished by agent developer
                            if (this.SoftRelSourceDependent) {
                                LDist effectordist = (LDist) this.unaffectdist_DB.get(sourcemeth);
                                if (effectordist != null) {
                                    double maxval = effectordist.getMax(LDist.DURATION);
                                    if (maxval > 0)
                                        vald /= maxval;
                                }
                            }
                        }

                        // generate LDist to hold new parameters
                        LDist newpowerdist = new LDist("",3,new Double(valq),
                            new Double(valc),new Double(vald));
                        newpowerdist.addElement(new Double(confq),new Double(confc),new Double(confd));
                        newpowerdist.addElement(new Double(chisign[0]),new Double(chisign[1]),new Double(chisign[2]));

                        // store new confidence in VectorDB
                        nles_DB.setVectorPos(methodname,sourcemeth,"softrel",1,
                            new Double(Math.max(Math.max(confq,confc),confd)));

                        // store new parameters in VectorDB
                        nles_DB.setVectorPos(methodname,sourcemeth,"softrel",2,newpowerdist);
                    }
                }
            }
        }
        else {
            log.log("Sorry: No regression possible for "+methodname+" : converged="+
                converged[0]+" colinear="+colinear[0]+" underdetermined="+
                underdetermined[0]+"",5,FAC_LEARN);
        }
    } // decideOnResult


	/**
	 * Main function for learning soft relationship due to properties in nles
	 */

	public void update(Vector lastschedule) {

        log.log("SOFT RELATIONSHIP LEARNING",5,FAC_LEARN);
        log.log("--------------------------",5,FAC_LEARN);
        Vector localmethods = learnPropHandler.getLocalMethods();
        double nleconfthresh = ((Double)NleConfThresh.obj).doubleValue();
        int methodnum = learnPropHandler.getLocalMethods().size();

        /** Create hashtables and fill them in convertData
         **/
        this.matrixDB = new Hashtable(methodnum * 2); // reserve some space for hashtable
        this.valueDB = new Hashtable(methodnum * 2);
		
        convertData();

        /**   Regress for every local method
         **/

        for (int methodpos = 0; methodpos < localmethods.size(); methodpos++) {

			String methodname = (String)localmethods.elementAt(methodpos);	

			Vector coefvec  = new Vector(3);
			Vector bvec     = new Vector(3);
            boolean[] converged = new boolean[3];
            boolean[] underdetermined = new boolean[3];
            boolean[] colinear = new boolean[3];
            double[] chisign = new double[3];

			// setSize fills the three slots with null so setElementAt works and decideOnResult can
			// test for missing kinds.
			coefvec.setSize(3);
			bvec.setSize(3);

            // Only kind 0, quality, is regressed; cost and duration slots stay null.
            makeRegression(methodname,0,nleconfthresh,
                coefvec,bvec,
                converged,underdetermined,colinear,chisign);

            decideOnResult(methodname,coefvec,bvec,
                converged,underdetermined,colinear,chisign);

		} // for methodpos

        this.matrixDB = null;
        this.valueDB = null;
		}
}
