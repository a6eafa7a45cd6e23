/*
 * Atropisomer descriptor carrying an AtropStereoIUPACValue. Both equality checks first order each
 * side's two parts by stereo-active atom index and compare lower with lower, so the part order
 * given to the constructor does not matter. equalsTo ranks this side's parts by mapped index and
 * requires the identical value, with no parity correction.
 */
package beldetia.struc;

import java.util.Arrays;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue;

public class AtropStereoIUPACDescriptor extends AbstractAtropStereoDescriptor<AtropStereoIUPACValue> {

	public AtropStereoIUPACDescriptor(AtropStereoIUPACValue value, StereoActivePart activePart1, StereoActivePart activePart2) {
		super(value, activePart1, activePart2);
	}

	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof AtropStereoIUPACDescriptor) {
			AtropStereoIUPACDescriptor other = (AtropStereoIUPACDescriptor)o;
			// When both atoms share an index, min becomes 1 and max becomes 0.
			int min = (activeParts[0].getStereoActiveAtom() < activeParts[1].getStereoActiveAtom()) ? 0 : 1;
			int max = (min == 0) ? 1 : 0;
			int oMin = (other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom()) ? 0 : 1;
			int oMax = (oMin == 0) ? 1 : 0;
			
			return stereoValue == other.stereoValue 
					&& activeParts[min].equals(other.activeParts[oMin])
					&& activeParts[max].equals(other.activeParts[oMax]);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Part hashes are summed so swapped parts hash alike; values other than those listed keep
		// the base of 733.
		int result = 733;
		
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
		return result;
	}

	@Override
	public boolean equalsTo(Object o, int[] map) {
		if(o != null && o instanceof AtropStereoIUPACDescriptor) {
			AtropStereoIUPACDescriptor other = (AtropStereoIUPACDescriptor)o;
			// The other side is ranked by raw indices, since the map is applied only to this side.
			int min = (map[activeParts[0].getStereoActiveAtom()] < map[activeParts[1].getStereoActiveAtom()]) ? 0 : 1;
			int max = (min == 0) ? 1 : 0;
			int oMin = (other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom()) ? 0 : 1;
			int oMax = (oMin == 0) ? 1 : 0;
			
			// Ligand arrays are compared element by element after mapping this descriptor's
			// indices, so ligand order within a part matters.
			return stereoValue == other.stereoValue 
					&& Arrays.equals(getMapped(activeParts[min].getLigands(), map), other.activeParts[oMin].getLigands())
					&& Arrays.equals(getMapped(activeParts[max].getLigands(), map), other.activeParts[oMax].getLigands());
		}
		return false;
	}
	
	
	/**
	 * Builds a new array holding map[i] for each index; every entry must be a valid index into
	 * map.
	 */
	private int [] getMapped(int [] array, int [] map) {
		int [] ret = new int[array.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = map[array[i]];
		}
		return ret;
	}
	
}
