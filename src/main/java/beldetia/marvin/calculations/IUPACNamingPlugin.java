package beldetia.marvin.calculations;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.Licensable;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

@PublicAPI
public class IUPACNamingPlugin extends CalculatorPlugin {

    private static final String SINGLE_MODE = "single";

    private Molecule mol;
    /**
     * TreeMap keeps the requested types in enum order, which fixes the order of result types,
     * error lines and result properties. A key with a null value means the name was requested but
     * not yet generated.
     */
    private Map<IUPACNamingType, String> names = new TreeMap<>();
    private Map<IUPACNamingType, String> errors = new TreeMap<>();
    private boolean single;

    /**
     * The naming engine cannot be used repeatedly.
     *
     * @return always false
     */
    @Override
    public boolean canRepeat() {
        return false;
    }

    @Override
    public void checkMolecule(Molecule mol) {
    }

    /**
     * The CAS Registry Number of the input molecule.
     *
     * @return the CAS {@link IUPACNamingType#CAS Registry Number} of the molecule
     * @throws PluginException if the name export fails
     */
    public String getCASNumber() throws PluginException {
        return getName(IUPACNamingType.CAS);
    }

    /**
     * Returns the error message.
     *
     * @return the error messages of the failed namings, or the message of the superclass if there were none
     */
    @Override
    public String getErrorMessage() {
        if (errors.isEmpty()) {
            return super.getErrorMessage();
        }
        StringBuilder errorMessage = new StringBuilder();
        // Entries are joined with CRLF, one line per failed type. For example, two failures give
        // "Label1: msg1\r\nLabel2: msg2".
        errors.entrySet().forEach(e -> {
            if (errorMessage.length() > 0) {
                errorMessage.append("\r\n");
            }
            errorMessage.append(e.getKey().getLabel());
            errorMessage.append(": ");
            errorMessage.append(e.getValue());
        });

        return errorMessage.toString();
    }

    /**
     * Preferred IUPAC naming of the input molecule.
     *
     * @return the {@link IUPACNamingType#PREFERRED preferred IUPAC name} of the molecule
     * @throws PluginException if the name export fails
     */
    public String getPreferredIUPACName() throws PluginException {
        return getName(IUPACNamingType.PREFERRED);
    }

    /**
     * Returns the product name.
     *
     * @return the product name "Structure to Name"
     */
    public String getProductName() {
        return "Structure to Name";
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        return getResultAsString(type, index, null);
    }

