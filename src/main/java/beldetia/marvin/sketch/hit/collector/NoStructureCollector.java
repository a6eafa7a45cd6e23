/*
 * Builds one hit target for each NoStructure found in the document. Every target gets the font
 * settings that were given when this collector was created.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.MDocument;
import beldetia.struc.NoStructure;

import java.util.ArrayList;
import java.util.Collection;

public class NoStructureCollector implements TargetCollector {

    /**
     * The null start value is always replaced by the constructor, so this field holds whatever the
     * factory passed in, even null.
     */
    private FontSettings fontSettings = null;

    NoStructureCollector(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        Collection<Hitable> hitables = new ArrayList<>();
        // The targets come in the order getAllFromDocument returns, and a document with none gives
        // an empty list.
        for (NoStructure s: NoStructure.getAllFromDocument(doc)) {
            hitables.add(ChemicalTargets.noStructureTarget(s, transformations, fontSettings));
        }
        return hitables;
    }

}
