package beldetia.calculations.pka;

import beldetia.calculations.pka.PKaTrainingResult.PKaType;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Functions to load or save a PKaTrainingResult object. The saved file has a
 * zipped format.
 */
public final class PKaTrainingUtil {
	
	private PKaTrainingUtil(){}

	/**
	 * Loads the training fitting parameters from the given file.
	 * @param file the zipped file of the fitting parameters
	 */
	public static PKaTrainingResult loadCorrectionData(File file) throws FileNotFoundException, IOException{
		FileInputStream fis = new FileInputStream(file);
		PKaTrainingResult result = loadCorrectionData(fis);
		fis.close();
		return result;
	}
	
	/**
	 * Loads the training fitting parameters from the given inputstream.
	 * @param inputstream the stream containing the training fitting parameters
	 */
	public static PKaTrainingResult loadCorrectionData(InputStream inputstream) throws IOException{
		// close() does nothing, so closing the reader and ZipInputStream in finally leaves the
		// caller's stream open. The File overload closes it itself.
		FilterInputStream filterIn = new FilterInputStream(inputstream) {
			@Override
			public void close() throws IOException {}
		};
		
		PKaTrainingResult result = null;
		BufferedReader reader = null;
		try{
			ZipInputStream zipstream = new ZipInputStream(filterIn);
			reader = new BufferedReader(new InputStreamReader(zipstream));
			
			ZipEntry entry;
			while((entry = zipstream.getNextEntry()) != null){
				// Splits on slash, backslash or '|'. Names written with File.separator on any
				// platform load back the same way.
				String[] entryName = entry.getName().split("[\\\\|/]");
				// create a PKaTrainingResult object which uses the entry's
				// first element as name
				if(result == null){
					// Only the first entry's leading element sets the result name. Later entries'
					// leading elements are ignored.
					result = new PKaTrainingResult(entryName[0]);
				}
				
				// second element defines the type of the pKa
				String typeStr = entryName[1].substring(0, entryName[1].indexOf("pKa"));
				PKaType type = PKaType.valueOf(typeStr);
				
				// third element defines the index of dissociation constant
				int dissConstIndx = Integer.parseInt(entryName[2].substring(0, entryName[2].lastIndexOf('.')));

				// add parameters to the result object
				String line;
				// The reader sits on the zip stream, so it hits end of input at the end of the
				// current entry. The outer loop then moves to the next entry.
				while((line = reader.readLine()) != null){
					String[] parts = line.split("\t");
					result.addParameter(type, dissConstIndx, parts[0], Double.parseDouble(parts[1]));
				}
			}
			
		}catch(NumberFormatException e){
			System.err.println("Cannot load data");
			result = null;
		}finally{
			close(reader);
		}
		
		return result;
	}
	
	/**
	 * Saves the given training result into the outputstream (.pkadata)
	 */
	public static boolean saveCorrectionData(PKaTrainingResult trainingResult, OutputStream outputstream) throws IOException{
		// close() only flushes, so finishing the zip writes its trailer without closing the
		// caller's stream.
		FilterOutputStream filterout = new FilterOutputStream(outputstream) {
			@Override
			public void close() throws IOException {
				flush();
			}
		};
		
		ZipOutputStream zipstream = new ZipOutputStream(filterout);
		boolean success = saveParametersOfAResult(zipstream, trainingResult);

		outputstream.flush();
		// Closing the zip stream writes the central directory; without it the output is not a
		// readable zip.
		zipstream.close();
		
		return success;
	}
	
	/**
	 * saves the given training result into the given directory (.pkadata),
	 * or into the default training directory if no directory is given
	 */
	public static boolean saveCorrectionData(PKaTrainingResult trainingResult, String file) throws IOException{
		File dirFile = file == null ? DotfileUtil.getDotFile("calculations/training/") : new File(file);
		// For example, directory "d" and name "a" give "d/a.pkadata". A null argument uses the
		// default training dot-directory.
		String absolutePath = dirFile.getAbsolutePath() + File.separator + trainingResult.getName() + ".pkadata";
		
		OutputStream outputstream = new FileOutputStream(absolutePath);
		boolean success = saveCorrectionData(trainingResult, outputstream);
		outputstream.close();
		return success;
	}
	
	private static boolean saveParametersOfAResult(ZipOutputStream outputstream, PKaTrainingResult result){
		boolean success = true;
		for(PKaType type : PKaType.values()){
			// The "<type>pKa.dat" folder name is what loading parses back into a PKaType.
			String subFolder = result.getName() + File.separator + type + "pKa.dat";
			success &= saveParametersOfAType(outputstream, subFolder, result.getParametersOf(type));
		}
		return success;
	}
	
	private static boolean saveParametersOfAType(ZipOutputStream outputstream, String subFolder, 
				Map<Integer,Map<String,Double>> parameters){
		boolean success = true;
		
		if(parameters != null){
			for(Entry<Integer, Map<String, Double>> entry: parameters.entrySet()){
				success &= saveParameters(outputstream, subFolder, entry.getKey() + ".dat", entry.getValue());
			}
		}
		return success;
	}
	
	private static boolean saveParameters(ZipOutputStream outputstream, String subFolder, 
			String name, Map<String,Double> parameters){
		boolean success = true;
		if(parameters != null){
			try{
				// Entry path is name/typepKa.dat/index.dat, the three elements the loader expects.
				ZipEntry zipentry = new ZipEntry(subFolder + File.separator + name);
				outputstream.putNextEntry(zipentry);
				
				for(Entry<String, Double> entry: parameters.entrySet()){
					String line = entry.getKey() + "\t" + entry.getValue() + "\n";
					// Lines are "parameter<TAB>value". Bytes use the platform default charset, as
					// does the reader on load.
					outputstream.write(line.getBytes());
				}
				
				outputstream.closeEntry();
			}catch(IOException ex){
				// A failed entry makes the method return false rather than throw. Other entries
				// are still written.
				success = false;
			}
		}
		return success;
	}
	
	private static boolean close(Closeable closeable){
		if(closeable != null){
			try {
				closeable.close();
				return true;
			} catch (IOException e) {
			}
		}
		return false;
	}
}
