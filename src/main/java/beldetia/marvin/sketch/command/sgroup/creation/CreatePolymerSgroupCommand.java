/*
 * Creates a polymer (repeating-unit) Sgroup from the selection. The first three characters of the
 * argument give the connectivity and the rest the subscript. For commands 28 and 30 the last
 * character is a one-digit charge location. After the members and star atoms are added and the
 * subtype is set, commands 31 and 19 look for crossing bonds along the left and right edges of the
 * selection's bounding box and merge each pair. Brackets are then generated, and the charge
 * location is set last.
 */
package beldetia.marvin.sketch.command.sgroup.creation;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import com.beldetia.marvin.editor.sgroup.utils.SgroupValidate;

public class CreatePolymerSgroupCommand extends AbstractSgroupCreationCommand {

    private final String arg;
    private final int type;
    private final int cmd;
    
    /**
     * Creates a polymer Sgroup (ie. any SRU, Cyclic, etc.)
     * @param arg  Argument of the Sgroup
     * @param cmd  Execute command depending on the invoked button
     * @param type  The dialog's Bracket Type setting
     */
    public CreatePolymerSgroupCommand(String arg, int cmd, int type) {
        this.arg = arg;
        this.cmd = cmd;
        this.type = type;
    }
    
    @Override
    boolean executeSpecificCommand(EditorContext context) {
        int lenght = arg.length();
        final MoleculeGraph selGraph = context.getSelection().getMainMoleculeGraph();
        final Molecule p = (Molecule)selGraph.getAtom(0).getParent();
        
        //the first three characters of the argument are the connectivity
        String connectivity = arg.substring(0, 3);
        
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(p, connectivity, 
                SgroupValidate.getSgroupType(cmd));
        SgroupUtilShadow.addToSgroupHierarchy(p, sg, null, context);
        if ((cmd == 28) 
                || (cmd == 30)) { 
            sg.setSubscript(arg.substring(3, lenght - 1));
        }
        else {
            sg.setSubscript(arg.substring(3));
        }
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom a = selGraph.getAtom(i);
            p.setSgroupParent(a, sg, true);
        }
        
        // Star atoms are added only after every selected atom is a member.
        sg.addStarAtoms();
        
        sg.setSubType(getSgroupSubType(cmd));
     
         if ((cmd == 31) || (cmd == 19) ) {
             double[] rectangle = getRectangleOfSelection(selGraph);
             if (rectangle != null) {
                // Head bonds are those cut by the vertical line at the minimum x, from minimum y
                // to maximum y. Tail bonds use the same span at the maximum x.
                MolBond[] head = GeomUtil.getCrossingBonds(sg.findCrossingBonds(), 
                 new DPoint3(rectangle[0],rectangle[1], 0d), 
                 new DPoint3(rectangle[0],rectangle[3], 0d), true);
                MolBond[] tail = GeomUtil.getCrossingBonds(sg.findCrossingBonds(), 
                 new DPoint3(rectangle[2],rectangle[1], 0d), 
                 new DPoint3(rectangle[2],rectangle[3], 0d), true);
                // Merging happens only when each edge crosses exactly two bonds; the two head
                // bonds are merged together and the two tail bonds together.
                if (head.length == 2 && tail.length == 2) {
                    sg.mergeBrackets(head[0], head[1]);
                    sg.mergeBrackets(tail[0], tail[1]);
                }
             }
         }
        SgroupBracketGenerator.generateBracketCoords(sg, type, true);

        if ((cmd == 28) 
                || (cmd == 30)) {
            // A single-character parse: a non-digit last character makes Integer.valueOf throw
            // NumberFormatException.
            sg.setChargeLocation(Integer.valueOf(arg.substring(lenght - 1, lenght)));
        }
        
        return true;
        
    }

    /**
     * Maps command 22 to subtype 1, 23 to 3, 24 to 2, and every other command to 0.
     */
    private int getSgroupSubType(int cmd) {
        switch (cmd) {
            case 22 :          
                return 1;
            case 23 :
                return 3;
            case 24 :
                return 2;
            default:return 0;
        }
    }
     
    /**
     * Returns {minX, minY, maxX, maxY} over the selected atoms' locations and ignores z. For
     * example, atoms at (1,2) and (3,0) give {1,0,3,2}.
     */
    private double[] getRectangleOfSelection(MoleculeGraph selGraph) {
        DPoint3 minP = null;
        DPoint3 maxP = null;

        for (MolAtom atom : selGraph.getAtomArray()) {
            DPoint3 atomLocation = atom.getLocation();
            // The first atom seeds both corners; each later atom can only widen them.
            if (minP == null) {
                minP = new DPoint3(atomLocation.x, atomLocation.y, atomLocation.z);
            }
            if (minP.x > atomLocation.x) {
                minP.x = atomLocation.x;
            }
            if (minP.y > atomLocation.y) {
                minP.y = atomLocation.y;
            }
            if (maxP == null) {
                maxP = new DPoint3(atomLocation.x, atomLocation.y, atomLocation.z);
            }
            if (maxP.x < atomLocation.x) {
                maxP.x = atomLocation.x;
            }
            if (maxP.y < atomLocation.y) {
                maxP.y = atomLocation.y;
            }
        }
        return new double[] {minP.x, minP.y, maxP.x, maxP.y};
    }
    
}
