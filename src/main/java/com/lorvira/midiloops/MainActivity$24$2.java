package com.lorvira.midiloops;

import app.midi.BackgroundTask2;

class MainActivity$24$2 extends BackgroundTask2 {
final MainActivity$24 parent;
MainActivity$24$2(final MainActivity$24 parent) {
	super();
	this.parent = parent;
}


@Override
public void run() {
	// Passed to runBackgroundTask as the second task, next to the loader. It discards the
	// playlist.
	parent.activity.playlist = null;
}


}
