/*
 * Saves one image, or an animation's frames, as image files or posts them, through a loaded export
 * module. doSaveImage records the frames and module, lets the module adjust the format, sets up
 * the base state and calls the base saveImage. That call builds a copy through the private
 * constructor, which asks for confirmation when there are several frames. Unless the user
 * declines, the copy runs on a new thread, exports each frame to bytes and writes each one to its
 * own numbered file or posts it, asking before overwriting existing files.
 */
package beldetia.marvin.swing.modules;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;
import beldetia.util.StringUtil;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class Export2dImage extends ExportImage {
   /**
    * These are the codes showOverwriteDialog returns. saveImage goes on with SAVE_OVERWRITE,
    * remembers SAVE_OVERWRITE_ALL for the rest of the batch and stops on anything else.
    */
   private static final int SAVE_OVERWRITE = 0;
   private static final int SAVE_OVERWRITE_ALL = 1;
   private static final int SAVE_CANCEL = 3;
   private Object[] images = null;
   private ImageExport exportModule;
   private boolean overwriteAll = false;
   /**
    * Set when the user declines the multi-file prompt; isExportPossible then returns false, so no
    * save thread starts.
    */
   private boolean fileChooserNeededAgain = false;

   public Export2dImage() {
   }

   private Export2dImage(Export2dImage other, String imgf) {
      super(other, imgf);
      this.images = other.images;
      this.exportModule = other.exportModule;
      // The prompt lists the first and last file names, the middle one only when there are exactly
      // three, and "..." when there are more.
      if (this.images.length > 1) {
         StringBuilder sbuf = new StringBuilder("You are saving an animation into multiple image files:\n");
         sbuf.append(new File(this.getAnimFile(imgf, 0, this.images.length)).getName());
         sbuf.append("\n");
         if (this.images.length == 3) {
            sbuf.append(new File(this.getAnimFile(imgf, 1, this.images.length)).getName());
            sbuf.append("\n");
         } else if (this.images.length > 3) {
            sbuf.append("...\n");
         }

         sbuf.append(new File(this.getAnimFile(imgf, this.images.length - 1, this.images.length)).getName());
         sbuf.append("\n\nDo you want to continue?");
         SaveImageTool sit = this.getSaveImageTool();
         int res = JOptionPane.showConfirmDialog(sit.getParentContainer(), sbuf.toString(), "Save multiple image files?", 0);
         // 0 is the yes answer; any other result, including closing the dialog, blocks this
         // export.
         if (res != 0) {
            this.fileChooserNeededAgain = true;
         }
      }
   }

   public void doSaveImage(Object[] images, ImageExport exportModule, String format, SaveImageTool saveImageTool, String imageFile) {
      this.images = images;
      this.exportModule = exportModule;
      String fmt = exportModule.modifyFormat(format);
      String file = this.init(saveImageTool, fmt, imageFile);
      this.saveImage(file);
   }

   @Override
   public void run() {
      if (this.images != null) {
         this.saveImage(this.images, this.imageFile);
      }
   }

   public MProgressMonitor createMProgressMonitor() {
      MProgressMonitor monitor = null;
      // A monitor is made only when the first frame is an AWT Image; otherwise null goes to the
      // export module. Its text reads like "Creating 640x480 PNG".
      if (this.images[0] instanceof Image) {
         Image img = (Image)this.images[0];
         StringBuilder sb = new StringBuilder();
         sb.append("Creating ");
         sb.append(img.getWidth(null));
         sb.append('x');
         sb.append(img.getHeight(null));
         sb.append(" ");
         sb.append(StringUtil.toUpperCase(this.getFileFilter().getFormat()));
         SaveImageTool sit = this.getSaveImageTool();
         monitor = new MDialogProgressMonitor(sit.getParentContainer(), sb.toString());
      }

      return monitor;
   }

   /**
    * Puts a zero-padded frame number, as wide as the digits of n-1, before the extension. With n
    * of 12 and i of 3, "shot.png" gives "shot03.png" and "shot1.png" gives "shot1-03.png", the
    * hyphen keeping the digits apart. A single frame keeps the path unchanged.
    */
   private String getAnimFile(String path, int i, int n) {
      if (n == 1) {
         return path;
      } else {
         int dot = path.lastIndexOf(46);

         // the number goes before the extension only if the extension is purely alphanumeric
         int index = dot;
         for (int j = dot + 1; j < path.length(); j++) {
            char c = path.charAt(j);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
               index = path.length();
               break;
            }
         }

         // With no dot, or with an extension holding any other character as in "dir.v2/file",
         // index ends at the path length, so the number is appended after the whole path.
         if (index < 0) {
            index = path.length();
         }

         String number = "000000000" + i;
         int l = String.valueOf(n - 1).length();
         number = number.substring(number.length() - l);
         String s = path.substring(0, index);
         if (s.length() > 0) {
            char c = s.charAt(s.length() - 1);
            if (c >= '0' && c <= '9') {
               s = s + "-";
            }
         }

         return s + number + path.substring(index);
      }
   }

   /**
    * Returns true once the loop finishes and false on a cancel or a write failure. After a
    * declined overwrite it reports whether earlier frames were already handled.
    */
   private boolean saveImage(Object[] imgs, String fpath) {
      String format = this.getFileFilter().getFormat();
      String fp = fpath;
      int task = this.getTask();
      SaveImageTool sit = this.getSaveImageTool();

      try {
         // With no module given, one is loaded by a name built from the format, so "png" loads
         // "PngExport".
         if (this.exportModule == null) {
            String modName = StringUtil.toUpperCase(format.substring(0, 1)) + StringUtil.toLowerCase(format.substring(1)) + "Export";
            this.exportModule = (ImageExport)MarvinModule.load(modName, null);
         }

         ProgressMonitor pm = null;
         // A progress bar over the frame count appears only for more than one frame.
         if (imgs.length > 1) {
            pm = new ProgressMonitor(sit.getParentContainer(), "Creating " + StringUtil.toUpperCase(format) + " files for " + imgs.length + " images", null, 0, imgs.length);
         }

         for (int i = 0; i < imgs.length; i++) {
            fp = this.getAnimFile(fpath, i, imgs.length);
            File f = new File(fp);
            // The first file is checked here only when its name differs from the chosen path, and
            // the check happens only when saving to disk, not when posting.
            if ((i != 0 || !fp.equals(fpath)) && task == 0 && f.exists() && !this.overwriteAll) {
               int r = showOverwriteDialog(f, imgs.length > 1, "Cancel", SAVE_CANCEL);
               if (r == SAVE_OVERWRITE_ALL) {
                  this.overwriteAll = true;
               } else if (r != SAVE_OVERWRITE) {
                  if (pm == null) {
                     throw new IllegalStateException("Progress monitor is not initilaised");
                  }

                  pm.setProgress(imgs.length);
                  // Declining stops the batch here.
                  return i > 0;
               }
            }

            if (pm != null) {
               pm.setProgress(i);
            }

            StringBuilder sbuf = null;
            byte[] ret = null;
            MProgressMonitor mpm = this.createMProgressMonitor();

            try {
               ret = this.exportModule.doExportImage(imgs[i], mpm);
            } catch (IOException ex) {
               sbuf = new StringBuilder("Cannot export image in ");
               sbuf.append(format);
               sbuf.append(" format:\n");
               sbuf.append(ex.toString());
               JOptionPane.showMessageDialog(sit.getParentContainer(), sbuf.toString(), format + " export error", 0);
            }

            // Cancelling either monitor stops after the current export, before its bytes are
            // written.
            if (pm != null && pm.isCanceled() || mpm != null && mpm.isCanceled()) {
               return false;
            }

            if (ret != null) {
               // Task 1 posts the bytes to the URL pair carried in fp; task 0 writes them to the
               // frame's file.
               if (task == 1) {
                  this.postData(fp, ret, format);
               } else if (task == 0) {
                  OutputStream os = new FileOutputStream(f);
                  os.write(ret);
                  os.close();
               }
            }
         }

         if (pm != null) {
            pm.setProgress(imgs.length);
         }

         return true;
      } catch (IOException ex) {
         JOptionPane.showMessageDialog(sit.getParentContainer(), "Cannot write file " + fp, "Write error", 0);
         return false;
      }
   }

   /**
    * Builds Yes/All/Cancel buttons for several frames or Yes/Cancel for one. The button index, or
    * -1 when the dialog is closed, maps back to the save codes, and anything but Yes or All gives
    * noOpt.
    */
   private static int showOverwriteDialog(File f, boolean multipleImages, String noOptStr, int noOpt) {
      Object[] opts = new String[multipleImages ? 3 : 2];
      opts[0] = "Yes";
      if (multipleImages) {
         opts[1] = "All";
         opts[2] = noOptStr;
      } else {
         opts[1] = noOptStr;
      }

      int r = JOptionPane.showOptionDialog(null, "File " + f.getName() + " exists. Overwrite?", "File exists", 1, 3, null, opts, opts[0]);
      if (r == 0) {
         return SAVE_OVERWRITE;
      } else if (!multipleImages) {
         return noOpt;
      } else {
         return r == 1 ? SAVE_OVERWRITE_ALL : noOpt;
      }
   }

   @Override
   protected ExportImage createExportImage(String f) {
      return new Export2dImage(this, f);
   }

   @Override
   protected boolean isExportPossible() {
      return !this.fileChooserNeededAgain;
   }
}
