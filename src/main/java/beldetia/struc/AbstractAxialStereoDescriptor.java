/*
 * Base for axial stereo descriptors, holding two stereo-active parts, a typed CIP value and the
 * index of the central atom, reported as type AXIAL. The central atom reference starts null and is
 * filled only when setCentralAtomRef is called with a mapper, so getCentralAtomRef returns null
 * until that call.
 */
package beldetia.struc;

import beldetia.calculations.cip.CloneStateMapper;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

public abstract class AbstractAxialStereoDescriptor<T extends CIPValue> implements CIPStereoDescriptorIface {

	protected final StereoActivePart[] activeParts = new StereoActivePart[2];
	protected final T stereoValue;
	protected final int centralAtomIndex;
	private MolAtom centralAtomRef;

	public AbstractAxialStereoDescriptor(T value, int centralAtomIndex, StereoActivePart activePart1, StereoActivePart activePart2) {
		this.activeParts[0] = activePart1;
		this.activeParts[1] = activePart2;
		this.stereoValue = value;
		this.centralAtomIndex = centralAtomIndex;
	}

	@Override
	public CIPType getType() {
		return CIPType.AXIAL;
	}

	@Override
	public StereoActivePart[] getStereoActiveParts() {
		return activeParts;
	}
	
	@Override
	public T getStereoValue() {
		return stereoValue;
	}

	/**
	 * index of atom with the stereo descriptor.
	 */
	public int getCentralAtomIndex() {
		return centralAtomIndex;
	}

	/**
	 * Set the reference atom for the central atom, looked up through the given mapper.
	 */
	public void setCentralAtomRef(CloneStateMapper mapper) {
		// Stores whatever atom the mapper gives for centralAtomIndex; the index itself stays
		// unchanged, so equality checks keep using the index.
		this.centralAtomRef = mapper.getOriginal(centralAtomIndex);
	}
	
	public MolAtom getCentralAtomRef() {
		return centralAtomRef;
	}
	
	@Override
	public String toString() {
		return "AX: " + activeParts[0] + "," + activeParts[1] + " " + stereoValue;
	}
}
