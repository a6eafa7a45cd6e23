package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates a new SerializedIterator intance from the given java InputStream.
 * 
 * @see SerializedIterator
 */
@TemplateType(type="serialized")
public class SerializedIteratorFactory implements MoleculeIteratorFactory {

	/**
	 * The "serialized" annotation value is the key loadIterator matches against.
	 */
	@Override
	public MoleculeIterator createIterator(InputStream is) throws IOException {
		return new SerializedIterator(is);
	}

}
