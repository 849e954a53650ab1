package dravevio.bloodpressurefingerprint.hypertension.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import dravevio.bloodpressurefingerprint.hypertension.R;

/**
 * Results screen: shows the systolic (extra "CHOISEC") and diastolic (extra "CHOISEF") values that
 * MainActivity hands it.
 */
public class Mood_Select extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mood_select);
		((TextView)findViewById(R.id.systolic)).setText(getIntent().getStringExtra("CHOISEC"));
		((TextView)findViewById(R.id.diastolic)).setText(getIntent().getStringExtra("CHOISEF"));
	}
}
