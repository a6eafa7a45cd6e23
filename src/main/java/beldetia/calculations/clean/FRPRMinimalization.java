/*
 * Minimizes the function f over its parameter vector by conjugate gradients, starting from p and
 * updating p in place. frprmin builds each search direction from the gradient df and calls linmin
 * for a one-dimensional minimization along it. linmin first brackets a minimum with mnbrak and
 * then refines it with brent; both sample points through f1dim, which evaluates f at pcom +
 * x·xicom. The ITMAX fields, EPS and GOLD are shared limits and constants across these steps.
 */
package beldetia.calculations.clean;

public class FRPRMinimalization
{
    boolean Time_Check = true;
    long Time_Limit = 5000;
    boolean Debug = false;

    int ITMAX_frprmin = 300;
    int ITMAX_brent = 100;
    static double GOLD=1.618034,
        EPS = 1.0e-10;

    /**
     * Returns the last line-minimum value. iter[0] receives the current iteration index, and d is
     * handed to df unchanged.
     */
    double frprmin(double[] p, double[][] dom, double ftol,
                   int[] iter, double[] d,
                   long itime) throws Exception {
        int j,its;
	double gg,gam,fp,dgg,fret=0.0f;

	fp=f(p);
	int n = p.length;
        double []g = new double[n];
        double []xi = new double[n];
        double []h = new double[n];
	xi=df(p,d);
	for (j=0;j<n;j++) {
	    g[j] = -xi[j];
	    xi[j]=h[j]=g[j];
	}
	for (its=0;its<ITMAX_frprmin;++its) {
	    // The run ends once the current time is more than Time_Limit ms past itime. The current
	    // pass still finishes before the loop exits.
	    if(Time_Check && (System.currentTimeMillis() - Time_Limit) > itime){
                if(Debug)
		    System.err.println("Time limit reached in Optimization.");
		its = ITMAX_frprmin;
	    }
	    iter[0]=its;
	    fret = linmin(p,xi,dom);
	    // Relative convergence test. For example, fret=1.0, fp=1.001 and ftol=1e-3 give 0.002 <
	    // 0.002001, so the loop stops. EPS guards the case where both values are zero.
	    if (2.0*Math.abs(fret-fp) < ftol*(Math.abs(fret)+Math.abs(fp)+EPS)) {
		return fret;
	    }
	    fp=f(p);
	    xi=df(p,d);
	    gg=dgg=0.0f;
	    for (j=0;j<n;j++) {
		gg += g[j]*g[j];
		dgg += (xi[j]+g[j])*xi[j];
	    }
	    // A zero gradient means the point is already stationary, and it also prevents a division
	    // by zero in gam.
	    if (gg == 0.0f) {
		return fret;
	    }
	    // Polak–Ribière factor: (new gradient minus old) dotted with the new gradient, divided by
	    // the old gradient's squared norm.
	    gam=dgg/gg;
	    for (j=0;j<n;j++) {
		g[j] = -xi[j];
		xi[j]=h[j]=g[j]+gam*h[j];
	    }
	}
        if (Debug)
	    System.err.println(" Iteration limit reached in frprmn");
	return fret;
    }

    double linmin(double min[],double xi[],double[][] dom)
	throws Exception {
        int n;
	double ax,ret=0.0f;

        double TOL = 2.0e-10;
	int j;
	double xx;

	n=min.length;
	double []pcom=new double[n];
	double []xicom=new double[n];
	for (j=0;j<n;j++) {
	    pcom[j]=min[j];
	    xicom[j]=xi[j];
	}
	double[] x = new double[3];
	double[] fx1ar = new double[3];
	double[] tmp = new double[2];
	ax=0.0f;
	xx=1.0f;
        // dom is only checked for null. When it is non-null, the trial step is halved until f1dim
        // is no longer NaN.
        if(dom!=null)
            while(Double.isNaN(f1dim(xx,pcom,xicom)))
                xx = .5f*xx;
	x[0]=ax;x[1]=xx;
	tmp[0]=0.0f;tmp[1]=TOL;
	mnbrak(x,fx1ar,pcom,xicom,dom);
	ret=brent(x,tmp,pcom,xicom);
	for (j=0;j<n;j++) {
	    // tmp[0] holds the step that brent found. Scaling xi turns it into the actual displacement
	    // that is applied to min.
	    xi[j] *= tmp[0];
	    min[j] += xi[j];
	}
	return ret;
    }

