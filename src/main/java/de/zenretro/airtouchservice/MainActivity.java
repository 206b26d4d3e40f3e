/*
 * Lets the user choose the gesture flags with three checkboxes, writes them as a five-character
 * string to daten.txt and then starts AirTouchService; the stop button stops it. Button, checkbox
 * and dialog texts are German only for the Germany locale. A first-launch dialog appears once,
 * recorded in preferences. An ad bubble shows until its popup is clicked. The flag array survives
 * recreation through the saved instance state.
 */
package de.zenretro.airtouchservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.PopupClickedInterface;

import de.zenretro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	
	SharedPreferences prefs;
	
			Appnext appnext;

			/**
			 * Flags in file order: silent, take call, speaker, restart mode, music. Each is "0" or
			 * "1".
			 */
			String[] modus = new String[5];
	File file;
	FileWriter writer;
	Button start, stop;
	
	CheckBox checkBoxButton, checkBoxButton2, checkBoxButton3;
	
	Intent Service;
	String negativeButtonText, positiveButtonText;
	AlertDialog.Builder al;
	String alMessage = "";
	
 	
	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			Locale language = Locale.getDefault();
			
			
			/**
			 * Each toggle flips the stored flag instead of reading the box, so flag and box agree
			 * only while they start alike.
			 */
			public void onCheckBoxSetSilentClicked(View view) {
				if (Integer.parseInt(modus[0]) == 0){
					modus[0] = "1"; 	
					return;
				}
				else {
					modus[0] = "0";
					return;
				}
			}
			
			/**
			 * The take-call box sets index 1 and index 2 together, so the speaker flag always
			 * follows the answer flag.
			 */
			public void onCheckBoxTakeCallClicked(View view) {
				if (Integer.parseInt(modus[1]) == 0){
					modus[1] = "1"; 	
					modus[2] = "1";
					return;
					}
				else {
					 modus[1] = "0";
					 modus[2] = "0";
					 return;
					}
			}
			
			public void onCheckBoxPlayMusicClicked(View view) {
				if (Integer.parseInt(modus[4]) == 0){
					modus[4] = "1"; 	
					return;
				}
				else {
					modus[4] = "0";
					return;
				}
			}
			
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);	
				setContentView(R.layout.activity_main);
				
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor editor = prefs.edit();
				
				start = (Button)findViewById(R.id.startButton);
				start.setOnClickListener(btnListener);
				stop = (Button)findViewById(R.id.stopButton);
				stop.setOnClickListener(btnListener);

				checkBoxButton = (CheckBox) findViewById(R.id.checkBox1);
				checkBoxButton2 = (CheckBox) findViewById(R.id.checkBox2);
				checkBoxButton3 = (CheckBox) findViewById(R.id.checkBox3);
				
				Service = new Intent(this, AirTouchService.class);

				start.getBackground().setAlpha(30);
				stop.getBackground().setAlpha(30);
				
				// A new screen starts all flags at "0". A recreated one takes back the flags it
				// saved, which match the checkboxes it restores; the toggles flip from this state.
				modus[0] = "0";
				modus[1] = "0";
				modus[2] = "0";
				modus[3] = "0";
				modus[4] = "0";
				if (savedInstanceState != null)
					modus = savedInstanceState.getStringArray("modus");
				
				

				// Locale.equals compares language and country, so only German in Germany gets
				// German text; for example, German in Austria gets English.
				if(!language.equals(Locale.GERMANY)){
				start.setText(R.string.startEN);
				stop.setText(R.string.stopEN);
				checkBoxButton.setText(R.string.silenceEN);
				checkBoxButton2.setText(R.string.takecallEN);
				checkBoxButton3.setText(R.string.playMusicEN);
				negativeButtonText = "no";
				positiveButtonText = "yes";
				alMessage = "Hint: To remove the Ads, just install one advertised app!\n\nLike addictive games ? Take a look at Walls are Lava!";

				}
				if(language.equals(Locale.GERMANY)){
				start.setText(R.string.start);
				stop.setText(R.string.stop);
				checkBoxButton.setText(R.string.silence);
				checkBoxButton2.setText(R.string.takecall);
				checkBoxButton3.setText(R.string.playMusic);
				negativeButtonText = "Nein";
				positiveButtonText = "Ja";
				alMessage = "Hint: To remove the Ads, just install one advertised app!\n\nLike addictive games ? Take a look at Walls are Lava!";

				}
				
				al = new AlertDialog.Builder(this);
				// The flag is stored right after show, so the dialog appears only on the first
				// launch, whichever button is pressed.
				if(!prefs.getBoolean("firstTime7", false)) {
					al
					.setTitle( "Remove ads easily!" )
					.setMessage(alMessage)
					.setNegativeButton(negativeButtonText, new DialogCklickListener())
					.setPositiveButton(positiveButtonText, new DialogCklickListener())
					.setIcon(R.drawable.ic_wallsarelava)
					.setInverseBackgroundForced(true)
					.show();
				    editor.putBoolean("firstTime7", true);
				    editor.commit();

				}

					appnext = new Appnext(this);
					appnext.setAppID("YOUR_APPNEXT_APP_ID");
					appnext.setPopupClickedCallback(new PopupClickedInterface() {				
						@Override
						public void popupClicked() {
							// A popup click turns off the bubble for later launches; SHOW_AD is
							// true until then.
							editor.putBoolean("SHOW_AD",false);
							editor.commit();
						}
					});
					
					if (prefs.getBoolean("SHOW_AD", true)){
						appnext.showBubble();
					}
			}
			
			@Override
			protected void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				outState.putStringArray("modus", modus);
			}
			
			@Override
			public void onBackPressed(){
				// Back first hides a visible bubble; only a second press leaves the screen.
				if(!appnext.isBubbleVisible()){
					super.onBackPressed();
				}
				else
					appnext.hideBubble();
			}
			
			
			@Override
			public boolean onCreateOptionsMenu(Menu menu) {
				getMenuInflater().inflate(R.menu.main, menu);
				return true;
			}
			
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				// Compares the item's text with "close", which ends the whole process, as the stop
				// toast tells the user to do.
				String choice = item.toString();
				if (choice.equals("close"))
				{
					System.exit(0);
				}
				return true;
			}
			
			private View.OnClickListener btnListener=new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					try
					{
						if(v==start)
						{	
							// The file is written before the start, so readFile in the service
							// sees the new flags. The restart flag set below reaches the file only
							// on the next press. Example: after a stop sets "1", the next start
							// writes "1" at index 3 and the service returns START_NOT_STICKY.
							createDefaultFile();
							startService(new Intent(getBaseContext(), AirTouchService.class)); 
							makeAToastStart();
							modus[3] = "0";
						}
						if (v==stop)
						{
							// Stopping runs the service's onDestroy, which removes its listeners.
							stopService(new Intent(getBaseContext(), AirTouchService.class));
							makeAToastEnd();
							modus[3] = "1";
						}
				} catch(Exception e){}
				}
			};
			
			public void makeAToastEnd() { 
				
				if(!language.equals(Locale.GERMANY)){
					Toast toast = Toast.makeText( this,
							"Service stopped! Please close this App by carry out the menu item close.  ",
							Toast.LENGTH_LONG);
					toast.show();
					}
					
					if(language.equals(Locale.GERMANY)){
					Toast toast = Toast.makeText( this,
							"Service wird angehalten. Bitte schließen" +
							" Sie die App über den Menüpunkt close!",
							Toast.LENGTH_LONG);
					toast.show();
					}
				return; 
			}
			
			public void makeAToastStart() { 
				
				if(!language.equals(Locale.GERMANY)){
					Toast toast = Toast.makeText( this,
							"service startet.",
							Toast.LENGTH_LONG);
					toast.show();
					}
					
					if(language.equals(Locale.GERMANY)){
					Toast toast = Toast.makeText( this,
							"Service wurde gestartet.",
							Toast.LENGTH_LONG);
					toast.show();
					}
				return; 
			}
			
			/**
			 * Example: silent and take call checked, music unchecked and restart "0" write
			 * "11100". MODE_PRIVATE replaces earlier content. An IOException is dropped, leaving
			 * the previous file for the service.
			 */
			public void createDefaultFile() {
				try
				{  
					FileOutputStream datei;
					datei = openFileOutput("daten.txt", MODE_PRIVATE);
					String meinText=modus[0] + modus[1] + modus[2] + modus[3] + modus[4]; 
					datei.write(meinText.getBytes());
					datei.close();
					return;				
				}
				catch (IOException e) {}
				return;		
			}
			/**
			 * The positive button opens the store page from the market URI and hides the bubble;
			 * any other button only closes the dialog.
			 */
			class DialogCklickListener implements DialogInterface.OnClickListener {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	String url = "market://details?id="+"de.exampledev.WallsAreLavaAds";
		        	    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        	    startActivity(marketIntent);
		        	    appnext.hideBubble();
		                break;
		            default:
		                break;
		            }
		        }
		    }  
}
