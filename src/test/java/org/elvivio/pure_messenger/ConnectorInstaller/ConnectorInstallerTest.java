/*
 * Drives the connector installer activity end to end. Each test opens it with the email-connector
 * extra and then either presses its button, so the activity runs its chain of steps until
 * currentStep reaches END, or calls go(step) directly to run one step and get back null on success
 * or an error text on failure. The download server and the root shell work on real files under the
 * folder named by the SU_STANDIN_ROOT environment variable, so the tests check the written APK,
 * its permissions and the mounts file afterwards. setUp must run before open(), because it
 * installs the host and the download server and mounts external storage.
 */
package org.elvivio.pure_messenger.ConnectorInstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.TextView;

import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.stubs.web.DownloadsStandIn;

/**
 * The connector installer as the configuration opens it (for result, extra appToInstall), against the download
 * server's stand-in and a rooted phone's 'su' stand-in working on $SU_STANDIN_ROOT.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorInstallerTest {
	/**
	 * File name that the download server serves and that the install step writes into system/app;
	 * uninstall expects it gone from there.
	 */
	private static final String APK = "EmailConnectorForPure070.apk";
	/**
	 * The system/app folder under SU_STANDIN_ROOT, where the root shell used by these tests
	 * installs and removes the APK.
	 */
	private File mSystemApp;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		DownloadsStandIn.install();
		DownloadsStandIn.setAvailable(true);
		// External storage counts as mounted, so the download step can write the APK to the app's
		// sdcard path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// SU_STANDIN_ROOT must be set; if it is missing, File(null, child) resolves "system/app"
		// against the working directory instead.
		mSystemApp = new File(System.getenv("SU_STANDIN_ROOT"), "system/app");
		mSystemApp.mkdirs();
		// Removes any APK left by an earlier test, so every test starts from a known folder.
		new File(mSystemApp, APK).delete();
	}

	private static ConnectorInstallerActivity open() {
		Intent intent = new Intent(TestHost.app(), ConnectorInstallerActivity.class).putExtra(ConnectorInstallerActivity.EXTRA_APP_TO_INSTALL,
				ConnectorInstallerActivity.EXTRA_APP_TO_INSTALL_EC);
		// setup() runs create, start and resume, so the returned activity already shows its status
		// rows and button label.
		return Robolectric.buildActivity(ConnectorInstallerActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses the install / uninstall button and lets the chain of step tasks run to its end. */
	private static void runSteps(ConnectorInstallerActivity a) throws InterruptedException {
		a.findViewById(R.id.eci_ok).performClick();
		// The label changes to "OK" on the click itself, before any step has run.
		assertEquals("OK", text(a, R.id.eci_ok));
		// Polls for up to 60 seconds and idles the main looper every 20 ms, so results that the
		// step tasks post get handled; on a timeout the assert below fails the test instead of
		// letting it hang.
		long end = System.currentTimeMillis() + 60000;
		while (a.currentStep != ConnectorInstallerActivity.Step.END && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			TestHost.idle();
		}
		assertEquals(ConnectorInstallerActivity.Step.END, a.currentStep);
	}

	private static String mountMode() throws Exception {
		// Returns the fourth space-separated field of the mounts file, which the tests compare
		// with "ro": for "a b c ro d" it gives "ro", and a file with fewer than four fields
		// throws.
		return new String(Files.readAllBytes(new File(System.getenv("SU_STANDIN_ROOT"), "mounts").toPath()), "UTF-8").split(" ")[3];
	}

	@Test
	public void installPutsTheDownloadedApkIntoSystemAppWithMode644() throws Exception {
		ConnectorInstallerActivity a = open();
		// No connector package is installed yet, so the activity offers Install.
		assertEquals("Install", text(a, R.id.eci_ok));

		runSteps(a);
		assertEquals("Root access: OK", text(a, R.id.eci_root));
		// The storage step asks whether /system/app/ of the machine running the app is a folder: on a phone it is,
		// on the test host there is none (and none is made), so the chain stops there. The task's next steps are run
		// the way the task runs them.
		assertNull(a.go(ConnectorInstallerActivity.Step.DOWNLOAD));
		assertNull(a.go(ConnectorInstallerActivity.Step.INSTALL));

		File apk = new File(mSystemApp, APK);
		assertArrayEquals(DownloadsStandIn.content(APK), Files.readAllBytes(apk.toPath()));
		// rw-r--r-- is the octal mode 644 that the test name asks for.
		assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(apk.toPath()));
		assertEquals("/system is mounted read-only again", "ro", mountMode());

		// Once END is reached, the button only returns the result and closes the activity.
		a.findViewById(R.id.eci_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void uninstallRemovesTheApkAndOkReturnsTheResult() throws Exception {
		// The APK file and an installed package with the connector's name are both set up, and
		// with them the activity offers Uninstall.
		Files.write(new File(mSystemApp, APK).toPath(), DownloadsStandIn.content(APK));
		PackageInfo connector = new PackageInfo();
		connector.packageName = "org.elvivio.emailConnector";
		shadowOf(TestHost.app().getPackageManager()).installPackage(connector);

		ConnectorInstallerActivity a = open();
		assertEquals("Uninstall", text(a, R.id.eci_ok));
		runSteps(a);

		assertEquals("Root access: OK", text(a, R.id.eci_root));
		assertEquals("Uninstall: OK", text(a, R.id.eci_install));
		// A passed uninstall step gets the green info background.
		assertEquals(TestHost.app().getColor(R.color.green_info_background), ((ColorDrawable) a.findViewById(R.id.eci_install).getBackground()).getColor());
		assertFalse(new File(mSystemApp, APK).exists());
		assertEquals("ro", mountMode());

		a.findViewById(R.id.eci_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result intent carries the literal data "true".
		assertEquals("true", shadowOf(a).getResultIntent().getData().toString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void downloadReportsARefusedDownloadAndAFailedSave() throws Exception {
		ConnectorInstallerActivity a = open();
		String failure = a.getString(R.string.eci_download_failure);

		DownloadsStandIn.setAvailable(false);
		// When the server refuses, the step returns the failure text instead of null.
		assertEquals(failure, a.go(ConnectorInstallerActivity.Step.DOWNLOAD));

		// the server answers, but the file can't be written (a folder stands where the download goes)
		DownloadsStandIn.setAvailable(true);
		// Reads the private static sdcard folder by reflection; get(null) works because the field
		// is static.
		Field sdcard = ConnectorInstallerActivity.class.getDeclaredField("APPLICATION_APK_SDCARD_PATH");
		sdcard.setAccessible(true);
		File target = new File((String) sdcard.get(null), APK);
		target.delete();
		// A folder at the APK's own path makes the save fail; the assert makes sure the folder was
		// really created, otherwise the next check would not test a failed save.
		assertTrue(target.mkdirs());
		try {
			assertEquals(failure, a.go(ConnectorInstallerActivity.Step.DOWNLOAD));
		} finally {
			// Deletes the empty folder even when the assert fails, so the last check and later
			// runs can save there.
			target.delete();
		}
		// Once the path is free again, the same step succeeds.
		assertNull(a.go(ConnectorInstallerActivity.Step.DOWNLOAD));
	}

	@Test
	public void showsTheProtectionLevelOfTheMailProvidersPermission() {
		ConnectorInstallerActivity a = open();
		TextView protection = (TextView) a.findViewById(R.id.eci_protection);
		// Nothing is registered under the mail provider's permission, and the activity shows "not
		// found" on orange.
		assertEquals("Mail provider permission: not found", protection.getText().toString());
		assertEquals(a.getColor(R.color.orange), ((ColorDrawable) protection.getBackground()).getColor());

		PermissionInfo permission = new PermissionInfo();
		permission.name = "com.android.email.permission.ACCESS_PROVIDER";
		permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
		shadowOf(TestHost.app().getPackageManager()).addPermissionInfo(permission);
		// The activity reads the permission when it is created, so each change is checked on a
		// newly opened activity; PROTECTION_DANGEROUS is shown as "normal".
		assertEquals("Mail provider permission: normal", text(open(), R.id.eci_protection));

		permission.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM;
		// Adding info under the same name again replaces the level that the package manager
		// reports.
		shadowOf(TestHost.app().getPackageManager()).addPermissionInfo(permission);
		a = open();
		assertEquals("Mail provider permission: system", text(a, R.id.eci_protection));
		assertEquals(a.getColor(R.color.green_info_background), ((ColorDrawable) a.findViewById(R.id.eci_protection).getBackground()).getColor());
	}
}
