/*
 * Names a reaction as its reactant names, an arrow and its product names, after unwrapping
 * RgMolecule roots; getName returns null for anything that is not a reaction. Each component is
 * named through StructureToName.getName, so a NameExportException from any one of them aborts the
 * whole name.
 */
package beldetia.naming.s2n;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

class ReactionNamer {

    public static String getName(Molecule m, S2NOptions options) throws NameExportException {
        RxnMolecule rxn = getRxnMolecule(m);
        if (rxn == null) {
            return null;
        }
        return getReactionName(rxn, options);
    }

    /**
     * Example in ASCII: without agents A + B -> C; with agent X and type 0 the arrow splits around
     * it, giving A + B -(X)-> C.
     */
    private static String getReactionName(RxnMolecule rxn, S2NOptions options) throws NameExportException {
        StringBuilder name = new StringBuilder();
        appendAll(rxn.getReactants(), name, options);
        Molecule[] agents = rxn.getAgents();
        if (agents.length == 0) {
            name.append(" ").append(getArrow(rxn.getReactionArrowType(), options.unicode)).append(" ");
        } else {
            String[] arrow = getSplitArrow(rxn.getReactionArrowType(), options.unicode);
            name.append(" ").append(arrow[0]).append("(");
            appendAll(agents, name, options);
            name.append(")").append(arrow[1]).append(" ");
        }
        appendAll(rxn.getProducts(), name, options);
        return name.toString();
    }

    /**
     * Types 0 to 3 each map to a Unicode arrow or its ASCII form; any other type throws
     * RuntimeException.
     */
    private static String getArrow(int reactionArrowType, boolean unicode) {
        switch (reactionArrowType) {
            case 0:
                return unicode ? "\u27f6" : "->";
            case 1:
                return unicode ? "\u27f7" : "<->";
            case 2:
                return unicode ? "\u27f9" : "=>";
            case 3:
                return unicode ? "\u27fa" : "<=>";
        }
        throw new RuntimeException("Unsupported reaction type: " + reactionArrowType);
    }

    /**
     * Returns the two halves placed before and after the parenthesised agents, for the same four
     * types, with the same exception for others.
     */
    private static String[] getSplitArrow(int reactionArrowType, boolean unicode) {
        switch (reactionArrowType) {
            case 0:
                return new String[]{
                        unicode ? "\u2015" : "-",
                        unicode ? "\u2192" : "->"
                };
            case 1:
                return new String[]{
                        unicode ? "\u2190" : "<-",
                        unicode ? "\u2192" : "->"
                };
            case 2:
                return new String[]{
                        unicode ? "\u22a8" : "=",
                        unicode ? "\u21d2" : "=>"
                };
            case 3:
                return new String[]{
                        unicode ? "\u296b" : "<=",
                        unicode ? "\u296c" : "=>"
                };
        }
        throw new RuntimeException("Unsupported reaction type: " + reactionArrowType);
    }

    private static void appendAll(Molecule[] components, StringBuilder name, S2NOptions options) throws NameExportException {
        // Joins names with " + "; an empty array appends nothing, leaving only the spaces around
        // the arrow.
        boolean first = true;
        for (Molecule m : components) {
            if (!first) {
                name.append(" + ");
            }
            first = false;
            name.append(StructureToName.getName(m, options));
        }
    }

    /**
     * Recurses through RgMolecule roots until a RxnMolecule is found; any other type gives null.
     */
    private static RxnMolecule getRxnMolecule(Molecule m) {
        if (m instanceof RxnMolecule) {
            return (RxnMolecule) m;
        } else if (m instanceof RgMolecule) {
            return getRxnMolecule(((RgMolecule) m).getRoot());
        } else {
            return null;
        }
    }
}
