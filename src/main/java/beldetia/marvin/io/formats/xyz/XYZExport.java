/*
 * Writes a molecule as XYZ text. The output is an atom-count line, then a title line with the
 * molecule name, followed by a tab and the value when its "Energy" property parses as a number,
 * then one line per atom holding a right-aligned symbol and three fixed-width coordinates. convert
 * resets the inherited stringBuffer and then works on a 3D, sgroup-expanded copy from preconvert.
 * The private helpers appendEnergy and appendRight write into that same buffer, so they only
 * produce correct text when called inside convert after the reset.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.ResourceBundle;

public class XYZExport extends MolExportModule {
    

    protected void getOptionDescriptors(String fmtname, String optnames, 
                                        List l) {
        // The superclass gets the fixed option names "H -H" instead of optnames; the
        // format-specific descriptors come from this class's resource bundle.
        super.getOptionDescriptors(fmtname, "H -H", l);
        ResourceBundle rc = LocaleUtil.getResourceBundle(
                                            XYZExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, null, l);
    }

    
    public Object convert(Molecule m) {
		StringBuffer s = stringBuffer;
        s.setLength(0);

        m = preconvert(m);
	
        int na = m.getAtomCount();
        s.append(String.valueOf(na));
        s.append("\n");

        String name = m.getName();
        // A null name is appended by StringBuffer as the text "null".
        s.append(name);
        appendEnergy(m);
        s.append('\n');


        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            String e = a.getSymbol();
            // Pads the symbol to three characters: "C" gets two spaces and "Cl" gets one. A symbol
            // longer than three characters makes substring throw StringIndexOutOfBoundsException.
            s.append("   ".substring(e.length()));
            s.append(e);

            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();

            appendRight(x);
            appendRight(y);
            appendRight(z);
            s.append("\n");
        }
		
		return s.toString();
    }


    private void appendEnergy(Molecule m) {
        StringBuffer s = stringBuffer;

        Double d = null;
        try {
            // A missing property makes the Double constructor throw NullPointerException and a
            // non-numeric one throws NumberFormatException; both are caught, so no energy is
            // written.
            d = new Double(m.getProperty("Energy"));
        } catch (Exception e) {
            // NOP
        }
        if (d != null) {
            s.append('\t');
            s.append(d.toString());
        }
    }


    /**
     * When the superclass returns the same instance, it is cloned so that setDim and expandSgroups
     * do not change the caller's molecule.
     */
    protected Molecule preconvert(Molecule m) {
        Molecule m2 = m;
        m2 = super.preconvert(m);
        if (m2 == m) {
            m2 = m.cloneMolecule();
        }
        m2.setDim(3);
        m2.expandSgroups();
        return m2;
    }


    private void appendRight(double t) {
        double y = Math.abs(t);
        int iy = (int)y;
        
        // Rounds the fraction to five digits. For t = -1.234567: iy = 1 and b = (int)(23456.7 +
        // 0.5) = 23457, so r becomes "1.23457". The sign prefix then makes it 17 characters, and
        // the last 15 are kept: "       -1.23457".
        int b = (int)(100000*(y - iy) + 0.5);
        
        // A fraction such as 0.999999 rounds to b = 100000; iy is carried to 1 and the last five
        // digits of "00000100000" give "1.00000".
        if (b == 100000) ++iy;
        String sb = "00000".concat(String.valueOf(b)); // used as fraction

        int l = sb.length();

        String r = String.valueOf(iy).concat(".");
        r = r.concat(sb.substring(l-5, l));
        r = (t < 0 ? "         -" : "          ").concat(r);

        l = r.length();
        r = r.substring(l-15, l);
        stringBuffer.append(r);
    }
}
