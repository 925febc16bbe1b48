/*
 * Event callbacks from UsbMidiInput turn each message into a line of text and post it through a
 * Handler, which appends the line to the list adapter on the thread that created the activity.
 * Note events are also played on a NotePlayer before being posted. Input starts in onCreate,
 * pauses and resumes with the activity, and is stopped in onDestroy together with the player and
 * its port.
 */
package app.midi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvira.midiloops.R;

/**
 * Screen that lists incoming USB MIDI events. Each note event is also passed to a NotePlayer.
 */
public class UsbTestActivity extends BaseActivity {

    ArrayAdapter<String> adapter;

    private UsbMidiInput eventDispatcher;
    /**
     * A Handler created without a Looper binds to the constructing thread's looper, so
     * handleMessage runs there no matter which thread the callbacks fire on. The null check drops
     * lines that arrive before the adapter exists.
     */
    final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (adapter != null)
                adapter.add((String) (msg.obj));
            return true;
        }
    });

    NotePlayer midiManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbtest);

        ListView midiInputEventListView = findViewById(R.id.midiInputEventListView);
        adapter = new ArrayAdapter<String>(this, R.layout.midi_event, R.id.midiEventDescriptionTextView);
        midiInputEventListView.setAdapter(adapter);

        setTitle("USB MIDI IN Test");

        midiManager = new NotePlayer();
        // The player is given 16 voices.
        midiManager.setVoiceCount(16);

        this.eventDispatcher = new UsbMidiInput(this, true);

        eventDispatcher.resetCallback = new ResetCallback() {
            @Override
            public void run() {
                // The state value is supplied by the callback object when the dispatcher invokes
                // it.
                UsbTestActivity.this.resetState(state);
            }
        };

        eventDispatcher.noteCallback = new NoteCallback() {
            @Override
            public void run() {
                // send to midiManager
                UsbTestActivity.this.midiManager.playNote(channel, note, velocity);
                // A note event with velocity 0 is labelled Off and any other velocity On,
                // following the MIDI note-on-with-zero-velocity convention. The note is sent to
                // the player before the text is queued.
                UsbTestActivity.this.uiHandler.sendMessage(Message.obtain(UsbTestActivity.this.uiHandler, 0,
                        "Note" + ((velocity == 0) ? " Off" : " On") + ": channel: " + channel + ", note: " + note + ", velocity: " + velocity));
            }
        };

        eventDispatcher.controlChangeCallback = new ControlChangeCallback() {
            @Override
            public void run() {
                UsbTestActivity.this.uiHandler.sendMessage(Message.obtain(UsbTestActivity.this.uiHandler, 0,
                        "Control Change: channel: " + channel + ", function: " + function + ", value: " + value));
            }
        };

        eventDispatcher.programChangeCallback = new ProgramChangeCallback() {
            @Override
            public void run() {
                UsbTestActivity.this.uiHandler.sendMessage(Message.obtain(UsbTestActivity.this.uiHandler, 0,
                        "Program Change: channel: " + channel + ", program: " + program));
            }
        };

        // The dispatcher starts only after all four callbacks are assigned, so its first events
        // already reach them.
        eventDispatcher.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (eventDispatcher != null)
            eventDispatcher.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (eventDispatcher != null)
            eventDispatcher.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        midiManager.stop();
        // The player is stopped before its port is released, and input is stopped last.
        Encoder.releasePort(midiManager.port);
        eventDispatcher.stop();
    }

    @Override
    protected void onBackAction() {
        super.onBackAction();
        // Result code 1000 is set after the base back handling and is returned to whoever started
        // this screen for a result.
        setResult(1000);
    }
}
