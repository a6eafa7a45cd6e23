/*
 * Base for cis/trans stereo descriptors holding two stereo-active parts and a typed CIP value; it
 * reports type CISTRANS, prints as "CT: part1,part2 value" and defines no equality of its own.
 */
package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

public abstract class AbstractCisTransStereoDescriptor<T extends CIPValue> implements CIPStereoDescriptorIface {
	
	protected final StereoActivePart[] activeParts = new StereoActivePart[2];
	protected final T stereoValue;

	public AbstractCisTransStereoDescriptor(T value, StereoActivePart activePart1, StereoActivePart activePart2) {
		activeParts[0] = activePart1;
		activeParts[1] = activePart2;
		stereoValue = value;
	}

	@Override
	public StereoActivePart[] getStereoActiveParts() {
		// Returns the backing array itself rather than a copy.
		return activeParts;
	}

	@Override
	public T getStereoValue() {
		return stereoValue;
	}

	@Override
	public CIPType getType() {
		return CIPType.CISTRANS;
	}

	@Override
	public String toString() {
		return "CT: " + activeParts[0] + "," + activeParts[1] + " " + stereoValue;
	}
}
