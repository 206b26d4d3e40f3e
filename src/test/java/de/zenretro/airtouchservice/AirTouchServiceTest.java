/*
 * Robolectric tests for AirTouchService that drive it through the real start screen. start() ticks
 * checkboxes on MainActivity, presses start, builds the service from the intent the activity sent
 * and calls onStartCommand. The tests then send fake proximity and orientation events to the
 * registered sensor listeners and switch the shadow call state. They check the effects through the
 * ringer mode, the speakerphone and the broadcasts the shadow application records. Sensors are
 * added in the @Before method, and start() must run before any event helper because the listeners
 * exist only after it.
 */
package de.zenretro.airtouchservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import de.zenretro.R;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AirTouchServiceTest {
	/**
	 * Used both as the proximity sensor's maximum range and as the "hand away" reading; 0 is sent
	 * as "hand near".
	 */
	private static final float FAR = 5f;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = app.getSystemService(SensorManager.class);
	private final AudioManager audio = app.getSystemService(AudioManager.class);
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	/**
	 * Orientation events carry the pitch in value index 1 (see pitch()).
	 */
	private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	private AirTouchService service;
	private int startResult;

	@Before
	public void addSensors() {
		// The range is set before the sensor is added, so a FAR reading equals the sensor's full
		// range when the service reads it.
		shadowOf(proximity).setMaximumRange(FAR);
		shadowOf(sensors).addSensor(proximity);
		shadowOf(sensors).addSensor(orientation);
	}

	/** Ticks the given checkboxes, presses start (after a stop when asked) and starts the service it names. */
	private void start(boolean afterStop, int... checkBoxes) throws Exception {
		MainActivity activity = MainActivityTest.launch();
		MainActivityTest.click(activity, checkBoxes);
		if (afterStop)
			MainActivityTest.click(activity, R.id.stopButton);
		MainActivityTest.click(activity, R.id.startButton);
		// The service is built from the very intent the activity started, so it sees the same
		// extras a real start would.
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(AirTouchService.class, intent).create().get();
		// Flags 0 and start id 1; the result is kept so tests can check sticky versus not sticky.
		startResult = service.onStartCommand(intent, 0, 1);
	}

	private void call(int state) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
	}

	private void proximity(float distance) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
	}

	private void pitch(float degrees) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(orientation, new float[] {0, degrees, 0}).build());
	}

	/** Runs the service's handler once more after waiting the given real time. */
	private void after(long millis) throws InterruptedException {
		// The sleep lets wall-clock time pass, which the paused main looper's clock does not.
		// idleFor then advances the looper clock 10 ms and runs whatever has come due.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private List<String> sent(String action, String extra) {
		List<String> found = new ArrayList<>();
		// The shadow keeps every broadcast since the test began, so results build up across calls;
		// music() can return ["next", "pause"] after two gestures.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(String.valueOf(intent.getExtras().get(extra)));
		return found;
	}

	/** Counts answered calls: each sends key 79 as a media button, then a headset unplug. */
	private int answers() {
		List<String> keys = sent(Intent.ACTION_MEDIA_BUTTON, Intent.EXTRA_KEY_EVENT);
		for (String key : keys)
			assertTrue(key, key.contains("keyCode=79,"));
		assertEquals(Collections.nCopies(keys.size(), "0"), sent(Intent.ACTION_HEADSET_PLUG, "state"));
		return keys.size();
	}

	private List<String> music() {
		return sent("com.android.music.musicservicecommand", "command");
	}

	@Test
	public void startRegistersListenersReadsFlagsAndKeepsRinger() throws Exception {
		// Vibrate differs from the default normal mode, so the later checks show the service
		// stored and kept it rather than resetting it.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		start(false, R.id.checkBox1, R.id.checkBox3);
		SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
		assertTrue(shadowOf(sensors).hasListener(listener, proximity));
		assertTrue(shadowOf(sensors).hasListener(listener, orientation));
		assertNotNull(shadowOf(app.getSystemService(TelephonyManager.class)).getListener());
		// checkBox1 sets flag index 0 and checkBox3 sets index 4, giving "10001".
		assertEquals("10001", service.text);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, service.acctualRingerMode);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(Service.START_STICKY, startResult);

		// After destroy, an idle call must not put back the stored vibrate mode, which shows the
		// call listener no longer acts.
		service.onDestroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void startAfterStopIsNotSticky() throws Exception {
		// Start after stop writes the restart flag (index 3), which makes onStartCommand return
		// START_NOT_STICKY.
		start(true);
		assertEquals(Service.START_NOT_STICKY, startResult);
	}

	@Test
	public void faceDownSilencesOnlyWhileRinging() throws Exception {
		start(false, R.id.checkBox1);
		// Near-upside-down pitch with no call ringing must leave the ringer alone.
		pitch(178);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		call(TelephonyManager.CALL_STATE_RINGING);
		pitch(178);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void faceDownWithoutFlag0LeavesRinger() throws Exception {
		start(false, R.id.checkBox2);
		call(TelephonyManager.CALL_STATE_RINGING);
		pitch(178);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void handHeldWhileRingingAnswersWithSpeaker() throws Exception {
		start(false, R.id.checkBox2);
		call(TelephonyManager.CALL_STATE_RINGING);
		proximity(0);
		// Holding the hand near for more than a second answers the call and, once off hook, turns
		// on the speaker.
		after(1100);
		assertEquals(1, answers());
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void quickMoveAwayAnswersWithoutSpeaker() throws Exception {
		start(false, R.id.checkBox2);
		call(TelephonyManager.CALL_STATE_RINGING);
		proximity(0);
		// Near then far at once answers the call with the speaker left off.
		proximity(FAR);
		after(0);
		assertEquals(1, answers());
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void heldHandWithoutFlag2LeavesSpeakerOff() throws Exception {
		start(false);
		// "01000" sets flag 1 without flag 2, a combination the checkboxes cannot produce because
		// checkBox2 sets both. The file is written directly and reloaded through readFile().
		Files.write(app.getFileStreamPath("daten.txt").toPath(), "01000".getBytes());
		service.readFile();
		call(TelephonyManager.CALL_STATE_RINGING);
		proximity(0);
		after(1100);
		assertEquals(1, answers());
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void callEndRestoresRingerAndArmsGestureAgain() throws Exception {
		start(false, R.id.checkBox1, R.id.checkBox2);
		call(TelephonyManager.CALL_STATE_RINGING);
		pitch(178);
		// Face down silences the ringing call, then face up; the ringer must be back to normal
		// once the call goes idle.
		pitch(0);
		proximity(0);
		proximity(FAR);
		after(0);
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		call(TelephonyManager.CALL_STATE_RINGING);
		proximity(0);
		proximity(FAR);
		after(0);
		// answers() counts across the whole test, so 2 proves the gesture works again on the
		// second ring.
		assertEquals(2, answers());
	}

	@Test
	public void waveStartsMusicAndTwoWavesGoBack() throws Exception {
		start(false, R.id.checkBox3);
		proximity(0);
		// With no music playing, one near reading sends "play" at once, with no wait.
		assertEquals(List.of("play"), music());
		shadowOf(audio).setIsMusicActive(true);
		proximity(0);
		proximity(FAR);
		// Near, far, near in quick succession while music plays sends "previous".
		proximity(0);
		after(0);
		assertEquals(List.of("play", "previous"), music());
	}

	@Test
	public void waveAwayAfterPauseGoesNextHeldHandPausesScreenOffNone() throws Exception {
		start(false, R.id.checkBox3);
		shadowOf(audio).setIsMusicActive(true);
		proximity(0);
		// Hand held about 700 ms then moved away sends "next".
		Thread.sleep(700);
		proximity(FAR);
		after(0);
		assertEquals(List.of("next"), music());
		proximity(0);
		// Hand held past the longer wait sends "pause" without moving away.
		after(900);
		assertEquals(List.of("next", "pause"), music());

		shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(false);
		shadowOf(audio).setIsMusicActive(false);
		// With the screen off and no music playing, a near reading sends nothing new.
		proximity(0);
		assertEquals(List.of("next", "pause"), music());
	}
}
