/*
 * Atropisomer descriptor whose value is an AtropStereoValue. equals accepts the two active parts
 * in either order as long as the value is identical. equalsTo compares against a descriptor in
 * another numbering: it matches parts through the index map, then decides whether the values agree
 * once the map's effect on ligand order is counted. hashCode adds the part hashes, so swapped
 * parts hash alike, which is consistent with equals.
 */
package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public class AtropStereoDescriptor extends AbstractAtropStereoDescriptor<AtropStereoValue> {

	public AtropStereoDescriptor(AtropStereoValue value, StereoActivePart activePart1, StereoActivePart activePart2) {
		super(value, activePart1, activePart2);
	}

	@Override
	public boolean equals(Object arg0) {
		if(arg0 != null && arg0 instanceof AtropStereoDescriptor) {
			AtropStereoDescriptor other = (AtropStereoDescriptor)arg0;
			return (getStereoValue() == other.getStereoValue() && 
					((getStereoActiveParts()[0].equals(other.getStereoActiveParts()[0]) && getStereoActiveParts()[1].equals(other.getStereoActiveParts()[1]))
							  ||
					(getStereoActiveParts()[1].equals(other.getStereoActiveParts()[0]) && getStereoActiveParts()[0].equals(other.getStereoActiveParts()[1]))));
		}
		return false;
	}
	
	@Override
	public boolean equalsTo(Object arg0, int [] map) {
		if(arg0 != null && arg0 instanceof AtropStereoDescriptor) {
			AtropStereoDescriptor other = (AtropStereoDescriptor)arg0;
			if ((getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[1], map))
					||
					(getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[1], map)))
				{
					//UNKNOWN === UNKNOWN
					//WIGGLY === WIGGLY
					if(getStereoValue() == AtropStereoValue.UNKNOWN 
							&& other.getStereoValue() == AtropStereoValue.UNKNOWN
							|| getStereoValue() == AtropStereoValue.WIGGLY
							&& other.getStereoValue() == AtropStereoValue.WIGGLY) {
						return true;
					}
					// The first two ligands of each part are sorted by index into high and low,
					// and a part counts toward same when the map puts them in the opposite order.
					// For example, ligands {3,5} with map[5]=2 and map[3]=4 count 1; if the other
					// part keeps its order, same is 1, which is odd, so EVEN here matches ODD
					// there.
					int [] l1 = this.getStereoActiveParts()[0].getLigands();
					int h1 = l1[0] > l1[1] ? l1[0] : l1[1];
					int l2 = l1[0] > l1[1] ? l1[1] : l1[0];
					int [] l3 = this.getStereoActiveParts()[1].getLigands();
					int h3 = l3[0] > l3[1] ? l3[0] : l3[1];
					int l4 = l3[0] > l3[1] ? l3[1] : l3[0];
					int same = 0;
					if (map[h1] < map[l2]) 
						same++;
					if (map[h3] < map[l4]) 
						same++;
					if (same % 2 == 0) {
						if (getStereoValue() == AtropStereoValue.EVEN 
								&& other.getStereoValue() == AtropStereoValue.EVEN
								|| getStereoValue() == AtropStereoValue.ODD
								&& other.getStereoValue() == AtropStereoValue.ODD) {
							return true;
						}
					}
					else {
						if (getStereoValue() == AtropStereoValue.EVEN
								&& other.getStereoValue() == AtropStereoValue.ODD
								|| getStereoValue() == AtropStereoValue.ODD
								&& other.getStereoValue() == AtropStereoValue.EVEN) {
							return true;
						}
					}
				}			
			
		}
		return false;
	}
	@Override
	public int hashCode() {
		int result = 107;
		
		switch(stereoValue) {
			case EVEN: result *= 2; break;
			case UNKNOWN: result *= 3; break; 
			case WIGGLY: result *= 4; break;
			default: break;
		}
		
		for (StereoActivePart sap : activeParts) {
			result += sap.hashCode();
		}
		return result;
	}
}
