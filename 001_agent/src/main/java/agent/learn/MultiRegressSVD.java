package agent.learn;

/**
 * Linear least squares y = X a by singular value decomposition (one-sided Jacobi). Row i is
 * weighted by 1/sig[i]; singular values below tol times the largest count as zero, so their
 * directions (e.g. a column that repeats another) take no part in the fit.
 */
public class MultiRegressSVD
{
	private double[] coef, tval, fval;
	private double[][] covar;
	private double chisq;
	private boolean converged;

	/**
	 * x needs n = y.length rows of at least ma columns. Every sig[i] must be non-zero, and n must
	 * exceed ma for the t values.
	 */
	public MultiRegressSVD(double[][] x, int ma, double[] sig, double[] y, double tol)
	{
		int n = y.length;
		double[][] u = new double[n][ma], v = new double[ma][ma];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < ma; j++)
				u[i][j] = x[i][j]/sig[i];
		for (int j = 0; j < ma; j++)
			v[j][j] = 1.0;
		// rotate column pairs until all columns are orthogonal: u = U W, X = U W V^T
		boolean rotated = true;
		// Stops after a sweep with no rotation, or after 100 sweeps; converged records which of
		// the two happened.
		for (int sweep = 0; rotated && sweep < 100; sweep++) {
			rotated = false;
			for (int j = 0; j < ma-1; j++)
				for (int k = j+1; k < ma; k++) {
					double al = 0, be = 0, ga = 0;
					for (int i = 0; i < n; i++) {
						al += u[i][j]*u[i][j];
						be += u[i][k]*u[i][k];
						ga += u[i][j]*u[i][k];
					}
					// Pairs already orthogonal relative to their lengths are skipped. This also
					// skips zero columns, whose ga of 0 would divide by zero below.
					if (Math.abs(ga) <= 1e-15*Math.sqrt(al*be))
						continue;
					rotated = true;
					double zeta = (be-al)/(2*ga);
					// Taking the smaller root, a tangent of an angle of at most pi/4, keeps the
					// rotation stable.
					double t = (zeta >= 0 ? 1 : -1)/(Math.abs(zeta)+Math.sqrt(1+zeta*zeta));
					double c = 1/Math.sqrt(1+t*t), s = c*t;
					rotate(u, j, k, c, s);
					// Applying the same rotation to v, which starts as the identity, keeps u equal
					// to the weighted x times v.
					rotate(v, j, k, c, s);
				}
		}
		converged = !rotated;
		double[] w = new double[ma];
		double wmax = 0;
		for (int j = 0; j < ma; j++) {
			for (int i = 0; i < n; i++)
				w[j] += u[i][j]*u[i][j];
			// Once the columns are orthogonal, each column's length is a singular value.
			w[j] = Math.sqrt(w[j]);
			wmax = Math.max(wmax, w[j]);
		}
		// a = V W^-1 U^T y and Cov = V W^-2 V^T over the singular values kept
		coef = new double[ma];
		covar = new double[ma][ma];
		for (int l = 0; l < ma; l++) {
			// Skipped singular values add nothing to coef or covar. If all columns are zero, wmax
			// is 0 and both stay zero.
			if (w[l] <= tol*wmax)
				continue;
			double uy = 0;
			for (int i = 0; i < n; i++)
				uy += u[i][l]*y[i]/sig[i];
			for (int j = 0; j < ma; j++) {
				coef[j] += v[j][l]*uy/(w[l]*w[l]);
				for (int k = 0; k < ma; k++)
					covar[j][k] += v[j][l]*v[k][l]/(w[l]*w[l]);
			}
		}
		for (int i = 0; i < n; i++) {
			double r = y[i];
			for (int j = 0; j < ma; j++)
				r -= x[i][j]*coef[j];
			// Residuals use the unweighted x and y, with each square divided by sig[i]^2.
			chisq += r*r/(sig[i]*sig[i]);
		}
		// t = a_j / standard error, with the error variance estimated from the residuals; the
		// partial F of a single coefficient is t^2
		tval = new double[ma];
		fval = new double[ma];
		for (int j = 0; j < ma; j++) {
			// Needs n > ma, since n = ma divides by zero. A coefficient with zero variance gives a
			// NaN or infinite t.
			tval[j] = coef[j]/Math.sqrt(chisq/(n-ma)*covar[j][j]);
			fval[j] = tval[j]*tval[j];
		}
	}

	private static void rotate(double[][] m, int j, int k, double c, double s)
	{
		for (int i = 0; i < m.length; i++) {
			double mj = m[i][j], mk = m[i][k];
			// Rotates columns j and k of m by the angle whose cosine is c and sine is s.
			m[i][j] = c*mj-s*mk;
			m[i][k] = s*mj+c*mk;
		}
	}

	public double getCoef(int i) { return coef[i]; }
	public double getTval(int i) { return tval[i]; }
	public double getFval(int i) { return fval[i]; }
	public double getChiSquare() { return chisq; }
	/**
	 * The internal array is returned, so changes made by the caller alter it.
	 */
	public double[][] getCovariance() { return covar; }
	public boolean isConverged() { return converged; }
}
