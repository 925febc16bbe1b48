package com.lorvira.midiloops;

import app.midi.BaseActivity;

final class MainActivity$120 implements Runnable {


@Override
public void run() {
	BaseActivity.log("In OpenWithRunnable");
	// Does nothing unless both the activity and its presenter already exist.
	if (MainActivity.mainActivity != null && MainActivity.presenter != null) {
		BaseActivity.log("--> handleWasLaunchedByOpenWith");
		MainActivity.access$9900(MainActivity.presenter, true);
	}
}


}
