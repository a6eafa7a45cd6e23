/*
 * Maps fully qualified calculation plugin class names to the display name of the license that
 * covers them, and several plugin classes share one group name. The table is filled once by a
 * static initializer when the class loads. After that it is only read, through a static lookup
 * method, and a command-line entry point wraps that method for a single argument.
 */
package beldetia.license;

import java.util.HashMap;

public class CalculatorPluginLicenseNameConverter {    
    /**
     * The map is private and is written only in the static block below, so every lookup sees the
     * complete table. Keys must match the full class name exactly, so a simple name such as
     * "logPPlugin" finds nothing.
     */
    private static HashMap<String, String> licenseNames= new HashMap<>();
    static {
      licenseNames.put("beldetia.marvin.calculations.IUPACNamingPlugin", "Structure to Name");
      // This value is shared with the two entries that follow, so one license name can stand for
      // several plugins and cannot be mapped back to a single class.
      licenseNames.put("beldetia.marvin.calculations.pKaPlugin", "Protonation Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.MajorMicrospeciesPlugin", "Protonation Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.IsoelectricPointPlugin", "Protonation Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.logPPlugin", "Partitioning Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.logDPlugin", "Partitioning Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.ChargePlugin", "Charge Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.IonChargePlugin", "Charge Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.PolarizabilityPlugin", "Charge Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.OrbitalElectronegativityPlugin", "Charge Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.TautomerizationPlugin", "Isomers Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.StereoisomerPlugin", "Isomers Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.ConformerPlugin", "Conformation Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.MolecularDynamicsPlugin", "Conformation Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.AlignmentPlugin", "3D Alignment");
      licenseNames.put("beldetia.marvin.calculations.TopologyAnalyserPlugin", "Geometry Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.GeometryPlugin", "Geometry Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.MSAPlugin", "Geometry Plugin Group");
      licenseNames.put("beldetia.marvin.calculations.MarkushEnumerationPlugin", "Markush Enumeration Plugin");
      licenseNames.put("beldetia.marvin.calculations.HBDAPlugin", "HBDA Plugin");
      licenseNames.put("beldetia.marvin.calculations.HuckelAnalysisPlugin", "Huckel Analysis Plugin");
      licenseNames.put("beldetia.marvin.calculations.RefractivityPlugin", "Refractivity Plugin");
      licenseNames.put("beldetia.marvin.calculations.StructuralFrameworksPlugin", "Structural Frameworks Plugin");
      licenseNames.put("beldetia.marvin.calculations.SolubilityPlugin", "Solubility Plugin");
      licenseNames.put("beldetia.marvin.calculations.PredictorPlugin", "Predictor Plugin");
    }
    
    public static String getLicenseName(String className) {
        // A missing key and a null argument both make get return null, which becomes "-". For
        // example, "beldetia.marvin.calculations.logDPlugin" yields "Partitioning Plugin Group",
        // while any unlisted name yields "-". On a hit, the map is queried twice.
        return (licenseNames.get(className) != null ? licenseNames.get(className) : "-");
    }
    
    public static void main(String args[]) {
        // Only the first argument is used, and running with no arguments throws
        // ArrayIndexOutOfBoundsException before anything is printed.
        System.out.println(getLicenseName(args[0]));
    }
}
