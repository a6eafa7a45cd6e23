/*
 * Maps systematic names to traditional names using a table built lazily on first use from a
 * tab-separated resource, with two fixed entries added after loading; unknown names give null.
 */
package beldetia.naming.s2n;

import beldetia.naming.util.IOUtils;
import beldetia.naming.util.NamingDataLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class TraditionalDictionary {

	static String getTraditionalName(String systematicName) {
		return getDict().get(systematicName);
	}

	private static HashMap<String, String> _dict = null;

	private static HashMap<String, String> getDict() {
		if (_dict == null) {
			_dict = loadDict();
		}
		return _dict;
	}

	static Set<Map.Entry<String, String>> getEntries() {
		return getDict().entrySet();
	}

	/**
	 * Each line is split at its first tab, so later tabs stay in the traditional name; a line with
	 * no tab aborts loading, while an I/O failure only prints the trace and keeps the entries read
	 * so far.
	 */
	private static synchronized HashMap<String, String> loadDict() {
		HashMap<String, String> res = new HashMap<>();
		try (BufferedReader r = IOUtils.loadResource("/beldetia/naming/n2s/table2.dat")) {
			for (String line; (line = r.readLine()) != null;) {
				line = NamingDataLoader.read(line);
				int tab = line.indexOf('\t');
				if (tab == -1) {
					throw new S2NRuntimeException.UnexpectedFailure("Invalid traditional name export dictionary entry: " + line);
				}
				String s = line.substring(0, tab);
				String t = line.substring(tab + 1);
				res.put(s, t);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		res.put("methylbenzene", "toluene");
		res.put("1,3,7-trimethylpurine-2,6-dione", "caffeine");
		return res;
	}
}
