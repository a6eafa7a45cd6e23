/*
 * Axial descriptor carrying an AxialStereoIUPACValue. equals pairs the two parts by lower
 * stereo-active atom index and also requires the same value and central index. equalsTo pairs this
 * side's parts by mapped atom index and the other side's by raw index, then needs the identical
 * value and element-wise equal mapped ligand arrays.
 */
package beldetia.struc;

import java.util.Arrays;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue;

public class AxialStereoIUPACDescriptor extends AbstractAxialStereoDescriptor<AxialStereoIUPACValue> {

	public AxialStereoIUPACDescriptor(AxialStereoIUPACValue value, int centralAtomIndex, StereoActivePart activePart1, StereoActivePart activePart2) {
		super(value, centralAtomIndex, activePart1, activePart2);
	}

	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof AxialStereoIUPACDescriptor) {
			AxialStereoIUPACDescriptor other = (AxialStereoIUPACDescriptor)o;
			int min = (activeParts[0].getStereoActiveAtom() < activeParts[1].getStereoActiveAtom()) ? 0 : 1;
			int max = (min == 0) ? 1 : 0;
			int oMin = (other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom()) ? 0 : 1;
			int oMax = (oMin == 0) ? 1 : 0;
			
			return stereoValue == other.stereoValue 
					&& centralAtomIndex == other.centralAtomIndex
					&& activeParts[min].equals(other.activeParts[oMin])
					&& activeParts[max].equals(other.activeParts[oMax]);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Part hashes are summed so swapped parts hash alike, and adding the central index matches
		// its use in equals.
		int result = 659;
		
		switch(stereoValue) {
			case P: result *= 2; break;
			case UNKNOWN: result *= 3; break; 
			case m: result *= 4; break;
			case p: result *= 5; break;
			default: break;
		}
		
		for (StereoActivePart sap : activeParts) {
			result += sap.hashCode();
		}
		
		result += centralAtomIndex;
		
		return result;
	}

	@Override
	public boolean equalsTo(Object o, int[] map) {
		if(o != null && o instanceof AxialStereoIUPACDescriptor) {
			AxialStereoIUPACDescriptor other = (AxialStereoIUPACDescriptor)o;
			// The central atom index takes no part in this comparison, and ligand order within
			// each part must match after mapping.
			int min = (map[activeParts[0].getStereoActiveAtom()] < map[activeParts[1].getStereoActiveAtom()]) ? 0 : 1;
			int max = (min == 0) ? 1 : 0;
			int oMin = (other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom()) ? 0 : 1;
			int oMax = (oMin == 0) ? 1 : 0;
			
			return stereoValue == other.stereoValue 
					&& Arrays.equals(getMapped(activeParts[min].getLigands(), map), other.activeParts[oMin].getLigands())
					&& Arrays.equals(getMapped(activeParts[max].getLigands(), map), other.activeParts[oMax].getLigands());
		}
		return false;
	}
	
	
	/**
	 * Returns a new array with map applied to each ligand index; each ligand must be a valid index
	 * into map.
	 */
	private int [] getMapped(int [] array, int [] map) {
		int [] ret = new int[array.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = map[array[i]];
		}
		return ret;
	}
}
