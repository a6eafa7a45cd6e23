/*
 * Writes a molecule as Gaussian cube text: two comment lines, then the atom count with the grid
 * origin, then three lines each holding a grid size and an axis vector, then one line per atom,
 * then the grid values. The origin, axis vectors and atom coordinates are multiplied from
 * Angstroms into bohr and printed by appendRight in 12-character columns. All output goes into the
 * inherited stringBuffer, which convert clears first. The comments and grid come from the
 * VolumetricData stored under VDATA_PROPKEY, or from a default instance when the molecule has
 * none.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.formats.xyz.XYZExport;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class CubeExport extends XYZExport
{
    public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";
	
	// conversion from Angstroms to the default distance unit in Gaussian Cube files
	private static final double ANGSTROMS_TO_BOHR_FACTOR = 1.889726; // 1/0.529177

    // converts value before writing it to a Cube file
    private static double convertBeforeExport(double v)
    {
    	// Example: 2.0 Angstroms becomes 2.0 * 1.889726 = 3.779452.
    	return v * ANGSTROMS_TO_BOHR_FACTOR;
    }

    public Object convert(Molecule mol)
    {
        StringBuffer s = this.stringBuffer;

        // The buffer is shared across calls, so text left over from an earlier export has to be
        // dropped here.
        s.setLength(0);
        mol = preconvert(mol);
        VolumetricData vdata = (VolumetricData) mol.properties().get(VDATA_PROPKEY);

        if(vdata==null)
        	vdata = new VolumetricData();

        s.append(vdata.comment1); s.append("\n");
        s.append(vdata.comment2);  s.append("\n");

        int na = mol.getAtomCount();

        // A count below 10 gets one extra space, so it ends in the same column as a two-digit
        // count.
        if(na<10)
            s.append(" ");
        s.append("   "); s.append(String.valueOf(na));

        for(int i=0; i<3; i++)
            appendRight(convertBeforeExport(vdata.origo[i]));
        s.append("\n");

        for(int i=0; i<3; i++)
        {
            // Grid counts are read from size in reverse order, so axis line i carries size[2-i].
            s.append("   "); s.append( " " + vdata.size[2-i]);

            for(int j=0; j<3; j++)
            {
                appendRight(convertBeforeExport(vdata.axes[i][j]));
            }
            s.append("\n");
        }

        for(int i=0; i<na; i++)
        {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            if(atno < 100)
                s.append(" ");
            if(atno < 10 )
                s.append(" ");
            s.append("  "); s.append(atno);

            // The atomic number is written a second time, as a 12-character decimal: carbon gives
            // "    6.000000".
            appendRight(atno);
            double x = a.getX();
            double y = a.getY();
            double z = a.getZ();
            appendRight(convertBeforeExport(x));
            appendRight(convertBeforeExport(y));
            appendRight(convertBeforeExport(z));
            s.append("\n");
        }
	
		// export volumetric data
        s.append(vdata.convertGridToString().replace(",", "."));

        return s.toString();
    }


    private void appendRight(double t)
    {
        double y   = Math.abs(t);
        int    iy  = (int) y;
        // The fraction is rounded to six digits. When it rounds up to 1000000, the integer part is
        // bumped, and the last six digits of the padded string read 000000, so 0.9999996 prints as
        // 1.000000.
        int    b   = (int) (1E06 * (y - iy) + 0.5);
        if(b == 1000000) ++iy;

        // append leading zeros
        String sb = "000000".concat(String.valueOf(b));
        int    l  = sb.length();
        // string b no longer used
        String r  = String.valueOf(iy).concat(".");
        r = r.concat(sb.substring(l-6,l));
        // create and append prefix blanks and sign part
        r = (t < 0 ? "     -" : "      ").concat(r);
        l = r.length();
        // cut the extra characters off
        r = r.substring(l-12,l);
        stringBuffer.append(r);
    }
}
