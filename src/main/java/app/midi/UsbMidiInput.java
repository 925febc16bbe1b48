/*
 * Receives MIDI from a USB device. start picks a device with a usable interface and either opens
 * it or asks for access; the permission receiver opens a device once access is granted. open
 * starts a reader thread that decodes each 4-byte event packet into the public callbacks. The
 * running flag ties these together: open does nothing unless start ran, and stop clears it so the
 * reader loop and late grants end. Callbacks run on the reader thread.
 */
package app.midi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * USB MIDI IN: opens the first attached device with a MIDI streaming interface (or a listed vendor
 * id), reads its bulk IN endpoint on a thread and calls the callbacks. Channels are 0-15.
 */
public class UsbMidiInput {
    /**
     * The broadcast action of the permission reply; the reply intent is limited to this app's
     * package.
     */
    static final String ACTION_PERMISSION = "app.midi.USB_PERMISSION";

    /**
     * Each callback is one shared object whose fields decode overwrites before run, so a callback
     * must copy them if it keeps them.
     */
    public NoteCallback noteCallback;
    public ControlChangeCallback controlChangeCallback;
    public ProgramChangeCallback programChangeCallback;
    public ResetCallback resetCallback;

    private final Context context;
    private final boolean askPermission;
    private final UsbManager manager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbRequest request;
    private BroadcastReceiver receiver;
    /**
     * Volatile because the reader thread reads both while other threads set them.
     */
    private volatile boolean running, paused;

    /** askPermission: ask the user for access to a device the app may not open yet. */
    public UsbMidiInput(Context context, boolean askPermission) {
        this.context = context;
        this.askPermission = askPermission;
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized void start() {
        running = true;
        if (manager == null) return;
        // Only the first device in the iteration that has permission is opened; devices met before
        // it without permission get an access request when askPermission is set.
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (midiInterface(d) == null) continue;
            if (manager.hasPermission(d)) {
                open(d);
                return;
            }
            if (askPermission) requestPermission(d);
        }
    }

    public void pause() {
        // While paused, the reader keeps receiving but drops the packets, so events are lost
        // rather than queued.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public synchronized void stop() {
        running = false;
        // Unregistering here means a grant arriving after stop is not received.
        if (receiver != null) context.unregisterReceiver(receiver);
        receiver = null;
        if (connection == null) return;
        connection.releaseInterface(usbInterface);
        connection.close();
        request.close();
        connection = null;
    }

    static UsbInterface midiInterface(UsbDevice d) {
        // A listed vendor id accepts any interface with a bulk IN endpoint; otherwise only USB
        // audio class subclass 3, the MIDI streaming subclass, qualifies.
        boolean listed = VendorIdStore.vendorIds.contains(d.getVendorId());
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface f = d.getInterface(i);
            if ((listed || f.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && f.getInterfaceSubclass() == 3)
                    && inEndpoint(f) != null) return f;
        }
        return null;
    }

    static UsbEndpoint inEndpoint(UsbInterface f) {
        for (int i = 0; i < f.getEndpointCount(); i++) {
            UsbEndpoint e = f.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_IN) return e;
        }
        return null;
    }

    private void requestPermission(UsbDevice d) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(dev);
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_PERMISSION);
            // The export flag exists only from API 33, so older versions use the two-argument
            // form.
            if (AndroidVersion.sdkInt() >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(receiver, filter);
        }
        Intent intent = new Intent(ACTION_PERMISSION).setPackage(context.getPackageName());
        manager.requestPermission(d, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private synchronized void open(UsbDevice d) {
        UsbInterface f = midiInterface(d);
        // A device is opened only while running and when none is open, so a second grant does not
        // replace the first connection.
        if (!running || connection != null || f == null) return;
        UsbDeviceConnection c = manager.openDevice(d);
        if (c == null) return;
        UsbRequest r = new UsbRequest();
        UsbEndpoint e = inEndpoint(f);
        // If claiming the interface or binding the request fails, the connection is closed and
        // nothing is kept.
        if (!c.claimInterface(f, true) || !r.initialize(c, e)) {
            c.close();
            return;
        }
        connection = c;
        usbInterface = f;
        request = r;
        new Thread(() -> read(c, r, e.getMaxPacketSize()), "usb-midi-in").start();
    }

    private void read(UsbDeviceConnection c, UsbRequest r, int size) {
        // At least 4 bytes, so one event packet always fits.
        ByteBuffer b = ByteBuffer.allocate(Math.max(4, size));
        try {
            while (running) {
                b.clear();
                // Ends when queueing fails, when the completed request is not this one, or when
                // stop ran during the wait.
                if (!r.queue(b) || c.requestWait() != r || !running) return;
                // Only whole 4-byte packets within the received length are decoded, and the low
                // nibble of byte 0 is the code index number; e.g. 09 90 3C 64 gives cin 9, channel
                // 0, note 60, velocity 100.
                for (int p = 0; !paused && p + 3 < b.position(); p += 4)
                    decode(b.get(p) & 15, b.get(p + 1) & 255, b.get(p + 2) & 127, b.get(p + 3) & 127);
            }
        } catch (RuntimeException ex) {
            BaseActivity.log("USB MIDI IN ended: " + ex);
        }
    }

    /** One USB MIDI event packet: code index number, MIDI status byte, two data bytes. */
    void decode(int cin, int status, int d1, int d2) {
        int ch = status & 15;
        // Note Off (cin 8) is passed on as velocity 0, the same as a Note On with velocity 0.
        if (cin == 0x8 || cin == 0x9) {
            NoteCallback n = noteCallback;
            if (n == null) return;
            n.channel = ch;
            n.note = d1;
            n.velocity = cin == 0x8 ? 0 : d2;
            n.run();
        } else if (cin == 0xB && controlChangeCallback != null) {
            controlChangeCallback.channel = ch;
            controlChangeCallback.function = d1;
            controlChangeCallback.value = d2;
            controlChangeCallback.run();
        } else if (cin == 0xC && programChangeCallback != null) {
            programChangeCallback.channel = ch;
            programChangeCallback.program = d1;
            programChangeCallback.run();
        } else if (cin == 0xF && status == 0xFF && resetCallback != null) {
            resetCallback.state = status;
            resetCallback.run();
        }
    }
}
