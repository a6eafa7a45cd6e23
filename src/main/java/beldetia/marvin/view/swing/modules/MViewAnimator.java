/*
 * Animates view cells on a background thread. animate adds or removes cell indices in animcanV and
 * starts or clears the runner thread. run calls step until runner no longer refers to the running
 * thread, so clearing runner (an empty list, destroy) ends the loop after the current step. Each
 * step rotates every animated cell by the angle in dphi, sleeps out the rest of the frame time,
 * then turns elapsed time multiplied by spin[0] into the next angles, advances frame indices and
 * repaints. animcanV is also the lock object for the list, spins and animMode.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.util.StringUtil;

import java.util.Vector;

import javax.swing.JOptionPane;

public class MViewAnimator implements Runnable {

    private ViewPanel mpan;

    /**
     * Indices of animated cells, in the order they were started.
     */
    private Vector<Integer> animcanV = new Vector<Integer>();
    private double[] spinDefault;
    private double[][] spins = null;
    /**
     * Nonzero for an animated cell; allocated on the first start, sized to the cell count.
     */
    private short[] animMode = null;
    /**
     * Rotation angle per cell for the next step, computed at the end of the previous one;
     * allocated in run and grown in step.
     */
    private double[] dphi = null;

    /**
     * The run loop compares itself against this field, so replacing or nulling it stops the
     * current thread.
     */
    private transient Thread runner = null;
    private long prevTime;
    private long currentTime;


    public MViewAnimator(ViewPanel viewPanel) {

        this.mpan = viewPanel;

        animcanV.removeAllElements();
        animMode = null;
        runner = null;

        // The default spin is one turn every ten seconds: elapsed seconds times spin[0] give the
        // angle, and slots 1-3 are passed to setRotation with that angle.
        double[] spin = new double[4];
        spin[0] = Math.PI * 2 / 10.0;
        spin[1] = 0;
        spin[2] = 1;
        spin[3] = 0;
        spinDefault = spin;

    }


    public boolean isAnimated(int index) {
        if (animMode != null && index < animMode.length) {
            return animMode[index] != 0;
        }
        return false;
    }

    /**
     * Frames for one full turn. For example, 25 fps and spin[0] = 2π/10 give round(2π·25/(0.2π)) =
     * 250. The result is 0 when the frame rate is not positive.
     */
    public int getSpinAnimLength(int index) {

        double[] spin = getSpinAt(index);
        int n = 0;
        double frameRate = mpan.getAnimFPS();
        if (frameRate > 0) {
            n = (int)Math.round(Math.PI * 2 * frameRate / spin[0]);
        }

        return n;
    }


    public String getAnimatedString() {
        String retStr = null;
        synchronized (animcanV) {
            retStr = StringUtil.toSeparatedValues(animcanV, ",");
        }
        return retStr;
    }

    public void setSpin(int ind, double[] spin) {
        synchronized (animcanV) {
            int index = ind;
            // A negative index also replaces the default spin, then writes to cell 0.
            if (index < 0) {
                if (spin != null) {
                    spinDefault = spin;
                }
                index = 0;
            }
            if (spins == null) {
                int n = mpan.getMolCount();
                spins = new double[n][];
            }
            if (spin != null) {
                // An array of length 1 or less clears the cell's own spin, so step falls back to
                // the default; a null spin leaves the cell unchanged.
                spins[index] = spin.length > 1 ? spin : null;
            }
        }
    }


    public void stopSpinAt(int i) {
        synchronized (animcanV) {
            double[] spin = getSpinAt(i);
            // Writes to the cell's own array (getSpinAt copies the default if needed), so the cell
            // stays in the list but stops turning.
            spin[0] = 0;
        }
    }


    public void next() {
        CTransform3D T = new CTransform3D();
        DPoint3 o = new DPoint3(0,0,0);
        step(T, o);
    }


        // A non-negative entry i starts animating cell i, a negative entry -i-1 stops it.
        public void animate(int[] indices) {

            // Each index changes state only once: adding a cell that is already animated, or
            // removing one that is not, causes no callback.
            for (int i : indices) {
                boolean add = i >= 0;
                int index = add ? i : -i - 1;
                // indexOf compares with equals, so a fresh Integer finds the stored element.
                Integer ko = new Integer(index);
                int j = animcanV.indexOf(ko);

                mpan.getViewHandler().setAnimated(index, add);

                ViewCanvas c = mpan.getCanvas(index);

                if (j < 0) {
                    if (add) {
                        animcanV.addElement(ko);
                        if (animMode == null) {
                            animMode = new short[mpan.getMolCount()];
                        }
                        animMode[index] = 1;
                        c.callback("startrot", null);
                    }
                } else {
                    if (!add) {
                        animcanV.removeElementAt(j);
                        animMode[index] = 0;
                        c.callback("stoprot", null);
                    }
                }
            }

            synchronized (animcanV) {
                // With the false flag, a thread is created only if none is running; an empty list
                // nulls runner, which ends run.
                initRunner(false);
            }

        }


        public void animateAll(boolean on) {

            int[] indices = new int[mpan.getMolCount()];
            for (int i=0; i< mpan.getMolCount(); i++) {
                // Stop requests use -i-1, so cell 0 is encoded as -1, not as 0.
                indices[i] = on ? i : -i - 1;
            }
            animate(indices);

        }


        public void destroy() {
            synchronized (animcanV) {
                animcanV.removeAllElements();
                animMode = null;
                runner = null;
            }
        }

        /**
         * Rounds the speed so that a cell turns a whole number k of times over its n frames.
         * Example: 25 fps, n = 100, spin[0] = 2 gives k = round(200/157.08) = 1 and J =
         * 2π·25·1/100 ≈ 1.571.
         */
        public void quantSpin(int index) {
            synchronized (animcanV) {
                String msg = null;
                ViewCanvas canv = mpan.getCanvas(index);
                double[] spin = getSpinAt(index);

                if (canv != null) {
                    int n = canv.getAnimLength();
                    double frameRate = mpan.getAnimFPS();

                    if (n > 0 && frameRate > 0) {
                        // A one-frame canvas uses the frames needed for one full turn, which makes
                        // k about 1.
                        if (n == 1 && spin[0] > 0) {
                            n = (int)Math.round(Math.PI * 2 * frameRate / spin[0]);
                        }
                        int k = (int)Math.round(n * spin[0] / (Math.PI * 2 * frameRate));
                        double J = Math.PI * 2 * frameRate * k / n;

                        if (spin[0] != J) {
                            msg = "Number of rotations changed to the closest integer.\n"
                                +"Old value: "+spin[0]/frameRate/(Math.PI*2)*n+"/"+n+" frames"
                                +"\nNew value: "+k+"/"+n+" frames";
                            spin[0] = J;
                        } else {
                            msg = "Number of rotations not changed.\n"
                                +"Value: "+k+"/"+n+" frames";
                        }
                    }
                }

                // Reached when there is no canvas, the animation length is 0 or the frame rate is
                // not positive.
                if (msg == null) msg = "Not spinning.";

                JOptionPane.showMessageDialog(null, msg);
            }
        }


    /**
     * Creates the per-cell spin lazily as a copy, so later edits never change spinDefault.
     */
    private double[] getSpinAt(int i) {
        double[] spin = null;
        if (spins != null) spin = spins[i];
        if (spin == null) {
            spin = new double[spinDefault.length];
            System.arraycopy(spinDefault, 0, spin, 0, spinDefault.length);
            if (spins == null) {
                spins = new double[mpan.getMolCount()][];
            }
            spins[i] = spin;
        }
        return spin;
    }


    /**
     * The two locked sections leave the sleep unlocked, so setSpin and the other synchronized
     * calls can run during the wait.
     */
    private void step(CTransform3D T, DPoint3 o) {

        double frameRate = mpan.getAnimFPS();
        // Frame delay in milliseconds, e.g. 20 fps gives 50. repeatDelay converts the panel's
        // delay into a count of extra frames by multiplying it by the frame rate.
        int delay = (int)(1000.0 / frameRate + 0.5);
        int repeatDelay = (int)(mpan.getAnimDelay() * frameRate + 0.5);
        boolean sync = mpan.isAnimSync();

        int maxLength = 0;
        int syncStep = 0;

        synchronized (animcanV) {
            for (int i=0; i<animcanV.size(); i++) {
                int icell = animcanV.elementAt(i).intValue();
                ViewCanvas canv = mpan.getCanvas(icell);
                if (canv != null) {
                    int ncells = mpan.getMolCount();
                    MDocument doc = icell<ncells ? mpan.getDocument(icell) : null;
                    double[] J = spins != null ? spins[icell] : null;
                    double df = icell < dphi.length ? dphi[icell] : 0;
                    // Only single-frame canvases without their own spin fall back to the default;
                    // multi-frame ones without a spin are not rotated.
                    if (J == null && canv.getAnimLength() == 1) {
                        J = spinDefault;
                    }
                    if (doc != null && J != null) {
                        // Rotating about the transformed center makes the cell turn in place.
                        canv.calcTransformedCenter(o);
                        T.setRotation(J[1], J[2], J[3], df);
                        T.setRotationCenter(o);
                        canv.transform(T);
                    }
                }
            }

            // In sync mode all cells share the longest animation length and the frame index of the
            // first cell.
            if (sync) {
                for (int i=0; i<animcanV.size(); i++) {
                    int index = animcanV.elementAt(i).intValue();
                    ViewCanvas canv = mpan.getCanvas(index);
                    int n = canv.getAnimLength();
                    if (n > maxLength) maxLength = n;
                }
                if (animcanV.size() > 0) {
                    int index = animcanV.elementAt(0).intValue();
                    ViewCanvas canv = mpan.getCanvas(index);
                    syncStep = canv.getAnimIndex();
                }
            }
        }

        currentTime = System.currentTimeMillis();
        // Sleeps only for what is left of the frame; if the work already took longer, there is no
        // sleep.
        int dt = delay - (int)(currentTime - prevTime);
        if (dt > 0) {
            try {
                Thread.sleep(dt);
            }  catch (InterruptedException e) {}
            currentTime += dt;
        }

        synchronized (animcanV) {
            // Elapsed seconds. For example, 50 ms with spin[0] = 2π/10 gives an angle of
            // 0.05·0.628 ≈ 0.031 rad.
            double dphi0 = 0.001 * (currentTime - prevTime);

            for (int i=0; i<animcanV.size(); i++) {
                int index = animcanV.elementAt(i).intValue();
                double[] spin = spins != null ? spins[index] : null;
                if (spin == null) spin = spinDefault;
                // Grows dphi for a cell index beyond its current length while keeping the existing
                // angles.
                if (index >= dphi.length) {
                    double[] newdphi = new double[index+1];
                    System.arraycopy(dphi, 0, newdphi, 0, dphi.length);
                    dphi = newdphi;
                }
                dphi[index] = dphi0 * spin[0];
            }

            prevTime = currentTime;

            for (int i=0; i<animcanV.size(); i++) {
                int index = animcanV.elementAt(i).intValue();
                ViewCanvas canv = mpan.getCanvas(index);
                int n = canv != null ? canv.getAnimLength() : 0;

                if (n > 1 && canv != null) {
                    int j;
                    if (sync) {
                        n = maxLength;
                        j = syncStep;
                    } else {
                        j = canv.getAnimIndex();
                    }
                    // The counter runs through n + repeatDelay values before wrapping, e.g. n = 10
                    // and repeatDelay = 5 give 0..14 and then 0.
                    canv.setAnimIndex((j + 1) % (n + repeatDelay));
                }

                // Only indices below the cell count are repainted.
                if (index < mpan.getMolCount())
                    mpan.repaintMolComponent(index);

            }
        }
    }


    public void run() {

        Thread thisthread = Thread.currentThread();
        if (thisthread == null) return;

        // dphi is sized once per run and grown by step if needed.
        dphi = new double[mpan.getMolCount()];

        CTransform3D T = new CTransform3D();
        DPoint3 o = new DPoint3(0,0,0);

        prevTime = System.currentTimeMillis();
        currentTime = prevTime;
        while (thisthread == runner) {
            step(T, o);
        }

    }


    /**
     * forceCreate starts a new thread even if one exists; the old thread's loop then ends because
     * runner no longer refers to it.
     */
    private void initRunner(boolean forceCreate) {

        if (animcanV.size() == 0) {
            runner = null;
        } else if (runner == null || forceCreate) {
            runner = new Thread(this, "MRV-3d-rotator");
            runner.start();
        }

    }



}
