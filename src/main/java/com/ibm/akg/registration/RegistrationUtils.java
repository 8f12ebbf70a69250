package com.ibm.akg.registration;

import com.ibm.etools.zos.server.CoreJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * This class is the program interface for product registration. 
 *
 */
public class RegistrationUtils {

	private static final String CORE_LIBRARY = "akgcore";
	private static final String AMODE31 = "31";
	private static final String AMODE64 = "64";
	private static final String AKG_HOME_ENVVAR = "AKG_HOME";
	
	private static final int IFAEDSTA_SUCCESS      = 0;
	private static final int IFAEDSTA_NOTDEFINED   = 4;
	private static final int IFAEDSTA_NOTAVAILABLE = 8;

	private static final int IFAEDREG_SUCCESS       = 0;
	private static final int IFAEDREG_DISABLED      = 4;
	private static final int IFAEDREG_NOTAVAILABLE  = 8;
	private static final int IFAEDREG_LIMITEXCEEDED = 12;
	
	private static String _mode;
	private static String _versionString;
	private static boolean debug = false;
	
	// Load the core native library, falling back to the 64-bit build; exit if neither loads.
	static {
		try {
			System.loadLibrary(CORE_LIBRARY);
			_mode = AMODE31;
		} catch (Throwable t1) {
			try {
				System.loadLibrary(CORE_LIBRARY + "64");
				_mode = AMODE64;
			} catch (Throwable t2) {
				String msg = "Library Load Error: lib" + CORE_LIBRARY + ".so or lib" + CORE_LIBRARY + "64.so" + System.getProperty("line.separator")
				           + "java.library.path: " + System.getProperty("java.library.path"); 
		        RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
				System.err.println(msg);
				t1.printStackTrace();
				t2.printStackTrace();
				System.exit(-1);
			}
		}
	}

	/**
	 * Reflects which library name loaded: true only when the base library loaded, false when the
	 * "64" variant was used instead.
	 */
	public static boolean isAmode31() {
		if (_mode.equals(AMODE31)) return true;
		return false;
	}
	
	/**
	 * Returns the version string of the active installation in the form <version>.<release>.<modification>
	 * @return the version string of the active installation
	 */
	private static String getVersionString() {

		if (_versionString == null) {
			
			String akghome = getAKGHOME();
			
			IPath ibmDirectoryPath = new Path(akghome);
			ibmDirectoryPath = ibmDirectoryPath.append("IBM");
			File ibmDirectory = ibmDirectoryPath.toFile();
			if (ibmDirectory != null && ibmDirectory.isDirectory()) {
				File versionFile = null;
				// When several AKGFTnnn files exist, the name that sorts highest wins. Because the
				// pattern fixes exactly three digits, string order matches numeric order.
				for (File file : ibmDirectory.listFiles()) {
					String versionFilePattern = "AKGFT[0-9][0-9][0-9]";
					if (file.getName().matches(versionFilePattern)) {
						if (versionFile == null) {
							versionFile = file;
						} else {
							if (file.getName().compareTo(versionFile.getName()) > 0) {
								versionFile = file;	
							}
						}
					}
				}
				if (versionFile != null) {
					if (debug) System.out.println("RegistrationUtils.getVersionString() : Reading version information from " + versionFile.toString());
					BufferedReader br = null;
					try {
						br = new BufferedReader(new FileReader(versionFile));
						String line = br.readLine();
						if (line != null) {
					        StringTokenizer tokenizer = new StringTokenizer(line);
					        // The version is taken from the second whitespace token of the first
					        // line, and only when at least three tokens are present. Otherwise
					        // _versionString stays null and the directory is scanned again on the
					        // next call.
					        if (tokenizer.countTokens() > 2) {
					            tokenizer.nextToken();
					            String token = tokenizer.nextToken();
					            String ver = token;
					        	// A token without dots is expanded, e.g. "123" becomes "1.2.3". A
					        	// token that already has a dot is used as is.
					        	if (token.indexOf(".") < 0) {
					        		// Copy the token, inserting a dot after each digit except the last character
						        	ver = "";
					        		for (int i = 0; i < token.length(); i++) {
					        			char c = token.charAt(i);
					        			if (i == token.length() - 1) {
					        				ver += c;
					        			} else {
					        				ver += c;
					        				if (Character.isDigit(c)) {
					        					ver += ".";
					        				}
					        			}
					        		}
					        	}
					            
					            // Only a successful parse is cached. A missing file or an
					            // IOException leaves null, so later calls retry the lookup.
					            _versionString = ver;
					        }
						}
					} catch (IOException e) {
						RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", e.getMessage(), e));
						e.printStackTrace();
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			if (debug) System.out.println("RegistrationUtils.getVersionString() : Returning version " + _versionString);
		}
		return _versionString;
	}

	/**
	 * Parses the active version and returns the version value, or null if not present
	 * @return the active version value, or null if not present
	 */
	public static String getVersion() {
		String s = getVersionString();
		if (s == null) return null;
		String ver = "";
		// Parse out the version digits
		int dotCount = 0;
		// Keeps digits that appear before the first dot, e.g. "1.2.3" gives "1". Non-digits are
		// skipped and any later dots are ignored.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') dotCount++;
			if (dotCount == 0) {
				if (Character.isDigit(c)) ver += c;
			}
		}
		return (ver.length()==0) ? null : ver;
	}

	/**
	 * Parses the active version and returns the release value, or null if not present
	 * @return the active version release value, or null if not present
	 */
	public static String getRelease() {
		String s = getVersionString();
		if (s == null) return null;
		String rel = "";
		// Parse out the release digits
		int dotCount = 0;
		// Keeps digits between the first and second dot, e.g. "1.2.3" gives "2". A string with no
		// dot gives null.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') dotCount++;
			if (dotCount == 1) {
				if (Character.isDigit(c)) rel += c;
			}
		}
		return (rel.length()==0) ? null : rel;
	}

	/**
	 * Parses the active version and returns the modification value, or null if not present
	 * @return the active version modification value, or null if not present
	 */
	public static String getModification() {
		String s = getVersionString();
		if (s == null) return null;
		String mod = "";
		// Parse out the modification digits
		int dotCount = 0;
		// Keeps digits between the second and third dot, e.g. "1.2.3" gives "3". Anything after a
		// third dot is dropped.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') dotCount++;
			if (dotCount == 2) {
				if (Character.isDigit(c)) mod += c;
			}
		}
		return (mod.length()==0) ? null : mod;
	}

