/*
 * A background service turns proximity and orientation readings into call and music gestures,
 * driven by a five-character flag string that readFile loads from the app's private daten.txt when
 * the service starts. While a call rings, the phone-state listener arms shared flags. Covering the
 * sensor starts MeinHandler, which answers the call, and a face-down phone is silenced. Going
 * off-hook may switch on the speaker, and idle restores the saved ringer mode. Outside calls,
 * covers made while the screen is on feed MusicHandler, which sends previous, next or pause
 * commands, or a play broadcast when nothing plays.
 */
package de.zenretro.airtouchservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;


@SuppressLint("HandlerLeak") public class AirTouchService extends Service {
	/**
	 * Ringer mode saved at start and again on each ring; the idle branch sets it back and then
	 * re-reads it.
	 */
	int acctualRingerMode;
	Sensor sensor;
	/**
	 * Latest proximity reading, where 0 means covered, plus pitch and roll in degrees. Pitch stays
	 * 0 until the first orientation event, and 0 lies inside the ±150 window the gestures require.
	 */
	float prox, orientationY, orientationZ;
	/**
	 * sensorUsed marks a call answered by gesture, for the off-hook branch. active turns false
	 * once a call is answered or goes off-hook, and blocks new answer and silence gestures until
	 * idle.
	 */
	boolean sensorUsed = false;
	boolean active = true;
	TelephonyManager telManager;
	AudioManager am;
	ActivityManager activityManager;
	boolean displayIsLocked;
	// Mode flags from daten.txt: silent, take call, speaker, restart mode, music control
	String text;
	MeinHandler mh;
	/**
	 * Whole seconds since the epoch, so the difference in MeinHandler grows in steps of one.
	 */
	double time, startTime, actualTime;
	boolean timeSpeaker = false,
	stopHandler = false,
	handlerUsed = false,
	calls = false;
	MusicHandler musicHandler;
	/**
	 * Tenths of a second since the epoch. countZeros counts covers made while music plays, and
	 * MusicHandler reads it.
	 */
	double musicStartTime, musicTimeActual,musicTime;
	int countZeros = 0;
	boolean musicTimeSetted = false,
			stopMusicHandler = false,
			musicHandlerUsed = false,
			musicStopped = false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent,int flags, int startId){
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// One listener serves both sensor types and tells them apart by type. The proximity sensor
		// is kept so the handlers can compare readings with its maximum range, which they treat as
		// uncovered.
		sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
		telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		am = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

		// text must be loaded before the first sensor or call event, because every flag test takes
		// a substring of it and needs at least five characters.
		readFile();

		acctualRingerMode = am.getRingerMode();										
		// Registered after the ringer mode is saved: the listener gets the current state at once,
		// and its IDLE branch restores that mode.
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Flag index 3: "0" asks the system to recreate the service after it is killed; any other
		// value does not.
		if (text.substring(3,4).compareTo("0")==0)
			return START_STICKY;
		else
			return START_NOT_STICKY;
	}
	@Override
	public void onDestroy(){ 
		// A stopped service stops listening; the next start registers the listeners again.
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(listener);
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		stopSelf(); 
		return;
	}
	public void touchEventModeSilent() {
		// Silent mode lasts until the phone goes idle, when the mode saved at ring time is set
		// back.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		return;
	}
	/**
	 * The headset hook's key-up is sent as a media button press to answer the ringing call,
	 * followed by a headset-unplug broadcast with state 0. Exceptions from the second broadcast
	 * are dropped.
	 */
	public void touchEventTakeCall() {
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
		Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headSetUnPluggedintent.putExtra("state", 0);
		headSetUnPluggedintent.putExtra("name", "Headset");
		try {
			sendOrderedBroadcast(headSetUnPluggedintent, null);
			if(am.isMicrophoneMute())
				am.setMicrophoneMute(false);
	}
		catch (Exception e) {}
		return;
	}
	/**
	 * Reads every byte of daten.txt and decodes them with the platform default charset. On any
	 * exception, including a missing file, text keeps its previous value.
	 */
	public void readFile() {
			try {																	
				FileInputStream eingabeDatei  = openFileInput("daten.txt");
				List<Byte> daten = new ArrayList<Byte>();
				while (true) {
					int b = eingabeDatei.read();
					if (b == -1)
						break;
					daten.add((byte)b);
				}
				byte[] bytes = new byte[daten.size()];
				for (int i = 0; i < bytes.length; i++)
				{
					bytes[i] = daten.get(i);
				}
				text = new String(bytes);
				eingabeDatei.close();
			}
			catch (Exception e) {}
			return;
		}
	/**
	 * A screen that is off counts as locked, and the music gestures act only while the screen is
	 * on.
	 */
	public void isDisplayOn(){  

		  PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		  boolean isScreenOn = powerManager.isScreenOn();

		  if(isScreenOn){
			  displayIsLocked = false;
		  } else{
			  displayIsLocked = true;
		  }
	}
	private SensorEventListener listener=new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && active == true)	{
			prox = event.values[0];
			// Answer gesture: needs flag index 1, a ringing call and pitch within ±150, so a
			// face-down phone does not count. handlerUsed keeps it to one MeinHandler per ring
			// until the phone state clears it.
			if (prox == 0 &&  calls == true && text.substring(1,2).compareTo("1")==0 && (orientationY >= 0 && orientationY <=150 || orientationY<=0 && orientationY>=-150))
				if (handlerUsed == false){
					handlerUsed = true;
					startTime = System.currentTimeMillis()/1000;
					mh = new MeinHandler();
					mh.sendMessage(new Message());
				}
									
			}
			
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
			{
				orientationY = event.values[1];
				orientationZ = event.values[2];
				if (calls == true){
					if (text.substring(0,1).compareTo("1")==0){
					// Pitch within 5 degrees of +/-180 means face down; prox == 0 is required on
					// both sides.
					if (((orientationY >= 175 && orientationY <= 180) ||(orientationY >= -180 && orientationY <= -175)) && prox == 0){
						if (active == true)
							touchEventModeSilent();
					}
				}}
			}
			// Runs whatever the values of active and calls, needing only flag index 4 and the same
			// pitch window.
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY){
				prox = event.values[0];
				if (prox == 0
					&& text.substring(4,5).compareTo("1")==0
					&& (orientationY >= 0 && orientationY <=150 || orientationY<=0 && orientationY>=-150))
				{
					isDisplayOn();
				if(am.isMusicActive() && !displayIsLocked){
					countZeros++;
					if (musicHandlerUsed == false){
						musicStartTime = System.currentTimeMillis()/100;
						musicHandler = new MusicHandler();
						musicHandler.sendMessage(new Message());
						musicHandlerUsed = true;
						stopMusicHandler = false; 
					}
				}
				// With nothing playing, a cover sends play at once, so the next cover after a
				// pause resumes playback.
				if(!am.isMusicActive() && !displayIsLocked){
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "play");
				sendBroadcast(i);
				}
				}
			}
			
		}
		
	};
	
	/**
	 * Polls every 10 ms from the first cover made while music plays, until one gesture is
	 * recognised.
	 */
	class MusicHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
			musicTimeActual = System.currentTimeMillis()/100;
			musicTime = musicTimeActual-musicStartTime;
			// Examples in tenths: a second cover before 6 gives previous. One cover released
			// before 6 gives next at 6. One released between 6 and 8 gives next at once. Held
			// until 8, it gives pause. Each branch resets the count, so the next cover begins a
			// new gesture.
			if (countZeros == 2){
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "previous");
				sendBroadcast(i);
				stopMusicHandler = true;
				musicHandlerUsed = false;
				countZeros = 0;
				return;
			}
			else if (musicTime >= 6  && countZeros == 1 && prox == sensor.getMaximumRange()){
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "next");
				sendBroadcast(i);
				stopMusicHandler = true;
				musicHandlerUsed = false;
				countZeros = 0;
				return;
			}
			else if (musicTime >= 8  && countZeros == 1 && prox == 0){
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "pause");
				sendBroadcast(i);
				stopMusicHandler = true;
				musicHandlerUsed = false;
				countZeros = 0;
				return;
			}
			}
			catch (Exception e){}
			if (stopMusicHandler == false) 
				this.sendMessageDelayed(new Message(), 10);
		}
	}
	
	
	/**
	 * Polls every 10 ms while a call rings. If the hand stays until the seconds counter advances,
	 * the call is answered with timeSpeaker set; if it moves away first, the call is answered
	 * without it. Example: a start at 4.9 s gives startTime 4, and at 5.0 s time is 1, so the wait
	 * is at most one second. If both tests pass in one pass, only the first acts: the call is
	 * answered once, with timeSpeaker set.
	 */
	class MeinHandler extends Handler{
			@Override
			public void handleMessage(Message msg) { 
				super.handleMessage(msg);
				try{
				actualTime = System.currentTimeMillis()/1000;
				time = actualTime-startTime;
				// Both branches clear active, which blocks further answer and silence gestures
				// until idle. sensorUsed and timeSpeaker are read when the call goes off-hook.
				if (time>=1){
					touchEventTakeCall();
					sensorUsed = true;
					active = false;
					timeSpeaker = true;
					stopHandler = true;
				}
				else if ((prox == sensor.getMaximumRange()) && calls == true){
					touchEventTakeCall();
					sensorUsed = true;
					active = false;
					timeSpeaker = false;
					stopHandler = true;
				}
				}
				catch (Exception e) {}
				if (stopHandler == false)
					this.sendMessageDelayed(new Message(), 10);
			}
	};
	
	private PhoneStateListener phoneListener=new PhoneStateListener(){
		@Override
		public void onCallStateChanged(int state,String incomingNumber){
			switch(state){
				// Idle re-arms the answer handler for the next ring and replaces any silent mode
				// set by a gesture with the mode saved at ring time.
				case TelephonyManager.CALL_STATE_IDLE:
					calls =false; 
					active = true;
					am.setRingerMode(acctualRingerMode);
					acctualRingerMode = am.getRingerMode();
					handlerUsed = false;
					stopHandler = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// Saved before a face-down gesture can silence the ringer, so idle can restore
					// it.
					acctualRingerMode = am.getRingerMode();
					calls = true;
					handlerUsed = false;
					stopHandler = false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: 
					// Speaker only when flag index 2 is set and the call was answered by a held
					// hand. A call answered by a quick uncover stays on the earpiece.
					if (calls == true && text.substring(2,3).compareTo("1")==0)
						if (sensorUsed == true && timeSpeaker == true) {
							am.setSpeakerphoneOn(true);
							sensorUsed = false;
						}
					// Blocks gestures for the rest of the call.
					active = false; 
					calls = false;
					break;
				} 
		}
	};
}
