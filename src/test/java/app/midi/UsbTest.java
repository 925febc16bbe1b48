/*
 * Robolectric tests for USB MIDI: what the USB settings page saves, the event test screen, the
 * typed vendor-ID list, when UsbMidiInput opens a device, and NotePlayer's velocity. start()
 * rebuilds MainActivity, turns USB host on, and clears the static vendor IDs and input velocity so
 * that one test's values don't carry into the next. Fake devices go through Robolectric's
 * ShadowUsbManager. Device bytes are injected into the shadow connection held in the code's
 * private connection field.
 */
package app.midi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.hardware.usb.*;
import android.os.Looper;
import android.widget.*;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        usbHost(true);
        VendorIdStore.vendorIds.clear();
        AppSettings.midiInVelocity = 0;
    }

    /**
     * Toggles FEATURE_USB_HOST on the shadow package manager, which is how the tests make the app
     * see or lack USB host support.
     */
    void usbHost(boolean has) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, has);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    UsbSettingsActivity page() {
        return Robolectric.buildActivity(UsbSettingsActivity.class).setup().get();
    }

    ShadowUsbManager usb() {
        return shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    }

    /**
     * Registers a fake device with one interface of the given class and subclass and one IN
     * endpoint at 0x81 with bulk attributes. Class 1 subclass 3 is the USB audio MIDI-streaming
     * interface, while class 3 gives a device with no MIDI interface. The true flag on
     * registration grants permission up front.
     */
    UsbDevice addDevice(int vendor, int cls, int sub) {
        UsbInterface f = new UsbInterface(1, 0, "in", cls, sub, 0);
        f.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 4, 0)});
        UsbConfiguration c = new UsbConfiguration(1, "c", 0, 50);
        c.setInterfaces(new UsbInterface[]{f});
        // The device name embeds the vendor in decimal, so each vendor gets its own device; for
        // example, 0x1234 gives "/dev/usb4660".
        UsbDevice d = new UsbDevice.Builder("/dev/usb" + vendor, vendor, 1, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{c}, "s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            public String getSerial(String p) { return "s"; }
        });
        usb().addOrUpdateUsbDevice(d, true);
        return d;
    }

    static String next(UsbSettingsActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the private connection field by reflection; the tests treat null as no open device.
     */
    static UsbDeviceConnection connection(UsbMidiInput list) {
        return ReflectionHelpers.getField(list, "connection");
    }

    @Test
    public void settingsPageKeepsItsControls() throws Exception {
        UsbSettingsActivity a = page();
        a.spinner(R.id.cbMidiInVelocity).setSelection(12);
        a.spinner(R.id.cbMidiOutChannel).setSelection(3);
        a.spinner(R.id.cbMidiOutVisalOptions).setSelection(2);
        a.checkBox(R.id.chkAlwaysHidePianoWhenInMidiOutMode).setChecked(true);
        a.onBackPressed();
        // The back press saves the page, and the test expects velocity spinner index 12 to be
        // stored as 127.
        assertEquals(127, AppSettings.midiInVelocity);
        // Zeroing the statics and rebuilding MainActivity means the next page can show the chosen
        // indices only if they were saved and loaded back.
        AppSettings.midiInVelocity = AppSettings.midiOutChannel = AppSettings.midiOutVisualOptions = 0;
        AppSettings.alwaysHidePianoInMidiOut = false;
        Robolectric.buildActivity(MainActivity.class).setup();

        a = page();
        assertEquals(12, a.selectedIndex(R.id.cbMidiInVelocity));
        assertEquals(3, a.selectedIndex(R.id.cbMidiOutChannel));
        assertEquals(2, a.selectedIndex(R.id.cbMidiOutVisalOptions));
        assertTrue(a.checkBox(R.id.chkAlwaysHidePianoWhenInMidiOutMode).isChecked());
        File song = File.createTempFile("song", ".mid");
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        seq.createTrack();
        MidiSystem.write(seq, 0, song);
        MainActivity.mainActivity.play(song.getPath());
        // Without USB host, testUSBClick leaves playback running. With it, playback stops and
        // UsbTestActivity starts for a result, and its return, even with result code 0, restarts
        // playback.
        usbHost(false);
        a.testUSBClick(null);
        assertTrue(Encoder.isPlaying());
        usbHost(true);
        a.testUSBClick(null);
        assertFalse(Encoder.isPlaying());
        Intent test = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UsbTestActivity.class.getName(), test.getComponent().getClassName());
        shadowOf(a).receiveResult(test, 0, null);
        assertTrue(Encoder.isPlaying());
        a.usbTroubleCick(null);
        assertEquals(TroubleshootingActivity.class.getName(), next(a));
        TextView t = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get().findViewById(R.id.troubleText);
        assertTrue(t.getText().toString().contains("Vendor Id"));
    }

    /**
     * Writes raw USB MIDI packets into the event dispatcher's connection. It then polls up to 500
     * times, sleeping 10 ms and idling the main looper each time (about five seconds), until the
     * adapter holds rows entries; rows is the running total, not the number added by this call.
     */
    void feed(UsbTestActivity a, int rows, int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        shadowOf(connection(ReflectionHelpers.getField(a, "eventDispatcher"))).writeIncomingData(b);
        for (int i = 0; i < 500 && a.adapter.getCount() < rows; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(rows, a.adapter.getCount());
    }

    @Test
    public void testScreenListsAndPlaysUsbEvents() throws Exception {
        addDevice(0x1234, 1, 3);
        ActivityController<UsbTestActivity> c = Robolectric.buildActivity(UsbTestActivity.class).setup();
        UsbTestActivity a = c.get();
        int port = a.midiManager.port;
        // Each four-byte packet is a code index byte followed by a MIDI status byte and two data
        // bytes. Here 0x09 with 0x91 is Note On, channel 1 from the low nibble, note 60, velocity
        // 100.
        feed(a, 1, 0x09, 0x91, 60, 100);
        assertArrayEquals(new int[]{1, 60, 100}, Encoder.lastNote(port));
        // These three packets bring the list to four rows. Note Off 60 is listed and played with
        // velocity 0 even though 64 was sent, followed by Control Change 7 = 90 on channel 2 and
        // Program Change 5 on channel 3, padded with 0.
        feed(a, 4, 0x08, 0x81, 60, 64, 0x0B, 0xB2, 7, 90, 0x0C, 0xC3, 5, 0);
        assertArrayEquals(new int[]{1, 60, 0}, Encoder.lastNote(port));
        assertEquals(Arrays.asList("Note On: channel: 1, note: 60, velocity: 100", "Note Off: channel: 1, note: 60, velocity: 0",
                "Control Change: channel: 2, function: 7, value: 90", "Program Change: channel: 3, program: 5"),
                Arrays.asList(a.adapter.getItem(0), a.adapter.getItem(1), a.adapter.getItem(2), a.adapter.getItem(3)));
        // Destroying the screen must release its output port, so lastNote for that port reads null
        // afterwards.
        c.pause().stop().destroy();
        assertNull(Encoder.lastNote(port));
    }

    @Test
    public void vendorIdAddedOnceAsHexAndBadOneRefused() {
        UsbSettingsActivity a = page();
        // "12a9" is stored as 0x12A9, and " 12A9 " matches it after trimming and case-folding, so
        // no duplicate is added. "12G9" is not hex and leaves the error dialog whose title is
        // checked below.
        for (String id : new String[]{"12a9", " 12A9 ", "12G9"}) {
            a.addVendorIdClick(null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(id);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(Arrays.asList(0x12A9), VendorIdStore.vendorIds);
        assertEquals("Invalid vendor id format", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        a.onBackPressed();
        VendorIdStore.vendorIds.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList(0x12A9), VendorIdStore.vendorIds);
    }

    @Test
    public void deviceWithoutMidiInterfaceOpensOnlyWhenItsVendorIdIsListed() {
        // A class 3 device has no MIDI interface, so start() opens it only after its vendor id is
        // listed. stop() then drops the connection again.
        addDevice(0x0555, 3, 0);
        UsbMidiInput list = new UsbMidiInput(app, false);
        list.start();
        assertNull(connection(list));
        VendorIdStore.vendorIds.add(0x0555);
        list.start();
        assertNotNull(connection(list));
        list.stop();
        assertNull(connection(list));
    }

    @Test
    public void midiModeResetWithoutUsbHostKeptWithIt() {
        UsbSettingsActivity a = page();
        a.spinner(R.id.cbMidiActiveMode).setSelection(1);
        idle();
        assertEquals(1, AppSettings.midiActiveMode);
        // Without USB host, any non-zero mode (here 3) is refused. The stored setting and the
        // spinner both fall back to 0, and an alert gives the reason.
        usbHost(false);
        a.spinner(R.id.cbMidiActiveMode).setSelection(3);
        idle();
        assertEquals(0, AppSettings.midiActiveMode);
        assertEquals(0, a.selectedIndex(R.id.cbMidiActiveMode));
        assertEquals("USB MIDI is not supported for your device !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void deviceOpensOnceAccessIsGranted() {
        UsbDevice d = addDevice(0x0777, 1, 3);
        // Re-adding the device with false withdraws permission, so start() cannot open it yet.
        usb().addOrUpdateUsbDevice(d, false);
        UsbMidiInput list = new UsbMidiInput(app, true);
        list.start();
        assertNull(connection(list));
        usb().addOrUpdateUsbDevice(d, true);
        // The shadow grant comes first, then the app's own permission broadcast carrying the
        // device and the grant flag; idle() delivers it so the receiver can open the device.
        app.sendBroadcast(new Intent(UsbMidiInput.ACTION_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertNotNull(connection(list));
        list.stop();
    }

    /**
     * The velocity 30 passed in is replaced by the fixed setting of 80.
     */
    @Test
    public void notePlayerPlaysFixedVelocity() {
        NotePlayer r = new NotePlayer();
        AppSettings.midiInVelocity = 80;
        r.playNote(0, 60, 30);
        assertArrayEquals(new int[]{0, 60, 80}, Encoder.lastNote(r.port));
    }
}
