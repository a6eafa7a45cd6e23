/*
 * HTTP client for the license server: each method builds a GET on a fixed path of the given server
 * URL with the license key as a query parameter, sends it with a client built from system
 * properties, and closes response and client. downloadLicense and getAvailableLicenses log
 * failures and return fallbacks, while checkConnection turns each failure into an
 * IllegalArgumentException whose message is meant for display, as LicenseServerPanel shows it.
 */
package beldetia.license;

import beldetia.util.LoggingUtil;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

class RemoteLicenseClient {


	public RemoteLicenseClient() {
		// Sets a JVM-wide property, so later connections anywhere in the process that read it will
		// use OS proxy settings; HttpClients.createSystem reads system properties.
		System.setProperty("java.net.useSystemProxies", "true");
	}

	private final static Logger logger = LoggingUtil.getLogger("cxl.license.install");

	/**
	 * Returns the response body on HTTP 200, and null for any other status or any exception,
	 * including a malformed server URL or a hardware id failure, which are only logged at INFO.
	 */
	public String downloadLicense(String server, String licenseKey, String product) {
		URI uri = null;
		try {
			uri = new URIBuilder(server)
					.setPath("/license")
					.addParameter("licenseKey", licenseKey)
					.addParameter("hardwareId", XMLVerifier.getHardwerId())
					.addParameter("product", product)
					.addParameter("productVersion", VersionInfo.getVersion())
					.build();
			HttpGet request = new HttpGet(uri);
			try (CloseableHttpClient httpClient = HttpClients.createSystem();
				 CloseableHttpResponse response = httpClient.execute(request);) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					try (InputStream is = response.getEntity().getContent()) {
						return IOUtils.toString(is);
					}
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Failed to retrieve license file from server: {0}", server);
		}
		return null;
	}

	/**
	 * Same shape as downloadLicense, but on a non-200 status or an error it returns the string []
	 * rather than null.
	 */
	public String getAvailableLicenses(String server, String licenseKey) {
		URI uri = null;
		try {
			uri = new URIBuilder(server)
					.setPath("/licenses")
					.addParameter("licenseKey", licenseKey)
					.build();
			HttpGet request = new HttpGet(uri);
			try (CloseableHttpClient httpClient = HttpClients.createSystem();
				 CloseableHttpResponse response = httpClient.execute(request);) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					try (InputStream is = response.getEntity().getContent()) {
						return IOUtils.toString(is);
					}
				} else {
					return "[]";
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Failed to retrieve available licenses from the server: {0}", server);
		}
		return "[]";
	}


	/**
	 * Checks run in order: blank key, hardware id generation, URI syntax, then the request; the
	 * first to fail decides the message.
	 */
	public void checkConnection(String server, String licenseKey) {
		if (StringUtil.isBlank(licenseKey)) {
			throw new IllegalArgumentException("Empty license key.");
		}
		URI uri = null;
		try {
			// only checks that the hardware id can be generated
			XMLVerifier.getHardwerId();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Hardware Id generation failed.", e);
			throw new IllegalArgumentException("Hardware Id generation failed.");
		}
		try {
			uri = new URIBuilder(server)
					.setPath("/check")
					.addParameter("licenseKey", licenseKey)
					.build();
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "License server URL is not valid.", e);
			throw new IllegalArgumentException("Connection failed. Please check your license URL.");
		}
		HttpGet request = new HttpGet(uri);
		try (CloseableHttpClient httpClient = HttpClients.createSystem();
			 CloseableHttpResponse response = httpClient.execute(request);) {
			int statusCode = response.getStatusLine().getStatusCode();
			// This exception is not an IOException, so it passes the catch below unchanged and
			// reaches the caller with the authentication message.
			if (statusCode != HttpStatus.SC_OK) {
				throw new IllegalArgumentException("Authentication failed. Please check your license key.");
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Communication error occurred during the connection checking.", e);
			throw new IllegalArgumentException("Connection failed. Please check your license URL.");
		}

	}

}
