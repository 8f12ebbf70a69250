/*
 * Tests RegistrationUtils against one framework that is started once for the whole class, after
 * seeding AKG_HOME/IBM with version files. The expected messages show every registration denied
 * with IFAEDREG_DISABLED, and both deregister and the debug log report the value 4. Debug mode is
 * a static switch shared by all tests, so the debug test restores it in a finally block.
 */
package com.ibm.akg.registration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class RegistrationUtilsTest {

	private static final String NL = System.getProperty("line.separator");
	private static Framework framework;

	@BeforeClass
	public static void startFramework() throws Exception {
		// AKG_HOME is set by the build to target/akghome; the highest AKGFTnnn name must win
		File ibm = new File(System.getenv("AKG_HOME"), "IBM");
		ibm.mkdirs();
		Files.writeString(new File(ibm, "AKGFT201").toPath(), "FMID 201 AKG" + NL);
		Files.writeString(new File(ibm, "AKGFT213").toPath(), "FMID 213 AKG" + NL);
		// AKGFT2100 holds FMID 999, but the version test expects 2, 1, 3, the digits of AKGFT213's
		// FMID 213, so neither this four-digit name nor the lower AKGFT201 may be chosen.
		Files.writeString(new File(ibm, "AKGFT2100").toPath(), "FMID 999 AKG" + NL);
		// The version files must exist before the framework and plug-in start.
		framework = RegistrationExample.start();
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	private static RegistrationData data(String name) {
		return new RegistrationData(name, "FEAT", "2", "1", "3", "5655-AKG");
	}

	@Test
	public void pluginStartsAndLoadsTheLibrary() {
		assertNotNull(RegistrationPlugin.getDefault());
		assertFalse(RegistrationUtils.isAmode31());
	}

	@Test
	public void registerReportsEachDenialInOrder() {
		Exception e = assertThrows(Exception.class,
				() -> RegistrationUtils.register(new RegistrationData[] { data("FIRST"), data("SECOND") }));
		// Both denials come back in one exception message, in array order, each line ending with
		// the platform line separator.
		assertEquals("REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=FIRST FEATURE=FEAT DUE TO IFAEDREG_DISABLED" + NL
				+ "REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=SECOND FEATURE=FEAT DUE TO IFAEDREG_DISABLED" + NL,
				e.getMessage());
	}

	@Test
	public void registerWithoutDataFails() {
		String msg = "RegistrationUtils.register() : Registration data not supplied";
		assertEquals(msg, assertThrows(Exception.class, () -> RegistrationUtils.register(null)).getMessage());
		// A null array and an empty array produce the same message.
		assertEquals(msg, assertThrows(Exception.class, () -> RegistrationUtils.register(new RegistrationData[0])).getMessage());
	}

	@Test
	public void deregisterReturnsTheServiceCode() {
		// deregister reports the code as an int rather than throwing.
		assertEquals(4, RegistrationUtils.deregister(new byte[8]));
	}

	@Test
	public void versionIsReadFromTheHighestVersionFile() {
		assertEquals("2", RegistrationUtils.getVersion());
		assertEquals("1", RegistrationUtils.getRelease());
		assertEquals("3", RegistrationUtils.getModification());
	}

	@Test
	public void akgHomeComesFromTheEnvironment() {
		assertEquals(System.getenv("AKG_HOME"), RegistrationUtils.getAKGHOME());
	}

	@Test
	public void debugLogsTheSelectedDataAndTheResult() {
		List<String> info = new ArrayList<>();
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.INFO) info.add(status.getMessage());
		};
		RegistrationPlugin.getDefault().getLog().addLogListener(listener);
		RegistrationUtils.setDebug(true);
		try {
			// register still throws here; only the INFO entries it logs on the way are checked.
			assertThrows(Exception.class, () -> RegistrationUtils.register(new RegistrationData[] { data("DEBUG") }));
		} finally {
			// Resetting the static flag and removing the listener keeps debug output out of the
			// other tests.
			RegistrationUtils.setDebug(false);
			RegistrationPlugin.getDefault().getLog().removeLogListener(listener);
		}
		// Exactly two INFO entries are expected: first the selected data, then the raw result
		// printed as four hex bytes.
		assertEquals(2, info.size());
		assertTrue(info.get(0).contains("ProdName: DEBUG"));
		assertEquals("CoreJNI.registerProduct() returned 4 bytes: 00000004", info.get(1));
	}
}
