/*
 * Spreads the selected fragments and graphical objects evenly along the x or y axis, keeping the
 * two outermost objects in place and making the gaps between neighbours equal. execute gathers a
 * CalculatedGraphicalData record for each object, made of its center, its extent along the axis
 * and the distance from its low edge to its center. It also widens the shared minCoord and
 * maxCoord fields to the overall extent, sorts the records by center and calls distribute.
 * distribute then translates each inner object. S-group brackets, reaction agents and agent text
 * boxes get no record of their own and take the same translation as the fragment or arrow they
 * belong to.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.util.iterator.IteratorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class DistributeCommand extends DefaultRunnableSketchCommand {

    /**
     * Command code; only 38 to 41 are accepted, and any other value makes execute return without
     * changes.
     */
    private final int cmd;
    /**
     * minCoord and maxCoord start at opposite extremes so the first real bound replaces them;
     * together they hold the outer extent that calculateSpace divides up.
     */
    private double minCoord = Double.MAX_VALUE;
    private double maxCoord = -Double.MAX_VALUE;
    /**
     * Kept so that removeSgroupBrackets can reach the document without a parameter.
     */
    private EditorContext context;

    public DistributeCommand(int cmd) {
        this.cmd = cmd;
    }

    @Override
    public void execute(EditorContext context) {
        this.context = context;
        MoleculeGraph selectionMainGraph = context.getSelection().getMainMoleculeGraph();
        // With no selected structure, or an unsupported code, nothing is moved and no history is
        // written.
        if (selectionMainGraph == null || isIllegalCommand()) {
            return;
        }
        // commands 38 and 40 distribute horizontally, 39 and 41 vertically
        boolean horizontally = cmd == 38 || cmd == 40;
        // commands 40 and 41 align the objects to the center first
        if (cmd == 40 || cmd == 41) {
            AlignCommand.Alignment alignment = horizontally ? AlignCommand.Alignment.HORIZONTAL_CENTER : AlignCommand.Alignment.VERTICAL_CENTER;
            AlignCommand ac = new AlignCommand(alignment);
            // The alignment records no history entry of its own; the single entry is written at
            // the end of execute.
            ac.disableHistorization();
            ac.execute(context);
        }
        MoleculeGraph mol = context.getDocument().getMainMoleculeGraph();
        if (mol instanceof RgMolecule)
            mol = mol.getGraphUnion();	// select complete fragments even in R-group editing

        // Splits the selection into separate fragments, each of which is distributed as one unit.
        MoleculeGraph[] fragments = selectionMainGraph.findFrags(SelectionMolecule.class, 2);
        for (MoleculeGraph frag : fragments) { // select the complete fragment
            int i = mol.indexOf((frag.getAtom(0)));
            mol.findFrag(i, 2, frag);	// selected molecule is extended to whole fragment of mol
        }

        List<MObject> mobjects = context.getSelection().getAllObjects();

        // check if there is an agent
        boolean hasAgent = false;
        boolean hasReactArrow = false;
        DPoint3[] arrowPoints = new DPoint3[2];
        // mol is reset from the R-group union to the document graph, because the reaction lookup
        // works on the main graph.
        mol = context.getDocument().getMainMoleculeGraph();
        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        int agentCount = 0;
        if (rxnMol != null) {
            for (MObject mo : mobjects) {
                // If several arrows are selected, the endpoints of the last one are kept.
                if (mo instanceof MRArrow) {
                    hasReactArrow = true;
                    arrowPoints[0] = mo.getPoint(0).getLocation();
                    arrowPoints[1] = mo.getPoint(1).getLocation();
                }
            }
            agentCount = rxnMol.getAgents().length;
            // Agents are handled apart only when the reaction has agents and an arrow is among the
            // selected objects, since they travel with that arrow.
            if (agentCount > 0 && hasReactArrow) {
                hasAgent = true;
            }
        }
        // Brackets are taken out of mobjects so they get no slot of their own; they are later
        // bound to their fragments and moved with them.
        List<SgroupBracketHolder> sgroupBrackets = removeSgroupBrackets(mobjects);
        // The selection's objects include the chemical structure itself, hence the minus one;
        // agents ride along with the arrow and are taken off the count below.
        int numOfObjectsDistributed = fragments.length + mobjects.size() - 1;

        Vector<CalculatedGraphicalData> objectData = new Vector<CalculatedGraphicalData>(numOfObjectsDistributed);
        List<MoleculeGraph> selectedAgents = new ArrayList<MoleculeGraph>();
        for (MoleculeGraph fragment : fragments) {
            // Agent fragments are held back here and later receive the arrow's translation instead
            // of their own slot.
            if (hasAgent
                    && rxnMol != null && rxnMol.getType(fragment) == 2) {
                selectedAgents.add(fragment);
            } else {
                DPoint3 p = fragment.calcCenter();
                double[] minmax = calcFragmentMinMaxCoord(fragment, horizontally);
                if (horizontally) {
                    // Example: atoms spanning x = 1 to 5 with center x = 2.5 give width 4 and
                    // distance 1.5.
                    objectData.add(new CalculatedGraphicalData(p.x, minmax[1] - minmax[0], p.x - minmax[0], fragment));
                } else {
                    objectData.add(new CalculatedGraphicalData(p.y, minmax[1] - minmax[0], p.y - minmax[0], fragment));
                }
                minCoord = Math.min(minmax[0], minCoord);
                maxCoord = Math.max(minmax[1], maxCoord);
            }
        }
        // Must run while objectData holds only fragments, because each record's object is cast to
        // MoleculeGraph.
        pairBracketsWithFragments(objectData, sgroupBrackets);

        List<MObject> selectedTextAgent = new ArrayList<MObject>();
        for (MObject mObj : mobjects) {
            // The chemical structure object is skipped because its fragments already have records.
            if (!(mObj instanceof MChemicalStruct)) {
                DPoint3 center = new DPoint3();
                mObj.calcCenter(center, null);
                // A text box lying in the arrow's agent region is moved with the arrow, like agent
                // fragments.
                if (mObj instanceof MTextBox && hasReactArrow) {
                    if (isAgentPoint(center, arrowPoints)) {
                        selectedTextAgent.add(mObj);
                        continue;
                    }
                }
                // Bounds layout is xmin, ymin, xmax, ymax, seeded with opposite extremes so
                // updateBoundingRect can fill in real values.
                double[] xyminm = new double[4];
                xyminm[1] = xyminm[0] = Double.MAX_VALUE;
                xyminm[3] = xyminm[2] = -Double.MAX_VALUE;
                mObj.updateBoundingRect(xyminm, new CTransform3D());
                if (horizontally) {
                    objectData.add(new CalculatedGraphicalData(center.x, xyminm[2] - xyminm[0], center.x - xyminm[0], mObj));
                } else {
                    objectData.add(new CalculatedGraphicalData(center.y, xyminm[3] - xyminm[1], center.y - xyminm[1], mObj));
                }
                minCoord = horizontally ? Math.min(xyminm[0], minCoord) : Math.min(xyminm[1], minCoord);
                maxCoord = horizontally ? Math.max(xyminm[2], maxCoord) : Math.max(xyminm[3], maxCoord);
            }
        }

        numOfObjectsDistributed -= selectedTextAgent.size() + selectedAgents.size();
        // Returns if a record is missing or surplus, or if there are fewer than three objects,
        // since the two end objects never move. Example: 5 expected minus 1 text agent gives 4, so
        // objectData must hold exactly 4 records.
        if (numOfObjectsDistributed != objectData.size() || numOfObjectsDistributed < 3)
            return;
        // Ascending order makes the first and last records the fixed ends.
        Collections.sort(objectData, createComparatorByCenter());

        distribute(objectData, selectedAgents, selectedTextAgent, horizontally, numOfObjectsDistributed);

        context.histrorizeWithNoMolPropertyChange(false);
    }            

    private void pairBracketsWithFragments(Vector<CalculatedGraphicalData> objectData, List<SgroupBracketHolder> sgroupBrackets) {
        // find relation between fragments and brackets
        for (CalculatedGraphicalData data : objectData) {
            // A bracket joins a fragment when that fragment contains the first atom of the
            // bracket's S-group.
            data.brackets = getBracketsOfFragment((MoleculeGraph)data.object, sgroupBrackets);
        }
    }

    private List<MBracket> getBracketsOfFragment(MoleculeGraph fragment, List<SgroupBracketHolder> sgroupBrackets) {
        List<MBracket> brackets = new ArrayList<MBracket>();
        for (SgroupBracketHolder h : sgroupBrackets) {
            if (fragment.contains(h.atom)) {
                brackets.add(h.bracket);
            }
        }
        return brackets;
    }

    private List<SgroupBracketHolder> removeSgroupBrackets(List<MObject> mobjects) {
        List<SgroupBracketHolder> h = new ArrayList<SgroupBracketHolder>();
        // Every bracketed S-group of the primary molecule is visited, whether or not it is
        // selected; removing a bracket that mobjects does not hold leaves the list unchanged.
        IteratorFactory.SgroupIterator it = context.getDocument().getPrimaryMolecule().getSgroupIterator();
        while (it.hasNext()) {
            Sgroup grp = it.next();
            if (grp.hasBrackets()) {
                List<MBracket> brackets = grp.getBrackets();
                for (MBracket b : brackets) {
                    mobjects.remove(b);
                    // The S-group's first atom is stored as the key that getBracketsOfFragment
                    // uses to match the bracket to its fragment.
                    h.add(new SgroupBracketHolder(b, grp.getAtom(0)));
                }
            }
        }
        return h;
    }

    private boolean isIllegalCommand() {
        return cmd != 38 && cmd != 39
                && cmd != 40 && cmd != 41;
    }

    private boolean isAgentPoint(DPoint3 p, DPoint3[] arrowPoints) {
        // Code 2 is the same type value used for agent fragments in execute, so agent text boxes
        // and agent fragments are picked out alike.
        return RxnMolecule.determineType(p.x, p.y, p.z, arrowPoints) == 2;
    }

    private Comparator<CalculatedGraphicalData> createComparatorByCenter() {
        return new Comparator<CalculatedGraphicalData>() {
            @Override
            public int compare(CalculatedGraphicalData o1, CalculatedGraphicalData o2) {
                if (o1.center <= o2.center) return -1;
                if (o1.center > o2.center) return 1;
                // Reached only when neither comparison holds, i.e. when a center is NaN.
                throw new IllegalArgumentException("centers equal at sorting");
            }
        };
    }

    private void distribute(Vector<CalculatedGraphicalData> objectData, List<MoleculeGraph> agents, List<MObject> textAgents, boolean horizontally, int numOfObjectsDistributed) {
        // Only indices 1 to n-2 are moved, and the running center starts at the first object's
        // center.
        double originCenter = objectData.firstElement().center;
        double space = calculateSpace(objectData, numOfObjectsDistributed);
        for (int i = 1; i < numOfObjectsDistributed - 1; i++) {
            CalculatedGraphicalData current = objectData.elementAt(i);
            CalculatedGraphicalData previous = objectData.elementAt(i - 1);
            // The new center is the previous object's new center, plus its part right of center
            // (width - distance), plus the gap, plus the current object's distance. Example:
            // previous at 0 with width 4 and distance 1, gap 2 and current distance 1.5 give 0 + 3
            // + 2 + 1.5 = 6.5.
            originCenter += previous.width - previous.distance + space + current.distance;
            CTransform3D transform = new CTransform3D();
            if (horizontally) {
                transform.setTranslation(originCenter - current.center, 0, 0);
            } else {
                transform.setTranslation(0, originCenter - current.center, 0);
            }

            if (current.object instanceof MoleculeGraph) {
                MoleculeGraph molg = (MoleculeGraph)current.object;
                molg.transform(transform);  //atoms and bonds

                distributeBrackets(current, transform);
            } else if (current.object instanceof MObject) {
                MObject mobj = (MObject)current.object;
                if (mobj instanceof MRArrow) {
                    // Agents take the arrow's translation so they stay beside it.
                    distributeAgents(agents, textAgents, transform);
                }
                mobj.transform(transform, 0, null);
            }
        }
    }

    private double calculateSpace(Vector<CalculatedGraphicalData> objectData, int numOfObjectsDistributed) {
        // Gap = (full extent - sum of widths) / (n - 1). Example: extent 0 to 20 with widths 3, 4
        // and 5 and n = 3 gives (20 - 12) / 2 = 4. The gap is negative when the objects overlap
        // more than they fill.
        double space = maxCoord - minCoord;
        for (CalculatedGraphicalData odata : objectData) {
            space -= odata.width;
        }
        space /= numOfObjectsDistributed - 1;
        return space;
    }

    private void distributeBrackets(CalculatedGraphicalData objectData, CTransform3D transform) {
        for (MBracket b : objectData.brackets) {
            b.transform(transform, 0, null);
        }
    }

    private void distributeAgents(List<MoleculeGraph> agents, List<MObject> textAgents, CTransform3D transform) {
        for (MoleculeGraph agent : agents)
            agent.transform(transform);
        for (MObject mo : textAgents)
            mo.transform(transform, 0, null);
    }

    private double[] calcFragmentMinMaxCoord(MoleculeGraph fragment, boolean horizontally) {
        MolAtom[] atoms = fragment.getAtomArray();
        // Reads atoms[0] without a check, so the fragment needs at least one atom.
        DPoint3 p = atoms[0].getLocation();
        double min = horizontally ? p.x : p.y, max = min;
        for (int i = 1; i < atoms.length; i++) {
            DPoint3 atomLocation = atoms[i].getLocation();
            if (horizontally) {
                min = Math.min(min, atomLocation.x);
                max = Math.max(max, atomLocation.x);
            } else {
                min = Math.min(min, atomLocation.y);
                max = Math.max(max, atomLocation.y);
            }
        }
        return new double[]{min, max};
    }

    // Container for distribution calculation
    private static class CalculatedGraphicalData {

        final double center;
        final double width;
        /**
         * Offset from the object's low edge to its center along the distribution axis.
         */
        final double distance;
        /**
         * Holds either a MoleculeGraph fragment or an MObject; distribute branches on which one it
         * is.
         */
        final Object object;
        /**
         * Filled only for fragments by pairBracketsWithFragments; empty for other objects.
         */
        List<MBracket> brackets = new ArrayList<MBracket>(0);

        CalculatedGraphicalData(double center, double width, double distance, Object object) {
            this.center = center;
            this.width = width;
            this.distance = distance;
            this.object = object;
        }
    }

    private static class SgroupBracketHolder {

        private final MolAtom atom;
        private final MBracket bracket;

        SgroupBracketHolder(MBracket bracket, MolAtom atom) {
            this.bracket = bracket;
            this.atom = atom;
        }
    }
}
