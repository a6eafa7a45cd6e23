package beldetia.calculations.clean;

import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Iterates sequentally on the input stream and reads serialized Molecules one by one
 * 
 */
public class SerializedIterator implements MoleculeIterator {
	
	private ObjectInputStream inputStream;

	/**
	 * 
	 * @param is the input stream containing java-serialized molecules
	 * @throws IOException
	 */
	public SerializedIterator(InputStream is) throws IOException{
		// The ObjectInputStream constructor reads the stream header at once, so it can block or
		// throw here.
		this.inputStream = new ObjectInputStream(is);
	}

	@Override
	public Molecule next() throws IOException {
		try {
			return (Molecule)this.inputStream.readObject();
		} catch (ClassNotFoundException cne) {
			throw new IOException(cne);
		} catch (EOFException eof) {
			// End of stream is signalled by null rather than an exception.
			return null;
		}
	}

	@Override
	public boolean skip() throws IOException {
		// Reads and discards one molecule. Returns false only at end of stream.
		return !(next() == null);
	}

}
