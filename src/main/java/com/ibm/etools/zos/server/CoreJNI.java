package com.ibm.etools.zos.server;

public class CoreJNI {
	
	/**
	 * Static native methods; the implementing library must be loaded before any call.
	 */
	public static native byte[] registerProduct(String witsDirectory,
            String productIdentifier, String productVersion, String productDescription, String installDirectory, String tmpDir);
	
	/**
	 * Takes the byte array returned by registerProduct; the int result's meaning is set natively.
	 */
	public static native int deregisterProduct(byte[] reg);

	public static native byte[] getProductStatus(String productIdentifier, String pidVersion, String tmpDir);
}
