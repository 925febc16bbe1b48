package app.midi;

import java.util.ArrayDeque;

/** Plays the notes it is handed on its own synthesizer port, at most voiceCount at once (the oldest is cut). */
public class NotePlayer {
    public final int port = Encoder.openPort();
    private final ArrayDeque<Integer> held = new ArrayDeque<>();
    private int voices = 16;

    public void setVoiceCount(int count) {
        voices = Math.max(1, count);
    }

    /** Velocity 0 ends the note; a fixed MIDI IN velocity (AppSettings.midiInVelocity > 0) replaces any other. */
    public synchronized void playNote(int channel, int note, int velocity) {
        Integer key = channel << 7 | note;
        held.remove(key);
        if (velocity > 0) {
            if (AppSettings.midiInVelocity > 0) velocity = AppSettings.midiInVelocity;
            if (held.size() >= voices) {
                int old = held.poll();
                Encoder.noteOn(port, old >> 7, old & 127, 0);
            }
            held.add(key);
        }
        Encoder.noteOn(port, channel, note, velocity);
    }

    public synchronized void stop() {
        held.clear();
        Encoder.allNotesOff(port);
    }
}
