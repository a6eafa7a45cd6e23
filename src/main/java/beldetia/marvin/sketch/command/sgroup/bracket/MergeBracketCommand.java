/*
 * Turns two selected brackets of a repeating-unit Sgroup into ladder brackets. It reads the
 * brackets from the editor context and finds the Sgroup that holds the first one. For each bracket
 * it looks up the Sgroup's crossing bonds that cut the segment from point 0 to point 3. If each
 * bracket cuts exactly one bond, the two bonds are merged and the old brackets are replaced by
 * generated ladder brackets.
 */
package beldetia.marvin.sketch.command.sgroup.bracket;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.List;

/**
 * Merges two brackets of a repeating unit Sgroup into ladder brackets.
 */
public class MergeBracketCommand extends DefaultRunnableSketchCommand{

    @Override
    public void execute(EditorContext context) {
        List<MBracket> brackets = SgroupUtilShadow.getBrackets(context);
        
        // Only a pair of brackets is handled; any other count goes straight to unselecting and
        // recording history.
        if (brackets.size() == 2) {
        	final Sgroup sg = SgroupUtilShadow.findContainingSgroup(brackets.get(0), context.getContainedMolecule());
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            MolBond[] xbonds = rsg.findCrossingBonds();
            MBracket br1 = brackets.get(0);
            MBracket br2 = brackets.get(1);
            MolBond[] crs1 = GeomUtil.getCrossingBonds(xbonds, 
                br1.getPoint(0).getLocation(), br1.getPoint(3).getLocation(), true);
            MolBond[] crs2 = GeomUtil.getCrossingBonds(xbonds, 
                    br2.getPoint(0).getLocation(), br2.getPoint(3).getLocation(), true);
            // Merging needs each bracket to span exactly one crossing bond; a bracket cutting two
            // bonds gives length 2, and nothing changes.
            if (crs1.length == 1 && crs2.length == 1) {
                rsg.mergeBrackets(crs1[0], crs2[0]);
                rsg.removeObject(br1);
                rsg.removeObject(br2);
                // br1 is still referenced after its removal, so its bracket type carries over to
                // the new ladder brackets.
                DrawingUtil.generateLadderBrackets(rsg, crs1[0], crs2[0], br1.getType());          
            }
        }
        // Unselecting and recording history happen whether or not any brackets were merged.
        context.unselect();
        doHistorize(context);
    }
}
