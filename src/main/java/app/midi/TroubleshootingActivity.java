/*
 * Shows a help page: the caller sets the static section first, and onCreate puts helpText(section)
 * into the text view.
 */
package app.midi;

import android.os.Bundle;
import android.widget.TextView;

import com.lorvira.midiloops.R;

/** Shows the help text of the section the caller set. */
public class TroubleshootingActivity extends BaseActivity {
    /**
     * Must be set before the activity is started, as onCreate reads it once.
     */
    public static String section;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
        setTitle("Troubleshooting");
        ((TextView) findViewById(R.id.troubleText)).setText(helpText(section));
    }

    /**
     * Package-visible and static, so the text can be built without an activity.
     */
    static String helpText(String section) {
        // The constant-first equals lets a null section fall through to the fallback text instead
        // of throwing.
        if ("usb".equals(section)) return "USB MIDI\n\n"
                + "1. Connect the device with a USB OTG adapter (or an OTG cable); some phones need OTG switched on in their settings. "
                + "A keyboard that draws much power may need a powered USB hub.\n\n"
                + "2. Choose 'Midi IN' (or 'Midi OUT + IN') as MIDI mode, then press 'Test USB MIDI IN' and play a few keys: "
                + "each event should be listed. Allow the access when Android asks for it.\n\n"
                + "3. No events? Class-compliant devices are found by themselves. For others, find the device's 'Vendor Id': "
                + "it is the first four hex digits of its USB id (VID:PID, e.g. 12A9:0032), shown by a USB info app or, "
                + "on a computer, by 'lsusb' or the device manager. Press 'Add vendor id', enter the four digits "
                + "(e.g. 12A9), leave this page and connect the cable again.\n\n"
                + "4. If the app freezes while the cable is in, unplug it and use 'Midi OUT' only.";
        // Any section other than "usb" gets this line.
        return "No help for this section.";
    }
}
