/*
 * Robolectric tests for MainActivity: the screen texts per locale, the five-character flags file
 * written on start, service start and stop with their toasts, the first-launch ad dialog, the ad
 * bubble state and the options menu. launch() and click() are static so AirTouchServiceTest drives
 * the same screen. The tests show the flag layout: checkBox1 sets index 0, checkBox2 sets indices
 * 1 and 2, index 3 marks a start after stop, and checkBox3 sets index 4. Dialogs are read through
 * the shadow's latest-dialog record, so each check refers to the most recent one shown.
 */
package de.zenretro.airtouchservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.zenretro.R;

import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the screen from the manifest's launcher entry, as the launcher does. */
	static MainActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry; asSubclass throws if that entry does
		// not name a MainActivity.
		Class<? extends MainActivity> activity =
				Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
		MainActivity opened = Robolectric.buildActivity(activity, launcher).setup().get();
		// Runs the tasks posted during setup before a test inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	static void click(MainActivity activity, int... ids) {
		for (int id : ids)
			activity.findViewById(id).performClick();
	}

	private String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String flagsFile() throws Exception {
		// The same private file AirTouchServiceTest writes and the service reads.
		return new String(Files.readAllBytes(app.getFileStreamPath("daten.txt").toPath()));
	}

	private AlertDialog dialog() {
		// Right after launch this is the first-launch dialog, as the dialog tests check.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void opensScreenInEnglish() throws Exception {
		MainActivity activity = launch();
		assertEquals("Start", text(activity, R.id.startButton));
		assertEquals("Stop", text(activity, R.id.stopButton));
		// The English texts come from the EN-suffixed resources, while German uses the unsuffixed
		// ones.
		assertEquals(app.getString(R.string.silenceEN), text(activity, R.id.checkBox1));
		assertEquals(app.getString(R.string.takecallEN), text(activity, R.id.checkBox2));
		assertEquals(app.getString(R.string.playMusicEN), text(activity, R.id.checkBox3));
		assertEquals("yes", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("no", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void opensScreenInGermanUnderDeDe() throws Exception {
		MainActivity activity = launch();
		assertEquals("Stopp", text(activity, R.id.stopButton));
		assertEquals(app.getString(R.string.silence), text(activity, R.id.checkBox1));
		assertEquals(app.getString(R.string.takecall), text(activity, R.id.checkBox2));
		assertEquals(app.getString(R.string.playMusic), text(activity, R.id.checkBox3));
		assertEquals("Ja", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Nein", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	@Config(qualifiers = "de-rAT")
	public void otherGermanLocalesGetEnglish() throws Exception {
		// Only de-DE gets German; de-AT falls back to English.
		assertEquals("Stop", text(launch(), R.id.stopButton));
	}

	@Test
	public void checkBoxesToggleTheirFlags() throws Exception {
		MainActivity activity = launch();
		// All three boxes give "11101"; clicking boxes 2 and 3 again clears indices 1, 2 and 4,
		// giving "10000".
		click(activity, R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.startButton);
		assertEquals("11101", flagsFile());
		click(activity, R.id.checkBox2, R.id.checkBox3, R.id.startButton);
		assertEquals("10000", flagsFile());

		// Recreate mimics a rotation: checkBox1, ticked before it, must still count, so ticking
		// checkBox3 afterwards gives "10001".
		ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
		click(rotated.get(), R.id.checkBox1);
		click(rotated.recreate().get(), R.id.checkBox3, R.id.startButton);
		assertEquals("10001", flagsFile());
	}

	@Test
	public void startWritesFlagsAndStartsService() throws Exception {
		MainActivity activity = launch();
		click(activity, R.id.checkBox3, R.id.startButton);
		assertEquals("00001", flagsFile());
		assertEquals(AirTouchService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("service startet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopStopsServiceAndNextStartWritesRestartFlag() throws Exception {
		MainActivity activity = launch();
		click(activity, R.id.startButton, R.id.stopButton);
		assertEquals(AirTouchService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Service stopped!"));
		click(activity, R.id.startButton);
		// The start after stop writes index 3, and the start after that clears it, so the restart
		// flag lasts for one start only.
		assertEquals("00010", flagsFile());
		click(activity, R.id.startButton);
		assertEquals("00000", flagsFile());
	}

	@Test
	public void firstLaunchDialogYesOpensStoreAndHidesBubble() throws Exception {
		MainActivity activity = launch();
		AlertDialog first = dialog();
		assertTrue(first.isShowing());
		assertEquals("Remove ads easily!", shadowOf(first).getTitle().toString());
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=de.exampledev.WallsAreLavaAds", store.getDataString());
		// Yes opens the store page and also hides the ad bubble.
		assertFalse(activity.appnext.isBubbleVisible());

		int shown = ShadowDialog.getShownDialogs().size();
		// A second launch in the same test must show no new dialog, since the dialog belongs to
		// the first launch only.
		launch();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void firstLaunchDialogNoOnlyCloses() throws Exception {
		MainActivity activity = launch();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// No only closes the dialog: nothing is started and the bubble stays.
		assertTrue(activity.appnext.isBubbleVisible());
	}

	@Test
	public void adClickStopsBubbleOnLaterLaunchesAndBackHidesIt() throws Exception {
		MainActivity activity = launch();
		assertTrue(activity.appnext.isBubbleVisible());
		// The first back press only hides a visible bubble; the second one finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.appnext.isBubbleVisible());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A popup click stores SHOW_AD false, so the next launch shows no bubble.
		launch().appnext.popupClickedCallback.popupClicked();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOW_AD", true));
		assertFalse(launch().appnext.isBubbleVisible());
	}

	@Test
	public void menuCloseEndsProcessOtherItemsDoNothing() throws Exception {
		MainActivity activity = launch();
		// A PopupMenu is used only to obtain a Menu instance to inflate into.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.startButton)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("close", menu.getItem(0).getTitle().toString());
		SecurityManager before = System.getSecurityManager();
		// System.exit would end the test JVM, so this manager turns it into a SecurityException
		// that carries the status. checkPermission is emptied so that setting the manager back in
		// finally is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// An item the activity does not know still returns true.
			assertTrue(activity.onOptionsItemSelected(menu.add("other")));
			activity.onOptionsItemSelected(menu.findItem(R.id.beenden));
			// Reached only if the close item did not call System.exit.
			throw new AssertionError("close did not end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}
}
