package beldetia.license;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stores individual user's information used to help license specific troubleshooting.
 */
class UserData {
	
	private String userName;
	private File cxnHome;
	
	private String javaProperty;
	private String envVariable;
	
	private String serverUrlEnvVariable;
	private String licenseKeyEnvVariable;
	private String serverUrl;
	private String licenseKey;
	private String hardwareId;
	
	private File logFile;
	private List<String> licenseFiles = new LinkedList<String>();
	
	protected UserData(){
		
	}
	
	public List<String> getLicenseFiles() {
		return licenseFiles;
	}

	public String getJavaProperty() {
		return javaProperty;
	}

	public String getEnvVariable() {
		return envVariable;
	}

	public File getLogFile() {
		return logFile;
	}

	public File getCxnHome() {
		return cxnHome;
	}

	public String getUserName() {
		return userName;
	}

    /**
     * Collects the license related information from the current environment.
     * @return a readonly instance of the user's license related data
     */
	public static UserData collect(){
		Map<String, String> environment = System.getenv();
		UserData userData = new UserData();
		userData.userName = System.getProperty("user.name");
		userData.cxnHome = DotfileUtil.getDotDir();
		// Both URL sources may hold several license file paths separated by ';'.
		userData.envVariable = environment.get("BELDETIA_LICENSE_URL");
		userData.javaProperty = System.getProperty("beldetia.license.url");
		userData.serverUrlEnvVariable = environment.get("BELDETIA_LICENSE_SERVER_URL");
		userData.licenseKeyEnvVariable = environment.get("BELDETIA_LICENSE_SERVER_KEY");
		userData.serverUrl = LicenseManagerProperties.getInstance().getServer();
		userData.licenseKey = LicenseManagerProperties.getInstance().getLicenseKey();
		userData.logFile = new File(DotfileUtil.getDotDir().getAbsolutePath() + File.separator + "lic.log");
		userData.collectLicenseFiles();
		try {
			// The hardware ID is optional; on failure it stays null and prints as "null".
			userData.hardwareId = XMLVerifier.getHardwerId();
		} catch(Exception e) {
			//do nothing
		}
		return userData;
	}

    /**
     * Collects the license file names from the default program data paths. The path is either the BeldeTia
     * home directory or a java property or an environmental variable.
     *
     */
	private void collectLicenseFiles() {
		// Order sets the list order: environment variable paths, then the property, then files
		// found on disk.
		getFilesFrom(envVariable);
		getFilesFrom(javaProperty);
		readLicenseFilesFromDir(cxnHome);
	}

    /**
     * Reads the files specified with the given string and adds them to the object's license file list.
     * @param fileList the String representation of the files separated with ';'
     */
	private void getFilesFrom(String fileList) {
		if (fileList != null && fileList.length() > 0){
			String[] fileStr = fileList.split(";");
			for (String s : fileStr){
				// Removes duplicates among the listed paths only; a file found on disk can still
				// repeat one of them by its absolute path.
				if (!licenseFiles.contains(s)){
					licenseFiles.add(s);
				}
			}
		}
	}

    /**
     * Reads the file names with extension '.cxl' recursively from a given directory including its 'licenses' subdirectory.
     * @param dir the parent directory
     */
	private void readLicenseFilesFromDir(File dir) {
		if (dir == null){
			return;
		}
		
		File[] files = dir.listFiles();
		if (files != null){
			for (File file : files){
				if (file.isFile()){
					int ind = file.getName().lastIndexOf('.');
					// ind > 0 skips hidden names such as ".cxl", whose only dot is the first
					// character.
					if (ind > 0){
						String ext = file.getName().substring(ind + 1);
						// The extension match is case-sensitive, so "x.CXL" is not listed.
						if ("cxl".equals(ext)){
							licenseFiles.add(file.getAbsolutePath());
						}
					}
				} else if (file.isDirectory()){
					// Only subdirectories named "licenses" are searched, at any depth below a
					// matching one.
					if (file.getName().equals("licenses")){
						readLicenseFilesFromDir(file);
					}
				}
			}
		}
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("BeldeTia version number:    ").
			append(VersionInfo.getDisplayVersion()).
			append("\n");
		sb.append("Internal version number:    ").
			append(VersionInfo.getInternalVersionId()).
			append("\n");
		sb.append("Build date:                 ").
			append(VersionInfo.getBuildDate()).
			append("\n");
		sb.append("Operating system:           ").
			append(BasicEnvironment.getOperatingSystemInfo()).
			append("\n");
		sb.append("Java:                       ").
			append(BasicEnvironment.getJavaInfo()).
			append("\n");
		sb.append("JVM:                        ").
			append(BasicEnvironment.getJvmInfo()).
			append("\n");
		sb.append("Locale, encoding:           ").
			append(Locale.getDefault().toString()).
			append(", ").append(BasicEnvironment.getEncodingInfo()).
			append("\n");
		sb.append("\n");
		sb.append("User name:                  ").
			append(userName).
			append("\n");
		sb.append("BeldeTia home:              ").
			append(cxnHome).
			append("\n");
		sb.append("Server URL:                 ").
			append(serverUrl).
			append("\n");
		sb.append("License key:                ").
			append(licenseKey).
			append("\n");
		sb.append("Java property:              ").
			append(javaProperty).
			append("\n");
		sb.append("Env. variable:              ").
			append(envVariable).
			append("\n");
		sb.append("Server URL env. variable:   ").
			append(serverUrlEnvVariable).
			append("\n");
		sb.append("License key env. variable:  ").
			append(licenseKeyEnvVariable).
			append("\n");
		sb.append("\n");
		sb.append("License files:              ");
		// With no files, a newline ends the label line; otherwise each later path is indented
		// under the first.
		if (licenseFiles.isEmpty()){
			sb.append("\n");
		}
		for (int i = 0; i < licenseFiles.size(); i++){
			if (i > 0){
				sb.append("                            ");
			}
			sb.append(licenseFiles.get(i)).
				append("\n");
		}
		sb.append("License log file:           ").
			append(logFile.getAbsolutePath()).
			append("\n");
		sb.append("\n");
		sb.append("Hardware ID:                ").
			append(hardwareId).
			append("\n");
		return sb.toString();
	}
}
