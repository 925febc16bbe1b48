package com.lorvira.midiloops;

import java.util.ArrayList;
import java.util.Collections;

import app.midi.BackgroundTask2;

class MainActivity$24$1 extends BackgroundTask2 {
final MainActivity$24 parent;
MainActivity$24$1(final MainActivity$24 parent) {
	super();
	this.parent = parent;
}


@Override
public void run() {
	// Loading of the chosen file starts from a fresh, empty synchronized item list.
	parent.activity.playlist.items = Collections.synchronizedList(new ArrayList<>());
	parent.activity.playlist.loadFiles(parent.file);
}


}
