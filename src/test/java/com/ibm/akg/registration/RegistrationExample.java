/*
 * Launches an OSGi framework through Atomos, starts the registration bundle and then drives
 * RegistrationUtils from the command line, with an optional -debug flag followed by one
 * comma-separated product record per argument. It prints the values read from the environment,
 * registers all records in one call, prints the returned token in hex and deregisters it. Any
 * exception from either call is printed instead. start() is shared with the test class, so both
 * run against a started plug-in.
 */
package com.ibm.akg.registration;

import java.util.Arrays;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Runs the plug-in in Equinox and calls it as a client plug-in would.
 * Arguments: [-debug] name,feature,version,release,modification,id ...
 */
public class RegistrationExample {

	/**
	 * Launches Equinox through Atomos with every bundle on the class path, and starts this plug-in
	 * @return the started framework
	 */
	static Framework start() throws Exception {
		// Clean storage on first init means the bundle cache under target/osgi is rebuilt when the
		// framework is first initialized.
		Framework framework = Atomos.newAtomos().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, "target/osgi",
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				"eclipse.consoleLog", "true"));
		framework.start();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			// Only this bundle is started explicitly, so RegistrationPlugin.getDefault() is set
			// before RegistrationUtils is used.
			if ("com.ibm.akg.registration".equals(bundle.getSymbolicName())) bundle.start();
		}
		return framework;
	}

	public static void main(String[] args) throws Exception {
		Framework framework = start();
		int first = 0;
		if (args.length > 0 && args[0].equals("-debug")) {
			RegistrationUtils.setDebug(true);
			first = 1;
		}
		System.out.println("AKG_HOME: " + RegistrationUtils.getAKGHOME());
		System.out.println("Version: " + RegistrationUtils.getVersion() + " Release: " + RegistrationUtils.getRelease()
				+ " Modification: " + RegistrationUtils.getModification());
		System.out.println("AMODE 31: " + RegistrationUtils.isAmode31());
		RegistrationData[] data = new RegistrationData[args.length - first];
		for (int i = 0; i < data.length; i++) {
			// The -1 limit keeps trailing empty fields, and copyOf pads short records with null,
			// so "A,B" becomes A, B, null, null, null, null.
			String[] f = Arrays.copyOf(args[first + i].split(",", -1), 6);
			data[i] = new RegistrationData(f[0], f[1], f[2], f[3], f[4], f[5]);
		}
		try {
			byte[] token = RegistrationUtils.register(data);
			StringBuilder hex = new StringBuilder();
			for (byte b : token) hex.append(String.format("%02X", b));
			System.out.println("Token: " + hex);
			// Deregistration runs only when register returned a token without throwing.
			System.out.println("Deregistration return code: " + RegistrationUtils.deregister(token));
		} catch (Exception e) {
			System.out.println("Registration failed: " + e.getMessage());
		}
		framework.stop();
		framework.waitForStop(10000);
	}
}