    double f1dim(double x,double[] pcom,double[] xicom)
	throws Exception {
	int n,j;
	double ff;

	n=pcom.length;
	double[] xt=new double[n];
	for (j=0;j<n;j++) xt[j]=pcom[j]+x*xicom[j];
	ff=f(xt);
	return ff;
    }

    void mnbrak(double[] x,double[] fx1ar,
                double[] pcom,double[] xicom,
                double[][] dom)
	throws Exception {
        int GLIMIT = 100;
        double TINY = 1.0e-20;
        double dum=0.0f;
	double ulim,u,r,q,fu;

	fx1ar[0] = f1dim(x[0],pcom,xicom);
	fx1ar[1] = f1dim(x[1],pcom,xicom);
	// Swaps the two points so that the search runs downhill from x[0] to x[1].
	if (fx1ar[1] > fx1ar[0]) {
	    dum = x[0];
	    x[0] = x[1];
	    x[1] = dum;
	    dum = fx1ar[1];
	    fx1ar[1] = fx1ar[0];
	    fx1ar[0] = dum;
	}
	x[2]= x[1]+(dum=GOLD)*(x[1]-x[0]);
        if(dom!=null)
            while(Double.isNaN(fx1ar[2]=f1dim(x[2],pcom,xicom))){
                // Halves the golden extension factor while the extrapolated point evaluates to
                // NaN.
                dum /= 2f;
                x[2]= x[1]+dum*(x[1]-x[0]);
            }
        else
            fx1ar[2]=f1dim(x[2],pcom,xicom);
	while (fx1ar[1] > fx1ar[2]) {
	    r=(x[1]-x[0])*(fx1ar[1]-fx1ar[2]);
	    q=(x[1]-x[2])*(fx1ar[1]-fx1ar[0]);
	    // Parabolic extrapolation through the three points. TINY keeps the denominator nonzero
	    // when q equals r.
	    u=x[1]-((x[1]-x[2])*q-(x[1]-x[0])*r)/
		(2.0f*sign(Math.max(Math.abs(q-r),TINY),q-r));
	    // Caps the parabolic step at GLIMIT times the current interval beyond x[2].
	    ulim=x[1]+GLIMIT*(x[2]-x[1]);
	    if ((x[1]-u)*(u-x[2]) > 0.0f) {
		fu=f1dim(u,pcom,xicom);
		if (fu < fx1ar[2]) {
		    x[0]=x[1];
		    x[1]=u;
		    fx1ar[0]=fx1ar[1];
		    fx1ar[1]=fu;
		    return;
		}
		else if (fu > fx1ar[1]) {
		    x[2]=u;
		    fx1ar[2]=fu;
		    return;
		}
		u=x[2]+GOLD*(x[2]-x[1]);
		fu=f1dim(u,pcom,xicom);
	    } else if ((x[2]-u)*(u-ulim) > 0.0f) {
		fu=f1dim(u,pcom,xicom);
		if (fu < fx1ar[2]) {
		    x[1]=x[2];
		    x[2]=u;
		    u=x[2]+GOLD*(x[2]-x[1]);
		    fx1ar[1]=fx1ar[2];
		    fx1ar[2]=fu;
		    fu=f1dim(u,pcom,xicom);
		}
	    } else if ((u-ulim)*(ulim-x[2]) >= 0.0f) {
		u=ulim;
		fu=f1dim(u,pcom,xicom);
	    } else {
		u=x[2]+GOLD*(x[2]-x[1]);
		fu=f1dim(u,pcom,xicom);
	    }
	    x[0]=x[1];
	    x[1]=x[2];
	    x[2]=u;
	    fx1ar[0]=fx1ar[1];
	    fx1ar[1]=fx1ar[2];
	    fx1ar[2]=fu;
	}
    }

