package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.Set;

/**
 * Paints the properties of an atom
 * 
 * Class AtomPropertyLabeller is used for painting the atom properties.
 * If atom has properties their values are separated with
 * semicolon. Non-visible property keys are not displayed.
 */
public class AtomPropertyLabeller extends AtomLabelProp {

    /**
     * The same character is used between values and after the last one.
     */
    private static final String PROPERTY_SEPARATOR = ";";

    public AtomPropertyLabeller() {
    }

    /**
     * returns true if the atom has properties
     */
    @Override
    public boolean isVisible(MolAtom atom) {
        // Visible whenever any property exists, even if every key turns out non-visible and
        // nothing gets appended.
        return (atom.propertyCount() > 0);
    }

    @Override
    public void setMol(MoleculeGraph mol) {
    }

    /**
     * Writes the values of the atom's visible properties to the StringBuilder.
     */
    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        // Properties with null values or non-visible keys are skipped. When nothing is appended,
        // the buffer is left unchanged.
        Set<String> keys = atom.propertyKeySet();

        if (!keys.isEmpty()) {
            boolean hasappendedsomthing = false;
                    
            for (String key : keys) {
                if (!NonVisiblePropertyKey.isNonVisiblePropertyKey(key)) {
                    Object value = atom.getProperty(key);
                    if(value != null){
                        hasappendedsomthing = true;
                        sb.append(value.toString());
                        
                        //Each value is followed by a separator.
                        sb.append(PROPERTY_SEPARATOR);
                    }
                }
            }

            //the last separator is replaced
            if(hasappendedsomthing){
                // Deleting the trailing separator and appending it again leaves the text as it
                // was, so the label always ends with ";".
                sb.deleteCharAt(sb.length() - 1);
                sb.append(PROPERTY_SEPARATOR);
            }
        }
    }
}
