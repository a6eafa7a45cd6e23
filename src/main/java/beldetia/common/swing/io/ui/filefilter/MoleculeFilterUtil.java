/*
 * Builds Swing file filters for molecule formats. It asks MFileFormatUtil for the formats that
 * match a flag and mask and wraps each one in a MolFileFilter. Import lists get an extra leading
 * filter that accepts a file if any of the import filters does. Export lists depend on whether the
 * molecule is a reaction.
 */
package beldetia.common.swing.io.ui.filefilter;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Contains methods to generate {@link MolFileFilter}s.
 */
public class MoleculeFilterUtil {

    public static final String ALL_IMPORTABLE_FORMAT = "All supported file formats";

    private static List<FileFilter> generateMoleculeFilters(long flag, long mask) {
        List<FileFilter> filters = new ArrayList<FileFilter>();
        MFileFormat formats[] = MFileFormatUtil.findFormats(null,flag, mask);
        for(MFileFormat format:formats){
            filters.add(new MolFileFilter(format));
        }
        return filters;
    }

    /**
     * Generates the import FileFilters, preceded by a filter accepting all importable formats.
     */
    public static Collection<FileFilter> generateImportMoleculeFileFilters() {
        //First all importable filters shall be generated.
        List<FileFilter> filters = generateMoleculeFilters(2L, 2L);
        // The combined filter copies the list before it is inserted into it, so it never contains
        // itself and accept cannot recurse; index 0 puts it first.
        filters.add(0,new AllImportableFileFilter(filters));
        return filters;
    }

    /**
     * Generate all exportable FileFilters for the selected molecule.
     * 
     * @param mol
     */
    public static Collection<FileFilter> generateExportFileFilters(Molecule mol) {
        long flags = 0;
        long mask = 0;
        
        //Provide reactions
        if(mol.isReaction()){
            flags |= 0x40L;
            mask |= 0x40L;
        } else {
            flags |= 0x20L;
            mask |= 0x20L;
        }
        
        flags |= 1L;
        mask |= 0x301L;

        return generateMoleculeFilters(flags, mask);
    }

    public static Collection<FileFilter> getAllExportFileFilters() {
        return generateMoleculeFilters(1L, 1L);
    }

    private static class AllImportableFileFilter extends MolFileFilter {

        Collection<FileFilter> filters = new ArrayList<FileFilter>();

        /**
         * The collection of FileFilter represents all FileFilters that should be tested to find a
         * supported molecule file.
         * 
         * @param filters
         */
        public AllImportableFileFilter(Collection<FileFilter> filters) {
            super("fake");
            this.filters.addAll(filters);

        }

        @Override
        public boolean accept(File f) {
            // Returns on the first filter that matches; an empty list accepts nothing.
            for (FileFilter filter : filters) {
                if (filter.accept(f)) { return true; }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return ALL_IMPORTABLE_FORMAT;
        }
        
        /**
         * Gives the description as the format name, so the combined entry shows the same text
         * wherever a format name is asked for.
         */
        @Override
        public String getFormat(){
            return getDescription();
        }

        @Override
        public String getExtension() {
            return "mrv";
        }

        @Override
        public String toString() {
            // No space is added, so the result is "All supported file formatsfilter".
            return getDescription() + "filter";
        }
    }

}
