/*
 * Drives MainActivity under Robolectric through what a user can do: the first run, the parameters
 * dialog backed by the "CHOISES" preferences, a press-and-hold scan on the icon that vibrates and
 * then opens Mood_Select with a systolic/diastolic pair, and the menu items. The helpers build on
 * each other: press touches down and waits for the scan to start, finishScan waits the scan out
 * and checks the progress dialog's timing, and scan chains the two. Every wait goes through idle.
 * The activity field is set by launch or directly in a test and read by the helpers, so one of
 * these must run first.
 */
package dravevio.bloodpressurefingerprint.hypertension.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowView;

import com.google.android.gms.ads.InterstitialAd;

import dravevio.bloodpressurefingerprint.hypertension.R;

/**
 * The scan's animation runs for real: each window is drawn every 50 ms of the paused clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private static final String PACKAGE = "dravevio.bloodpressurefingerprint.hypertension";
	private MainActivity activity;

	/**
	 * Runs before every test so that views really draw and frames fire only as the main looper's
	 * clock is advanced; the timing assertions below rely on this.
	 */
	@Before
	public void drawFrames() {
		ShadowView.setUseRealDrawTraversals(true);
		ShadowChoreographer.setPaused(true);
	}

	private MainActivity launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	/**
	 * Advances the paused main looper in steps of at most 50 ms, so each frame and delayed message
	 * due in between runs in time order; for example, idle(120) steps 50, 50 and then 20.
	 */
	private static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
		}
	}

	/**
	 * Sends one touch at (10, 10) on the icon, then runs whatever the main looper has due now
	 * without advancing its clock.
	 */
	private void touch(int action) {
		activity.findViewById(R.id.Img_icon).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status() {
		return ((TextView)activity.findViewById(R.id.TextView1)).getText().toString();
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/** Puts the finger on the icon and waits until the scan has started. */
	private void press() {
		touch(MotionEvent.ACTION_DOWN);
		idle(1100);
	}

	/** Holds the finger until the scan ends and the results start, then lifts it; returns the results intent. */
	private Intent finishScan() {
		long start = SystemClock.uptimeMillis();
		// Polls until the vibration stops, which marks the end of the scan; the 8000 ms cap ends
		// the loop if it never stops, and the assertion below then fails.
		while (vibrator().isVibrating() && SystemClock.uptimeMillis() - start < 8000) {
			idle(50);
		}
		long scanned = SystemClock.uptimeMillis() - start;
		// The scan must end 6 to 7 seconds after press returned, which is about 7.1 to 8.1 s after
		// the touch.
		assertTrue("scanned for " + scanned + " ms", scanned >= 6000 && scanned < 7000);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(activity.getString(R.string.preparing_results), shadowOf((ProgressDialog)progress).getMessage().toString());
		// Results must not start within 3400 ms of the scan's end but must start within a further
		// 200 ms, by which time the progress dialog is gone.
		idle(3400);
		assertNull(shadowOf(activity).getNextStartedActivity());
		idle(200);
		assertFalse(progress.isShowing());
		// The finger is lifted only after the results have started, so the lift cannot cancel
		// them.
		touch(MotionEvent.ACTION_UP);
		return shadowOf(activity).getNextStartedActivity();
	}

	private Intent scan() {
		press();
		return finishScan();
	}

	/**
	 * The pair travels as strings: CHOISEC holds the systolic value and CHOISEF the diastolic.
	 */
	private static void assertResults(Intent intent, String systolic, String diastolic) {
		assertEquals(Mood_Select.class.getName(), intent.getComponent().getClassName());
		assertEquals(systolic, intent.getStringExtra("CHOISEC"));
		assertEquals(diastolic, intent.getStringExtra("CHOISEF"));
	}

	private Dialog openParameters() {
		activity.findViewById(R.id.parametersButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static EditText field(Dialog dialog, int id) {
		return (EditText)dialog.findViewById(id);
	}

	/**
	 * Holds the parameter pairs under keys CHOISE1..6 and CHOISEF1..6; Robolectric starts each
	 * test with empty preferences, so values carry over only between launches within one test.
	 */
	private static SharedPreferences choises() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CHOISES", Context.MODE_PRIVATE);
	}

	// Launch, first run, back

	@Test
	public void launchShowsPlaceYourFingerWithTheScanLineHidden() {
		launch();
		assertEquals(activity.getString(R.string.place_your_finger), status());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageView1).getVisibility());
		// One 50 ms step is enough for the thumb animation to begin while the scan line stays
		// hidden.
		idle(50);
		assertTrue(activity.findViewById(R.id.Img_pouce).getAnimation().hasStarted());
	}

	@Test
	public void onlyTheFirstLaunchOpensTheNoticeAndTheParameters() {
		launch();
		// The first launch shows two dialogs: the notice, then the parameters (the dialog with the
		// OK button).
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		Dialog notice = ShadowDialog.getShownDialogs().get(0);
		assertTrue(notice.isShowing());
		assertTrue(ShadowDialog.getShownDialogs().get(1).findViewById(R.id.dialogButtonOK).isShown());
		notice.findViewById(R.id.dialogButtonConfirm).performClick();
		assertFalse(notice.isShowing());

		// The preferences carry over to this second launch, which adds no dialog, so the count
		// stays at two.
		launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backFinishes() {
		launch().onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// Parameters

	@Test
	public void parametersShowStoredPairsOrDefaults() {
		// Only pair 2's systolic and pair 6's diastolic are stored; pair 1's systolic shows the
		// default 90, and floats print with ".0".
		choises().edit().putFloat("CHOISE2", 121).putFloat("CHOISEF6", 91).commit();
		launch();
		Dialog dialog = openParameters();
		assertEquals("90.0", field(dialog, R.id.editText1).getText().toString());
		assertEquals("121.0", field(dialog, R.id.editText2).getText().toString());
		assertEquals("91.0", field(dialog, R.id.editTextf6).getText().toString());
	}

	@Test
	public void parametersOkSavesAllPairsAndTheNextScanUsesThem() {
		launch();
		Dialog dialog = openParameters();
		int[] systolic = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5, R.id.editText6};
		int[] diastolic = {R.id.editTextf1, R.id.editTextf2, R.id.editTextf3, R.id.editTextf4, R.id.editTextf5, R.id.editTextf6};
		for (int i = 0; i < 6; i++) {
			field(dialog, systolic[i]).setText(String.valueOf(140 + i));
			field(dialog, diastolic[i]).setText(String.valueOf(70 + i));
		}
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertFalse(dialog.isShowing());
		for (int i = 0; i < 6; i++) {
			assertEquals(140f + i, choises().getFloat("CHOISE" + (i + 1), 0), 0);
			assertEquals(70f + i, choises().getFloat("CHOISEF" + (i + 1), 0), 0);
		}
		// The first scan after saving gives pair 1 exactly as typed, "140" and "70", with no ".0".
		assertResults(scan(), "140", "70");
	}

	@Test
	public void parametersRefuseABlankField() {
		launch();
		Dialog dialog = openParameters();
		// Text of only spaces counts as blank, and the error is set on that field.
		field(dialog, R.id.editTextf3).setText("  ");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(activity.getString(R.string.cant_be_empty), field(dialog, R.id.editTextf3).getError().toString());
		// Nothing is saved, not even the valid fields, so the check happens before any write.
		assertFalse(choises().contains("CHOISE1"));
		assertTrue(dialog.isShowing());
	}

	// Scan and results

	@Test
	public void heldScanShowsTheLineVibratesAndGivesThePairsInTurn() {
		launch();
		touch(MotionEvent.ACTION_DOWN);
		// The status changes on touch down itself, before the scan starts.
		assertEquals(activity.getString(R.string.calculating), status());
		idle(1100);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageView1).getVisibility());
		assertTrue(vibrator().isVibrating());
		// The vibration pattern waits 0 ms, buzzes 100 ms, pauses 100 ms, buzzes 100 ms and pauses
		// 800 ms.
		assertArrayEquals(new long[] {0, 100, 100, 100, 800}, vibrator().getPattern());
		assertResults(finishScan(), "90.0", "60.0");

		// Later scans take the default pairs in this fixed order; after the sixth pair the cycle
		// returns to 90/60.
		String[][] pairs = {{"95.0", "62.0"}, {"100.0", "70.0"}, {"110.0", "80.0"},
				{"115.0", "84.0"}, {"130.0", "85.0"}, {"90.0", "60.0"}};
		for (String[] pair : pairs) {
			// An interstitial is loaded again before each new scan.
			assertTrue(activity.interstitialAd.isLoaded());
			assertResults(scan(), pair[0], pair[1]);
		}
	}

	@Test
	public void liftingStopsTheScanWithNoResults() {
		launch();
		touch(MotionEvent.ACTION_DOWN);
		// Lifting after 500 ms, before the scan has started, keeps the line hidden and the
		// vibrator off even a second later.
		idle(500);
		touch(MotionEvent.ACTION_UP);
		idle(1000);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageView1).getVisibility());
		assertFalse(vibrator().isVibrating());

		press();
		// Lifting 2000 ms into a running scan resets the status and stops everything; no results
		// appear even 10 s later.
		idle(2000);
		touch(MotionEvent.ACTION_UP);
		assertEquals(activity.getString(R.string.place_your_finger), status());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageView1).getVisibility());
		assertFalse(vibrator().isVibrating());
		idle(10000);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void leavingDuringAScanStopsTheVibrationUntilTheReturn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		press();
		// Pausing and stopping mid-scan silences the vibrator; restarting and resuming turns it
		// back on.
		controller.pause().stop();
		assertFalse(vibrator().isVibrating());
		controller.restart().resume();
		assertTrue(vibrator().isVibrating());
	}

	@Test
	public void withNoInterstitialLoadedTheResultsFollowTheScan() {
		launch();
		// Replaces the loaded interstitial with one that never had loadAd called, so isLoaded is
		// false when the scan ends; the results still arrive on finishScan's timing, and the ad
		// stays unloaded.
		activity.interstitialAd = new InterstitialAd(activity);
		assertResults(scan(), "90.0", "60.0");
		assertFalse(activity.interstitialAd.isLoaded());
	}

	@Test
	public void resultsScreenShowsBothValues() {
		// Builds the intent with the same extras MainActivity sends and checks that Mood_Select
		// puts both values into its two text views.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mood_Select.class)
				.putExtra("CHOISEC", "121.0").putExtra("CHOISEF", "79.0");
		Mood_Select results = Robolectric.buildActivity(Mood_Select.class, intent).setup().get();
		assertEquals("121.0", ((TextView)results.findViewById(R.id.systolic)).getText().toString());
		assertEquals("79.0", ((TextView)results.findViewById(R.id.diastolic)).getText().toString());
	}

	// Menu

	@Test
	public void rateOpensTheStorePage() {
		shadowOf(launch()).clickMenuItem(R.id.link1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + PACKAGE, intent.getDataString());
	}

	@Test
	public void rateFallsBackToTheWebStoreWhenNothingHandlesMarket() {
		launch();
		// With activity checking on, startActivity throws when nothing resolves the intent; only
		// an http browser is registered, so the market: intent fails and the http store URL is
		// started instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("browser", "browser.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(activity).clickMenuItem(R.id.link1);
		assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE,
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void moreAppsOpensTheDeveloperPage() {
		shadowOf(launch()).clickMenuItem(R.id.link2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", intent.getDataString());
	}

	@Test
	public void parametersItemOpensTheParameters() {
		shadowOf(launch()).clickMenuItem(R.id.link3);
		// Three dialogs are shown: the two from the first launch plus the one this item opens.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).isShown());
	}

	@Test
	public void shareOffersThePlainTextToAChooser() {
		shadowOf(launch()).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps an ACTION_SEND whose text is share_text followed directly by the web
		// store URL.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.share_text) + "http://play.google.com/store/apps/details?id=" + PACKAGE,
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
