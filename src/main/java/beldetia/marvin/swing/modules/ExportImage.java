/*
 * Holds the shared state of an image export and runs the export on a worker thread. That state is
 * the save tool, the format filter, the target path, and whether the result is written to disk or
 * posted. init fixes it, and saveImage asks the subclass for a copy aimed at the file or at the
 * posting URL pair, starting it only when the copy allows. postData sends the bytes and opens the
 * result page.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.swing.SaveImageTool;

import java.applet.Applet;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

abstract class ExportImage implements Runnable {
   public static final int TASK_SAVE = 0;
   public static final int TASK_POST = 1;
   private SaveImageTool saveImageTool = null;
   private ImageFileFilter fileFilter = null;
   protected String imageFile = null;
   private int exportTask = 0;

   public ExportImage() {
   }

   protected ExportImage(ExportImage other, String f) {
      this.saveImageTool = other.saveImageTool;
      this.imageFile = f;
      this.fileFilter = other.fileFilter;
      this.exportTask = other.exportTask;
   }

   public String init(SaveImageTool saveImageTool, String format, String file) {
      this.saveImageTool = saveImageTool;
      this.fileFilter = new ImageFileFilter(format);
      // A null file means the image is posted instead of written.
      this.exportTask = file != null ? TASK_SAVE : TASK_POST;
      this.imageFile = file;
      return file;
   }

   protected int getTask() {
      return this.exportTask;
   }

   protected ImageFileFilter getFileFilter() {
      return this.fileFilter;
   }

   protected SaveImageTool getSaveImageTool() {
      return this.saveImageTool;
   }

   protected abstract ExportImage createExportImage(String f);

   protected abstract boolean isExportPossible();

   protected final void saveImage(String file) {
      if (this.exportTask == TASK_POST) {
         URL uPost = this.saveImageTool.getImageSaveURL();
         URL uGet = this.saveImageTool.getImageShowURL();
         if (uPost == null || uGet == null) {
            throw new IllegalArgumentException("CGI URL not specified");
         }

         // The post and show URLs travel as one string joined by ";", which postData splits apart
         // again.
         ExportImage xi = this.createExportImage(uPost.toString() + ";" + uGet.toString());
         if (xi.isExportPossible()) {
            new Thread(xi).start();
         }
      } else {
         ExportImage xi = this.createExportImage(file);
         if (xi.isExportPossible()) {
            new Thread(xi).start();
         }
      }
   }

   protected final void postData(String fp, byte[] data, String format) throws IOException {
      URL up = new URL(fp.substring(0, fp.indexOf(";")));
      URLConnection uc = up.openConnection();
      uc.setDoOutput(true);
      uc.setDoInput(true);
      uc.setAllowUserInteraction(false);
      OutputStream os = new DataOutputStream(uc.getOutputStream());
      os.write(data);
      os.close();
      BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
      // The first response line is taken as the server-side name of the stored image.
      String tmpFileName = in.readLine();
      in.close();

      Container parent;
      // Walks up the parent chain until it reaches the enclosing Applet, whose context opens the
      // result page.
      for (parent = this.saveImageTool.getParentContainer(); !(parent instanceof Applet); parent = parent.getParent()) {
      }

      String showURL = fp.substring(fp.indexOf(";") + 1, fp.length());
      // The show URL gets filename and type parameters, joined with "&" when fp already holds a
      // "?", otherwise starting the query with "?".
      URL ug = new URL(showURL + (fp.indexOf("?") == -1 ? "?" : "&") + "filename=" + tmpFileName + "&type=" + format);
      ((Applet)parent).getAppletContext().showDocument(ug, "_blank");
      // The stored show URL is reset to the configured one, so parameters added here do not
      // pile up on the next post.
      if (this.saveImageTool.getImageShowURL().toString().indexOf("?") != -1) {
         this.saveImageTool.setImageShowURL(new URL(showURL));
      }
   }
}
