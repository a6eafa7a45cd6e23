/*
 * Builds the context for painting an atom's map label from one fixed global painter context plus
 * inputs given for each atom. Each call to derive creates a new context, and the derivator keeps
 * no other state between calls.
 */
package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Area;

/**
 * Derives the atom map label context of an atom from the global painter context.
 */
public class AtomMappingPainterContextDerivator {

    /**
     * Set once in the constructor; every call to derive reads from this same global context.
     */
    private final GlobalPainterContext globalContext;

    public AtomMappingPainterContextDerivator(GlobalPainterContext globalContext) {
        this.globalContext = globalContext;
    }

    public AtomMappingPainterContext derive(FontSettings fontSettings, MoleculeGraph moleculeGraph, MolAtom atom,
            Area atomLabelArea) {
        return new AtomMappingPainterContext(globalContext, fontSettings, moleculeGraph, atom, atomLabelArea);
    }
}
