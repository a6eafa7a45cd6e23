package beldetia.marvin.sketch.templates;

import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A template set, which contains the amino acid list from AminoAcidDictionary class.
 * 
 * @see AminoAcidDictionary
 */
public class TemplateSetAminoAcidDictionaryBased extends TemplateSet {

	public TemplateSetAminoAcidDictionaryBased(String identifier, String dictionary, int behaviour) {
		super(identifier, behaviour);
		this.dictionary = dictionary;
	}


	@Override
	public ArrayList<Template> getTemplates(int maxCount) {
		return readMoleculeFromDictionary();
	}

	/**
	 * Creates molecules from Amino Acid Dictionary. Order of molecules is sorted by dictionary key.
	 * @return created molecules from Amino Acid Dictionary
	 */
	private ArrayList<Template> readMoleculeFromDictionary() {
		ArrayList<Template> mols = new ArrayList<Template>();
		AminoAcidDictionary aad = Dictionaries.getAminoAcidDictionary(true);
		createTemplatesFromAminoAcidDictonary(mols, aad);
		
		return mols;
	}


	private void createTemplatesFromAminoAcidDictonary(ArrayList<Template> mols, AminoAcidDictionary aad) {
		// Keys are sorted so the template order stays stable between calls.
		Object keys[] = aad.getAminoAcidMolecules(false).keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			SuperatomSgroup ss = aad.get(key);
			Molecule mol = ss.createMolecule();
			Template template = Template.createTemplate(mol, behaviour);
			// The dictionary full name replaces the name createTemplate chose.
			template.setLongName(AminoAcidDictionary.getFullName((String) key));
			
			mols.add(template);
		}
	}
}