	/**
	 * Obtains the value of the AKG_HOME directory
	 * @return the value of the AKG_HOME directory
	 */
	public static String getAKGHOME() {
		String akghome = System.getenv(AKG_HOME_ENVVAR);
		// If an "AKG_HOME" environment variable isn't defined, determine the location based on this bundle's location. 
		if (akghome == null || akghome.length() == 0) {
			String bundleLocation = RegistrationPlugin.getDefault().getBundle().getLocation();
			// Strips everything up to the last colon of the bundle location URL. The three
			// trailing path segments are then removed to reach the install root.
			bundleLocation = bundleLocation.substring(bundleLocation.lastIndexOf(':') + 1);
			IPath akgPath = new Path(bundleLocation);
			akgPath = akgPath.removeLastSegments(3);
			akghome = akgPath.toOSString();
		}
		if (debug) System.out.println("RegistrationUtils.getAKGHOME() : Returning " + akghome);
		return akghome;
	}
	
	/**
	 * Attempts to register the supplied product data, and returns the product token if successful.
	 * @param data  the product data, to be attempted in order.  The first successful registration will end the loop.
	 * @exception Exception if registration failed, with the failure messages.
	 * @return the product token
	 */
	public static byte[] register(RegistrationData[] data) throws Exception {
		if (data==null || data.length==0) {
			String msg = "RegistrationUtils.register() : Registration data not supplied";
			RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
			System.err.println(msg);
			throw new Exception(msg);
		}
		
		String lineSeparator = System.getProperty("line.separator");
		byte[] prodToken = null;
		StringBuffer failureMessage = new StringBuffer();
		
		// Step through all of the registration data until success or the data is exhausted
		for (int index=0; index < data.length; index++) {
			
			// Check the product registration status before attempting to register it, and log errors
			byte[] status = CoreJNI.getProductStatus(data[index].getProdName(), data[index].getFeatureName(), data[index].getProdID());
			boolean goodRegistration = false, doRegistration = false; 
			// The status code is read from the fourth byte as unsigned. Codes 4 and 8 skip this
			// entry silently and leave no failure message; any other nonzero code is recorded.
			if (status != null && status.length >= 4) {
				int returnCode = status[3] & 0xFF;
				if (returnCode == IFAEDSTA_SUCCESS) {
					doRegistration = true;
				}
				else if (returnCode != IFAEDSTA_NOTDEFINED && returnCode != IFAEDSTA_NOTAVAILABLE) {
					String msg = "RegistrationUtils.register() : getProductStatus() returned 0x" + String.format("%02X", returnCode);
					RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
					System.err.println(msg);
					failureMessage.append(msg);
					failureMessage.append(lineSeparator);
				}
			}
			else {
				String msg = "RegistrationUtils.register() : getProductStatus() returned invalid status";
				RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
				System.err.println(msg);
				failureMessage.append(msg);
				failureMessage.append(lineSeparator);
			}
			
			// Registration is attempted only for entries whose status check returned success.
			// Entries skipped here never end the loop.
			if (doRegistration) {
				if (debug) {
					String msg = "RegistrationUtils.register() : The registration data selected for registration is:" + lineSeparator +
					             "   ProdName: "    + data[index].getProdName() + lineSeparator + 
					             "   FeatureName: " + data[index].getFeatureName() + lineSeparator + 
					             "   ProdVers: "    + data[index].getProdVers() + lineSeparator + 
					             "   ProdRel: "     + data[index].getProdRel() + lineSeparator + 
					             "   ProdMod: "     + data[index].getProdMod() + lineSeparator + 
					             "   ProdID: "      + data[index].getProdID();
			        RegistrationPlugin.getDefault().getLog().log(new Status(Status.INFO, "com.ibm.akg.registration", msg));
				}
	
				// Register the product
				byte[] result = CoreJNI.registerProduct(data[index].getProdName(), data[index].getFeatureName(), 
					                                    data[index].getProdVers(), data[index].getProdRel(), data[index].getProdMod(), 
					                                    data[index].getProdID());
				
				if (debug) {
					String msg = null;
					if (result != null) {
						msg = "CoreJNI.registerProduct() returned " + result.length + " bytes: ";
						for (byte b : result) {
							msg += String.format("%02X", b);
						}
					}
					else {
						msg = "CoreJNI.registerProduct() returned NULL";
					}
			        RegistrationPlugin.getDefault().getLog().log(new Status(Status.INFO, "com.ibm.akg.registration", msg));
				}
	
				// A non-empty result is assumed to carry at least 4 bytes for the code and, on
				// success, 12 bytes for the token. Shorter arrays throw
				// ArrayIndexOutOfBoundsException.
				if (result != null && result.length > 0) {
					
					/* The return code is passed as a part of the byte array (RC will be the fourth byte read and 
					depending on the value it could meet the success or failure criteria. */
					int returnCode = result[3] & 0xFF;
					
					// If no registration data remains and the product is not available, log it and treat it as a success
					if (returnCode == IFAEDREG_NOTAVAILABLE && index == data.length-1) {
						String msg = "RegistrationUtils.register() : registerProduct() returned 0x" + String.format("%02X", returnCode);
						RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
						System.err.println(msg);
						returnCode = IFAEDREG_SUCCESS;
					}
					
					String msg = null;
					
					switch (returnCode) {
	
						case IFAEDREG_SUCCESS:
							msg = "RegistrationUtils.register() : Product registration was completed with NAME=" + 
					               data[index].getProdName() + " FEATURE=" + data[index].getFeatureName() + " VERSION=" + 
					               data[index].getProdVers() + "." + data[index].getProdRel() + "." + 
					               data[index].getProdMod() + " ID=" + data[index].getProdID();
					        RegistrationPlugin.getDefault().getLog().log(new Status(Status.INFO, "com.ibm.akg.registration", msg));
							// If the return code was IFAEDREG_SUCCESS, then it is a successful registration. Hence the process terminates here.
					        // Set the product token if registration is successful
							prodToken = new byte[8];
							// The token is the 8 bytes following the return code. Setting it
							// non-null is what makes register return normally instead of throwing.
							System.arraycopy(result, 4, prodToken, 0, 8);
					        goodRegistration = true;
							break;
	
						case IFAEDREG_DISABLED: 
							msg = "REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=" + data[index].getProdName() + 
					               " FEATURE=" + data[index].getFeatureName() + " DUE TO IFAEDREG_DISABLED";
							RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
							System.err.println(msg);
							failureMessage.append(msg);
							failureMessage.append(lineSeparator);
							break;
	
						case IFAEDREG_NOTAVAILABLE:
							msg = "REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=" + data[index].getProdName() + 
					               " FEATURE=" + data[index].getFeatureName() + " DUE TO IFAEDREG_NOTAVAILABLE";
							RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
							System.err.println(msg);
							failureMessage.append(msg);
							failureMessage.append(lineSeparator);
							break;
	
						case IFAEDREG_LIMITEXCEEDED:
							msg = "REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=" + data[index].getProdName() + 
					               " FEATURE=" + data[index].getFeatureName() + " DUE TO IFAEDREG_LIMITEXCEEDED";
							RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
							System.err.println(msg);
							failureMessage.append(msg);
							failureMessage.append(lineSeparator);
							break;
	
						default: 
							msg = "REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=" + data[index].getProdName() + 
	                               " FEATURE=" + data[index].getFeatureName() + " DUE TO RETURN CODE=0x" + String.format("%02X", returnCode);
							RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
							System.err.println(msg);
							failureMessage.append(msg);
							failureMessage.append(lineSeparator);
							break;
					}
				}
				else {
					String msg = "REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=" + data[index].getProdName() + 
                    " FEATURE=" + data[index].getFeatureName() + " DUE TO REGISTRATION RETURNING NO BYTES";
					RegistrationPlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.akg.registration", msg));
					System.err.println(msg);
					failureMessage.append(msg);
					failureMessage.append(lineSeparator);
				}
				// If this was a good registration, end the loop
				if (goodRegistration) break;
			}
		}
		// Every entry failed or was skipped. The exception text joins each recorded message, and
		// is empty when all entries were silently skipped.
		if (prodToken == null) throw new Exception(failureMessage.toString());
		return prodToken;
	}
	
	/**
	 * Deregisters the supplied product token
	 * @param prodToken  the product token
	 * @return the deregistration return code
	 */
	public static int deregister(byte[] prodToken) {
		return CoreJNI.deregisterProduct(prodToken);
	}
	
	public static void setDebug(boolean debug) {
		RegistrationUtils.debug = debug;
	}
}
