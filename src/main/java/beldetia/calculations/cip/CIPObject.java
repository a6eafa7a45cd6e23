/*
 * Represents a node of a CIP digraph: an atom index, the weight and mass values used in ranking, a
 * parent link, ordered children and an optional stereo descriptor. CIPSorting sorts the children
 * array in place and records the tied runs of children in the cluster array, which getCluster and
 * isSorted read. Stereo results derived from the descriptor, both the IUPAC descriptors and the
 * auxiliary labels, are computed on first request and cached on the node.
 */
package beldetia.calculations.cip;

import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoDescriptor;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Arrays;

final class CIPObject {

    private final int index; // corresponds to the ligand index, if it's a ligand
    private double weight;
    private double massNo;
    private CIPObject parent;
    /**
     * Starts empty and is replaced by a copy one element longer on each addChild, so an array
     * obtained earlier from getChildren does not see later additions.
     */
    private CIPObject[] children = new CIPObject[0];
    private boolean isPhantom = false;
    private CIPStereoDescriptorIface descriptor;
    private boolean chiralSulfoxide;
    private boolean isSymmtericRingObject = false;
    private CIPStereoDescriptorIface thDescriptor;
    private CIPStereoDescriptorIface ctDescriptor;
    private CIPStereoDescriptorIface axDescriptor;

    /**
     * Auxiliary labels cached by the getAux methods. A null result is not cached and is computed
     * again on the next call.
     */
    private CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue auxTH;
    private CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue auxCT;
    private CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue auxAX;

    private int hydrogenCount;
    /**
     * Tie groups over the children in child order. Each nonzero entry is the length of a run of
     * children the comparators could not separate, and zeros pad the unused tail. Example: [2,1,0]
     * means the first two children are tied and the third stands alone.
     */
    private int[] cluster;

    /**
     * Copies only the index, weight, mass number, phantom flag, descriptor and symmetric-ring
     * flag. The copy has no parent, no children, no cluster, no hydrogen count and no cached
     * stereo results.
     */
    public CIPObject(CIPObject object) {
        this.index = object.index;
        this.weight = object.weight;
        this.massNo = object.massNo;
        this.isPhantom = object.isPhantom;
        this.descriptor = object.descriptor;
        this.isSymmtericRingObject = object.isSymmtericRingObject;
    }

    public CIPObject(int index) {
        this.index = index;
    }

    public boolean isPhantom() {
        return isPhantom;
    }

    /**
     * Marking a node as phantom, or clearing the mark, also resets its hydrogen count to zero.
     */
    public void setPhantom(boolean isPhantom) {
        this.isPhantom = isPhantom;
        hydrogenCount = 0;
    }

    public int getIndex() {
        return index;
    }

    public double getWeight() {
        return weight;
    }

    public CIPObject getParent() {
        return parent;
    }

