package com.lorvira.midiloops;

import app.midi.FileChooserCallback;

class MainActivity$24 extends FileChooserCallback {
final MainActivity activity;
MainActivity$24(final MainActivity activity1) {
	super();
	activity = activity1;
}


@Override
public void run() {
	// If no file was chosen, no background task is started.
	if (file == null) return;
	activity.runBackgroundTask("", new MainActivity$24$1(this), new MainActivity$24$2(this), null);
}


}
