/*
 * Packs a molecule into one text code and parses such a code back into its id, format, structure,
 * rendering settings and version. generateCode deflates the structure, Base64-encodes it and
 * writes a segment of the form prefix{uuid} format|payload. It then appends optional segments of
 * the same form tagged RS and Version, each with its own fresh UUID. The constructor splits a code
 * on the prefix and on "} " into alternating header and payload tokens. It fills the fields the
 * getters return, and it sets isBeldeTiaCode only when the first token starts with the prefix.
 */
package beldetia.formats.documents.jchemoffice;

import com.beldetia.version.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

class CodeGenerator
        implements ICodeGenerator
{
    //#region Constant fields

    protected static final String CXN_PREFIX = "BeldeTia";
    /**
     * Only the first "|" in a segment is used: text before it is the tag or format, text after it
     * is the payload.
     */
    private static final String SEPARATOR = "|";
    private static final String SPACE = " ";

    //#endregion

    //#region Methods

    //#region Static methods

    /**
     * Create single string that will represents a molecule
     * @param data molecule
     *
     * */
    public static String generateCode(IMoleculeData data, ISettings rsSettings) throws IOException
    {
        // A new random UUID per code makes each id distinct, so a reader can tell two separately
        // generated codes apart even when they hold the same molecule.
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();

        byte[] compressed = compressByteArray(data.getStructure());
        // The MIME encoder breaks lines with CRLF, never spaces, and the MIME decoder skips those
        // breaks, so the split on " " + prefix in splitCode is unaffected.
        byte[] encodedStructure = Base64.getMimeEncoder().encode(compressed);
        // Example: BeldeTia{<uuid>} mol|eJz...; the settings and version segments follow, each
        // starting with a space.
        String code = String.format("%s{%s} %s%s%s",CXN_PREFIX, randomUUIDString, data.getFormat(),SEPARATOR,new String(encodedStructure));

        code += generatetImageSettingsCode(rsSettings);
        code += generateVersionCode();
        return code;
    }

    //#endregion



    //#region Constructor

    CodeGenerator(String code) throws Exception
    {
        // Example: "BeldeTia{a} mol|X BeldeTia{b} RS|S BeldeTia{c} Version|V" becomes
        // ["BeldeTia{a", "mol|X", "{b", "RS|S", "{c", "Version|V"].
        String[] officeCodes = splitCode(code);
        if (officeCodes == null) return;

        if (!extractMoleculeInformation(officeCodes)) return;

        // rendering settings and version are stored after the molecule
        if (isNewStyleCodeStorage(officeCodes))
        {
            // Payloads sit at odd indices, so stepping by 2 from 3 visits only the extra segments
            // and skips the "{uuid" headers.
            for (int i = 3; i < officeCodes.length; i += 2)
            {
                // The Version test comes first so that a code without an RS segment, whose version
                // lands at index 3, is not read as settings.
                if (officeCodes[i].startsWith("Version" + SEPARATOR))
                    _version = getVersionFromCode(officeCodes[i]);
                else if (i == 3)
                    _rsSettings = getRSSettingsFromCode(officeCodes[i]);
            }
        }
    }


    private String[] splitCode(String code) {
        String[] officeCodes = code.split(" " + CXN_PREFIX);

        ArrayList<String> result = new ArrayList<>();
        for (String storageTypes : officeCodes) {
            String[] tokens = storageTypes.split("} ");
            for (String item : tokens) {
                result.add(item);
            }
        }

        officeCodes = new String[result.size()];

        return result.toArray(officeCodes);
    }


    //#endregion

    //#region Properties

    private boolean _isBeldeTiaCode = false;
    @Override
    public boolean isBeldeTiaCode() {
        return _isBeldeTiaCode;
    }

    private String _id;
    public String getId() {
        return _id;
    }

    private String _molCode;
    public String getMolCode() {
        return _molCode;
    }

    private String _molFormat;
    public String getMolFormat() {
        return _molFormat;
    }

    private String _molString;
    public String getMolString() {
        return _molString;
    }

    private String _rsSettings;
    @Override
    public String getRendeingSettings() throws Exception {
        return _rsSettings;
    }

    private String _version;
    public String getVersion() throws Exception {
        return _version;
    }

    public MoleculeData toMoleculeData()
    {
        return new MoleculeData(getMolString(), getMolFormat());
    }

    //#endregion

    //#region Private methods

    private static boolean isNewStyleCodeStorage(String[] officeCode)
    {
        // Two tokens means only the id and molecule segments are present, with no settings or
        // version after them.
        return  officeCode.length > 2;
    }


    private boolean checkValidity(String id) {
        if (id == null) return false;
        return id.startsWith(CXN_PREFIX);
    }

    private  boolean extractMoleculeInformation(String[] officeCode) throws Exception {
        _id = getIdFromCode(officeCode[0]);
        // A first token that lacks the prefix leaves every field unset and isBeldeTiaCode false.
        if (!checkValidity(_id)) return false;


        _isBeldeTiaCode = true;

        _molCode = getMolCodeFromCode(officeCode[1]);
        _molFormat = getMolFormatFromCode(officeCode[1]);
        _molString = getMolStringFromCode(officeCode[1]);
        return true;
    }

    private static String generatetImageSettingsCode(ISettings rsSettings)
    {

        if (rsSettings.getImageGenerationMethod() == ImageGenerationType.FormattingString)
        {
            return buildAdditionalSettingString("RS", rsSettings.getImageSettings());
        }


        if (rsSettings.getImageGenerationMethod() == ImageGenerationType.ImageWriter)
        {
            return buildAdditionalSettingString("RS", rsSettings.getImageWriter().toString());
        }


        return "";
    }

    private static String generateVersionCode()
    {
        return buildAdditionalSettingString("Version", VersionInfo.getVersion());
    }

    private static String buildAdditionalSettingString(String prefix, String settings)
    {
        if( (settings != null) && (settings.length() > 0))
        {
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            return String.format(" %s{%s} %s%s%s",CXN_PREFIX, randomUUIDString, prefix,SEPARATOR,settings);
        }

        return "";
    }

    private static String getIdFromCode(String code)
    {
        if (StringUtil.isNullOrEmpty(code)) return null;

        // splitCode consumed the closing brace as part of "} ", so it is appended again to rebuild
        // "BeldeTia{uuid}".
        return code.trim() + "}"; // add back the "}"
    }

    private static String getMolCodeFromCode(String code)
    {
        if (StringUtil.isNullOrEmpty(code)) return null;

        return code.trim();
    }

    private static String getMolFormatFromCode(String code)
    {
        if (StringUtil.isNullOrEmpty(code)) return null;
        try
        {
            // With no "|", indexOf gives -1 and substring(0, -1) throws, which yields null instead
            // of an exception.
            return code.substring(0, code.indexOf(CodeGenerator.SEPARATOR)).trim();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String getMolStringFromCode(String code) throws Exception
    {
        if (StringUtil.isNullOrEmpty(code)) return null;

        // Without a "|", indexOf + 1 is 0, so the whole token is treated as the payload.
        String compressedCodedString = code.substring(code.indexOf(CodeGenerator.SEPARATOR) + 1).trim();
        byte[] decodedCompressedArray = Base64.getMimeDecoder().decode(compressedCodedString);
        // An empty payload decodes to zero bytes and returns null without calling the inflater.
        if (decodedCompressedArray.length == 0) return null;

        byte[] decompressedByteArray = decompressByteArray(decodedCompressedArray);
        return new String(decompressedByteArray);
    }

    protected static String getRSSettingsFromCode(String code) throws Exception
    {
        if (StringUtil.isNullOrEmpty((code))) return null;

        return code.substring(code.indexOf(CodeGenerator.SEPARATOR) + 1).trim();
    }

    private static String getVersionFromCode(String code) throws Exception
    {
        if (StringUtil.isNullOrEmpty((code))) return null;

        return code.substring(code.indexOf(CodeGenerator.SEPARATOR) + 1).trim();
    }



    private static byte[] compressByteArray(String data) {
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.DEFAULT_COMPRESSION);

        // Encoding uses the platform default charset, and getMolStringFromCode decodes with the
        // same default, so both sides must run under one charset.
        byte[] input = data.getBytes();
        compressor.setInput(input);
        compressor.finish();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        try {
            byte[] buf = new byte[1024];
            // finish() was called, so deflate keeps emitting 1024-byte chunks until all input is
            // flushed.
            while (!compressor.finished()) {
                int count = compressor.deflate(buf);
                bos.write(buf, 0, count);
            }
        } finally {
            try {
                bos.close();
            } catch (IOException ignored) {
            }
        }
        return bos.toByteArray();
    }

    private static byte[] decompressByteArray(byte[] data) throws DataFormatException {
        Inflater decompressor = new Inflater();
        decompressor.setInput(data, 0, data.length);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] tmp = new byte[4 * 1024];
            boolean hasToContinue = true;
            while (!decompressor.finished() && hasToContinue) {
                int size = decompressor.inflate(tmp);
                baos.write(tmp, 0, size);

                // inflate returns 0 when it needs more input or a dictionary, so stopping then
                // prevents an endless loop on truncated data and returns what was inflated so far.
                hasToContinue = size > 0;
            }
        } finally {
            try {
                baos.close();
            } catch (IOException ignored) {
            }
        }
        return baos.toByteArray();
    }

    //#endregion

    //#endregion
}
