/*
 * Keeps the naming settings and scratch data for the current thread in a ThreadLocal. setState or
 * setStateWithOptions installs an instance and getState returns it, or null on a thread where none
 * was set, which makes getOptions fail. All parts named on that thread share these fields, such as
 * the atropisomer map that SimplePart reads, which stays null unless set.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

class State { // per-thread naming state

    public static void setState(State state) {
        State.state.set(state);
    }
    
    static void setStateWithOptions(S2NOptions options) {
        state.set(new State(options));
    }
    
    static State getState() {
        return state.get();
    }
    
    static S2NOptions getOptions() {
        return getState().options;
    }

    State(S2NOptions options) {
        this.options = options;
    }
    
   private static final ThreadLocal<State> state = new ThreadLocal<State>();
    
    boolean numberingOnly = false;
    boolean fusedNumberingOnly = false;
    Molecule globalMolecule;
    HashMap<MolAtom, MolAtom> originalAtoms = new HashMap<MolAtom, MolAtom>();
    Map<Integer, String> relativeStereoMarkers;
    Map<Integer, String> racemicStereoMarkers;
    TopologyAnalyser topologyAnalyser;
    boolean foreignCall = false;
    final Map<MolBond, Integer> bondStereo = new HashMap<MolBond, Integer>();    
    Map<MolAtom, Integer> atropStereo = null;
    final S2NOptions options;
    
}
