/*
 * Subclasses MTextDocument and adds nothing except a fixed serialVersionUID for serialization.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.struc.graphics.MTextDocument;

public class InnerMTextDocument extends MTextDocument {
    private static final long serialVersionUID = -4587089450332117680L;
}
