package com.dorsatro.qasidah.nasidaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The app's start: opens the audio player, or the app's store page.
 */
public class StartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
	}

	public void openPlayer(View view) {
		startActivity(new Intent(this, Audioplayer.class));
	}

	public void openStore(View view) {
		new GoogleplayLink().runIntent(this);
	}
}