    public CIPObject[] getChildren() {
        return children;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getMassNo() {
        return massNo;
    }

    public void setMassNo(double massNo) {
        this.massNo = massNo;
    }

    public void setParent(CIPObject parent) {
        this.parent = parent;
    }

    /**
     * Also sets the child's parent to this node. The child is not removed from any earlier
     * parent's array.
     */
    public void addChild(CIPObject child) {
        children = Arrays.copyOf(children, children.length + 1);
        children[children.length - 1] = child;
        child.parent = this;
    }

    public int getChildCount() {
        return children.length;
    }

    /**
     * Returns any non-cis/trans descriptor unchanged, including null. A cis/trans descriptor is
     * returned only when at least one child holds the very same descriptor object, compared by
     * reference; otherwise the result is null.
     */
    public CIPStereoDescriptorIface getDescriptor() {
        if (checkCT())
            return descriptor;
        else
            return null;
    }

    private boolean checkCT()  {
        if (descriptor != null && descriptor.getType() == CIPStereoDescriptorIface.CIPType.CISTRANS){
            for (CIPObject child : children) {
                if (child.descriptor == descriptor) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }

    }

    public void setDescriptor(CIPStereoDescriptorIface descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String toString() {
        return "CIPObject[" + index + "," + weight + "," + isPhantom + "]";
    }

    public void setChiralSulfoxide(boolean chiralSulfoxide) {
        this.chiralSulfoxide = chiralSulfoxide;
    }

    public boolean isChiralSulfoxide() {
        return chiralSulfoxide;
    }

    public boolean isSymmtericRingObject() {
        return isSymmtericRingObject;
    }

    public void setSymmtericRingObject(boolean isSymmtericRingObject) {
        this.isSymmtericRingObject = isSymmtericRingObject;
    }

    /**
     * Computes the tetrahedral IUPAC descriptor once and caches it; setTHDescriptor can fill the
     * cache in advance. The cast throws ClassCastException unless the descriptor is a
     * TetrahedralStereoDescriptor.
     */
    public CIPStereoDescriptorIface calculateTHDescriptor(MoleculeGraph molecule, DigraphConstructor constructor) {
        if (thDescriptor == null) {
            thDescriptor = CIPStereoCalculator.calculateTetrahedral(molecule, (TetrahedralStereoDescriptor)descriptor, constructor);
        }
        return thDescriptor;
    }

    public void setTHDescriptor(TetrahedralStereoIUPACDescriptor thDescriptor) {
        this.thDescriptor = thDescriptor;
    }

    /**
     * Passes this node as the root for the auxiliary digraph.
     */
    public CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue getAuxTH(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) throws InterruptedException {
        if (auxTH == null) {
            auxTH = AuxiliaryStereoCalculator.getAuxiliaryTetrahedral(this, descriptor, rulesCollection, constructor);
        }
        return auxTH;
    }

    /**
     * Cached like the tetrahedral result; the descriptor must be a CisTransStereoDescriptor.
     */
    public CIPStereoDescriptorIface calculateCTDescriptor(MoleculeGraph molecule, DigraphConstructor constructor) {
        if (ctDescriptor == null) {
            ctDescriptor = CIPStereoCalculator.calculateCisTrans(molecule, (CisTransStereoDescriptor)descriptor, constructor);
        }
        return ctDescriptor;
    }

    /**
     * Cached like the tetrahedral result; the descriptor must be an AxialStereoDescriptor.
     */
    public CIPStereoDescriptorIface calculateAXDescriptor(MoleculeGraph molecule, DigraphConstructor constructor) {
        if (axDescriptor == null) {
            axDescriptor = CIPStereoCalculator.calculateAxial(molecule, (AxialStereoDescriptor)descriptor, constructor);
        }
        return axDescriptor;
    }

    public void setCTDescriptor(CisTransStereoIUPACDescriptor ctDescriptor) {
        this.ctDescriptor = ctDescriptor;
    }

    public CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue getAuxCT(CIPRules.CIPRulesCollection rulesCollection) {
        if (auxCT == null) {
            auxCT = AuxiliaryStereoCalculator.getAuxiliaryCisTrans(this, descriptor, rulesCollection);
        }
        return auxCT;
    }

    public CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue getAuxAX(CIPRules.CIPRulesCollection rulesCollection) {
        if (auxAX == null) {
            auxAX = AuxiliaryStereoCalculator.getAuxiliaryAxial(this, descriptor, rulesCollection);
        }
        return auxAX;
    }

    public void setHydrogenCount(int hydrogenCount) {
        this.hydrogenCount = hydrogenCount;
    }

    public int getHydrogenCount() {
        return hydrogenCount;
    }

    /**
     * Built lazily as one group holding all children, e.g. [4,0,0,0] for four children. It is
     * rebuilt only while null or empty, so all children should be added before the first call.
     */
    public int[] getCluster() {
        if (cluster == null || cluster.length == 0) {
            int childCount = getChildCount();
            cluster = new int[childCount];
            if (childCount > 0) {
                cluster[0] = childCount;
            }
        }
        return cluster;
    }

    /**
     * Copies into the existing array instead of replacing it, so getCluster must already have
     * allocated it and the new array may not be longer.
     */
    public void setCluster(int[] cluster) {
        System.arraycopy(cluster, 0, this.cluster, 0, cluster.length);
    }

    /**
     * True when every entry is 1, meaning each child forms its own group; any zero padding or
     * larger group gives false. The cluster must already exist.
     */
    public boolean isSorted() {
        for (int c : cluster) {
            if (c != 1) {
                return false;
            }
        }
        return true;
    }
}
