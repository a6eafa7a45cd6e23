/*
 * Holds an atropisomer stereo descriptor: two stereo-active parts plus a typed CIP value, reported
 * as type ATROP and printed as "AT: part1,part2 value". Subclasses supply equality, and
 * getStereoActiveParts returns the backing array, so writes to it change the descriptor.
 */
package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

public abstract class AbstractAtropStereoDescriptor<T extends CIPValue> implements CIPStereoDescriptorIface {
	
	protected final StereoActivePart[] activeParts = new StereoActivePart[2];
	protected final T stereoValue;
	
	public AbstractAtropStereoDescriptor(T value, StereoActivePart activePart1, StereoActivePart activePart2) {
		activeParts[0] = activePart1;
		activeParts[1] = activePart2;
		stereoValue = value;
	}
	
	@Override
	public CIPType getType() {
		return CIPType.ATROP;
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
	public String toString() {
		return "AT: " + activeParts[0] + "," + activeParts[1] + " " + stereoValue;
	}

}
