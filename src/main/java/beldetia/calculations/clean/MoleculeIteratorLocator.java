package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ServiceLoader;

/**
 * Helper class to locate a MoleculeIterator that is capable to parse a desired format
 * 
 */
public final class MoleculeIteratorLocator {

	/**
	 * Tries to find a MoleculeIterator that handles the given type.
	 * 
	 * @param is the input stream from which the MoleculeIterator may be created
	 * @param type the molecule format type which the MoleculeIterator should handle
	 * @return a MoleculeIterator that handles the given molecule format type or null if such iterator
	 *         has not been found
	 * @throws IOException
	 */
	public static MoleculeIterator 
	loadIterator(InputStream is, String type)throws IOException {
		// Factories are discovered through ServiceLoader, and the first whose TemplateType matches
		// wins. Every registered factory must carry TemplateType, and type must be non-null.
		ServiceLoader<MoleculeIteratorFactory> loader =
				ServiceLoader.load(MoleculeIteratorFactory.class);
		for(MoleculeIteratorFactory iterator : loader){
			Class<?> clazz = iterator.getClass();
	    	TemplateType templateType = clazz.getAnnotation(TemplateType.class);
	    	if(type.equals(templateType.type())){
	    		return iterator.createIterator(is);
	    	}
	    }
		return null;
	}

}
