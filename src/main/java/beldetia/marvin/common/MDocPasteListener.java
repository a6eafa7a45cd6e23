/*
 * Callback interface receiving pasted documents and a page index.
 */
package beldetia.marvin.common;

import beldetia.struc.MDocument;

public interface MDocPasteListener {

    public void mdocsPasted(MDocument[] pasted, int pageIndex);
}
