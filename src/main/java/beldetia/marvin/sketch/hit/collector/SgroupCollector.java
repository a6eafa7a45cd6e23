/*
 * Builds hit targets for the Sgroups of the document's main molecule and passes the stored font
 * settings to each one. Invisible groups are left out, and so are superatom groups that are
 * contracted.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;

class SgroupCollector implements TargetCollector {

    private FontSettings fontSettings;

    SgroupCollector(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        Collection<Hitable> result = new ArrayList<>();
        // The cast requires the main molecule graph to be a Molecule; any other graph type throws
        // ClassCastException here.
        for (Sgroup g: ((Molecule) doc.getMainMoleculeGraph()).getSgroupArray()) {
            // A group is collected only when it is visible and not a contracted superatom. An
            // expanded superatom therefore still gets a target, while an invisible group never
            // does.
            if (g.isVisible() && !isContractedSuperatomSgroup(g)) {
                result.add(ChemicalTargets.sgroupTarget(g, transformations, fontSettings));
            }
        }
        return result;
    }

    /**
     * Returns true only for a SuperatomSgroup whose isContracted is true. The instanceof check
     * also guards the cast.
     */
    private boolean isContractedSuperatomSgroup(Sgroup g) {
        return g instanceof SuperatomSgroup && ((SuperatomSgroup) g).isContracted();
    }

}
