package beldetia.calculations.pka;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PKaTraining {

	/**
	 * Standardizes the input molecule:
	 * <ul><li>Implicitizes hydrogens</li>
	 * <li>Transforms charged N+ - O- and S+ - O- groups to neutral form</li>
	 * <li>Aromatizes the molecule</li></ul>
	 * 
	 * @param m the molecule to standardize. 
	 */
	private static void standardize(Molecule m) {
		// Hydrogens go implicit before the ionic fix, so transformIonic usually finds an implicit
		// H count instead of explicit H atoms.
		Hydrogenize.convertExplicitHToImplicit(m, 0xbfff);
		// The molecule is dearomatized first so that bond types are plain 1 or 2 when ionic bonds
		// are inspected and rewritten.
		m.dearomatize();
		standardizeIonicGroups(m);
		m.aromatize(1);
	}
	
	private static void standardizeIonicGroups(Molecule mol) {
		// Iterates from the end, so atoms removed by transformIonic do not shift indexes still to
		// be visited.
		for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
			MolAtom atom = mol.getAtom(i);
			//nitrogen charged (radicals 2, 6 and 10 are skipped)
			if (atom.getAtno() == 7 && atom.getCharge() == 1 && 
					atom.getRadical() != 2 && 
					atom.getRadical() != 6 && 
					atom.getRadical() != 10) {
				for (int j = atom.getBondCount() - 1; j >= 0; --j) {
					MolAtom other = atom.getLigand(j);
					if (other.getAtno() == 8) {
						MolBond bond = atom.getBond(j);
						if (bond.getType() == 1 && other.getCharge() == -1) {
							transformIonic(mol, atom, other, bond);
							// Only one N+-O- pair per nitrogen is neutralized.
							break;
						}
					}
				}
			} else //sulfur charged
				if (atom.getAtno() == 16 && atom.getCharge() == 1) {
					int carbonCount = 0;
					MolBond bond1 = null;
					MolAtom other1 = null;
					for (int j = atom.getBondCount() - 1; j >= 0; --j) {
						MolAtom other = atom.getLigand(j);
						if (other.getAtno() == 8) {
							MolBond bond = atom.getBond(j);
							if (bond.getType() == 1 && other.getCharge() == -1) {
								bond1 = bond;
								other1 = other;
							}
						} else
							if (other.getAtno() == 6) {
								MolBond bond = atom.getBond(j);
								if (bond.getType() == 1 && other.getCharge() == 0) {
									++carbonCount;
								}
							}
					}
					// S+ is neutralized only when at least two neutral carbons are single-bonded
					// to it. Of several O- ligands, the one with the lowest bond index is used.
					if (bond1 != null && carbonCount >= 2) {
						transformIonic(mol, atom, other1, bond1);
					}
				}						
		}
	}
	
	private static void transformIonic(Molecule mol, MolAtom atom1, MolAtom atom2, MolBond bond) {
		MolAtom targetAtom = atom1.getCharge() > 0 ? atom1 : atom2;
		// Gives a double bond when the charged atom has no H. If it has an H, implicit or a
		// removable explicit one, the bond stays single.
		int type = 2;
		if (targetAtom.getImplicitHcount() > 0) {
			type = 1;
		} else { 
			for (int i = targetAtom.getBondCount() - 1; i >= 0; --i) {
				MolAtom ligand = targetAtom.getLigand(i);
				if (ligand.isImplicitizableH(0) ) {
					mol.removeAtom(ligand);
					type = 1;
					break;
				}
			}
		}
		bond.setType(type);
		atom1.setCharge(0);
		atom2.setCharge(0);
		// Valences are rechecked after the charges change so that implicit H counts match the new
		// state.
		atom1.valenceCheck();
		atom2.valenceCheck();
	}
	
	/**
	 * Returns the experimental (pKa, atom index) couples for the input molecule. The molecule must have
	 * pKa[n] (or pka[n]) properties and corresponding ID[n] (or id[n]) atom index properties.
	 * Returns null if no such couples are found or an atom index is out of range.
	 * 
	 * @param m
	 *            molecule
	 */
	private static double[][] getExperimentalpKaCouples(Molecule m) {
		// Example: properties pKa2=4.5 and ID2=6, with an explicit H at 0-based index 1. The shift
		// is 1, so the atom becomes 5, then 0-based index 4. The couple is (4.5, 4).
		int baseIndex = 1; //atom indexes in the properties start from 1
		int i, k;
		int explicitHCount = m.getExplicitHcount();
		int atomCount = m.getAtomCount();
		// The highest 0-based atom index once explicit hydrogens are left out, because IDs are
		// shifted past them.
		int maxIndex = atomCount - explicitHCount - 1;
		String key, token, property;
		// Get indexes of explicitly represented hydrogens
		int hCounter = 0;
		int[] explicitHIndices = new int[explicitHCount];

		if (explicitHCount != 0) {
			for (i = 0; i < atomCount; i++) {
				MolAtom a = m.getAtom(i);
				int pc = a.getAtno();
				if (pc == 1) {
					explicitHIndices[hCounter] = i;
					hCounter++;
				}
			}
		}

		int propertyCount = m.getPropertyCount();
		int indx;
		int pkaCount = 0;
		int idCount = 0;
		// pKa property values
		double[] pkaValues = new double[propertyCount];
		// pKa property indexes
		int[] pkaIndices = new int[propertyCount];
		// atom indexes
		int[] atomIndices = new int[propertyCount];
		// ID property indexes
		int[] idIndices = new int[propertyCount];

		// Get pKa and ID properties
		for (k = 0; k < propertyCount; k++) {
			key = m.getPropertyKey(k);
			token = "";
			// A key must be at least 4 characters long to match pKa. An ID key must be 3
			// characters, or 4 or more when it starts with ID/id.
			if (key.length() > 3) {
				token = key.substring(0, 3);
			} else
				if (key.length() > 2) {
					token = key.substring(0, 2);
				}

			// Get the pKa properties
			if (token.equals("pKa") || token.equals("pka")) {
				try {
					token = key.substring(3, key.length());
					indx = Integer.parseInt(token);
					pkaIndices[pkaCount] = indx;
					property = MPropHandler.convertToString(m.properties(), key);
					pkaValues[pkaCount] = Double.parseDouble(property);
					pkaCount++;
				} catch (NumberFormatException NFEx) {
				}
			} else 
				// Get the atom index properties
				if (token.startsWith("ID") || token.startsWith("id")) {
					try {
						// get property index
						token = key.substring(2, key.length());
						indx = Integer.parseInt(token);
						idIndices[idCount] = indx;
						// get atom index
						property = MPropHandler.convertToString(m.properties(), key);
						atomIndices[idCount] = Integer.parseInt(property);
						int shift = getBaseIndexShift(atomIndices[idCount], explicitHIndices);
						atomIndices[idCount] -= shift;
						if (isCorrect(atomIndices[idCount] - baseIndex, maxIndex)) {
							idCount++;
						} else {
							// A single out-of-range atom index discards the whole molecule.
							return null;
						}
					} catch (NumberFormatException NFEx) {
					}
				}
		}

		// Data validation
		if (pkaCount == 0 || idCount == 0) {
			return null;	
		} else {
			int couplesCount = 0;
			// Arrays are sized by the smaller count. Slots with no matching pKa/ID index pair stay
			// NaN at the end.
			if (pkaCount < idCount) {
				couplesCount = pkaCount;
			} else {
				couplesCount = idCount;
			}
			
			double[][] pkaCouple = new double[2][couplesCount];
			for (i = 0; i < couplesCount; i++) {
				pkaCouple[0][i] = Double.NaN;
				pkaCouple[1][i] = Double.NaN;
			}
 
			boolean find;
			int coupleIndex = 0;
			for (i = 0; i < idCount; i++) {
				k = 0;
				find = false;
				// Search the pKa property with the same index as the id property 
				while (k < pkaCount && !find) {
					if (pkaIndices[k] == idIndices[i]) {
						find = true;
					} else {
						k++;
					}
				}  
				if (find) {
					pkaCouple[0][coupleIndex] = pkaValues[k];
					pkaCouple[1][coupleIndex] = atomIndices[i] - baseIndex;
					coupleIndex++;
				}
			}

			return pkaCouple;
		}
	}

	private static boolean isCorrect(int ai, int max) {
		if (ai < 0) return false;
		if (ai > max)  return false;
		return true;
	}
	
	// Number of explicit hydrogens preceding the given (1-based) atom index
	private static int getBaseIndexShift(int atomIndex, int[] hIndices) {
		// Turns the 1-based index into 0-based, then counts the explicit H atoms that come before
		// it.
		atomIndex--;
		int shift = 0;
		for (int i = 0; i < hIndices.length; i++) {
			if (atomIndex > hIndices[i]) {
				shift++;
			}
		}
		return shift;
	}

	// Deletes all files and subdirectories under dir.Returns true if all
	// deletions were successful. If a deletion fails, the method stops
	// attempting to delete and returns false.
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	// Delete all unnecessary files:
	// files for which the character before the 4 character extension
	// is neither 'V' nor a digit
	private static void deleteAllUnUsedFiles(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				deleteAllUnUsedFiles(new File(dir, children[i]));
			}
		} else {
			String fileName = dir.getName();
			int nameLength = fileName.length();
			// The character just before a 4-character extension. Example: "a1.txt" and "aV.txt"
			// are kept, "ab.txt" is deleted.
			String digit = fileName.substring(nameLength - 5, nameLength - 4);
			try {
				if (!digit.equals("V")) {
					Integer.parseInt(digit);
				}
			} catch (NumberFormatException ex) {
				dir.delete();
			}
		}
	}

	// Delete all unnecessary directories
	// directories which are empty
	private static void deleteAllUnUsedDirs(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				deleteAllUnUsedDirs(new File(dir, children[i]));
			}
			// The directory is listed again after recursion, so directories that became empty are
			// removed too.
			children = dir.list();
			if (children.length == 0) {
				dir.delete();
			}
		}

	}

	private static void addDirectory(ZipOutputStream zout, File fileSource, String baseDirPath) {

		File[] files = fileSource.listFiles();

		String relativePath;

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				addDirectory(zout, files[i], baseDirPath);
			} else {
				try {
					byte[] buffer = new byte[1024];

					FileInputStream fin = new FileInputStream(files[i]);

					// Entry names are made relative by dropping the base path and its separator.
					relativePath = files[i].getPath().replace(baseDirPath + File.separator, "");

					zout.putNextEntry(new ZipEntry(relativePath));

					int length;

					while ((length = fin.read(buffer)) > 0) {
						zout.write(buffer, 0, length);
					}

					zout.closeEntry();
					fin.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	private static void zipAllParamterFiles(File sourceDirectory, String path, String pKaTrainingId) {

		String sourceDir = sourceDirectory.getAbsolutePath(); // Source directory

		File baseDir = new File(path);

		// Zip(target) files directories
		if (!baseDir.exists())
			baseDir.mkdirs(); // Create not existing directories

		// The output file name is the lower-cased training ID with the ".pkadata" extension.
		String zipFile = baseDir.getAbsolutePath() + File.separator + pKaTrainingId.toLowerCase() + "." + "pkadata";

		try {

			FileOutputStream fout = new FileOutputStream(zipFile);

			ZipOutputStream zout = new ZipOutputStream(fout);

			File fileSource = new File(sourceDir);

			fileSource.mkdirs();

			addDirectory(zout, fileSource, sourceDir);

			zout.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

		
	// Copies all files under srcDir to dstDir.
	// If dstDir does not exist, it will be created.
	private static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

		}
	}

	// Calculate pKa increments for pKa calculation, write increments into
	// files, and zip all the created files.

	/**
	 * 
	 * @param importer
	 * @param pKaTrainingId - the name of compressed file without extension
	 * @param validationFilePath - cross validation is run if not null and not empty
	 */
	public static void calculatepKaIncrements(MolImporter importer, String pKaTrainingId, String validationFilePath) throws NumberFormatException, IOException, IllegalArgumentException {
		calculatepKaIncrements(importer, null, pKaTrainingId, validationFilePath);
	}

	/**
	 * 
	 * @param importer
	 * @param trainingPath - output pkadata file directory
	 * @param pKaTrainingId - the name of compressed file without extension
	 * @param validationFilePath - cross validation is run if not null and not empty
	 */
	public static void calculatepKaIncrements(MolImporter importer, String trainingPath, String pKaTrainingId, String validationFilePath) throws NumberFormatException, IOException, IllegalArgumentException {
		if (pKaTrainingId == null) {
			throw new IllegalArgumentException("pKa training ID cannot be null.");
		}
		String path = trainingPath == null ? DotfileUtil.getDotFile("calculations/training/").getAbsolutePath() : new File(trainingPath).getAbsolutePath();
		
		// createTempFile reserves a unique name as a file. deleteDir below removes that file so
		// that the name can be used for the working directory.
		File tempDir = File.createTempFile(pKaTrainingId.toLowerCase(), "");
		// Create separate temporary subdirectory to create necessary files for training
		// under it. At the end of training the content of the subdirectory will be compressed,
		// and the subdirectory deleted
		tempDir.mkdirs();
		String tempDirPath = tempDir.getAbsolutePath();

		// Delete the rubbish files
		File d = new File(tempDir.getAbsolutePath());
		if (d.exists()) {
			deleteDir(d);
		}

		// Create training files
		String pKaParameterFilePath = tempDirPath + File.separator + pKaTrainingId;

		createpKaCenterDataFile centerFile = new createpKaCenterDataFile();
		centerFile.setWorkdirectoryPath(pKaParameterFilePath);
		centerFile.setpKaModelFileName(validationFilePath);
		centerFile.initCenterDirectories();

		Molecule mol = new Molecule();
		double[][] pKaCouples = null;
		int molIndex = 0;
		while (importer.read(mol)) {
			pKaCouples = getExperimentalpKaCouples(mol);
			if (pKaCouples != null) {
				standardize(mol);
				centerFile.setpKaExpAtomIdCouples(pKaCouples);
				centerFile.setActMolIndex(molIndex);
				centerFile.createpKaCenterDataFile2(mol);
			} 
			++molIndex;
		}
		centerFile.setUnknownpKaParameters();

		// Copy the written files into the training directory
		try {
			// Copies everything before pruning, so the training directory gets the unpruned files.
			// Only the zip is built from the pruned set.
			copyDirectory(new File(tempDirPath), new File(path));
		} catch (IOException e) {
			e.printStackTrace();
		}

		deleteAllUnUsedFiles(new File(pKaParameterFilePath));
		deleteAllUnUsedDirs(new File(pKaParameterFilePath));

		zipAllParamterFiles(new File(tempDirPath), path, pKaTrainingId);
		// delete the temporary working directory
		deleteDir(new File(tempDirPath));

		// Point the work directory to the created pKa parameter file
		pKaParameterFilePath = path + File.separator + pKaTrainingId.toLowerCase() + ".pkadata";
		centerFile.setWorkdirectoryPath(pKaParameterFilePath);

		if (validationFilePath != null && validationFilePath.length() > 0) {
			crossValidate(importer, centerFile, mol, pKaTrainingId);
		}
		// Removes the unzipped copy placed under path by copyDirectory.
		deleteDir(new File(path + File.separator + pKaTrainingId));
	}
	
	private static void crossValidate(MolImporter importer, createpKaCenterDataFile centerFile, Molecule mol, String trainingId) throws IOException, EOFException {
		// Prediction for all molecules having experimental pKa couples

		int calculated = 0;
		try{
			if (importer.isRewindable()) {
				// The importer was read to the end during training and must be rewound. If it
				// cannot be rewound, this pass reads nothing.
				importer.seekRecord(0, null);
			}
		} catch(IOException ee){
			
		}
		int molIndex = 0;
		while (importer.read(mol)) {
			double[][] pKaCouples = getExperimentalpKaCouples(mol);
			if (pKaCouples != null) {
				standardize(mol);
				centerFile.setpKaExpAtomIdCouples(pKaCouples);
				// The first prediction gets false and every later one true.
				if (calculated == 0) {
					centerFile.calcPredictedpKa(mol, molIndex, false);
					calculated++;
				} else {
					centerFile.calcPredictedpKa(mol, molIndex, true);
				}
			}
			
			++molIndex;
		}

		// Leave-one-out cross validation
		double[][] pKaCouples;
		calculated = 0;
		centerFile.setLOOCVFlag(true);
		// molIndex counts every record, including those without pKa couples. Those are re-read but
		// skipped.
		for (int i = 0; i < molIndex; i++) {
			importer.seekRecord(0, null);
			int k = 0;
			// Each step rereads from record 0 until record i, so this pass costs quadratic time in
			// the record count.
			while (importer.read(mol)  && k != i) {
				k++;
			}

			pKaCouples = getExperimentalpKaCouples(mol);
			if (pKaCouples != null) {
				// Parameters are rebuilt without record i before it is predicted, giving
				// leave-one-out validation.
				centerFile.setReducedUnknownpKaParameters(i);
				standardize(mol);

				centerFile.setpKaExpAtomIdCouples(pKaCouples);
				if (calculated == 0) {
					centerFile.calcPredictedpKa(mol, i, false);
					calculated++;
				} else {
					centerFile.calcPredictedpKa(mol, i, true);
				}
			}
		}
		centerFile.setLOOCVFlag(false);

	}
}
