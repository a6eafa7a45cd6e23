package beldetia.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Wires the report panel's button to writing the report ZIP file and showing the collected data.
 */
class ReportController {
	private ReportPanel panel;
	
	public ReportController(ReportPanel panel){
		this.panel = panel;
		addButtonListener();
	}

    /**
     * Adds the panel's button listener to the panel.
     */
	private void addButtonListener() {
		panel.addButtonListener(new ButtonListener());
	}
	
	/**
	 * Listener for the report generating button, this listener generates the zip file based on the collected information.
	 */
	class ButtonListener implements ActionListener {
		
		/**
		 * Zips the collected information and displays it.
		 * If the user cancels the file chooser's dialog no zipping will be performed.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			String targetDir = getTargetDirectory();
			// An empty path means the chooser was cancelled or closed, so no report is written.
			if (targetDir.isEmpty()) {
				return;
			}
			UserDataWriter userDataWriter = new UserDataWriter();
			userDataWriter.setTargetDirectory(targetDir);

            try {
                userDataWriter.generateReportFile();
            } catch (IOException e) {
                String message = e.getMessage();
                message = message == null ? "The exception message is not specified" : message;
                String errorMessage = "The report zip file generation was failed as an IO exception occurred:\n" + message;
                // The collected data is still shown after this dialog, so the user can read it
                // even when the ZIP could not be written.
                JOptionPane.showMessageDialog(panel, errorMessage);
            }
			String userData = getUserData(targetDir);
			panel.displayUserData(userData);
		}
		
		/**
		 * Asks the user to specify the target directory for the report zip file.
		 * @return the target directory name.
		 */
		private String getTargetDirectory() {
			JFileChooser reportDirChooser = new JFileChooser();
			reportDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Only directories can be chosen, so the returned path always names the folder that
			// will hold the ZIP.
			reportDirChooser.setAcceptAllFileFilterUsed(false);
			reportDirChooser.setDialogTitle("Choose the destination directory");
			if (reportDirChooser.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
				return "";
			}
			
			File targetDir = reportDirChooser.getSelectedFile(); 
			return targetDir == null ? "" : targetDir.getAbsolutePath();
		}

        /**
         * Collect the same information to display as that to be saved in the zip file.
         * @param targetDirectory the given target directory
         * @return the information to display
         */
		private String getUserData(String targetDirectory) {
			StringBuffer sb = new StringBuffer();
			// Collects the data again instead of reading it from the writer, so the displayed text
			// is a separate snapshot.
			UserData userData = UserData.collect();
			sb.append(userData).append("\n");
			sb.append("The collected information is available in this ZIP file:\n")
                    .append(targetDirectory)
                    .append(File.separator)
                    .append(new UserDataWriter().getZipFileName());
			return sb.toString();
		}
	}
}
