package agent.learn;

public class StepwiseRegressSVD
{

    private boolean [][]occuredmatrix;
    private double [][]designmatrix;
    private double []tvals;
    private double []fvals;
    private double []coefs;
    private double chisq;
    private boolean noconverged=false;
    private MultiRegressSVD finalregress;
    private boolean badcoefs[];
    private boolean currentcoefs[];
    private int coefnum;
    private boolean iscolinear;
    private boolean underdetermined;
    Learning learning;
    
    
    public int getCoefNum(){
	return coefnum;
    }
    public boolean isConverged(){
	return !noconverged;
    }

    public boolean isUnderdetermined(){
	return underdetermined;
    }

    public boolean isColinear(){
	return iscolinear;
    }
    
    public double []getTvals(){
	return tvals;
    }
    
    public double []getFvals(){
	return fvals;
    }
    
    public double getFval(int i){
        return fvals[i];
    }

    public double []getCoefs(){
	return coefs;
    }
    
    public double getChiSquare(){
	return chisq;
    }
    
    //this method translates from the database indices
    //to the indices of a boolean array without the false entries
    private int getNewIndex(boolean [] includedcoefs,int oldpos){
	// Every excluded position below oldpos shifts it one place left. Example: included {T,F,T,T}
	// and oldpos 3 gives 2.
	int result=oldpos;
	for(int i=0;i<includedcoefs.length;i++)
	{
	    if((i<oldpos) && (includedcoefs[i]==false))
		result--;
	}
	return result;
    }

    //this method translates around the other way...
    //from the indices of a boolean array (without false entries)
    //to the database indices   
    private int getOldIndex(boolean [] includedcoefs,int newpos){
	// Yields -1 when newpos is not below the count of included entries. Example: included
	// {T,F,T,T} and newpos 1 gives 2, because the excluded index 1 is skipped before count reaches
	// 1.
	int result=-1;
        int count=0;
	for(int i=0;i<includedcoefs.length;i++)
	{
	    if(count==newpos)
		result=i;
	    if(includedcoefs[i]==true)
		count=count+1;
	}
	return result;
    }

    /**
     * Copies the included columns of occuredmatrix in order; count must equal the number of true
     * entries, or the array index goes out of range.
     */
    public boolean [][]modifybooleanmatrix(boolean [] includedcoefs,int count,int ydim){
	boolean[][] retmatrix=new boolean[ydim][count];
	int newpos=0;
	for(int i=0;i<includedcoefs.length;i++)
	{
	    if(includedcoefs[i]==true)
	    {
		for(int row=0;row<ydim;row++)
		    retmatrix[row][newpos]=occuredmatrix[row][i];
		newpos++;
	    }
	}
	return retmatrix;
    }
    
    public double [][]modifydoublematrix(boolean [] includedcoefs,int count,int ydim) {
        double retmatrix[][]=new double [ydim][count];
	int newpos=0;
	for(int i=0;i<includedcoefs.length;i++) {
	    if(includedcoefs[i]==true) {
		for(int row=0;row<ydim;row++)
		    retmatrix[row][newpos]=designmatrix[row][i];
		newpos++;
	    }
	}
	return retmatrix;
    }
    
    
    /**
     * Squares the inverse Student t for alpha = 1 - NleConfThresh and v degrees of freedom, since
     * a partial F with one numerator degree of freedom equals t squared.
     */
    private double calcF_enter(double NleConfThresh, int v) {
      System.err.println("calcF: alpha="+(1.0-NleConfThresh)+" v="+v);
      double tval=BetaFunct.InverseStudent(1.0-NleConfThresh,1.0e-8,1.0e-3,v);
      return Math.pow(tval,2.0);
    }

    public StepwiseRegressSVD(double [][]occuredm, int ma, double []sign, double []b, double tolerance,double nleconfthresh, double colinthresh) {
      //this method computes the stepwise regression
      //for use with a real designmatrix
      designmatrix=occuredm;
      stepwise(ma,sign,b,tolerance,colinthresh);
    }

    /**
     * Column 0 is always kept as the intercept; columns are added by largest partial F and dropped
     * below F_remove until nothing changes or the same column would be added and dropped again.
     */
    public StepwiseRegressSVD (boolean [][]occuredm, int ma, double []sign, double []b, double tolerance, double nleconfthresh, double colinthresh) {
	//this method computes the stepwise regression
	//for a boolean designmatrix...
	    
	occuredmatrix=occuredm;
	designmatrix=new double[b.length][ma];
	for(int y=0;y<b.length;y++)
	    for(int x=0;x<ma;x++)
		designmatrix[y][x]=occuredm[y][x] ? 1.0 : 0.0;
	stepwise(ma,sign,b,tolerance,colinthresh);
    }

