/*
 * Maps one given sgroup to another sgroup as a preparation step.
 */
package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import beldetia.struc.Sgroup;

public interface SGroupPreparator {
	
	public Sgroup preparateSgroup(Sgroup sgroup);
}
