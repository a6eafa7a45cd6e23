/*
 * Base for tetrahedral descriptors, holding one stereo-active part, a typed CIP value and an
 * explicit hydrogen index, reported as TETRAHEDRAL. Its package-private constructor limits
 * subclasses to this package, and each subclass must implement equalsTo.
 */
package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

public abstract class AbstractTetrahedralStereoDescriptor<T extends CIPValue> implements CIPStereoDescriptorIface {
		
	protected final StereoActivePart[] activeParts = new StereoActivePart[1];
	protected final T stereoValue;
	protected final int explicitHindex;
	
	AbstractTetrahedralStereoDescriptor(T value, StereoActivePart activePart, int explicitHindex) {
		activeParts[0] = activePart;
		stereoValue = value;
		this.explicitHindex = explicitHindex;
	}

	@Override
	public CIPType getType() {
		return CIPType.TETRAHEDRAL;
	}
	
	@Override
	public StereoActivePart[] getStereoActiveParts() {
		return activeParts;
	}

	@Override
	public T getStereoValue() {
		return stereoValue;
	}
		
	@Override
	public abstract boolean equalsTo(Object arg0, int[] map);

	public int getExplicitHydrogenIndex() {
		return explicitHindex;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TH: ");
		sb.append(activeParts[0]);
		// A negative index means none and is left out: index 4 prints "TH: P,4 value", while index
		// -1 prints "TH: P value".
		if (explicitHindex >= 0) {
			sb.append(",");
			sb.append(explicitHindex);
		}
		sb.append(" ");
		sb.append(stereoValue);
		return sb.toString();
	}
}
