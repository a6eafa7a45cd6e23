package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.io.MolExporterIFace;
import beldetia.core.util.BondTable;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import com.beldetia.search.util.ShortestPath;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D implements StereoConstants
{
    /** The exporter used to export/save the structures for visual check. */
	static MolExporterIFace exporter;
	
	private int[][] ctab;
	private int[] fragID;
	private double[][] intang;
	
	
	/**
	 * Checks whether the molecule has NaN coordinates or atoms placed on top of each other.
	 * @param m the molecule to check
	 * @param f atom flags, atoms flagged with 0x2000 are only checked against unflagged atoms (may be null)
	 * @return true if a NaN coordinate or collapsed atoms were found
	 */
	private static boolean checkMolCollapsion(MoleculeGraph m, int[] f)
	{
		int atomCount = m.getAtomCount();
		for (int i=0;i<atomCount;i++)
		{
			MolAtom atom = m.getAtom(i);
			double x = atom.getX();
			double y = atom.getY();
			
			if (Double.isNaN(x) || Double.isNaN(y))
			{
				return true;
			}
			
			// Flagged atoms are not compared with each other; a pair is tested only if at least
			// one atom lacks 0x2000. A NaN in the outer atom is reported whatever its flag.
			boolean checkA1 = (f == null) || ((f[i] & 0x2000) == 0);
			
			for (int j=i+1;j<atomCount;j++)
			{
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();
				boolean checkA2 = (f == null) || ((f[j] & 0x2000) == 0);
				
				// Collapsed means closer than 0.0154 on both axes, a square test, not a circular
				// distance.
				if ((checkA1 || checkA2) && (Double.isNaN(x2) || Double.isNaN(y2) || 
						(Math.abs(x - x2) < 0.0154 && Math.abs(y - y2) < 0.0154)))
				{
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * scans the molecules and cure bad or non-existing coordinates
	 * @param m
	 */
	private static void correctStructure(MoleculeGraph m)
	{
		double DELTA = 0.15400000000000003;
		double smallx = 0d;
		double smally = 0d;
		int ac = m.getAtomCount();
		// The do-while reads atom 0 before testing the count, so the molecule must have at least
		// one atom.
		int i = 0;
		// restarts from the first atom whenever a coordinate was changed
		do
		{
	
			// Any change restarts the scan from atom 0, because a moved atom may now collide with
			// one already checked.
			boolean reset =  false;
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();

			if (Double.isNaN(x))
			{
				// NaN coordinates are replaced by a growing series: 0, 0.154, 0.308, ... on each
				// axis separately.
				a.setX(smallx);
				smallx += DELTA;
				reset = true;
			}
			if (Double.isNaN(y))
			{
				a.setY(smally);
				smally += DELTA;
				reset = true;
			}

			for (int j=i+1;j<ac && !reset;j++)
			{
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();

				if (Double.isNaN(x2))
				{
					a2.setX(smallx);
					x2 = a2.getX();
					smallx += DELTA;
					reset = true;
				}	
				if (Double.isNaN(y2))
				{
					a2.setY(smally);
					y2 = a2.getY();
					smally += DELTA;
					reset = true;
				}

				if (Math.abs(x - x2) < 0.0154 && 
						Math.abs(y - y2) < 0.0154)
				{
					// The second atom is moved by 0.0154 + DELTA = 0.1694 on both axes from the
					// first atom's position.
					a2.setX(x + 0.0154 + DELTA);
					a2.setY(y + 0.0154 + DELTA);
					reset = true;
				}
			}
			i++;
			if (reset)
			{
				i=0;
			}
		}
		while (i < ac);
	}

	/**
	 * indicates that the molecules in mols are placed at the same place by mistake (usually fragments)
	 * @param mols
	 * @return true if two molecules with the same atom count have nearly the same center
	 */
	private static boolean fragsAtTheSamePlace(MoleculeGraph[] mols)
	{
		int count = mols.length;
		for (int i=0;i<count;i++)
		{
			MoleculeGraph m1 = mols[i];
			DPoint3 c1 = m1.calcCenter();
			for (int j=i+1;j<count;j++)
			{
				MoleculeGraph m2 = mols[j];
				// Only fragments with the same atom count are compared; centers closer than 0.154
				// count as the same place.
				if (m1.getAtomCount() == m2.getAtomCount())
				{
					DPoint3 c2 = m2.calcCenter();
					if (c1.distance2D(c2) < 0.154)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * changes the order of bonds where there are adamantane type bonds which are vertical
	 * @param m
	 * @param atomFlags
	 */
	private static void bondCrossArrangement(MoleculeGraph m, int[] atomFlags)
	{
		BitSet adamantaneBondSet = null;
		BitSet verticalBondSet = null;
		int bc = m.getBondCount();
		for (int i=0;i<bc;i++)
		{
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			
			int idx1 = m.indexOf(a1);
			int idx2 = m.indexOf(a2);
			
			int flag1 = atomFlags[idx1];
			int flag2 = atomFlags[idx2];
			
			if (((flag1 & 0x200000) != 0) && ((flag2 & 0x200000) != 0))
			{
				if(adamantaneBondSet == null)
				{
					adamantaneBondSet = new BitSet(bc);
				}
				adamantaneBondSet.set(i);
				if (Math.abs(a1.getX() - a2.getX()) <= 0.001)
				{
					if (verticalBondSet == null)
					{
						// adamantaneBondSet is always created before this, so it is non-null
						// whenever this set is.
						verticalBondSet = new BitSet(bc); //lazy init
					}
					verticalBondSet.set(i);
				}
			}
		}
		if (verticalBondSet != null)
		{
			MolBond[] bonds = new MolBond[bc];
			for (int i=0;i<bc;i++)
			{
				bonds[i] = m.getBond(i);
			}
			// After the xor this set holds only the adamantane bonds that are not vertical, so
			// vertical and non-vertical indexes never overlap and each bond index is written at
			// most once below.
			adamantaneBondSet.xor(verticalBondSet);
			// Each vertical bond, lowest index first, swaps places with the highest remaining
			// non-vertical one, which moves vertical bonds later in the bond order. Example:
			// adamantane bonds 2,3,5,7 with 2 and 5 vertical; 2 swaps with 7, then for 5 the
			// highest left is 3, so the loop stops.
			for (int i=verticalBondSet.nextSetBit(0);i>=0;i=verticalBondSet.nextSetBit(i+1))
			{
				int to = adamantaneBondSet.length()-1;
				// An empty non-vertical set gives length() 0 and to == -1, which also ends the
				// loop.
				if (to <= i)
				{
					break;
				}
				adamantaneBondSet.clear(to);
				bonds[i] = m.getBond(to);
				bonds[to] = m.getBond(i);
			}
			m.sortBondsAccordingTo(bonds);
		}
	}

	/**
	 * returns a BitSet which contains the small ring bonds.
	 * A ring is considered as small IF it consists less atoms than 8,
	 * 8 is excluded.
	 * @param m
	 * @return
	 */
	private static BitSet getSmallringBondSet(Molecule m)
	{
		BitSet srs = new BitSet();
		BondTable btab = m.getBondTable();

		int[][] sssr = m.getSSSR();
		for (int i=0;i<sssr.length;i++)
		{
			int[] r = sssr[i];
			int l = r.length;
			if (l < 8)
			{
				for (int j=0;j<l;j++)
				{
					int h = r[j];
					// The modulo closes the ring by bonding the last ring atom back to the first.
					// Rings of size 7 are included, 8 is not.
					int n = r[(j+1)%l];
					int bidx = btab.getBondIndex(h, n);
					srs.set(bidx);
				}
			}
		}
		return srs;
	}

	/** 
	 * @param target the structure to which the query has been matched
	 * @param query the query structure
	 * @param map the index map
	 * @param smallRingBond
	 * @return false if a cis/trans configuration of the target differs from the query
	 */
	private static boolean cisTransInformationCheck(MoleculeGraph target, MoleculeGraph query, int[] map, BitSet smallRingBond)
	{
		int bc = query.getBondCount();
		for (int i=0;i<bc;i++)
		{
			MolBond qb = query.getBond(i);
			MolAtom queryAtom1 = qb.getAtom1();
			MolAtom queryAtom2 = qb.getAtom2();
			int queryIdx1 = query.indexOf(queryAtom1);
			int queryIdx2 = query.indexOf(queryAtom2);
			int targetIdx1 = map[queryIdx1];
			int targetIdx2 = map[queryIdx2];
			// A query bond with only one mapped end gets a new hydrogen-numbered atom appended to
			// the target and mapped, so the target and map are changed by this check. Bonds with
			// neither end mapped are left alone.
			if (targetIdx1 < 0 && targetIdx2 >= 0)
			{
				MolAtom newAtom = new MolAtom(1);
				MolBond newBond = new MolBond(newAtom, target.getAtom(targetIdx2), 1);
				target.add(newAtom);
				target.add(newBond);
				int atomCount = target.getAtomCount();
				map[queryIdx1] = atomCount - 1;
				targetIdx1 = atomCount - 1;
			}
			else if (targetIdx1 >= 0 && targetIdx2 < 0)
			{	
				MolAtom newAtom = new MolAtom(1);
				MolBond newBond = new MolBond(newAtom, target.getAtom(targetIdx1), 1);
				target.add(newAtom);
				target.add(newBond);
				int atomCount = target.getAtomCount();
				map[queryIdx2] = atomCount - 1;
				targetIdx2 = atomCount - 1;
			}
		}

		// The bond table is read only after the additions above so it covers the new bonds.
		BondTable tbtab = target.getBondTable();

		for (int i=0;i<bc;i++)
		{
			MolBond qb = query.getBond(i);
			MolAtom queryAtom1 = qb.getAtom1();
			MolAtom queryAtom2 = qb.getAtom2();
			int queryIdx1 = query.indexOf(queryAtom1);
			int queryIdx2 = query.indexOf(queryAtom2);
			int targetIdx1 = map[queryIdx1];
			int targetIdx2 = map[queryIdx2];
			if (targetIdx1 >= 0 && targetIdx2 >= 0)
			{
				int tbidx = tbtab.getBondIndex(targetIdx1, targetIdx2);

				if (target.canBeCT(targetIdx1, targetIdx2, false))
				{
					// smallRingBond is indexed by target bond index; bonds appended above are
					// never in it.
					if (!smallRingBond.get(tbidx))
					{
						MolAtom queryCtAtom1 = qb.getCTAtom1();
						MolAtom queryCtAtom4 = qb.getCTAtom4();
						if (queryCtAtom1 != null && queryCtAtom4 != null)
						{
							int querySt = qb.calcStereo2(queryCtAtom1, queryCtAtom4);

							int queryCtIdx1 = query.indexOf(queryCtAtom1);
							int queryCtIdx4 = query.indexOf(queryCtAtom4);
							int targetCtIdx1 = map[queryCtIdx1];
							int targetCtIdx4 = map[queryCtIdx4];

							MolBond targetBond = target.getBond(tbidx);
							MolAtom targetCtAtom1 = target.getAtom(targetCtIdx1);
							MolAtom targetCtAtom4 = target.getAtom(targetCtIdx4);
							int targetSt = targetBond.calcStereo2(targetCtAtom1, targetCtAtom4);
							if (targetSt != querySt)
							{
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Workaround for the SSSR calculation:
	 * hydrogens having more than one bond get a special atomic number (131).
	 * @param m
	 */
	private static void SSSWorkAround(Molecule m)
	{
		int ac = m.getAtomCount();
		for (int i=0;i<ac;i++)
		{
			MolAtom a = m.getAtom(i);
			// Only hydrogens with more than one bond are renumbered.
			if (a.getBondCount() > 1 && a.getAtno() == 1)
			{
				a.setAtno(131);
			}
		}
	}

	/**
	 * returns a clone of the molecule with all atoms marked as fixed (z = 2)
	 * @param m 
	 * @return
	 */
	private static MoleculeGraph getFixedClone(MoleculeGraph m)
	{
		MoleculeGraph clone = m.clone();
		for (MolAtom a:clone.getAtomArray())
		{
			a.setZ(2d);
		}
		return clone;
	}

	/**
	 * Do not use except debug.
	 * (Save the molecule to the file "save.mrv" in mrv format)
	 * @param origm
	 * @param name the value of the "Name" property of the saved molecule
	 */
	private static void saveMoleculeToFile(MoleculeGraph origm, String name)
	{
		saveMoleculeToFile(origm, name, -1);
	}

	/** Do not use except for debug. Except if you want to save a selected atom.
	 * (Save the molecule to the file "save.mrv" in mrv format)
	 * @param origm
	 * @param name the value of the "Name" property of the saved molecule
	 * @param idx index of the atom to select (ie fix)
	 */
	private static void saveMoleculeToFile(MoleculeGraph origm, String name, int idx)
	{
		boolean newFile = false;
		// If the exporter is already initialized its stream is left open for later writes; only a
		// file opened here is closed after this write.
		if (!exporter.isInitialized())
		{
			try
			{
				exporter.setFileAndOptions("save.mrv", "mrv");
				newFile = true;
			}
			catch (IOException e) {}
		}
		Molecule m = getFixedMolecule(origm, name, idx);

		try
		{
			exporter.write(m);
			if (newFile)
			{
				exporter.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the fixed part of the molecule in mrv format.
	 * @param origm
	 * @param name the value of the "Name" property of the exported molecule
	 * @param idx index of the atom to mark by a selection mark
	 * @return the mrv string
	 */
	private static String fixedMoleculeToString(MoleculeGraph origm, String name, int idx)
	{
		Molecule m = getFixedMolecule(origm, name, idx);
		
		return m.toFormat("mrv");
	}

	/**
	 * creates a molecule from origm for export, containing only the fixed atoms
	 * @param origm
	 * @param name the value of the "Name" property
	 * @param idx index of the atom to select (ie fix)
	 * @return
	 */
	private static Molecule getFixedMolecule(MoleculeGraph origm, String name, int idx)
	{
		Molecule m = (Molecule)origm.clone();
		for (int i=m.getAtomCount()-1;i>=0;i--)
		{
			MolAtom a = m.getAtom(i);
			// Atom maps are set before removal so the remaining atoms keep their original 1-based
			// index.
			a.setAtomMap(i+1);
		}
		if (idx >= 0)
		{
			// idx refers to the original atom order, because the selection is made before atoms
			// are removed.
			m.getAtom(idx).setSelected(true);
		}
		
		// Removing from the highest index down keeps the indexes of the atoms still to visit
		// unchanged.
		for (int i=m.getAtomCount()-1;i>=0;i--)
		{
			MolAtom a = m.getAtom(i);
			if (a.getZ() != 2.0)
			{
				m.removeAtom(a);
			}
		}
		setDimensionByReflection(2, m);
		setZ(m, 0d);
		
		m.setProperty("Name", name);
		return m;
	}

	private static void setDimensionByReflection(int d, Molecule m)
	{
		try
		{
			// The fields are looked up on the direct superclass of the runtime class; if not found
			// there, the exception is printed and the molecule is left as it was.
			Field field = m.getClass().getSuperclass().getDeclaredField("DIM_MASK");
			field.setAccessible(true);
			int DIM_MASK = field.getInt(m);

			field = m.getClass().getSuperclass().getDeclaredField("flags");
			field.setAccessible(true);
			int flags = field.getInt(m);

			flags = (flags & DIM_MASK) | (d & DIM_MASK);
			field.setInt(m, flags);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The molecule is saved to a file
	 * @param origm can be a coordinate array clad to a Molecule
	 * @param fixedOnly true means all free atom will be deleted (only the fixed part is saved)
	 * @param filename the name of the file + extension
	 */
	private static void saveMoleculeToFile(MoleculeGraph origm, boolean fixedOnly, String filename)
	{
		OutputStream out = null;
		int dot = filename.lastIndexOf(".");
		// The format is the text after the last dot; with no dot the whole file name is used.
		String format = filename.substring(dot+1);
		try {
			out = new FileOutputStream(filename);
		} catch (IOException e1) {}
		Molecule m = null;

		if (origm instanceof Molecule)
		{
			m = (Molecule)origm.clone();
			for (int i=m.getAtomCount()-1;i>=0;i--)
			{
				MolAtom a = m.getAtom(i);
				a.setAtomMap(i+1);
			}

			if (fixedOnly)
			{
				for (int i=m.getAtomCount()-1;i>=0;i--)
				{
					MolAtom a = m.getAtom(i);
					if (a.getZ() != 2.0)
					{
						m.removeAtom(a);
					}
				}
			}

			setZ(m, 0d);
			if (m.getDim() < 2)
			{
				Clean2D.setDimensionByReflection(2, m);
			}
			
			try {
				String data = exporter.exportToFormat(m, format);
				if (data != null)
				{
					out.write(data.getBytes("UTF-8"));
					System.err.println(" mol saved to " + filename);
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		else
		{
			//export the coordinates in the Molecule which is cladded
			int ac = origm.getAtomCount();
			double[] coords = new double[ac*2];
			for (int i=0;i<ac;i++)
			{
				MolAtom a = origm.getAtom(i);
				coords[i*2] = a.getX();
				coords[i*2+1] = a.getY();
			}
			// The coordinates are written out as a ring molecule; that call comes back here with a
			// Molecule.
			Clean2D.doubleArray_toMolecule(coords, filename);
		}
	}

	/**
	 * generates a bond ring from an array of 2D coordinates and saves it to a file
	 * @param c coordinate array (always 2D)
	 * @param name the name of the file which will be saved
	 */
	private static void doubleArray_toMolecule(double[] c, String name)
	{
		Molecule m = new Molecule();
		int l = c.length/2;
		for (int i=0;i<l;i++)
		{
			MolAtom a = new MolAtom(c[i*2], c[i*2+1]);
			m.add(a);
		}
		for (int i=0;i<l;i++)
		{
			MolAtom a1 = m.getAtom(i);
			// The modulo bonds the last point to the first. Example: 3 points give bonds 0-1, 1-2,
			// 2-0.
			MolAtom a2 = m.getAtom((i+1)%l);
			MolBond b = new MolBond(a1, a2);
			m.add(b);
		}
		Clean2D.saveMoleculeToFile(m, false, name);
	}

	private static String atomFlags2String(int[] atomFlags, int[] fragID)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<atomFlags.length;i++)
		{
			int f = atomFlags[i];
			// The low 16 bits of fragID hold the fragment id, the bits above it the stereo id
			// (arithmetic shift, so the sign is kept).
			int id = ((fragID != null) ? (fragID[i] & 0xFFFF) : 0);
			int sid = ((fragID != null) ? (fragID[i] >> 16) : 0);
			sb.append((i+1 + " id " + id + " stereoID " + sid + " " + atomFlags2String(f)) + "\n");
		}
		return sb.toString();
	}

	private static String atomFlags2String(int f)
	{
		return " " +
		((f & 0x1) != 0 ? "RINGATOM " : "") +
		((f & 0x80) != 0 ? "BRANCHSTART " : "") +
		((f & 0x2) != 0 ? "CHAINATOM " : "") +
		((f & 0x4) != 0 ? "TERMINALATOM " : "") +
		((f & 0x8) != 0 ? "STEREOATOM " : "") +
		((f & 0x400) != 0 ? "STEREO_FIXED " : "") +
		((f & 0x10) != 0 ? "LONEATOM " : "") +
		((f & 0x20) != 0 ? "SMALLFRAG " : "") +
		((f & 0x1000) != 0 ? "LONEDBSTEREO " : "") +
		((f & 0x200) != 0 ? "FIXED_AT_PARTIALCLEAN " : "") +
		((f & 0x800) != 0 ? "PARTIALLY_FIXED " : "") +
		((f & 0x40) != 0 ? "DEGENERATE " : "") +    			
		((f & 0x40000) != 0 ? "LONGESTCHAIN " : "");
	}

	/**
	 * true if the atom is at its final place (z == 2)
	 */
	private static final boolean isFixed(MolAtom a)
	{
		// The exact value 2.0 marks a fixed atom; getFixedClone sets it on every atom of the
		// clone.
		return a.getZ() == 2.0;
	}

	private static void printIntAng(int idx, MoleculeGraph m, double[][] intang)
	{
		int[][] ctab = m.getCtab();
		int[] an = ctab[idx];
		for (int i=0;i<an.length;i++)
		{
			for (int j=0;j<an.length;j++)
			{
				printIntAng(an[i], idx, an[j], m, intang);
			}
		}
	}

	private static void printIntAng(int i, int j, int k, MoleculeGraph m, double[][] intang)
	{
		BondTable btab = m.getBondTable();
		int b1 = btab.getBondIndex(i, j);
		int b2 = btab.getBondIndex(j, k);
		// Atom pairs that are not bonded are skipped.
		if (b1 >=0 && b2 >= 0)
		{
			System.err.println((i+1) + "-" + (j+1) + "-" + (k+1) + " " + intang[b1][b2]);
		}
	}

	private static void printIntAng(int c, int p, MoleculeGraph m, double[][] intang)
	{
		int[][] ctab = m.getCtab();
		BondTable btab = m.getBondTable();
		int[] an = ctab[c];
		int b1 = btab.getBondIndex(c, p);
		for (int i=0;i<an.length;i++)
		{
			if (an[i] != p)
			{
				int b2 = btab.getBondIndex(c, an[i]);
				System.err.println((p+1) + "-" + (c+1) + "-" + (an[i]+1) + " " + intang[b1][b2]);
			}
		}
	}

	private static void printIntAng(MoleculeGraph m, double[][] intang)
	{
		int[][] ctab = m.getCtab();
		BondTable btab = m.getBondTable();
		for (int i=0;i<ctab.length;i++)
		{
			int[] an = ctab[i];
			// The first neighbor is the reference bond, so every atom must have at least one
			// neighbor.
			int b1 = btab.getBondIndex(i, an[0]);
			for (int j=1;j<an.length;j++)
			{
				int b2 = btab.getBondIndex(i, an[j]);
				System.err.println((an[0]+1) + "-" + (i+1) + "-" + (an[j]+1) + " " + intang[b1][b2]);
			}
		}
	}

	private static void printBitSetVector(Vector<BitSet> v)
	{
		for (int i=0;i<v.size();i++)
		{
			BitSet s = v.get(i);
			System.err.println(i + "th " + s);
		}
	}

	private static void print(int[][] x)
	{
		for (int i=0;i<x.length;i++)
		{
			print(x[i]);
		}
	}

	private static void print(int[] x)
	{
		for (int i=0;i<x.length;i++)
		{
			System.err.print(x[i] + " ");
		}
		System.err.println();
	}

	private static void print(boolean[] x)
	{
		for (int i=0;i<x.length;i++)
		{
			if (x[i])
			{
				System.err.print(i + " ");
			}
		}
		System.err.println();
	}

	private static void print(MolAtom[] a, MoleculeGraph m)
	{
		for (int i=0;i<a.length;i++)
		{
			System.err.print(m.indexOf(a[i]) + " ");
		}
		System.err.println();
	}

	private static void printZ(MoleculeGraph m)
	{
		for (int i=0;i<m.getAtomCount();i++)
		{
			MolAtom a = m.getAtom(i);
			System.err.println(i + " " + a.getZ());
		}
	}

	private static void print(double[] x)
	{
		for (int i=0;i<x.length;i++)
		{
			System.err.print(x[i] + " ");
		}
		System.err.println();
	}
	private static void print(double[][] x)
	{
		for (int i=0;i<x.length;i++)
		{
			for (int j=0;j<x[i].length;j++)
			{
				System.err.print(x[i][j] + " ");
			}
			System.err.println();
		}
	}

	private static void printBond(int idx, MoleculeGraph m)
	{
		MolBond b = m.getBond(idx);
		System.err.println(m.indexOf(b.getAtom1())+1 + "-" + (m.indexOf(b.getAtom2())+1));
	}

	private static void printDoubleCol(double[] x, int n)
	{
		// n <= 0 prints every coordinate pair.
		int l = (n <= 0)? x.length/2 : n;
		for (int i=0;i<l;i++)
		{
			System.err.println(x[i*2] + " " + x[i*2+1]);
		}
		System.err.println();
	}

	private static void printset(long x)
	{
		for (int i=0;i<64;i++)
		{
			long bit = 1l << i;
			if ((bit & x) == bit)
			{
				System.err.print(i + " ");
			}
		}
		System.err.println();
	}

	private static void printFixedIdxes(MoleculeGraph m)
	{
		System.err.println("Fixed indexes ");
		for (int i=m.getAtomCount()-1;i>=0;i--)
		{
			MolAtom a = m.getAtom(i);
			if (isFixed(a))
			{
				System.err.print(i + 1 + " ");
			}
		}
		System.err.println();
	}
	private static String toString(Object[] v)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<v.length;i++)
		{
			s.append(" " + v[i]);
		}
		return s.toString();
	}
	private static String toString(IntVector v)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<v.size();i++)
		{
			// Indexes are shown 1-based.
			s.append(" " + (v.get(i) + 1));
		}
		return s.toString();
	}

	private static void distanceMatrix(int[][] ctab, int[][] d, int[][] pred)
	{
		ShortestPath sp = new ShortestPath(ctab);
		int[][] distMatrix = sp.getDistanceMatrix();
		int[][] predMatrix = sp.getPredecessorMatrix();
		for (int i=0;i<distMatrix.length;i++)
		{
			// The row arrays are assigned, not copied; d and pred need at least as many rows as
			// there are atoms.
			d[i] = distMatrix[i];
			pred[i] = predMatrix[i];
		}
	}

	private static int getPath(int a, int b, int[] nodes, int[][] pred)
	{
		int len = 0;
		// Walks predecessors from b back to a, so nodes are filled from b to a. Example: path
		// a-x-b gives nodes b, x, a and length 3; a == b gives just a and length 1.
		while (pred[a][b] != -1 && a != b)
		{
			nodes[len++] = b;
			b = pred[a][b];
		}
		nodes[len++] = a;
		return len;
	}
	public static void printMol(MoleculeGraph m)
	{
		System.err.println(m);
		System.err.println("Dim " + m.getDim());
		System.err.println("Atoms :" + m.getAtomCount());
		System.err.println("Bonds :" + m.getBondCount());
		
		for (int i=0;i<m.getAtomCount();i++)
		{
			MolAtom a = m.getAtom(i);
			System.err.println(i +" atom " +  a.toString() + " " + a.getLocation());
		}
		for (int i=0;i<m.getBondCount();i++)
		{
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			System.err.println("bond " + i + ": " + m.indexOf(a1) + " " + m.indexOf(a2));
		}
	}
	
    /**
     * Calculates reasonable bond lengths at a dimension level of 2.
     * 
     * @param shortenHbonds - X-H bond lengths in case one of the atoms is H.
     * @return the desired bond length to use in this molecule graph (2D)
     */
    private static double getDesiredBondLength(MolBond b, boolean shortenHbonds) {
        return getDesiredBondLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType(), shortenHbonds);
    }
    
    /**
     * see {@link MolBond#desiredLength(int, int, int, int)}
     */
    private static double getDesiredBondLength(int atno1, int atno2, int type, boolean shortenHBonds) {
        // shortened X-H bond length (dim 2 is default parameter)
        if (shortenHBonds && (atno1 == 1 || atno2 == 1)) {
            return 1.0;
        }

        return MolBond.desiredLength(atno1, atno2, type, 2);
    }
    

}
