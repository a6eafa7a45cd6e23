/*
 * Fills a Properties table with the built-in template groups and one global setting. Each group is
 * described by six string entries whose keys join a group key and an attribute: name, location,
 * dictionary, toolbar, index and behavior. Group keys may contain spaces, as in "Cyclopentyl
 * rings.location". All values are strings, so entries such as index "3" or toolbar "false" must be
 * parsed by whoever reads them. Properties is a hash table and keeps no insertion order, so the
 * index entries, numbered 1 to 26 without gaps, are the only ordering the table carries.
 */
package beldetia.marvin.sketch.swing.templates;

import java.util.Properties;

/**
 * The default template properties definition.
 */
public class DefaultTemplateProperties extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the default properties
     */
    public DefaultTemplateProperties () {
        // Generic comes first in index order. Only Generic and My Templates have toolbar "true";
        // every other group has "false", and every group has behavior "0". Each group except
        // Peptides has an empty dictionary and a non-empty location. A new group needs all six
        // entries, under the same group key, to match the others.
        setProperty("Generic.name","Generic");setProperty("Generic.location", "/beldetia/marvin/templates/generic.mrv");
        setProperty("Generic.dictionary", "");setProperty("Generic.toolbar", "true");setProperty("Generic.index", "1");
        setProperty("Generic.behavior", "0");
        // Locations mix two file extensions, .mrv and .t, from one group to the next, so a changed
        // location must keep the extension the resource file actually has.
        setProperty("Rings.name","Rings");setProperty("Rings.location", "/beldetia/marvin/templates/rings.t");
        setProperty("Rings.dictionary", "");setProperty("Rings.toolbar", "false");setProperty("Rings.index", "2");
        setProperty("Rings.behavior", "0");
        setProperty("Cyclopentyl rings.name","Cyclopentyl rings");setProperty("Cyclopentyl rings.location", "/beldetia/marvin/templates/cyclopentyl_rings.mrv");
        setProperty("Cyclopentyl rings.dictionary", "");setProperty("Cyclopentyl rings.toolbar", "false");setProperty("Cyclopentyl rings.index", "3");
        setProperty("Cyclopentyl rings.behavior", "0");
        setProperty("Phenyl rings.name","Phenyl rings");setProperty("Phenyl rings.location", "/beldetia/marvin/templates/phenyl_rings.mrv");
        setProperty("Phenyl rings.dictionary", "");setProperty("Phenyl rings.toolbar", "false");setProperty("Phenyl rings.index", "4");
        setProperty("Phenyl rings.behavior", "0");
        // The entries for this group span two lines, but it still sets the same six attributes as
        // every other group.
        setProperty("Amino Acids.name","Amino Acids");
        setProperty("Amino Acids.location", "/beldetia/marvin/templates/amino_acids.mrv");
        setProperty("Amino Acids.dictionary", "");setProperty("Amino Acids.toolbar", "false");setProperty("Amino Acids.index", "5");
        setProperty("Amino Acids.behavior", "0");
        setProperty("Aromatics.name","Aromatics");setProperty("Aromatics.location", "/beldetia/marvin/templates/aromatics.t");
        setProperty("Aromatics.dictionary", "");setProperty("Aromatics.toolbar", "false");setProperty("Aromatics.index", "6");
        setProperty("Aromatics.behavior", "0");
        // File names need not match the group key: Bicyclics points at bicycles.t, and Bridged
        // Polycyclics below points at bridged_polycycles.t.
        setProperty("Bicyclics.name","Bicyclics");setProperty("Bicyclics.location", "/beldetia/marvin/templates/bicycles.t");
        setProperty("Bicyclics.dictionary", "");setProperty("Bicyclics.toolbar", "false");setProperty("Bicyclics.index", "7");
        setProperty("Bicyclics.behavior", "0");
        setProperty("Bridged Polycyclics.name","Bridged Polycyclics");setProperty("Bridged Polycyclics.location", "/beldetia/marvin/templates/bridged_polycycles.t");
        setProperty("Bridged Polycyclics.dictionary", "");setProperty("Bridged Polycyclics.toolbar", "false");setProperty("Bridged Polycyclics.index", "8");
        setProperty("Bridged Polycyclics.behavior", "0");
        setProperty("Crown Ethers.name","Crown Ethers");setProperty("Crown Ethers.location", "/beldetia/marvin/templates/crown_ethers.t");
        setProperty("Crown Ethers.dictionary", "");setProperty("Crown Ethers.toolbar", "false");setProperty("Crown Ethers.index", "9");
        setProperty("Crown Ethers.behavior", "0");
        setProperty("Cycloalkanes.name","Cycloalkanes");setProperty("Cycloalkanes.location", "/beldetia/marvin/templates/cycloalkanes.t");
        setProperty("Cycloalkanes.dictionary", "");setProperty("Cycloalkanes.toolbar", "false");setProperty("Cycloalkanes.index", "10");
        setProperty("Cycloalkanes.behavior", "0");
        setProperty("Conformers.name","Conformers");setProperty("Conformers.location", "/beldetia/marvin/templates/conformers.mrv");
        setProperty("Conformers.dictionary", "");setProperty("Conformers.toolbar", "false");setProperty("Conformers.index", "11");
        setProperty("Conformers.behavior", "0");
        
        // Numbering continues at 12 across the blank line; the blank line does not start a
        // separate index range.
        setProperty("Heterocycles.name","Heterocycles");setProperty("Heterocycles.location", "/beldetia/marvin/templates/heterocycles.t");
        setProperty("Heterocycles.dictionary", "");setProperty("Heterocycles.toolbar", "false");setProperty("Heterocycles.index", "12");
        setProperty("Heterocycles.behavior", "0");
        setProperty("Polycyclics.name","Polycyclics");setProperty("Polycyclics.location", "/beldetia/marvin/templates/polycyclics.t");
        setProperty("Polycyclics.dictionary", "");setProperty("Polycyclics.toolbar", "false");setProperty("Polycyclics.index", "13");
        setProperty("Polycyclics.behavior", "0");
        // The resource name here is written in camel case, homologyGroups.mrv, unlike the
        // underscore names used elsewhere.
        setProperty("Homology Groups.name","Homology Groups");setProperty("Homology Groups.location", "/beldetia/marvin/templates/homologyGroups.mrv");
        setProperty("Homology Groups.dictionary", "");setProperty("Homology Groups.toolbar", "false");setProperty("Homology Groups.index", "14");
        setProperty("Homology Groups.behavior", "0");
        setProperty("Alpha D sugars.name","Alpha D sugars");setProperty("Alpha D sugars.location", "/beldetia/marvin/templates/sugars_alpha_D.mrv");
        setProperty("Alpha D sugars.dictionary", "");setProperty("Alpha D sugars.toolbar", "false");setProperty("Alpha D sugars.index", "15");
        setProperty("Alpha D sugars.behavior", "0");
        setProperty("Beta D sugars.name","Beta D sugars");setProperty("Beta D sugars.location", "/beldetia/marvin/templates/sugars_beta_D.mrv");
        setProperty("Beta D sugars.dictionary", "");setProperty("Beta D sugars.toolbar", "false");setProperty("Beta D sugars.index", "16");
        setProperty("Beta D sugars.behavior", "0");
        setProperty("Deoxynucleosides.name","Deoxynucleosides");setProperty("Deoxynucleosides.location", "/beldetia/marvin/templates/deoxynucleosides.mrv");
        setProperty("Deoxynucleosides.dictionary", "");setProperty("Deoxynucleosides.toolbar", "false");setProperty("Deoxynucleosides.index", "17");
        setProperty("Deoxynucleosides.behavior", "0");
        setProperty("Flavonoids.name","Flavonoids");setProperty("Flavonoids.location", "/beldetia/marvin/templates/flavonoids.mrv");
        setProperty("Flavonoids.dictionary", "");setProperty("Flavonoids.toolbar", "false");setProperty("Flavonoids.index", "18");
        setProperty("Flavonoids.behavior", "0");
        setProperty("Nucleobases.name","Nucleobases");setProperty("Nucleobases.location", "/beldetia/marvin/templates/nucleobases.mrv");
        setProperty("Nucleobases.dictionary", "");setProperty("Nucleobases.toolbar", "false");setProperty("Nucleobases.index", "19");
        setProperty("Nucleobases.behavior", "0");
        setProperty("Nucleosides.name","Nucleosides");setProperty("Nucleosides.location", "/beldetia/marvin/templates/nucleosides.mrv");
        setProperty("Nucleosides.dictionary", "");setProperty("Nucleosides.toolbar", "false");setProperty("Nucleosides.index", "20");
        setProperty("Nucleosides.behavior", "0");
        setProperty("Organometallics.name","Organometallics");setProperty("Organometallics.location", "/beldetia/marvin/templates/organometallics.mrv");
        setProperty("Organometallics.dictionary", "");setProperty("Organometallics.toolbar", "false");setProperty("Organometallics.index", "21");
        setProperty("Organometallics.behavior", "0");
        // The group key "Peptides" differs from its displayed name "Peptide building blocks", so
        // lookups must use "Peptides.*". This is the only group with an empty location and a
        // non-empty dictionary, "aminoAcid".
        setProperty("Peptides.name","Peptide building blocks");setProperty("Peptides.location", "");
        setProperty("Peptides.dictionary", "aminoAcid");setProperty("Peptides.toolbar", "false");setProperty("Peptides.index", "22");
        setProperty("Peptides.behavior", "0");
        setProperty("Protoalkaloids.name","Protoalkaloids");setProperty("Protoalkaloids.location", "/beldetia/marvin/templates/protoalkaloids.mrv");
        setProperty("Protoalkaloids.dictionary", "");setProperty("Protoalkaloids.toolbar", "false");setProperty("Protoalkaloids.index", "23");
        setProperty("Protoalkaloids.behavior", "0");
        setProperty("True Alkaloids.name","True Alkaloids");setProperty("True Alkaloids.location", "/beldetia/marvin/templates/true_alkaloids.mrv");
        setProperty("True Alkaloids.dictionary", "");setProperty("True Alkaloids.toolbar", "false");setProperty("True Alkaloids.index", "24");
        setProperty("True Alkaloids.behavior", "0");
        setProperty("Vitamins.name","Vitamins");setProperty("Vitamins.location", "/beldetia/marvin/templates/vitamins.mrv");
        setProperty("Vitamins.dictionary", "");setProperty("Vitamins.toolbar", "false");setProperty("Vitamins.index", "25");
        setProperty("Vitamins.behavior", "0");
        
        // Unlike the other locations, this value is not a slash-prefixed resource path. With index
        // 26 this group is last, so a group added after it takes 27; one inserted earlier means
        // renumbering the groups that follow.
        setProperty("My Templates.name","My Templates");setProperty("My Templates.location", "marvin.mytemplates");
        setProperty("My Templates.dictionary", "");setProperty("My Templates.toolbar", "true");setProperty("My Templates.index", "26");
        setProperty("My Templates.behavior", "0");
        
        // This global key has no group prefix, so it cannot clash with any "<group>.behavior"
        // entry. setProperty replaces an existing value, so the order of these calls matters only
        // if a key were repeated.
        setProperty("behavior","0");
    }

}
