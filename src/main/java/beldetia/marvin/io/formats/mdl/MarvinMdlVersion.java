package beldetia.marvin.io.formats.mdl;

import com.beldetia.version.VersionInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents mrv or mdlmolfile generator information 
 * from update to update Marvin should export in a different format
 */
class MarvinMdlVersion {

	/**
	 * Generator prefix of MRV formats
	 */
	private static final String MRV_PREFIX = "Mrv";

	/**
	 * First generator id with the changed apo format
	 */
	private static final String APO_FORMAT_CHANGE_MIN_VERSION = MRV_PREFIX + "0540";

	/**
	 * Rgroup attachment change min where the MRV format supports the format change
	 */
	private static final String RGROUP_ATTACHMENT_SUPPORT_MIN_VERSION = MRV_PREFIX + "0541";

	/**
	 * First generator id that supports the no structure mode
	 */
	private static final String NO_STRUCTURE_SUPPORT_MIN_VERSION = MRV_PREFIX + "15b23";

	/**
	 * The trimmed identifier of the file generator, empty if none was given.
	 */
	private final String generatorId;

	/**
	 * Creates a version object from a generator id
	 * @param generatorId the generator id, may be null
	 */
	public MarvinMdlVersion(String generatorId) {
		// A null generator id is stored as the empty string, so the other methods can compare it
		// without a null check. An empty id is never a Marvin format.
		if (generatorId !=  null) {
			this.generatorId = generatorId.trim();
		} else {
			this.generatorId = "";
		}
	}

	/**
	 * Creates a generator identifier for mdlmolfile generator from the first two version
	 * components with leading zeros (e.g. version component 9 becomes 09), padded or
	 * truncated to exactly 8 characters
	 */
	public static String createGeneratorIdentifer() {
		StringBuilder sb = new StringBuilder(8);

		sb.append(MRV_PREFIX);
		String version = VersionInfo.getVersion();
		String[] versionNumbers = version.split("\\.");
		// Index 1 must exist, so the version must have at least two dot-separated parts. For
		// version 6.2 this gives "Mrv0602", which is then padded with one space to 8 characters.
		sb.append(StringUtils.leftPad(versionNumbers[0], 2, '0'));
		sb.append(StringUtils.leftPad(versionNumbers[1], 2, '0'));

		while (sb.length() < 8)
		{
			sb.append(" ");
		}
		if (sb.length() > 8)
		{
			sb.setLength(8);
		}


		return sb.toString();
	}

	/**
	 * Returns true if this generator ID comes from MRV based software
	 */
	public boolean isMarvinFormat()
	{
		return generatorId.startsWith(MRV_PREFIX);
	}

	/**
	 * Returns true if the file is wrote by very old marvin
	 */
	public boolean isOldMarvinFormat() {
		return generatorId.equals("Marvin");
	}

	/**
	 * Returns true if it the file is old apo format and needs to be converted
	 */
	public boolean isOldAPOFormat()
	{
		// Versions are compared as plain strings. This works because the ids are zero-padded to
		// the same width, for example "Mrv0532" comes before "Mrv0540".
		return isOldMarvinFormat() || (isMarvinFormat() && isBefore(APO_FORMAT_CHANGE_MIN_VERSION));
	}

	/**
	 * Returns true if the file needs to be converted because of the
	 * new rgroup attachment format
	 */
	public boolean isAttachmentConversionRequired()
	{
		// Conversion is needed for every file that is not from Marvin, including files with no
		// generator id.
		boolean newMarvin = isMarvinFormat() && !isBefore(RGROUP_ATTACHMENT_SUPPORT_MIN_VERSION);
		return !newMarvin;
	}
	
	/**
	 * Returns true if the importer need to set nostructure mode because of comptible
	 * reading for specific formats.
	 */
	public boolean isNoStructureRequired() {
		// Because comparison is by string, a letter in "15b23" sorts above a digit in the same
		// position.
		boolean oldMarvin = isOldMarvinFormat() || (isMarvinFormat() && isBefore(NO_STRUCTURE_SUPPORT_MIN_VERSION));
		return !oldMarvin;
	}

	/**
	 * Returns true if this generator id is before than the parameter value
	 */
	private boolean isBefore(String version)
	{
		return generatorId.compareTo(version) < 0;
	}

}
