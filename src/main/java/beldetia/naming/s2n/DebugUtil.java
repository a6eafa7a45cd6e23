/*
 * Shows a molecule in a 3D viewer window for inspection, optionally with atom labels (indexes or
 * locants) and selected atoms. The viewer classes are loaded by reflection and driven through
 * CallbackIface calls, so this code depends on them only at run time. waitForDisplay blocks until
 * the single shared window has appeared and then been closed.
 */
package beldetia.naming.s2n;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MoleculeGraph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

class DebugUtil {

    private static JFrame mspaceFrame;
    private static boolean mspaceShowing;

    static void displayMolecule(MoleculeGraph mol) {
        displayMolecule(mol, null, null);
    }

    static void displayMoleculeIndexes(MoleculeGraph mol) {
        String[] labels = new String[mol.getAtomCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Integer.toString(i);
        }
        displayMolecule(mol, labels, null);
    }

    static void displayNumbering(MoleculeGraph mol, int[] numbering) {
        String[] labels = new String[numbering.length];
        for (int i = 0; i < numbering.length; i++) {
            labels[i] = Util.locant(numbering[i]);
        }
        displayMolecule(mol, labels, null);
    }

    /**
     * Only one window is shown at a time: the call returns at once while a previous window is
     * visible. The molecule is cloned before it is handed to the viewer.
     */
    static void displayMolecule(MoleculeGraph mol, String[] labelsArray, int[] selected) {
        if (mspaceFrame != null && mspaceFrame.isVisible())
            return;
        mol = mol.clone();
        ArrayList<String> labels;
        if (labelsArray == null)
            labels = null;
        else
            labels = new ArrayList<String>(Arrays.asList(labelsArray));

        // If the viewer class is absent, the error is printed and nothing is shown.
        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException cne) {
            System.err.println(cne.toString());
            return;
        }
        try {
            JPanel spacePanel = new JPanel();
            spacePanel.setSize(400, 400);

            Class<?> MSpaceEasyClass = Class.forName("beldetia.marvin.space.MSpaceEasy");
            CallbackIface mspace = (CallbackIface) MSpaceEasyClass
                    .getConstructor(Boolean.TYPE).newInstance(Boolean.TRUE);

            mspace.callback("addCanvas", spacePanel);
            mspace.callback("addPopupMenu", null);
            mspace.callback("setLicenseKey", null);
            mspace.callback("setSize", new Object[] { 800, 600 });
            mspace.callback("setProperty", new Object[] { "SynchronMode", "true" });
            mspace.callback("setProperty", new Object[] { "Ligand.DrawType",
                    "BallAndWire" });
            Object gc = mspace.callback("addMoleculeTo", new Object[] { mol, 0 });
            if (labels != null) {
                mspace.callback("createAtomLabels", new Object[] { gc, labels });
            }
            if (selected != null) {
                // Atom selection uses the selectAtom(int) method of the object returned by
                // addMoleculeTo.
                Method selectAtom = gc.getClass().getMethod("selectAtom", new Class[] { Integer.TYPE });
                for (int j : selected) {
                    selectAtom.invoke(gc, j);
                }
            }
            mspaceFrame = new JFrame();
            mspaceFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            mspaceFrame.getContentPane().add(spacePanel);
            mspaceFrame.pack();
            mspaceFrame.setVisible(true);
            // Records that a window was opened, so waitForDisplay knows it has something to wait
            // for.
            mspaceShowing = true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Polls every 100 ms, first until the window becomes visible and then until it is closed, and
     * ignores interruptions. It returns at once if no window was opened since the last wait.
     */
    static void waitForDisplay() {
        if (mspaceFrame == null || !mspaceShowing)
            return;

        while (mspaceShowing && !mspaceFrame.isVisible()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        mspaceShowing = false;
        while (mspaceFrame.isVisible()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
    }
}
