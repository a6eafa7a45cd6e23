/*
 * Verifies licenses read by XMLReader and drops the ones that fail. Each license needs a
 * SHA1withDSA signature over its license data that checks against a public key built from the four
 * embedded numbers. If it has a Hardware field, that field must also equal the ID computed for
 * this machine. Failing licenses are removed from the collection XMLReader returned, and they are
 * logged at severe level when a logger is given. The machine ID joins the host name with a SHA-512
 * hash of baseboard details and the host name, read through OSHI and cached in a static field
 * after the first call.
 */
package beldetia.license;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

class XMLVerifier {
    /**
     * Domain parameters and public value of the DSA public key, as decimal strings that initKey
     * passes to BigInteger.
     */
    private static final String P = "13232376895198612407547930718267435757728527029623408872245156039757713029036368719146452186041204237350521785240337048752071462798273003935646236777459223";
    private static final String Q = "857393771208094202104259627990318636601332086981";
    private static final String G = "5421644057436475141609648488325705128047428394380474376834667300766108262613900542681289080713724597310673074119355136085795982097390670890367185141189796";
    private static final String Y = "10328400754623195006538232250445646173234515198616849995947710377130869330924088628017619811358599344440291439192721234623603691213749518356778136132486588";

    /**
     * Cached result of getHardwerId; it is null until the first call, and later calls return the
     * cached value for the life of the JVM.
     */
    private static String hardwerId = null;
            
    /**
     * Created per instance; getInstance throws NoSuchAlgorithmException when no DSA provider
     * exists, which is why the constructor declares it.
     */
    KeyFactory keyFactory = KeyFactory.getInstance("DSA");

    /**
     * Command-line entry point: verifies the file named by the first argument and prints the stack
     * trace of any exception instead of exiting with an error.
     */
    public static void main(String args[]) throws Exception {
        try {
            XMLVerifier verifier = new XMLVerifier();
            InputStream is = new FileInputStream(args[0]);
            // The verify logger reports each license that fails verification.
            verifier.verifyXML(is, LicenseHandler.verifyLogger);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public XMLVerifier() throws java.security.NoSuchAlgorithmException {
        
    }
    
    /**
     * Rebuilt on each verify call from the constants; DSAPublicKeySpec takes y first, then p, q
     * and g.
     */
    private PublicKey initKey() throws java.security.spec.InvalidKeySpecException{
        BigInteger p = new BigInteger(P);
        BigInteger q = new BigInteger(Q);
        BigInteger g = new BigInteger(G);
        BigInteger y = new BigInteger(Y);
        DSAPublicKeySpec pubKS = new DSAPublicKeySpec(y, p, q, g);
        return keyFactory.generatePublic(pubKS);
    }
    
    public Collection<License> verifyXML(InputStream xmlIS) throws Exception{
        return verifyXML(xmlIS, null);
    }

    /**
     * Both checks run for every license, even when the signature has already failed. The
     * collection returned is the one readXML produced, with failing entries removed through the
     * iterator.
     */
    public Collection<License> verifyXML(InputStream xmlIS, Logger logger) throws Exception{
        XMLReader reader = new XMLReader();
        Collection<License> licenses = reader.readXML(xmlIS);
        Iterator<License> iterator = licenses.iterator();
        while (iterator.hasNext()) {
            License license = iterator.next();
            boolean signature = verify(license.getLicenseData(), license.getSignature(), logger);
            boolean hardwer = verifyHardwerField(license);
            if (signature && hardwer) {
                continue;
            }
            if (logger != null) {
                logger.severe("License could not be verified:\n" + license.getLicenseData() +
                        "------------------------------");
            }
            iterator.remove();
        }
        
        return licenses;
    }
    
    /**
     * Returns false without throwing only when the signature is missing; a bad key or signature
     * format throws instead. The Base64 text is decoded, read as a non-negative BigInteger and
     * turned back into bytes, and the data is verified as its UTF-8 bytes.
     */
    private boolean verify(String data, String textEncodedSign, Logger logger) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        if (textEncodedSign == null) {
            if (logger != null) {
                logger.warning("Signature is missing from the license");
            }
            return false;
        }
        
        PublicKey publicKey = initKey();
        BigInteger sign = new BigInteger(1, Base64.decode(textEncodedSign));

        Signature dsa = Signature.getInstance("SHA1withDSA");
        dsa.initVerify(publicKey);
        dsa.update(data.getBytes(Charset.forName("UTF-8")));

        return dsa.verify(sign.toByteArray());
    }
    /**
     * A license without a Hardware field passes. With one, the value must equal getHardwerId
     * exactly, that is, the host name, '@' and 128 hex digits.
     */
    private boolean verifyHardwerField(License license) throws NoSuchAlgorithmException {
        if (license.getFieldValue("Hardware") != null) {
            String licenseHash = license.getFieldValue("Hardware");
            String currentHash = getHardwerId();
            return licenseHash.equals(currentHash);
        }
        return true;
    }

    static String getHardwerId() throws NoSuchAlgorithmException {
        if (hardwerId != null) {
            return hardwerId;
        }
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        Baseboard baseboard = hal.getComputerSystem().getBaseboard();
        OperatingSystem os = si.getOperatingSystem();
        String hostName = os.getNetworkParams().getHostName();
        StringBuilder hashBuilder = new StringBuilder();
        // Values are joined with no separator; a null property adds the text 'null'.
        hashBuilder.append(baseboard.getManufacturer()).append(baseboard.getModel()).append(baseboard.getVersion()).append(baseboard.getSerialNumber()).append(hostName);
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        // The joined string is encoded with the platform default charset before hashing.
        byte[] hash = digest.digest(hashBuilder.toString().getBytes());
        // The host name stays readable in front of the hash, for example 'build01@' followed by
        // the 128 hex digits of the 64-byte SHA-512 digest.
        hardwerId = hostName + "@" + bytesToHex(hash);
        return hardwerId;
    }

    /**
     * Writes two lowercase hex digits per byte. The 0xff mask maps negative bytes to 0..255, and
     * single digits get a leading zero, so byte -1 gives 'ff' and 10 gives '0a'.
     */
    private static String bytesToHex(byte[] hash) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            String hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1)
                hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
    
}
