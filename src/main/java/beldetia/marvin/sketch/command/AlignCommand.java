/*
 * Lines up the selected fragments and other selected drawing objects along one edge or center
 * line, chosen by an Alignment constant. execute gathers one coordinate per fragment and then one
 * per object, and the constant turns this list into a target value and one translation per entry.
 * The translations are applied back by position, so both lists must keep the same order. Fragments
 * are measured by their atoms' extreme coordinates and objects by their points. Chemical structure
 * objects are left out, and one history step is recorded at the end.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlignCommand extends DefaultRunnableSketchCommand {

    /**
     * Each constant pairs an axis with a rule. LEFT, VERTICAL_CENTER and RIGHT work on x; TOP,
     * HORIZONTAL_CENTER and BOTTOM work on y. The target is the smallest coordinate, the midpoint
     * of the smallest and largest, or the largest.
     */
    public static enum Alignment {

        LEFT {

            @Override
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMin(context, m, true);
            }

            @Override
            Double getInterestingCoordinate(MObject mo) {
                return getMin(mo, true);
            }

            @Override
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                // Example: coordinates 3, 1 and 5 give target 1 and x shifts of -2, 0 and -4.
                double d = Collections.min(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, true);
            }
        },
        VERTICAL_CENTER {

            @Override
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getCenter(context, m, true);
            }

            @Override
            Double getInterestingCoordinate(MObject mo) {
                return getCenter(mo, true);
            }

            @Override
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                // Takes the midpoint of the extremes, not the mean: coordinates 1, 2 and 5 give
                // target 3 and shifts of 2, 1 and -2.
                double d = (Collections.max(interestingCoordinates) + Collections.min(interestingCoordinates)) / 2;
                return calcTranslationsFor(interestingCoordinates, d, true);
            }
        },
        RIGHT {

            @Override
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMax(context, m, true);
            }

            @Override
            Double getInterestingCoordinate(MObject mo) {
                return getMax(mo, true);
            }

            @Override
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = Collections.max(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, true);
            }
        },
        TOP {

            @Override
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMax(context, m, false);
            }

            @Override
            Double getInterestingCoordinate(MObject mo) {
                return getMax(mo, false);
            }

            @Override
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                // On y the largest value is taken as the target, so coordinates 0 and 4 give
                // shifts of 4 and 0.
                double d = Collections.max(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, false);
            }
        },
        HORIZONTAL_CENTER {

            @Override
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getCenter(context, m, false);
            }

            @Override
            Double getInterestingCoordinate(MObject mo) {
                return getCenter(mo, false);
            }

            @Override
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = (Collections.max(interestingCoordinates) + Collections.min(interestingCoordinates)) / 2;
                return calcTranslationsFor(interestingCoordinates, d, false);
            }
        },
        BOTTOM {

            @Override
            Double getInterestingCoordinate(MoleculeGraph m, EditorContext context) {
                return getMin(context, m, false);
            }

            @Override
            Double getInterestingCoordinate(MObject mo) {
                return getMin(mo, false);
            }

            @Override
            List<CTransform3D> calcTranslations(List<Double> interestingCoordinates) {
                double d = Collections.min(interestingCoordinates);
                return calcTranslationsFor(interestingCoordinates, d, false);
            }
        };

        abstract Double getInterestingCoordinate(MoleculeGraph m, EditorContext context);

        abstract Double getInterestingCoordinate(MObject mo);

        abstract List<CTransform3D> calcTranslations(List<Double> interestingCoordinates);

        private static double getMax(EditorContext context, MoleculeGraph mg, boolean x) {
            return calcFragmentMinMaxCoord(context, mg, x)[1];
        }

        private static double getMin(EditorContext context, MoleculeGraph mg, boolean x) {
            return calcFragmentMinMaxCoord(context, mg, x)[0];
        }

        /**
         * Scans every point of the object; with no points, the result stays Double.MAX_VALUE.
         */
        private static double getMin(MObject mo, boolean x) {
            double min = Double.MAX_VALUE;
            for (int i = 0; i < mo.getPointCount(); i++) {
                double coord = x ? mo.getPoint(i).getLocation().x : mo.getPoint(i).getLocation().y;
                if (coord < min) {
                    min = coord;
                }
            }
            return min;
        }

        /**
         * Starts from -Double.MAX_VALUE, the lowest finite double, so any point's coordinate
         * replaces it.
         */
        private static double getMax(MObject mo, boolean x) {
            double max = -Double.MAX_VALUE;
            for (int i = 0; i < mo.getPointCount(); i++) {
                double coord = x ? mo.getPoint(i).getLocation().x : mo.getPoint(i).getLocation().y;
                if (coord > max) {
                    max = coord;
                }
            }
            return max;
        }

        private static double getCenter(EditorContext context, MoleculeGraph mg, boolean x) {
            double[] minMax = calcFragmentMinMaxCoord(context, mg, x);
            return (minMax[0] + minMax[1]) / 2;
        }

        /**
         * Returns the midpoint of the object's extreme points on one axis; for example, x values
         * 2, 3 and 6 give 4.
         */
        private static double getCenter(MObject mo, boolean x) {
            return (getMax(mo, x) + getMin(mo, x)) / 2;
        }

        /**
         * Returns one translation per input, in input order, each moving its coordinate onto the
         * target along a single axis. For example, target 1 and coordinate 3 give a delta of -2.
         */
        private static List<CTransform3D> calcTranslationsFor(List<Double> interestingCoordinates, double alignmentCoordinate, boolean x) {
            List<CTransform3D> result = new ArrayList<CTransform3D>(interestingCoordinates.size());
            for (Double interestingCoordinate : interestingCoordinates) {
                CTransform3D t = new CTransform3D();
                double delta = alignmentCoordinate - interestingCoordinate;
                if (x) {
                    t.setTranslation(delta, 0, 0);
                } else {
                    t.setTranslation(0, delta, 0);
                }

                result.add(t);
            }
            return result;
        }

        /**
         * Tracks the lower and upper corners of the atoms' bounding box on both axes, then returns
         * {min, max} for the requested axis. Atoms at (0, 1) and (2, -1) give corners (0, -1) and
         * (2, 1), so x yields {0, 2}.
         */
        private static double[] calcFragmentMinMaxCoord(EditorContext context, MoleculeGraph fragment, boolean horizontally) {
            DPoint3 minP = null, maxP = null;
            for (MolAtom atom : fragment.getAtomArray()) {

                DPoint3 atomLocation = atom.getLocation();

                if (minP == null) {
                    minP = new DPoint3(atomLocation);
                }

                if (minP.x > atomLocation.x) {
                    minP.x = atomLocation.x;
                }
                if (minP.y > atomLocation.y) {
                    minP.y = atomLocation.y;
                }

                if (maxP == null) {
                    maxP = new DPoint3(atomLocation);
                }

                if (maxP.x < atomLocation.x) {
                    maxP.x = atomLocation.x;
                }
                if (maxP.y < atomLocation.y) {
                    maxP.y = atomLocation.y;
                }
            }

            double min = horizontally ? minP.x : minP.y;
            double max = horizontally ? maxP.x : maxP.y;

            return new double[]{min, max};
        }
    }
    private final Alignment alignDirection;

    public AlignCommand(Alignment direction) {
        alignDirection = direction;
    }

    @Override
    public void execute(EditorContext context) {
        // There is nothing to align when the selection has no main molecule graph.
        if (context.getSelection().getMainMoleculeGraph() == null) {
            return;
        }

        MoleculeGraph mol = context.getDocument().getMainMoleculeGraph();

        // For an RgMolecule the graph union is used instead, so getFragmentsToAlign looks up atom
        // indices in that union.
        if (mol instanceof RgMolecule) {
            mol = mol.getGraphUnion();
        }
        MoleculeGraph[] fragments = getFragmentsToAlign(context, mol);

        java.util.List<MObject> objects = getAllSelectedObjectsExceptMChemicalStruct(context);

        // Fragment coordinates come first and object coordinates after them; the two loops below
        // rely on this order to pair each translation with its item.
        java.util.List<Double> interestingCoordinates = new ArrayList<Double>(fragments.length + objects.size());

        for (MoleculeGraph m : fragments) {
            interestingCoordinates.add(alignDirection.getInterestingCoordinate(m, context));
        }
        for (MObject mo : objects) {
            interestingCoordinates.add(alignDirection.getInterestingCoordinate(mo));
        }

        List<CTransform3D> translations = alignDirection.calcTranslations(interestingCoordinates);

        int i;
        for (i = 0; i < fragments.length; i++) {
            CTransform3D t = translations.get(i);
            fragments[i].transform(t);
        }

        // Translations past the fragments belong to the objects, offset by the fragment count.
        for (i = fragments.length; i < translations.size(); i++) {
            int index = i - fragments.length;
            CTransform3D t = translations.get(i);
            objects.get(index).transform(t, 0, null);
        }

        context.histrorizeWithNoMolPropertyChange(false);
    }

    private List<MObject> getAllSelectedObjectsExceptMChemicalStruct(EditorContext context) {
        List<MObject> allObjects = context.getSelection().getAllObjects();
        List<MObject> filteredSelected = new ArrayList<MObject>(allObjects.size());
        for (MObject o : allObjects) {
            if (!(o instanceof MChemicalStruct)) {
                filteredSelected.add(o);
            }
        }
        return filteredSelected;
    }

    /**
     * Splits the selection into fragments, then passes each one to the document molecule's
     * findFrag with the index of the fragment's first atom. The order of the returned array sets
     * the order of the leading translations.
     */
    private MoleculeGraph[] getFragmentsToAlign(EditorContext context, MoleculeGraph mol) {
        MoleculeGraph[] fragments = context.getSelection().getMainMoleculeGraph().findFrags(SelectionMolecule.class, 2);
        for (MoleculeGraph frag : fragments) {
            int i = mol.indexOf(frag.getAtom(0));
            mol.findFrag(i, 2, frag);
        }
        return fragments;
    }
}
