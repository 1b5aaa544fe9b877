package agent.learn;

/**
 * The regularised upper incomplete gamma function, e.g. for chi^2 probabilities
 * Q(df/2, chi^2/2).
 */
public class GammaFunct
{
	/**
	 * @return Q(a,x) = Gamma(a,x)/Gamma(a) = 1 - P(a,x)
	 */
	public static double getGammaQ(double a, double x)
	{
		// Q(a, 0) = 1, and a negative x is given the same value.
		if (x <= 0.0)
			return 1.0;
		double front = Math.exp(-x + a*Math.log(x) - lnGamma(a));
		// The series converges fast for x < a+1, and the continued fraction converges fast beyond
		// it.
		if (x < a+1.0) {
			// series for P(a,x)
			double term = 1.0/a, sum = term;
			// Stops once a term no longer changes the sum at double precision, or after 1000
			// terms.
			for (int n = 1; n < 1000 && Math.abs(term) > Math.abs(sum)*1e-16; n++) {
				term *= x/(a+n);
				sum += term;
			}
			// front * sum is P(a,x), so Q = 1 - P.
			return 1.0 - sum*front;
		}
		// continued fraction for Q(a,x) (modified Lentz)
		double tiny = 1e-300, b = x+1.0-a, c = 1.0/tiny, d = 1.0/b, h = d;
		// At most 1000 rounds; the value reached by then is returned as it stands.
		for (int i = 1; i < 1000; i++) {
			double an = -i*(i-a);
			b += 2.0;
			d = an*d+b;
			if (Math.abs(d) < tiny) d = tiny;
			c = b+an/c;
			if (Math.abs(c) < tiny) c = tiny;
			d = 1.0/d;
			h *= d*c;
			if (Math.abs(d*c-1.0) < 1e-15)
				break;
		}
		return front*h;
	}

	/** ln Gamma(x) for x > 0 (Lanczos approximation) */
	static double lnGamma(double x)
	{
		double[] cof = {76.18009172947146, -86.50532032941677, 24.01409824083091,
				-1.231739572450155, 0.1208650973866179e-2, -0.5395239384953e-5};
		double y = x, tmp = x+5.5, ser = 1.000000000190015;
		tmp -= (x+0.5)*Math.log(tmp);
		for (int j = 0; j < 6; j++)
			ser += cof[j]/++y;
		return -tmp+Math.log(2.5066282746310005*ser/x);
	}
}
