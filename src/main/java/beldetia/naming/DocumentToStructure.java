/*
 * Deprecated public alias that inherits everything from the document package's DocumentToStructure
 * and adds no members.
 */
package beldetia.naming;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

@PublicAPI
@Deprecated
@SubjectToRemoval(date = RemovalDate.JUL_01_2021)
public class DocumentToStructure extends beldetia.naming.document.DocumentToStructure {

}
