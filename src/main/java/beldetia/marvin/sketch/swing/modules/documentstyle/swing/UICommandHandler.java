/*
 * Receives the style settings UI's commands: accept, save, restore default and cancel.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle.swing;

import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyle;

public interface UICommandHandler 
{	
	public void accept(DocumentStyle style, boolean eraseAtomSets);
	
	public void save(DocumentStyle style);

	public void restoreDefault();
	
	public void cancel();
	
}
