package agent.learn;

/**
 * Student's t distribution through the regularised incomplete beta function.
 */
public class BetaFunct
{
	/**
	 * @return the two-tailed probability alpha = P(|T| > t) of Student's t with v degrees of
	 * freedom, I_x(v/2, 1/2) with x = v/(v+t^2); null when the continued fraction fails
	 */
	public static Double Student(double t, int v)
	{
		// Example: v = 1, t = 1 gives x = 0.5, and I_0.5(0.5, 0.5) = 0.5. At t = 0, x = 1, so
		// alpha is 1.
		double a = incBeta(v/2.0, 0.5, v/(v+t*t));
		return Double.isNaN(a) ? null : new Double(a);
	}

	/**
	 * Solves Student(t,v) = alpha for t >= 0 by bisection, until the probability is within eps1*alpha
	 * of alpha or t is known to within eps2.
	 */
	public static double InverseStudent(double alpha, double eps1, double eps2, int v)
	{
		double lo = 0.0, hi = 1.0;
		// Doubles hi until its probability is at most alpha, so the root lies in [lo, hi]. The
		// 1e10 cap ends the loop when alpha is so small that no t reaches it.
		while (incBeta(v/2.0, 0.5, v/(v+hi*hi)) > alpha && hi < 1e10)
			hi *= 2.0;
		while (hi-lo > eps2) {
			double t = (lo+hi)/2.0;
			double p = incBeta(v/2.0, 0.5, v/(v+t*t));
			// The tolerance is relative, so for alpha 0 only an exact zero probability or the eps2
			// test ends the search.
			if (Math.abs(p-alpha) <= eps1*alpha)
				return t;
			// The probability falls as t grows, so a probability above alpha means the root is
			// larger than t.
			if (p > alpha)
				lo = t;
			else
				hi = t;
		}
		return (lo+hi)/2.0;
	}

	/**
	 * Regularised incomplete beta function I_x(a,b); NaN if the continued fraction does not converge.
	 */
	static double incBeta(double a, double b, double x)
	{
		// Outside (0, 1) the result is clamped to its limits, which also keeps the logarithms
		// below finite.
		if (x <= 0.0 || x >= 1.0)
			return x <= 0.0 ? 0.0 : 1.0;
		// This is x^a (1-x)^b / B(a,b), formed through logarithms so that large a or b do not
		// overflow.
		double front = Math.exp(GammaFunct.lnGamma(a+b) - GammaFunct.lnGamma(a) - GammaFunct.lnGamma(b)
				+ a*Math.log(x) + b*Math.log(1.0-x));
		// the continued fraction converges fast for x < (a+1)/(a+b+2); else use the symmetry
		if (x < (a+1.0)/(a+b+2.0))
			return front*betaCF(a, b, x)/a;
		// Uses the symmetry I_x(a,b) = 1 - I_{1-x}(b,a).
		return 1.0 - front*betaCF(b, a, 1.0-x)/b;
	}

	/** continued fraction of the incomplete beta function (modified Lentz) */
	private static double betaCF(double a, double b, double x)
	{
		// tiny replaces a zero denominator so the Lentz recurrence never divides by zero.
		double tiny = 1e-300, c = 1.0, d = 1.0-(a+b)*x/(a+1.0);
		if (Math.abs(d) < tiny) d = tiny;
		d = 1.0/d;
		double h = d;
		for (int m = 1; m <= 300; m++) {
			// Each m adds an even term and an odd term; convergence is tested only after the odd
			// one.
			for (int odd = 0; odd < 2; odd++) {
				double aa = odd == 0 ? m*(b-m)*x/((a+2*m-1)*(a+2*m))
						: -(a+m)*(a+b+m)*x/((a+2*m)*(a+2*m+1));
				d = 1.0+aa*d;
				if (Math.abs(d) < tiny) d = tiny;
				c = 1.0+aa/c;
				if (Math.abs(c) < tiny) c = tiny;
				d = 1.0/d;
				h *= d*c;
				if (odd == 1 && Math.abs(d*c-1.0) < 1e-15)
					return h;
			}
		}
		// Reached when there is no convergence within 300 rounds; Student turns this NaN into
		// null.
		return Double.NaN;
	}
}
