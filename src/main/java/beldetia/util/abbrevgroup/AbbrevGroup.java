package beldetia.util.abbrevgroup;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a group that consists of an abbreviation and the corresponding Molecule object.
 * The String representation is read by MolImporter in "abbrevgroup" format.
 */
public class AbbrevGroup
{
	/**
	 * The line must contain "leftName=" or "leftname="; the value runs up to the next tab, line
	 * break or end of input.
	 */
	private static final Pattern LEFT_NAME_PATTERN = Pattern.compile(".*(?<=left[nN]ame=)([^\t]*)(?=(?:\t|\n|\r|$)).*");
	private static final Pattern RIGHT_NAME_PATTERN = Pattern.compile(".*(?<=right[nN]ame=)([^\t]*)(?=(?:\t|\n|\r|$)).*");

	private String priorName;
	private String otherName;
	private String original;
	private SoftReference<Molecule> molRef;
	private int dimension;
	private Molecule hardReferencedMolecule = null;

	public AbbrevGroup(String line, int dim)
	{
		original = line;
		molRef = null;
		dimension = dim;
		// The abbreviation is the text before the first tab; a line with no tab uses the whole
		// line.
		priorName = original.split("\t")[0];


		Matcher m = LEFT_NAME_PATTERN.matcher(original);
		// leftName takes priority, and rightName is read only when no leftName is present.
		if (m.matches() && m.groupCount() > 0)
		{
			otherName = m.group(1);
		}
		else
		{
			m = RIGHT_NAME_PATTERN.matcher(original);
			if (m.matches() && m.groupCount() > 0)
			{
				otherName = m.group(1);
			}
			else
			{
				otherName = null;
			}
		}
	}

	public AbbrevGroup(String name, Molecule mol, int dim) {
		priorName = name;
		otherName = null;
		original = "";
		dimension = dim;
		// Molecules given directly are held strongly and never rebuilt from text, because original
		// is empty.
		hardReferencedMolecule = mol;
	}

	/**
	 * Get the represented molecule. A soft reference is maintained that will be cleared
	 * as needed by the GC. In the case the GC clears this, the molecule gets
	 * recalculated.
	 * @return the represented molecule
	 */
	public Molecule getMolecule()
	{
		if (hardReferencedMolecule != null) {
			// A clone is returned so callers can change the result without changing the stored
			// group.
			return hardReferencedMolecule.clone();
		}

		// A local reference keeps the referent alive while it is cloned; null if it was cleared.
		Molecule cached = molRef == null ? null : molRef.get();
		if (cached != null)
		{
			return cached.clone();
		}

		try
		{
			// getBytes uses the platform default charset, so the result depends on the JVM
			// encoding for non-ASCII lines.
			MolImporter importer = new MolImporter(new ByteArrayInputStream(original.getBytes()), "abbrevgroup");
			try
			{
				Molecule mol = importer.read();	// read the molecule
				if (mol.getDim() != dimension)
				{
					// The molecule is cleaned once before caching, so later calls get clones that
					// already have the requested dimension.
					Cleaner.clean(mol, dimension, null);
				}
				molRef = new SoftReference<Molecule>(mol);
				return mol.clone();
			}
			finally
			{
				importer.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Only on IOException; the error is printed and callers must handle null.
		return null;
	}

	/**
	 * Get the abbreviation that was stored in the param file.
	 * NOTE: the molecule's name property can be different from the return value
	 * @return the abbreviation
	 * @see AbbrevGroup#getMolecule()
	 */
	public String getPriorName()
	{
		return priorName;
	}

	/**
	 * Get an alternate name entry (specified by leftName or rightName) of
	 * this abbreviation group
	 * @return the alternate name or null
	 */
	public String getOtherName() {
		return otherName;
	}

	/**
	 * Get the original param file line (including the name and the mol file)
	 * that was used to construct the represented molecule
	 * @return the original param file line
	 */
	public String getOriginalStringRepresentation()
	{
		return original;
	}

	/**
	 * Get the dimension of the represented molecule
	 * @return the dimension
	 */
	public int getDimension()
	{
		return dimension;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dimension;
		// Identity hashing of the molecule matches the reference comparison in equals.
		result = prime * result + ((hardReferencedMolecule == null) ? 0 : hardReferencedMolecule.hashCode());
		result = prime * result + ((original == null) ? 0 : original.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		AbbrevGroup other = (AbbrevGroup) obj;

		if (dimension != other.dimension)
			return false;
		if (hardReferencedMolecule == null) {
			if (other.hardReferencedMolecule != null)
				return false;
		} else if (hardReferencedMolecule != other.hardReferencedMolecule)
			return false;
		if (original == null) {
			if (other.original != null)
				return false;
		} else if (!original.equals(other.original))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("original:\t" + original + System.getProperty("line.separator"));
		sb.append("otherName:\t" + otherName + System.getProperty("line.separator"));
		sb.append("priorName:\t" + priorName + System.getProperty("line.separator"));
		sb.append("dim:\t" + dimension);
		return sb.toString();
	}

}