    /**
     * Returns the magnitude of a with the sign of b. A b of zero counts as positive.
     */
    static double sign(double a,double b) {return b >= 0.0f ? Math.abs(a) : -Math.abs(a);}

    /**
     * xmtol[1] is read as the relative tolerance, and the minimizing x is written back to
     * xmtol[0]. For x=1 and a tolerance of 2e-10, tol1 is 3e-10.
     */
    double brent(double[] xx,double[] xmtol,
		 double[] pcom,double[] xicom)
	throws Exception {
        double ZEPS = 1.0e-10;
        double CGOLD = 0.381966;
	int iter;
	double a,b,d=0.f,etemp,fu,fv,fw,fx,p,q,r,tol1,tol2,u,v,w,x,xm;
	double e=0.0f;

	a=xx[0]<xx[2]?xx[0]:xx[2];
	b=xx[0]>xx[2]?xx[0]:xx[2];
	v=xx[1];
        fv=fw=fx=f1dim(x=w=v,pcom,xicom);
	for (iter=0;iter<ITMAX_brent;iter++) {
	    xm=0.5f*(a+b);
	    tol2=2.0f*(tol1=xmtol[1]*Math.abs(x)+ZEPS);
	    // Stops when x lies within tol2 of the centre of [a,b], allowing for the interval's
	    // half-width.
	    if (Math.abs(x-xm) <= (tol2-0.5f*(b-a))) {
		xmtol[0]=x;
		return fx;
	    }
	    if (Math.abs(e) > tol1) {
		r=(x-w)*(fx-fv);
		q=(x-v)*(fx-fw);
		p=(x-v)*q-(x-w)*r;
		q=2.0f*(q-r);
		if (q > 0.0f) p = -p;
		q=Math.abs(q);
		etemp=e;
		e=d;
		// Rejects the parabolic step if it is too large or falls outside [a,b], and takes a
		// golden-section step instead.
		if (Math.abs(p) >= Math.abs(0.5f*q*etemp) ||
		    p <= q*(a-x) || p >= q*(b-x))
		    d=CGOLD*(e=(x >= xm ? a-x : b-x));
		else {
		    d=p/q;
		    u=x+d;
		    if (u-a < tol2 || b-u < tol2)
			d=sign(tol1,xm-x);
		}
	    } else {
		d=CGOLD*(e=(x >= xm ? a-x : b-x));
	    }
	    // Every step moves at least tol1, so no evaluation lands on the same point twice.
	    u=(Math.abs(d) >= tol1 ? x+d : x+sign(tol1,d));
	    fu=f1dim(u,pcom,xicom);
	    if (fu <= fx) {
		if (u >= x) a=x; else b=x;
		v=w;
		w=x;
		x=u;
		fv=fw;
		fw=fx;
		fx=fu;
	    } else {
		if (u < x) a=u; else b=u;
		if (fu <= fw || w-x < EPS) {
		    v=w;
		    w=u;
		    fv=fw;
		    fw=fu;
		} else if (fu <= fv || v == x || v == w) {
		    v=u;
		    fv=fu;
		}
	    }
	}
	xmtol[0]=x;
        if(Debug)
	    System.err.println("Iteration limit reached in brent");
	return fx;
    }

    double f(double x[])
	throws Exception {
	return 0;
    }
    double[] df(double x[],double[] d) {
        return new double[x.length];
    }

    /**
     * Scans from the last element towards the first. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    static double min(double[] v){
        double min = v[v.length-1];
        for(int i = v.length-2;i>=0;--i)
            if(v[i]<min)
                min = v[i];
        return min;
    }
}
