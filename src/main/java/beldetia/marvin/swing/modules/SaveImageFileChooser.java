/*
 * Runs a save dialog for image files and returns the chosen path with its format, or null when
 * cancelled. The constructor fixes the starting folder, the initial format and the formats to
 * leave out. show then loops, building a fresh chooser each round, until the user cancels or picks
 * a file whose format is known and that either does not exist or may be overwritten. The format
 * comes from the typed extension when that names an enabled format, otherwise from the selected
 * filter, whose extension is then appended. The last folder and format carry over between rounds
 * and calls.
 */
package beldetia.marvin.swing.modules;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.io.File;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SaveImageFileChooser {
   private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(SaveImageFileChooser.class.getName());
   private static boolean EMF_SUPPORTED = true;
   private static boolean PDF_SUPPORTED = true;
   private boolean batik_lib_present;
   private final Component parentComponent;
   private final String defName;
   private String currentFormat;
   protected String imageFile = null;
   private File cwd = null;
   private HashSet<String> disabledFormats;

   @Deprecated
   public SaveImageFileChooser(Component parent, String format, String defName, int types) {
      this(parent, format, defName);
   }

   public SaveImageFileChooser(Component parent, String format, String defName) {
      try {
         // On macOS with a code base the home folder is used, elsewhere the working folder. A
         // SecurityException leaves cwd null, so the chooser opens in its default folder.
         if (BasicEnvironment.isMacOs() && BasicEnvironment.getCodeBase() != null) {
            this.cwd = new File(System.getProperty("user.home"));
         } else {
            this.cwd = new File(System.getProperty("user.dir"));
         }
      } catch (SecurityException e) {
      }

      if (format == null) {
         this.currentFormat = "jpeg";
      } else {
         this.currentFormat = format;
      }

      this.parentComponent = parent;
      this.defName = defName;
      this.disabledFormats = new HashSet<>();
      // osraimage is always left out; emf and pdf are left out when their static flags are false,
      // and svg and svgz when Batik is not found.
      this.disabledFormats.add("osraimage");
      if (!EMF_SUPPORTED) {
         this.disabledFormats.add("emf");
      }

      if (!PDF_SUPPORTED) {
         this.disabledFormats.add("pdf");
      }

      this.batik_lib_present = false;

      try {
         // Batik is looked up only when there is no code base; with one, it is taken as present.
         if (BasicEnvironment.getCodeBase() == null) {
            Class.forName("org.apache.batik.svggen.SVGGraphics2D");
         }

         this.batik_lib_present = true;
      } catch (ClassNotFoundException e) {
      }

      if (!this.batik_lib_present) {
         this.disabledFormats.add("svg");
         this.disabledFormats.add("svgz");
      }

   }

   public String[] show() {
      ImageFileFilter[] filters = ImageFileFilter.createAll(this.disabledFormats);
      File imgf = null;

      do {
         JFileChooser w = this.makeChooser(filters, this.defName);
         w.setDialogTitle(RESOURCES.getString("title"));
         int r = w.showSaveDialog(this.parentComponent);
         // Any result other than approve ends the loop with null.
         if (r != 0) {
            imgf = null;
            break;
         }

         imgf = w.getSelectedFile();
         if (imgf == null) {
            break;
         }

         FileFilter ff = w.getFileFilter();
         String fmt = ff instanceof ImageFileFilter ? ((ImageFileFilter)ff).getFormat() : null;
         this.setCwd(imgf);
         String imgfname = imgf.getName();
         // The extension is the lower-cased text after the last dot, so "Pic.PNG" gives "png"; a
         // name without a dot gives null.
         String ext = StringUtil.toLowerCase(imgfname);
         int opti = ext.lastIndexOf(46);
         ext = opti != -1 ? ext.substring(opti + 1) : null;
         String fmtx = ImageFileFilter.formatFromExtension(ext, this.disabledFormats);
         // A recognised extension wins over the filter chosen in the dialog.
         if (fmtx != null) {
            fmt = fmtx;

            for (int i = 0; i < filters.length; i++) {
               if (filters[i].getFormat().equals(fmtx)) {
                  ff = filters[i];
                  break;
               }
            }
         }

         // With an unrecognised extension, the filter's extension is appended to the whole name,
         // so "chart.v1" becomes "chart.v1." followed by that extension, and the existence check
         // runs on the new name.
         if (fmt != null && fmtx == null) {
            ext = ImageFileFilter.extensionFromFormat(fmt, this.disabledFormats);
            imgf = new File(imgf.getParent(), imgfname + "." + ext);
         }

         // When neither source gives a format, an error is shown and the user picks again.
         if (fmt == null) {
            JOptionPane.showMessageDialog(this.parentComponent, "File format cannot be recognized", "Cannot guess file format", 0);
         } else {
            this.currentFormat = fmt;
            if (!imgf.exists()) {
               break;
            }

            boolean overwr = showOverwriteDialog(imgf);
            if (overwr) {
               break;
            }
         }
      } while (imgf != null);

      return imgf != null ? new String[]{imgf.getPath(), this.currentFormat} : null;
   }

   private JFileChooser makeChooser(ImageFileFilter[] filters, String defname) {
      // A MolPanel parent replaces cwd with the folder kept in its user settings each time a
      // chooser is built.
      if (this.parentComponent != null && this.parentComponent instanceof MolPanel) {
         this.cwd = ((MolPanel)this.parentComponent).getSaveCwdFromUserSettings();
      }

      ImageFileFilter ff = null;
      // The filter for the last used format is preselected, so a format picked in one round stays
      // selected in the next.
      if (this.currentFormat != null) {
         for (int i = 0; i < filters.length; i++) {
            if (filters[i].getFormat().equals(this.currentFormat)) {
               ff = filters[i];
               break;
            }
         }
      }

      JFileChooser w = this.cwd != null ? new SaveImageFileChooser.MyFileChooser(this.cwd) : new SaveImageFileChooser.MyFileChooser();

      for (int i = 0; i < filters.length; i++) {
         w.addChoosableFileFilter(filters[i]);
      }

      if (ff != null) {
         w.setFileFilter(ff);
      }

      if (defname != null) {
         // Without a matching filter, the default name is just the file part of defName with its
         // options removed.
         String name = ff != null ? this.getDefaultName(defname, ff) : new File(MFileFormatUtil.splitFileAndOptions(defname)[0]).getName();
         w.setSelectedFile(this.cwd != null ? new File(this.cwd, name) : new File(name));
      }

      return w;
   }

   /**
    * Takes the file part of a name with options and gives it the filter's extension. If
    * MFileFormatUtil knows the name's extension, that extension is replaced; any other name gets a
    * dot and the filter's extension added, so "data" becomes "data." followed by it.
    */
   public String getDefaultName(String fileAndOptions, ImageFileFilter ff) {
      String[] fopts = MFileFormatUtil.splitFileAndOptions(fileAndOptions);
      String s = new File(fopts[0]).getName();
      String ext0 = MFileFormatUtil.getKnownExtension(s);
      String ext = ff.getExtension();
      if (ext0 != null) {
         int opti = s.lastIndexOf(46);
         s = s.substring(0, opti + 1) + ext;
      } else {
         s = s + "." + ext;
      }

      return s;
   }

   private static boolean showOverwriteDialog(File f) {
      Object[] opts = new String[2];
      opts[0] = "Yes";
      opts[1] = "No";
      int r = JOptionPane.showOptionDialog(null, "File " + f.getName() + " exists. Overwrite?", "File exists", 1, 3, null, opts, opts[0]);
      return r == 0;
   }

   /**
    * Remembers a chosen folder itself, or a file's parent folder, and copies the choice into a
    * MolPanel parent's user settings.
    */
   private void setCwd(File f) {
      if (f != null) {
         if (f.isDirectory()) {
            this.cwd = f;
         } else {
            String s = f.getParent();
            if (s != null) {
               this.cwd = new File(s);
            }
         }

         if (this.parentComponent instanceof MolPanel) {
            ((MolPanel)this.parentComponent).setSaveCwdToUserSettings(f);
         }
      }

   }

   /**
    * Rewrites the selected file's extension whenever the filter changes, so switching filters
    * keeps the typed name but gives it the new format's extension.
    */
   private class MyFileChooser extends JFileChooser {
      private static final long serialVersionUID = 1L;

      public MyFileChooser() {
      }

      public MyFileChooser(File cwd) {
         super(cwd);
      }

      @Override
      public void setFileFilter(FileFilter ff) {
         File selfile = this.getSelectedFile();
         super.setFileFilter(ff);
         if (selfile != null && ff != null && ff instanceof ImageFileFilter) {
            String defname = SaveImageFileChooser.this.getDefaultName(selfile.getName(), (ImageFileFilter)ff);
            this.setSelectedFile(new File(selfile.getParent(), defname));
         }

      }
   }
}
