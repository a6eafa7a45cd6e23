/*
 * Turns a molecule into POV-Ray scene text. The text has a fixed camera, two light sources and a
 * blob with one sphere per atom. Sphere positions are taken relative to the molecule's center.
 * Radii come from a per-element size table scaled by the bond length, and colours come from
 * ColorCollection. Every number is written through appendRight into the inherited stringBuffer.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.List;
import java.util.StringTokenizer;

public class PovExport extends MolExportModule {
    /**
     * Index 0 is unused; the 36 tokens below fill indexes 1 to 36.
     */
    private static final double[] atsizes = new double[37];

    static {
        // Atom sizes indexed by atomic number, starting from 1
        String sl = "0.03 0.1 0.152 0.112 0.088 0.077 0.070 0.066 0.064 " + "0.1 0.186 0.160 0.143 0.117 0.110 0.104 0.099 0.1 "
                        + "0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 "
                        + "0.1 0.128 0.133 0.122 0.122 0.121 0.117 0.114 0.1 ";
        StringTokenizer st = new StringTokenizer(sl);
        int atno = 1;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            atsizes[atno] = Double.valueOf(s).doubleValue();
            atno++;
        }
    }

    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        // The optnames argument is ignored; only the H and -H options are offered.
        super.getOptionDescriptors(fmtname, "H -H", l);
    }

    public Object convert(Molecule mol) {
        double bl = mol.bondlength();
        // The shared buffer is cleared at each call. appendRight writes into the same buffer, so
        // text and numbers must be appended in this order.
        StringBuffer s = stringBuffer;
        s.setLength(0);

        s.append("camera { location <0,0,10> look_at <0,0,0> angle 90 }\n");
        s.append("light_source { <500,500,2000> rgb <1,1,1> }\n");
        s.append("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");

        s.append("blob {\n");
        s.append("\tthreshold 0.4\n");

        int na = mol.getAtomCount();
        DPoint3 center = mol.calcCenter();
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            s.append("\tsphere { <");
            appendRight(a.getX() - center.x);
            s.append(",");
            appendRight(a.getY() - center.y);
            s.append(",");
            appendRight(a.getZ() - center.z);
            s.append(">, ");
            double atsize = 1.0;
            // Elements with atomic number 37 or above keep the default size of 1.0.
            if (atno < atsizes.length) {
                atsize = atsizes[atno];
            }
            // Example: a table size of 0.077 with a bond length of 1.54 gives 0.077 * 12.5 * 1.54
            // = 1.48225, written as 1.4823.
            atsize *= 12.5 * bl;
            appendRight(atsize);
            Color color = ColorCollection.getColor(atno, true);
            s.append(", 1 pigment { rgb <");
            // Colour components are mapped from 0 to 255 onto 0 to 1.
            appendRight(color.getRed() / 255.0);
            s.append(",");
            appendRight(color.getGreen() / 255.0);
            s.append(",");
            appendRight(color.getBlue() / 255.0);
            s.append("> } }\n");
        }

        s.append("\tfinish { phong 1 }\n");
        s.append("}\n");
        return s.toString();
    }

    /**
     * Appends t with a fixed four decimal places, putting any minus sign in front of the absolute
     * value.
     */
    private void appendRight(double t) {
        double y = Math.abs(t);
        int iy = (int) y;
        int b = (int) (10000.0 * (y - Math.floor(y)) + 0.5);
        // Rounding can carry into the integer part. For example, -2.99996 gives b 10000, so iy
        // becomes 3 and the text is "-3.0000".
        if (b == 10000) {
            iy++;
        }
        String sb = String.valueOf(b);
        sb = "0000".concat(sb);
        // Keeps the last four digits, zero-padding small values (500 becomes "0500") and turning a
        // carried 10000 into "0000".
        sb = sb.substring(sb.length() - 4);
        if (t < 0) {
            stringBuffer.append("-");
        }
        stringBuffer.append(iy);
        stringBuffer.append(".");
        stringBuffer.append(sb);
    }
}
