package beldetia.struc;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Helper class to deserialize molecules either from a fixed name dictionary file
 * or directly by the given file name.
 */
public class StructureHelper {

    /**
     * Looked up with Class.getResource, so a relative name like this one is resolved in this
     * class's package.
     */
    static final String DICTIONARY_FILE = "serialsmiles.list"; // the default dictionary file
    
    /**
     * Cached object to deserialize molecules from a stream.
     */
    private ObjectInputStream ois = null;

    /**
     * Constructor for the given input stream which contains the molecules serialized
     * in the binary Molecule format. 
     *
     * @param is the object will read molecules from this stream
     * @throws java.io.IOException error during reading the input stream
     */
    public StructureHelper(InputStream is) throws IOException {
        // The ObjectInputStream constructor reads the serialization header at once, so an empty or
        // non-serialized stream fails here rather than in readMol.
        ois = new ObjectInputStream(is);
    }

    /** 
     * Reads and returns the next molecule from the stream.
     * @return null at the end of the stream, the next molecule otherwise
     * @throws java.io.IOException UNEXPECTED error during reading the next molecule
     */
    public Molecule readMol() throws IOException {
        Molecule mol = null;
        try {
            // End of stream gives null. A missing class is rethrown as IOException. An object that
            // is not a Molecule fails the cast with an unchecked ClassCastException.
            mol = (Molecule) ois.readObject();
        } catch(ClassNotFoundException cnfe) {
            throw new IOException(cnfe);
        } catch(EOFException eofe) {
            mol = null;
        }
        return mol;
    }

    /**
     * Closing the input stream.
     * @throws java.io.IOException UNEXPECTED error during closing the stream
     */
    public void close() throws IOException {
        if(ois != null) {
            ois.close();
        }
    }

    /** Returns the molecule object stored in the given input stream. 
     * The stream is closed at the method exit.
     * @param stream the stream containing the molecule
     * @return the molecule object restored from the stream
     * @throws java.io.IOException error during reading the molecule
     */
    public static Molecule readSerializedMolecule(InputStream stream) throws IOException {
        // The stream is closed in the finally block on every path inside the try.
        ObjectInputStream oin = new ObjectInputStream(stream);
        Molecule m = null;
        
        try { 
            // Unlike readMol, an EOFException is not caught here, so an exhausted stream throws
            // instead of returning null.
            m = (Molecule) oin.readObject();
            
        } catch (ClassNotFoundException e) {
            System.err.println("Class not found, null molecule returned");
            e.printStackTrace();
            return null;
        } finally {
            oin.close();
        }

        return m;
    }
    
    /** Returns the nth molecule object stored in the given input stream. 
     * The stream is closed at the method exit.
     * @param stream the stream containing the molecule
     * @param n the ordinal number of the next expected molecule in the stream
     * @return the nth molecule object restored from the stream or null when there are less molecules in the file
     * @throws java.io.IOException error during reading the molecule
     */
    public static Molecule readSerializedMolecule(InputStream stream, int n) throws IOException {
        ObjectInputStream oin = new ObjectInputStream(stream);
        Molecule m = null;
                
        try { 
            // n is 1-based: the loop reads and discards n-1 objects, e.g. n = 3 skips two. For n
            // <= 1 only the first object is read.
            for (int i=1; i<n; i++) {
                m = (Molecule) oin.readObject();
            }
            m = (Molecule) oin.readObject();                
        } 
        catch (ClassNotFoundException e) {
            System.err.println("Class not found, null molecule returned");
            e.printStackTrace();
            return null;
        }
        catch (EOFException e) {
            // A stream with fewer than n objects returns null.
            m = null;
        }
        finally {
            oin.close();            
        }
        return m;
        
    }
   
    /** Returns the molecule object referenced by the given text.
     * 
     * @param smiles the key word of the molecule
     * @param dictionary the dictionary file containing mappings between keys and serialization files
     * @return the molecule object referenced by the given text in dictionary
     */
    public static Molecule readSerializedSmiles(String smiles, File dictionary) {
    	Molecule m = null;
    	BufferedReader smilesDictionary = null;
    	try {
    		smilesDictionary = new BufferedReader(new InputStreamReader(new FileInputStream(dictionary)));
    		String dir = dictionary.getPath();
    		String winSeparator = "\\";
    		// The dictionary's directory is cut at the last backslash if there is one, otherwise
    		// at the last slash.
    		int indexWindows = dir.lastIndexOf(winSeparator);
    		String linuxSeparator = "/";
    		int indexLinux = dir.lastIndexOf(linuxSeparator);
    		dir = dir.substring(0, indexWindows != -1 ? indexWindows : indexLinux);
    		String line;
    		boolean found = false;
    		while (!found && (line=smilesDictionary.readLine()) != null) {
    			// Each line holds a key, two tabs, and a file name relative to the dictionary's
    			// directory. Both keys are trimmed before comparing, and the scan stops at the
    			// first match.
    			String[] elements = line.split("\t\t");
    			if (elements[0].trim().equals(smiles.trim())) {
    				found = true;
    				// The file path is rebuilt with the same separator that was used to find the
    				// directory.
    				m = readSerializedMolecule(dir + (indexWindows == -1 ? linuxSeparator : winSeparator) + elements[1]);
    			}
    		}
    	} catch (IOException ioe) {
       		// Read errors are only printed. m then stays null, which leads to the RuntimeException
       		// below.
       		ioe.printStackTrace();
		} finally {
			if (smilesDictionary != null) {
				try {
					smilesDictionary.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	// A missing key, a read error, or a null read all end here, so this method never returns
    	// null.
    	if (m == null) {
    		throw new RuntimeException("Molecule was not found in dictionary: " + smiles);
    	}
		return m;
    }
    
    /** Returns the molecule object referenced by the given text.
     * 
     * @param smiles the key word of the molecule to be restored
     * @return the molecule object referenced by the given text in the default dictionary
     */
    public static Molecule readSerializedSmiles(String smiles) {
    	// The resource is resolved next to this class. If the URL cannot be turned into a File via
    	// toURI, its raw path is used instead.
    	URL url = StructureHelper.class.getResource(DICTIONARY_FILE);
    	File dictionary;
    	try {
    		dictionary = new File(url.toURI());
    	} catch (URISyntaxException | IllegalArgumentException e) {
    		dictionary = new File(url.getPath());
    	}
    	return readSerializedSmiles(smiles, dictionary);
    }

    /** Returns the molecule object stored in the given file. 
     * 
     * @param filename the file containing the molecule
     * @return the molecule object restored from the start of the file
     * @throws java.io.IOException error during reading the file
     */
    public static Molecule readSerializedMolecule(String filename) throws IOException {
        // The stream opened here is closed by the delegate.
        return readSerializedMolecule(new FileInputStream(filename));
    }

    /** Returns the nth molecule object stored in the given file. 
     * 
     * @param filename the file containing the molecule
     * @param n the ordinal number of the next expected molecule in the stream
     * @return the nth molecule object restored from the start of the file
     * @throws java.io.IOException error during reading the file
     */
    public static Molecule readSerializedMolecule(String filename, int n) throws IOException {
        return readSerializedMolecule(new FileInputStream(filename), n);
    }

}
