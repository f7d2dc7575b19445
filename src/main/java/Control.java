/**
 * First-order velocity controller for one axis. V and VP choose a command cn, and integrate then
 * advances the modelled speed vn and position pn over the shared step dlt. The shared static clk
 * and upd decide whether the remote speed VD is still current.
 */
public class Control {
	double CN,MU,EP,EV;
	double vd = 0.0,VD = 0.0,pd = 0.0,vn = 0.0,pn = 0.0,ct = 0.0;
    static double clk = 0.0,upd = 0.0,dlt = 0.001;
	double dd = 0.0,cn = 0.0,ei;

	public Control(double xcn,double xmu,double xep,double xev) { CN = xcn; MU = xmu; EP = xep; EV = xev; }

	private void integrate() {
		// With MU = 1 and dlt = 0.001, eb is about 0.999, so vn moves about 0.1% of the way toward
		// cn.
		double eb = Math.exp(-dlt*MU);
		pn += (vn*(1.0 - eb))/MU - (cn*(1.0 - dlt*MU - eb))/MU;
		vn = eb*vn + (1.0 - eb)*cn;
		if (0.0 < vd) dd = 0.0;
		// dd keeps its last direction when vd is zero.
		if (vd < 0.0) dd = 1.0;
	}

	public void iVD() {
		// VD applies only while the clock is below upd; after that the wanted speed falls to zero.
		if (clk < upd) { vd = VD; } else { vd = 0.0; }
	}

	/**
	 * This is the one-step command that would reach xvd: with vn = 0, vd = 0.2 and MU·dlt = 0.001
	 * it is 200, clipped to CN.
	 */
	private double cV(double xvn,double xvd) { return clip(-CN, (xvd - xvn*(1.0 - MU*dlt))/(dlt*MU), CN); }
		
	private double cVP(double xvn,double xvd,double xpn,double xpd) {
		if ((EP < Math.abs(xpd - xpn)) || (EV < Math.abs(xvd - xvn))) {
			ct = CN * sign(xvd - xvn);
 			// Drives at full command toward the target speed, with its sign chosen by where pn
 			// would be once vn reaches xvd under ct.
 			return CN*sign(xpd - (xpn+(xvn - xvd + ct*Math.log( (ct - xvn)/(ct - xvd) ))/MU));
		}
		return cV(xvn,xvd);
	}

	/**
	 * With infinite bounds, the cVP limits become -CN and +CN, so this reduces to cV.
	 */
	public void V() { V(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY); }
	public void V(double x,double u) { cn = clip(cVP(vn,0.0,pn,x),cV(vn,vd),cVP(vn,0.0,pn,u)); integrate(); }
	public void VP() {	cn = cVP(vn,vd,pn,pd);	integrate(); }

	public double VPerror() {
		if ((EP < Math.abs(pd-pn)) || (EV < Math.abs(vd-vn))) return 1.0;
		return 0.0;
	}

	public boolean Perror() { return EP < Math.abs(pd-pn); }

	public boolean bP(double s,double e) { return (s-EP < pn && pn < e+EP); }

	public static double sign(double a) { if (a < 0.0) return -1.0; return 1.0; }
	/**
	 * Gives 0 inside the deadband [-b, b]; for example, sign(0.05, 0.1) is 0.
	 */
	public static double sign(double a,double b) {
		if ((a + b) < 0.0) return -1.0;
		if (0.0 < (a - b)) return 1.0;
		return 0.0;
	}
	public static double clip(double a,double x,double b) { return Math.min( Math.max(a,x), b ); }
	/**
	 * Always gives a result in [0, b) for positive b: fmod(-1, 360) is 359.
	 */
	public static double fmod(double a,double b) { return a - b * Math.floor(a/b); }
	public static double sumabs(double[] x) {
		double sum = 0.0;
		for (int i = 0; i < x.length; i++) sum += Math.abs(x[i]);
		return sum;
	}
}