    /**
     * Returns the result as {@code String}.
     *
     * @param type the type of queried name or {@link #getResultTypes() supported types}
     * @param index the index of the atom or the bond
     * @param result the result object to be formatted
     * @return the name of the {@code type} or {@code null} if it has not been generated
     * @throws PluginException declared by the superclass
     */
    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // valueOf throws IllegalArgumentException for a type that is not an enum constant name. A
        // valid type that was never requested returns null.
        return names.get(getType(type));
    }

    /**
     * Returns the input molecule with the requested names.
     *
     * @return the input molecule with the requested names stored as properties
     * @throws PluginException declared by the superclass
     */
    @Override
    public Molecule getResultMolecule() throws PluginException {
        checkLicense();
        Molecule mol = getDisplayMolecule();
        // Only names that were generated are stored. The property key is the lowercase type key,
        // for example "cas".
        names.entrySet().forEach(e -> {
            if (e.getValue() != null) {
                mol.setProperty(e.getKey().getTypeKey(), e.getValue());
            }
        });

        return mol;
    }

    /**
     * Returns the result types.
     *
     * @return the lowercase string representations of the requested naming styles
     */
    @Override
    public Object[] getResultTypes() {
        // Lists only the requested types, not every supported type.
        return names.keySet().stream().map(type -> type.getTypeKey()).toArray();
    }

    /**
     * Traditional IUPAC naming of the input molecule.
     *
     * @return the {@link IUPACNamingType#TRADITIONAL traditional IUPAC name} of the molecule
     * @throws PluginException if the name export fails
     */
    public String getTraditionalName() throws PluginException {
        return getName(IUPACNamingType.TRADITIONAL);
    }

    /**
     * Type of queried name.
     *
     * @param type the type of queried name or {@link #getResultTypes() supported types}
     * @return the description of the type
     */
    @Override
    public String getTypeString(Object type) {
        return getType(type).getLabel();
    }

    @Override
    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

    /**
     * Generates the requested names of the input molecule.
     *
     * @return true if the naming was successful
     */
    @Override
    public boolean run() {
        checkLicense();
        errors.clear();
        // setValue is safe while iterating because it changes values and not keys. One failing
        // type does not stop the others.
        for (Map.Entry<IUPACNamingType, String> entry : names.entrySet()) {
            try {
                entry.setValue(getName(entry.getKey()));
            } catch (PluginException pe) {
                // Only the cause's message is recorded. Exceptions raised by getName always wrap a
                // MolExportException, so the cause is not null there.
                errors.put(entry.getKey(), pe.getCause().getMessage());
            }
        }

        return errors.isEmpty();
    }

    /**
     * Enables generating CAS Registry Number.
     *
     * @see #getCASNumber()
     * @param g not evaluated; the CAS Registry Number request is always added to list of queries
     */
    public void setGenerateCASNumber(boolean g) {
        markTypeToQuery(IUPACNamingType.CAS);
    }

    /**
     * Enables generating a preferred IUPAC name of the input molecule.
     *
     * @see #getPreferredIUPACName()
     * @param g not evaluated; the preferred IUPAC name request is always added to list of queries
     */
    public void setGeneratePreferredIUPACName(boolean g) {
        markTypeToQuery(IUPACNamingType.PREFERRED);
    }

    /**
     * Enables generating a traditional IUPAC name of the input molecule.
     *
     * @see #getTraditionalName()
     * @param g not evaluated; the traditional IUPAC name request is always added to list of queries
     */
    public void setGenerateTraditionalIUPACName(boolean g) {
        markTypeToQuery(IUPACNamingType.TRADITIONAL);
    }

    /**
     * Sets CalculatorPlugin parameters for enabling the generation of certain compound names.
     * Parameter {@code single} switches single fragment mode. Parameter {@code type} (default {@code preferred})
     * enables every naming type whose lowercase key it contains.
     * For example {@code preferred,cas} will enable the generation of preferred IUPAC and CAS Registry Number.
     * The check is case sensitive, so {@code Preferred} will not enable type {@link IUPACNamingType#PREFERRED}.
     *
     * @param params CalculatorPlugin parameters
     * @throws PluginException never
     */
    @Override
    public void setParameters(Properties params) throws PluginException {
        // Clears earlier requests, so each call to setParameters replaces the whole selection.
        names.clear();
        single = Boolean.parseBoolean(params.getProperty(SINGLE_MODE));

        String typeProperty = params.getProperty("type", "preferred");
        for (IUPACNamingType type : IUPACNamingType.values()) {
            // This is a substring test. For example, "cas,preferred" enables both types, and any
            // value containing "cas" enables CAS.
            if (typeProperty.contains(type.getTypeKey())) {
                markTypeToQuery(type);
            }
        }
    }

    @Override
    public void standardize(Molecule mol) {
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
        // Clears cached names for the new molecule but keeps the set of requested types.
        names.entrySet().forEach(e -> e.setValue(null));
    }

    private String getName(IUPACNamingType type) throws PluginException {
        checkLicense();
        String name = names.get(type);
        // A cached non-null name is returned without another export, so repeated getters after run
        // do no extra work.
        if (name == null) {
            try {
                MolExportModule exportModule = MFileFormatUtil.createExportModule("name");
                exportModule.open(type.getQueryCommand());
                setLicenseEnvironment(exportModule);
                // Export output is trimmed to drop surrounding whitespace such as a trailing
                // newline.
                name = ((String) exportModule.convert(mol)).trim();
            } catch (MolExportException mee) {
                throw new PluginException(mee);
            }
        }

        return name;
    }

    private IUPACNamingType getType(Object type) {
        return IUPACNamingType.valueOf(type.toString().toUpperCase());
    }

    private String markTypeToQuery(IUPACNamingType type) {
        // Adding with a null value marks the type as requested but not yet generated. Calling it
        // again for the same type only resets the value.
        return names.put(type, null);
    }

    private void setLicenseEnvironment(MolExportModule module) {
        if (module instanceof Licensable) {
            ((Licensable) module).setLicenseEnvironment(licenseEnvironment);
        }
    }

}
