/*
 * Items of an R-group row's condition combo box, each naming the other R-group that the row
 * depends on. build returns one shared instance, shown as none and reporting -1, whenever otherId
 * is -1, and a new option otherwise. Rows compare and store the value from getOtherId, and the
 * combo box shows the text from toString.
 */
package beldetia.marvin.sketch.swing.modules.rlogic;

import beldetia.struc.RgMolecule;

public class RlogicConditionalOption {

    private static final RlogicConditionalOption defaultCondition = new DefaultRlogicConditionalOption();

    private final RgMolecule rgMolecule;
    private final int id;
    private final int otherId;

    public static RlogicConditionalOption build(RgMolecule rgMolecule, int id, int otherId) {
        if (otherId == -1) {
            return defaultCondition;
        } else {
            return new RlogicConditionalOption(rgMolecule, id, otherId);
        }
    }

    private RlogicConditionalOption(RgMolecule rgMolecule, int id, int otherId) {
        this.rgMolecule = rgMolecule;
        this.id = id;
        this.otherId = otherId;
    }

    @Override
    public String toString() {
        // Both ids are turned into indexes before their display labels are fetched, so the text
        // uses the molecule's own labels.
        return "If " + rgMolecule.getRgroupDisplayLabel(rgMolecule.findRgroupIndex(id)) + " then " + rgMolecule.getRgroupDisplayLabel(rgMolecule.findRgroupIndex(otherId));
    }

    public int getOtherId() {
        return otherId;
    }

    private static class DefaultRlogicConditionalOption extends RlogicConditionalOption  {

        private DefaultRlogicConditionalOption() {
            super(null, 0, -1);
        }

        @Override
        public int getOtherId() {
            return -1;
        }

        @Override
        public String toString() {
            return "none";
        }
    }
}
