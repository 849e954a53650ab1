/*
 * Shows a fingerprint-style scan screen: holding a finger on an icon starts a sweeping line
 * animation with a looping vibration, and finishing the scan hands the next of six stored
 * systolic/diastolic pairs to Mood_Select. onCreate loads the pairs from the "CHOISES" preferences
 * into systolicValues and diastolicValues, wires the views and ads, and on first launch opens the
 * entry and parameters dialogs. The touch listener, the delayed scan start and the animation-end
 * listener all read the shared calculating flag to decide whether to go on. The end of a scan
 * either shows a loaded interstitial, whose close then calls showResults, or calls showResults
 * directly. showResults cycles resultIndex through the six pairs, and showParametersDialog edits
 * and persists them.
 */
package dravevio.bloodpressurefingerprint.hypertension.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dravevio.bloodpressurefingerprint.hypertension.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {
	ImageView scanLine;
	ImageView fingerIcon;
	ImageView thumbImage;
	/**
	 * Created anew on each press that survives the one-second delay; onRestart reads it to tell
	 * whether a scan is still running.
	 */
	Animation scanAnimation;
	TextView statusText;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. Delayed callbacks check it so
	 * nothing continues after the finger is lifted.
	 */
	Boolean calculating = false;
    private Animation blinkAnimation;	
    Dialog parametersDialog;
    SharedPreferences defaultPrefs;
    Dialog entryDialog;
    ProgressDialog progressDialog;
    ImageView thermometer;
    /**
     * Private "CHOISES" file holding the six pairs as floats: keys CHOISE1..CHOISE6 are systolic
     * and CHOISEF1..CHOISEF6 are diastolic.
     */
    private SharedPreferences choisesPrefs;
    /**
     * Index i pairs with key CHOISE(i+1) and with diastolicValues[i]; both arrays always hold six
     * entries.
     */
    String[] systolicValues;
    String[] diastolicValues;
    ImageView parametersButton;
    /**
     * Index of the pair the next result will use; it wraps from 5 back to 0.
     */
    int resultIndex=0;
    InterstitialAd interstitialAd;
    /**
     * Vibrator pattern in milliseconds: no initial delay, buzz 100, pause 100, buzz 100, pause
     * 800, so with repeat index 0 one 1100 ms cycle loops until cancel is called.
     */
    long [] pattern = {0, 100, 100, 100, 800};

	/**
	 * Trims before measuring, so a field holding only spaces counts as empty.
	 */
	private boolean isEmpty(EditText etText) {
	    	 
	    	    if (etText.getText().toString().trim().length() > 0)
	    	        return false;
	    	 
	    	    return true;
	    	}
	
	/**
	 * Called once at startup and again after each ad closes, so a fresh interstitial can be loaded
	 * for the next scan.
	 */
	private void loadAdRequest() {
		
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
		.build();
		interstitialAd.loadAd(adRequest);

	}	
	
	private void closeActivity() {
		MainActivity.this.finish();
	}

	
	/**
	 * Builds a new Dialog on every call and fills each field from the preferences rather than from
	 * the arrays; both read the same keys with the same defaults, so they agree.
	 */
	public void showParametersDialog(){
		 
    	parametersDialog = new Dialog(MainActivity.this);
    	parametersDialog.setContentView(R.layout.parameters);
    	parametersDialog.setTitle(R.string.results_classement);
    	
    	
    	TextView text1 = (TextView)parametersDialog.findViewById(R.id.text1);
    	text1.setText(R.string.first_result);
    	final EditText systolic1 = (EditText)parametersDialog.findViewById(R.id.editText1);
    	final EditText diastolic1 = (EditText)parametersDialog.findViewById(R.id.editTextf1);
    	// String.valueOf on a float yields text such as "90.0", so stored values always show with
    	// a decimal part.
    	systolic1.setText(String.valueOf(choisesPrefs.getFloat("CHOISE1", 90)));
    	diastolic1.setText(String.valueOf(choisesPrefs.getFloat("CHOISEF1", 60)));
    	
    	TextView text2 = (TextView)parametersDialog.findViewById(R.id.text2);
    	text2.setText(R.string.second_result);
    	final EditText systolic2 = (EditText)parametersDialog.findViewById(R.id.editText2);
    	final EditText diastolic2 = (EditText)parametersDialog.findViewById(R.id.editTextf2);
    	systolic2.setText(String.valueOf(choisesPrefs.getFloat("CHOISE2", 95)));
    	diastolic2.setText(String.valueOf(choisesPrefs.getFloat("CHOISEF2", 62)));
    	
    	TextView text3 = (TextView)parametersDialog.findViewById(R.id.text3);
    	text3.setText(R.string.third_result);
    	final EditText systolic3 = (EditText)parametersDialog.findViewById(R.id.editText3);
    	final EditText diastolic3 = (EditText)parametersDialog.findViewById(R.id.editTextf3);
    	systolic3.setText(String.valueOf(choisesPrefs.getFloat("CHOISE3", 100)));
    	diastolic3.setText(String.valueOf(choisesPrefs.getFloat("CHOISEF3", 70)));
    	
    	TextView text4 = (TextView)parametersDialog.findViewById(R.id.text4);
    	text4.setText(R.string.fourth_result);
    	final EditText systolic4 = (EditText)parametersDialog.findViewById(R.id.editText4);
    	final EditText diastolic4 = (EditText)parametersDialog.findViewById(R.id.editTextf4);
    	systolic4.setText(String.valueOf(choisesPrefs.getFloat("CHOISE4", 110)));
    	diastolic4.setText(String.valueOf(choisesPrefs.getFloat("CHOISEF4", 80)));
    	
    	TextView text5 = (TextView)parametersDialog.findViewById(R.id.text5);
    	text5.setText(R.string.fifth_result);
    	final EditText systolic5 = (EditText)parametersDialog.findViewById(R.id.editText5);
    	final EditText diastolic5 = (EditText)parametersDialog.findViewById(R.id.editTextf5);
    	systolic5.setText(String.valueOf(choisesPrefs.getFloat("CHOISE5", 115)));
    	diastolic5.setText(String.valueOf(choisesPrefs.getFloat("CHOISEF5", 84)));
    	
    	TextView text6 = (TextView)parametersDialog.findViewById(R.id.text6);
    	text6.setText(R.string.sixth_result);
    	final EditText systolic6 = (EditText)parametersDialog.findViewById(R.id.editText6);
    	final EditText diastolic6 = (EditText)parametersDialog.findViewById(R.id.editTextf6);
    	systolic6.setText(String.valueOf(choisesPrefs.getFloat("CHOISE6", 130)));
    	diastolic6.setText(String.valueOf(choisesPrefs.getFloat("CHOISEF6", 85)));
    	
    	Button dialogButton = (Button)parametersDialog.findViewById(R.id.dialogButtonOK);
        
        
        // if button is clicked and no field is empty, save the values and close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					boolean emptyFieldError = false;
					
					EditText[] systolicArray = {systolic1,systolic2,systolic3,systolic4,systolic5,systolic6};
					EditText[] diastolicArray = {diastolic1,diastolic2,diastolic3,diastolic4,diastolic5,diastolic6};
					// All six rows are checked in one pass so every empty row is flagged at once;
					// because of the else-if, a row's diastolic field is flagged only when its
					// systolic field is filled.
					for (int i = 0; i < 6; i++) {
						if (isEmpty(systolicArray[i])) {
							systolicArray[i].setError( getString(R.string.cant_be_empty) );
							System.out.println("HERE IF 1"+i);
							emptyFieldError = true;
						} else if (isEmpty(diastolicArray[i])) {
							diastolicArray[i].setError( getString(R.string.cant_be_empty) );
							System.out.println("HERE IF 2"+i);
							emptyFieldError = true;
						}
					}
					
					// When any field was empty the dialog stays open with its error marks and
					// nothing is saved.
					if (!emptyFieldError) {
						System.out.println("HERE IF 3");
						// The arrays are updated here as well as the preferences, so the next
						// showResults uses the new values without a restart.
						systolicValues[0] = systolic1.getText().toString();
						systolicValues[1] = systolic2.getText().toString();
						systolicValues[2] = systolic3.getText().toString();
						systolicValues[3] = systolic4.getText().toString();
						systolicValues[4] = systolic5.getText().toString();
						systolicValues[5] = systolic6.getText().toString();
						diastolicValues[0] = diastolic1.getText().toString();
						diastolicValues[1] = diastolic2.getText().toString();
						diastolicValues[2] = diastolic3.getText().toString();
						diastolicValues[3] = diastolic4.getText().toString();
						diastolicValues[4] = diastolic5.getText().toString();
						diastolicValues[5] = diastolic6.getText().toString();
		   
						SharedPreferences.Editor editor = choisesPrefs.edit();
						// Values are stored as floats, so an entry of "120" comes back as "120.0"
						// when the dialog or onCreate reads it again.
						editor.putFloat("CHOISE1", Float.valueOf(systolicValues[0]));
					   	editor.putFloat("CHOISE2", Float.valueOf(systolicValues[1]));
					   	editor.putFloat("CHOISE3", Float.valueOf(systolicValues[2]));
					   	editor.putFloat("CHOISE4", Float.valueOf(systolicValues[3]));
					   	editor.putFloat("CHOISE5", Float.valueOf(systolicValues[4]));
					   	editor.putFloat("CHOISE6", Float.valueOf(systolicValues[5]));
					   	editor.putFloat("CHOISEF1", Float.valueOf(diastolicValues[0]));
					   	editor.putFloat("CHOISEF2", Float.valueOf(diastolicValues[1]));
					   	editor.putFloat("CHOISEF3", Float.valueOf(diastolicValues[2]));
					   	editor.putFloat("CHOISEF4", Float.valueOf(diastolicValues[3]));
					   	editor.putFloat("CHOISEF5", Float.valueOf(diastolicValues[4]));
					   	editor.putFloat("CHOISEF6", Float.valueOf(diastolicValues[5]));
						// commit writes synchronously before the dialog closes.
						editor.commit();				
						parametersDialog.dismiss();
					}
				}
			});
 
		parametersDialog.show();
		
	}
	
	
	
	/**
	 * Called when a scan ends with no loaded ad, and again after an interstitial closes. The
	 * vibration is cancelled at once, while the result screen opens 3.5 seconds later.
	 */
	void showResults(final Vibrator vibrator) {

        // Kept in a field so the delayed runnable can dismiss it after starting the next screen.
        progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.preparing_results), true);//showing progress dialog (this is the code that makes the progressdialog show up)
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
		         Intent intent = new Intent(MainActivity.this, Mood_Select.class); 
		         // Both extras are the stored strings, for example "90.0" and "60.0" for the first
		         // pair with defaults.
		         intent.putExtra("CHOISEC", systolicValues[resultIndex]);
		         intent.putExtra("CHOISEF", diastolicValues[resultIndex]);
		         startActivity(intent);
		         // Advances cyclically: calls made with indices 4 and 5 leave resultIndex at 5 and
		         // then 0, so the seventh result repeats the first pair.
		         if (resultIndex == 5) {
		         	resultIndex = 0;
		         } else {
		         	resultIndex++;
		         }
		         progressDialog.dismiss();  
		
			}
		}, 3500);
		// Runs immediately, not after the 3500 ms delay, because postDelayed only schedules the
		// runnable.
		vibrator.cancel();
	}

	
	void cancelVibration(Vibrator vibrator) {
		vibrator.cancel();
	}


	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        
    	// Final so the ad listener and the touch callbacks can share the same instance.
    	final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    	
    	// Look up the AdView as a resource and load a request.
    	AdView adView = (AdView)this.findViewById(R.id.adView);
    	adView.loadAd(new AdRequest.Builder().build());

        
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Closing the ad reloads the next one and then continues into the same results flow used
        // when no ad is loaded.
        interstitialAd.setAdListener(new AdListener(){
			@Override
			public void onAdClosed() {
				loadAdRequest();
				showResults(vibrator);
			}
        });
        loadAdRequest();
        
        // Filled before any listener can fire, so showResults never reads a null entry.
        systolicValues = new String[6];
        diastolicValues = new String[6];
        choisesPrefs=getSharedPreferences("CHOISES", MODE_PRIVATE);
        
        // These defaults must match those in showParametersDialog, or the dialog would show values
        // that differ from the results.
        systolicValues[0]= String.valueOf(choisesPrefs.getFloat("CHOISE1", 90));
        systolicValues[1]=String.valueOf(choisesPrefs.getFloat("CHOISE2", 95));
    	systolicValues[2]=String.valueOf(choisesPrefs.getFloat("CHOISE3", 100));
    	systolicValues[3]=String.valueOf(choisesPrefs.getFloat("CHOISE4", 110));
    	systolicValues[4]=String.valueOf(choisesPrefs.getFloat("CHOISE5", 115));
    	systolicValues[5]=String.valueOf(choisesPrefs.getFloat("CHOISE6", 130));
    	diastolicValues[0]=String.valueOf(choisesPrefs.getFloat("CHOISEF1", 60));
        diastolicValues[1]=String.valueOf(choisesPrefs.getFloat("CHOISEF2", 62));
    	diastolicValues[2]=String.valueOf(choisesPrefs.getFloat("CHOISEF3", 70));
    	diastolicValues[3]=String.valueOf(choisesPrefs.getFloat("CHOISEF4", 80));
    	diastolicValues[4]=String.valueOf(choisesPrefs.getFloat("CHOISEF5", 84));
    	diastolicValues[5]=String.valueOf(choisesPrefs.getFloat("CHOISEF6", 85));

    	
    	
    	thermometer = (ImageView)findViewById(R.id.barthermo2);
    	
        parametersButton = (ImageView)findViewById(R.id.parametersButton);

        parametersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p1)
            {
	            	showParametersDialog();
            }
        });      
        
    	
    	scanLine = (ImageView)findViewById(R.id.ImageView1);
    	fingerIcon = (ImageView)findViewById(R.id.Img_icon);
    	thumbImage = (ImageView)findViewById(R.id.Img_pouce);
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blinking);
        thumbImage.startAnimation(blinkAnimation);
    	statusText = (TextView)findViewById(R.id.TextView1);

    	// Draws the scan line above the finger icon it sweeps over.
    	scanLine.bringToFront();

		statusText.setText(R.string.place_your_finger);
		
		
    	defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The key is absent on first launch, so the default true selects this branch exactly once.
    	if (defaultPrefs.getBoolean("FIRSTRUN", true)) {
            
            entryDialog = new Dialog(MainActivity.this);
            entryDialog.setContentView(R.layout.entry_dialog);
            entryDialog.setTitle(R.string.important);
            
            
        
            Button dialogButton = (Button)entryDialog.findViewById(R.id.dialogButtonConfirm);
                
                
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        entryDialog.dismiss();
                    }
                        });
        
                entryDialog.show();
            	showParametersDialog();
            
            // The flag is written as soon as the dialogs open, so closing them without saving
            // still prevents a repeat and leaves the default pairs in use.
            SharedPreferences.Editor editor = defaultPrefs.edit();

            // Mark first run, this way it won't show the dialog again
            editor.putBoolean("FIRSTRUN", false);
            editor.commit();
    	}
    	
    	
    	
    	

    	fingerIcon.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi") @Override
			public boolean onTouch(View v, MotionEvent event) {
				
				
				// calculating is cleared here so that the pending start callback and the
				// animation-end listener both see the lift and stop.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					calculating = false;
					statusText.setText(R.string.place_your_finger);

					scanLine.setVisibility(View.INVISIBLE);
                    scanLine.clearAnimation();

                    thermometer.setVisibility(View.INVISIBLE);
                    
                    thermometer.clearAnimation();
                    
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					statusText.setText(R.string.calculating);
					calculating = true;
					

					// The scan begins one second after touch-down, and only if the finger is still
					// down by then, so a quick tap starts nothing.
					scanLine.postDelayed(new Runnable() {
						

						@Override
						public void run() {

			            if (calculating) {
							
			            	scanLine.setVisibility(View.VISIBLE);

			            	scanAnimation = new TranslateAnimation(0, 0, fingerIcon.getY()+5, fingerIcon.getY()+scanLine.getHeight()+120);
							scanAnimation.setDuration(1000);
							scanAnimation.setFillAfter(true);
							// Five repeats give six one-second passes, so a full scan takes about
							// six seconds after the one-second delay, and fillAfter keeps the line
							// at the end point.
							scanAnimation.setRepeatCount(5);
							scanLine.startAnimation(scanAnimation);
							
							// Repeat index 0 loops the whole pattern; every exit path must call
							// cancel to stop it.
							vibrator.vibrate(pattern, 0);
							


			            	
							scanAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation arg0) {	}

								@Override
								public void onAnimationRepeat(Animation arg0) {	}

								@Override
								public void onAnimationEnd(Animation arg0) {
									
									// A still-held finger leads to results, through the
									// interstitial when one is loaded; otherwise only the
									// vibration is stopped.
									if (calculating){
										if (interstitialAd.isLoaded()){

											// Results are not shown here; the ad listener's
											// onAdClosed calls showResults.
											interstitialAd.show();
											vibrator.cancel();
										} else {
											showResults(vibrator);
										}
									} else {
										cancelVibration(vibrator);
									}
									
								}
							});
							}
						}
						

					}, 1000);

				}

				// Returning true consumes ACTION_DOWN, which is what makes the view receive the
				// later ACTION_UP or ACTION_CANCEL that resets the scan.
				return true;
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	/**
	 * Handles the menu items declared in R.menu.main and passes any other item to the default
	 * handler.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean res = false;
		
    	switch (item.getItemId())
        {

		case R.id.link1:
            // First tries the market: URI for this package and falls back to the web store page
            // when no app can open it.
            final String appPackageName = getPackageName();
            	try {
           		res = true;
            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            	} catch (android.content.ActivityNotFoundException anfe) {
            	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            	}
          		res = true;
        	
            break;

        case R.id.link2:
        	try {
          		res = true;
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
        	} catch (android.content.ActivityNotFoundException anfe) {
        	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
        	}
      		res = true;

            break;
        	
        case R.id.link3:
        	// Opens the same editor shown on first launch.
        	showParametersDialog();
         	res = true;
            break;
            
        case R.id.share:
			// The share text ends with the store link built from this app's package name.
			String shareBody = getString(R.string.share_text)+"http://play.google.com/store/apps/details?id="+getPackageName();
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"sujet ici");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_with)));

       	 	res = true;
        break;
            
        default:
            res = super.onOptionsItemSelected(item);
        }

        return res;
	}
	@Override
	protected void onStop() {
	    super.onStop();
	    // The scan's pattern repeats until cancelled; onRestart starts it again if the scan is still
	    // running.
	    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
	}

	/**
	 * Restores the looping vibration that onStop cancelled, but only while a press is held and the
	 * current scan animation has not finished. A finished scan has already moved on to results.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (calculating && scanAnimation != null && !scanAnimation.hasEnded()) {
	        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(pattern, 0);
	    }
	}
	
	
}
