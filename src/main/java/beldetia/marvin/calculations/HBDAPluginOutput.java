/*
 * Writes HBDA results as separated text rows: getHeader names each column, and getResult writes
 * the matching values for one molecule. Each pH series type expands into one column per pH point,
 * while every other type fills one column through the inherited getResults.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class HBDAPluginOutput extends CalculatorPluginOutput {

  public HBDAPluginOutput() {
	  super();
  }

  public String getHeader() {
    Object[] types = getTypes();
    StringBuffer s = new StringBuffer();
    for (int i=0;i<types.length;i++) {
      if (i>0) s.append(separator);
      String typestr = types[i].toString().toLowerCase();
      if (typestr.startsWith("ms")) {
        // A "pH" parameter fixes a single column at that pH: step 1 and equal bounds give
        // floor(0/1) = 0, so the loop runs once.
        double pHProp     = params.containsKey( "pH") ? 
                             Double.parseDouble( params.getProperty( "pH")) : Double.NaN;
        boolean    hasPH  = !Double.isNaN( pHProp);
        // Without "pH", the step, lower and upper parameters must be present, since
        // Double.parseDouble throws on null or unparsable text.
        double     step   = hasPH ? 1 : Double.parseDouble( params.getProperty( "step"));
        double     lower  = hasPH ? pHProp :
                                    Double.parseDouble( params.getProperty( "lower"));
        double     upper  = hasPH ? pHProp :
                                    Double.parseDouble( params.getProperty( "upper"));
        // Uses floor, as run() does. For example, 0..1 with step 0.3 gives 4 points in both.
        int        count  = (int) Math.floor( (upper - lower) / step);
        double     pH     = lower;
        for (int j=0; j<=count; j++) {
          if (j>0) s.append(separator);
          s.append( "pH="+plugin.format(pH));
          pH += step;
        }
      }
      else {
        s.append(typestr); // no uppercasing here
      }
    }
    return new String(s);
}
  public String getResult(Molecule target) throws PluginException {
    Object[] types = getTypes();
    StringBuffer s = new StringBuffer();
    for (int i=0;i<types.length;i++) {
      if (i>0) s.append(separator);
      Object type = types[i];
      String typestr = type.toString().toLowerCase();
      if (typestr.startsWith("ms")) {
        // Takes row 1 of the series result, the counts, and writes one formatted value per pH
        // point; the pH row appears only in the header.
        double[] result = ((double[][])plugin.getResult(type, 0))[1];
        for (int j=0;j<result.length;j++) {
          if (j>0) s.append(separator);
          s.append(plugin.format(result[j]));
        }
      }
      else {
        s.append(getResults(type));
      }
    }
    return new String(s);
  }
}
