package com.ibm.etools.zos.server;

public class CoreJNI {
	
	/**
	 * Static native methods; the implementing library must be loaded before any call.
	 */
	public static native byte[] registerProduct(String prodName,
            String featureName, String prodVers, String prodRel, String prodMod, String prodID);
	
	/**
	 * Takes the product token of a successful registration; the int result's meaning is set natively.
	 */
	public static native int deregisterProduct(byte[] prodToken);

	public static native byte[] getProductStatus(String prodName, String featureName, String prodID);
}
