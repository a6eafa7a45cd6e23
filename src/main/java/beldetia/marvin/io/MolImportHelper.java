/*
 * Keeps, for each input format name, a set of import options and merges them into the option
 * strings used to open importers; the default map gives both "rxn" and "mol" the
 * reaction-rearranging option. The factory methods first find out the input's format, then build
 * an importer whose options have the format's stored options appended.
 */
package beldetia.marvin.io;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MolImportHelper {

  public static final String REARRANGE_REACTION = "rearrangeReaction";

  /**
   * Format name to option names; a set, so adding the same option twice keeps one copy.
   */
  private final Map<String, Collection<String>> importParams = new HashMap<String, Collection<String>>();

  public MolImportHelper() {
    setDefaultParams();
  }

  private void setDefaultParams() {
    this.addImportParam("rxn", REARRANGE_REACTION);
    this.addImportParam("mol", REARRANGE_REACTION);
  }

  public void addImportParam(String format, String param) {
    if (!this.importParams.containsKey(format)) {
      this.importParams.put(format, new HashSet<String>());
    }
    this.importParams.get(format).add(param);
  }

  public void removeImportParam(String format, String param) {
    if (this.containsImportParam(format, param)) {
      this.importParams.get(format).remove(param);
    }
  }

  public boolean containsImportParam(String format, String param) {
    return this.importParams.containsKey(format) && this.importParams.get(format).contains(param);
  }

  public String getParamsForFormat(String format) {
    return this.appendParamsForFormat(format, "");
  }

  /**
   * If opts is null the format name starts the string. Example: format "mol", opts null gives
   * "mol:rearrangeReaction"; opts "" gives ":rearrangeReaction"; opts "mol:x" gives
   * "mol:x,rearrangeReaction". An option found anywhere in the old text as a substring is not
   * added again.
   */
  public String appendParamsForFormat(String format, String opts) {
    if (!this.importParams.containsKey(format)) {
      return opts;
    }
    String oldParams = (opts != null) ? opts : format;
    StringBuilder sb = new StringBuilder();
    sb.append(oldParams);
    for (String param : importParams.get(format)) {
      if (!oldParams.contains(param)) {
        String o = sb.toString();
        if (!o.contains(":")) {
          sb.append(":");
        } else if (!o.endsWith(":")) {
          sb.append(",");
        }
        sb.append(param);
      }
    }
    return sb.toString();
  }

  public MolImporter createMolImporter(String fileName) throws IOException {
    return this.setImportParamsTo(new MolImporter(fileName));
  }

  /**
   * The file is opened once only to read its format and is closed by the try block before the real
   * importer is opened with the merged options.
   */
  public MolImporter createMolImporter(File file, String opts) throws IOException {
    final String format;
    try (MolImporter molImporter = new MolImporter(file)) {
      format = molImporter.getFormat();
    }
    return new MolImporter(file, this.appendParamsForFormat(format, opts));
  }

  public MRecordImporter createMRecordImporter(MolInputStream mis, String opts) throws IOException {
    final MRecordImporter importer = new MRecordImporter(mis, opts);
    return new MRecordImporter(mis, this.appendParamsForFormat(importer.getFormat(), opts));
  }

  /**
   * Only the first key equal to the importer's format applies, and the module's options are
   * replaced by that format's ":"-prefixed list.
   */
  private MolImporter setImportParamsTo(MolImporter molImporter) {
    for (String format : this.importParams.keySet()) {
      if (molImporter.getFormat().equals(format)) {
        molImporter.getMolImportModule().setOptions(this.getParamsForFormat(format));
        break;
      }
    }
    return molImporter;
  }
}
