/*
 * Builds the output column header: "beldetia" in any case gives "HLB", and "davies" gives
 * "HLB[davies]".
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;

public class HlbPluginImplOutput extends CalculatorPluginOutput {

    @Override
    public String getHeader() {
        String method = params.getProperty("method");
        return method.equalsIgnoreCase("beldetia")
                ? "HLB"
                : "HLB[" + method + "]";
    }
}