    private void stepwise(int ma, double []sign, double []b, double tolerance, double colinthresh) {
	badcoefs=new boolean[ma];
	currentcoefs=new boolean [ma];
	currentcoefs[0]=true;
	int currentlength=1;
	MultiRegressSVD regress=null;
	boolean added=true;
	boolean dropped=true;
	int elimcount=0;
	int lastdropped=-1;		    
	int lastadded=-2;
	// F_remove sits just below F_enter, so a column that has just entered is not dropped at once;
	// calcF_enter is not called, so both thresholds are fixed.
	double F_enter=19.5;
	double F_remove=19.4;
	// A single row gives no variation to test, so the constant-column check is skipped.
	if(b.length>1) {
            //coefficients that never vary across the rows are excluded
            for(int x=1;x<ma;x++) {
                double tmpmemory=designmatrix[0][x];
                boolean founddiff=false;
                for(int y=1;y<b.length;y++) {
                    if(designmatrix[y][x]!=tmpmemory)
                        founddiff=true;
                }
                if(founddiff==false) {
                    badcoefs[x]=true;
                    elimcount++;
                }
            }
        }

	while((added==true) || (dropped==true)) {
            // The same column added and dropped in one pass would repeat forever, so the loop
            // stops there.
            if(lastadded==lastdropped)
                break;
            //compute the maximum partial F
            double maxf=Double.MIN_VALUE;
            int maxcoef=-1;
            int i;
            for (i=1;i<ma;i++) {
		if((!badcoefs[i]) && (!currentcoefs[i])) {
                    currentcoefs[i]=true;
                    // Fits with candidate i included, then uses i's position in the reduced matrix
                    // to read its partial F.
                    regress=new MultiRegressSVD(modifydoublematrix(currentcoefs,currentlength+1,b.length),currentlength+1,sign,b,tolerance);
                    currentcoefs[i]=false;
                    // currentcoefs[i] is already false again here, and getNewIndex only counts
                    // positions below i, so the result is still i's column in the trial fit.
                    int testpos=getNewIndex(currentcoefs,i);
                    double tmpf=regress.getFval(testpos);
                    if(tmpf>maxf) {
			maxf=tmpf;
			maxcoef=i;
                    }
		}
            }
            System.err.println("F_enter="+F_enter);
		    
            if(maxf<F_enter)
                added=false;
            else {
                currentcoefs[maxcoef]=true;
                currentlength=currentlength+1;
                added=true;
                lastadded=maxcoef;
                System.err.println("added coef "+maxcoef);
            }
	    
            //then compute the partial Fs 
            System.err.println("Regressing on ");
            // Every pass of this loop builds the same fit, so only the last one is used.
            for(int k=0;k<ma;k++) {
                if(currentcoefs[k]) {
                    regress=new MultiRegressSVD(modifydoublematrix(currentcoefs,currentlength,b.length),currentlength,sign,b,tolerance);
                }
            }
	    // If no column remains to enter on the first pass and ma is 1, regress is still null and
	    // this throws.
	    noconverged=!regress.isConverged();
	    dropped=false;
	    // Index 0, the intercept, is never dropped. The Fvals come from the fit taken before any
	    // drop, so the scan runs from the last column down: a drop leaves the positions below it.
	    for(i=currentlength-1;i>=1;i--)
	    {
                if(regress.getFval(i)<F_remove)
                {
                    dropped=true;
                    //compute the old index...
                    int oldpos=getOldIndex(currentcoefs,i);
                    // A dropped column is marked bad and is never offered again.
                    badcoefs[oldpos]=true;
                    lastdropped=oldpos;
                    currentcoefs[oldpos]=false;
                    currentlength=currentlength-1;
                    System.err.println("dropped coef "+oldpos);
                }
	    }
	}
	
	//compute the error matrix here (covariance matrix)
	if(regress!=null) {
	    underdetermined=false;
	    chisq=regress.getChiSquare();
	    coefnum=currentlength;
	    //fill in the coefs not occuring with 0.0
	    coefs=new double[ma];
	    fvals=new double[ma];
	    tvals=new double[ma];
	    for(int i=0;i<ma;i++) {
		// Results are spread back to the full ma positions; columns that are not in the model
		// report zero.
		if(currentcoefs[i]) {
		    int testpos=getNewIndex(currentcoefs,i);
		    tvals[i]=regress.getTval(testpos);
		    fvals[i]=regress.getFval(testpos);
		    coefs[i]=regress.getCoef(testpos);
		}
		else {
		    tvals[i]=0.0;
		    fvals[i]=0.0;
		    coefs[i]=0.0;
		}
	    }
	    double [][]covarma=regress.getCovariance();
	    iscolinear=false;
	    //if the occuring coefnum lines are too big
	    // then there's trouble in paradise...
	    for(int x=0;x<coefnum;x++)
	    {
		for(int y=0;y<coefnum;y++)
		{
		    // Only off-diagonal covariance entries above colinthresh flag colinearity; the
		    // diagonal variances are ignored.
		    if((covarma[x][y]>colinthresh) && (x!=y))
			iscolinear=true;
		}
	    }
	}
	else
	{
	    //the consumer decides how to handle an underdetermined
	    //system of equations, so only a flag is set here
	    
	    underdetermined=true;
            coefs=new double[ma];
            fvals=new double[ma];
            tvals=new double[ma];
            for(int i=0;i<ma;i++) {
		tvals[i]=0.0;
		fvals[i]=0.0;
		// Coefficients default to 1.0, not 0.0, when no fit was made.
		coefs[i]=1.0;
            }
	}
  }
}
