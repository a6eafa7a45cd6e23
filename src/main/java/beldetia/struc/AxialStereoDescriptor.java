/*
 * Axial descriptor carrying an AxialStereoValue and a central atom index. equals needs the same
 * value, the same central index and matching parts, pairing the parts by lower stereo-active atom
 * index. equalsTo works across numberings through an index map, then settles the value with a
 * ligand-order parity test.
 */
package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public class AxialStereoDescriptor extends AbstractAxialStereoDescriptor<AxialStereoValue> {

	public AxialStereoDescriptor(AxialStereoValue value, int centralAtomIndex, StereoActivePart activePart1, StereoActivePart activePart2) {
		super(value, centralAtomIndex, activePart1, activePart2);
	}
	
	@Override
	public int hashCode() {
		int result = 101;
		
		switch(stereoValue) {
			case EVEN: result *= 2; break;
			case UNKNOWN: result *= 3; break; 
			case WIGGLY: result *= 4; break;
			default: break;
		}
		
		for (StereoActivePart sap : activeParts) {
			result += sap.hashCode();
		}
		
		// Adding the central index keeps hashCode consistent with equals, which also compares that
		// index.
		result += centralAtomIndex;
		
		return result;
	}

	@Override
	public boolean equals(Object arg0) {
		if(arg0 != null && arg0 instanceof AxialStereoDescriptor) {
			AxialStereoDescriptor other = (AxialStereoDescriptor)arg0;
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
	public boolean equalsTo(Object arg0, int [] map) {
		if(arg0 != null && arg0 instanceof AxialStereoDescriptor) {
			AxialStereoDescriptor other = (AxialStereoDescriptor)arg0;
			
			// The central atom must map exactly onto the other descriptor's central atom before
			// any part is checked.
			if (map[centralAtomIndex] != other.centralAtomIndex)
				return false;
			
			if ((getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[1], map))
					||
					(getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[1], map))) {
					//UNKNOWN === UNKNOWN
					//WIGGLY === WIGGLY
					if(stereoValue == AxialStereoValue.UNKNOWN 
							|| other.stereoValue == AxialStereoValue.UNKNOWN
							|| stereoValue == AxialStereoValue.WIGGLY
							|| other.stereoValue == AxialStereoValue.WIGGLY) {
						return (stereoValue == other.stereoValue);
					}
					int [] l1 = this.getStereoActiveParts()[0].getLigands();
					int [] l2 = this.getStereoActiveParts()[1].getLigands();
					int same = 0;
					// Only parts with exactly two ligands feed the parity count and other lengths
					// add nothing; if neither part has two ligands, only the raw values are
					// compared.
					if (l1.length < 2 && l2.length < 2) 
						return (getStereoValue() == other.getStereoValue());
					if (l1.length == 2) {
						int h1 = l1[0] > l1[1] ? l1[0] : l1[1];
						int l3 = l1[0] > l1[1] ? l1[1] : l1[0];
						// A swap is counted when the map reverses the order of the two ligands.
						// For example, l1 {7,2} with map[7]=1 and map[2]=9 counts 1, and a
						// one-ligand second part adds 0, so the odd total needs different values.
						if (map[h1] < map[l3]) 
							same++;
					}
					if (l2.length == 2) {
						int h2 = l2[0] > l2[1] ? l2[0] : l2[1];
						int l4 = l2[0] > l2[1] ? l2[1] : l2[0];
						if (map[h2] < map[l4]) 
							same++;
					}
					if (same % 2 == 0) {
						if (getStereoValue() == other.getStereoValue()) {
							return true;
						}
					}
					else {
						if (getStereoValue() != other.getStereoValue()) {
							return true;
						}
					}
				}			
		}
			
		return false;
	}
}
