/*
 * Shows and stores the USB MIDI options: velocity handling for MIDI IN, the active connection
 * mode, MIDI OUT channel, message and visual options, and vendor ids. onCreate fills each widget
 * from the static AppSettings fields. Two spinners write back the moment they change, while
 * saveSettings copies every widget back and asks mainActivity to persist them. The active-mode
 * listener checks for platform USB host support before accepting a mode. The USB test screen is
 * opened for a result so the song can be paused before it opens and resumed after it closes.
 */
package app.midi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorvira.midiloops.R;

import java.util.ArrayList;

/**
 * Settings activity for USB-related settings
 */
public class UsbSettingsActivity extends BaseSettingsActivity {

	@Override
	protected void onResume() {
		super.onResume();
        ActivityTracker.track(UsbSettingsActivity.this);
    }

    /**
     * Index 0 stands for the actual incoming velocity. Every other index carries the fixed value
     * in its label, which saveSettings and updateVelocityFromSpinner parse back out.
     */
    private static String[] velocityLabels = new String[]{"use actual velocity", "10 (fixed)", "20 (fixed)", "30 (fixed)", "40 (fixed)","50 (fixed)","60 (fixed)","70 (fixed)","80 (fixed)","90 (fixed)","100 (fixed)","110 (fixed)","127 (fixed)"};
    private String[] reductionLabels = new String[]{"normal", "slightly reduced", "heavily reduced"};
    /**
     * The array index is the stored midiActiveMode: 0 not connected, 1 IN, 2 OUT and 3 OUT plus
     * IN, the last two checked in onActiveModeChanged.
     */
    private String[] midiModeLabels = new String[]{" not connected ", "Midi IN", "Midi OUT", "Midi OUT + IN ("+MusicSymbols.inOutSymbol+MusicSymbols.inOutSymbol+")"};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWindow();
		setContentView(R.layout.activity_settings_usb);
		if (shouldAbort()) return;

        if (handleMissing(null, mainActivity)) return;

		// A stored velocity of 0 means actual velocity. A stored value that matches no label also
		// falls back to index 0.
		int velocityIndex = 0;
		if(AppSettings.midiInVelocity>0){
			velocityIndex = StringUtil.findIndex(ArrayUtil.toList(velocityLabels), AppSettings.midiInVelocity+"");
			if(velocityIndex<0){
				velocityIndex = 0;
			}
		}

		setupSpinner(R.id.cbMidiInVelocity, velocityLabels, velocityIndex);
		// The velocity is applied as soon as the selection changes, without waiting for
		// saveSettings.
		spinner(R.id.cbMidiInVelocity).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                    updateVelocityFromSpinner();
				}
				public void onNothingSelected(AdapterView parent) {}
		});
        setupMidiModeSpinner();

        spinner(R.id.cbMidiActiveMode).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                onActiveModeChanged();
            }
            public void onNothingSelected(AdapterView parent) {}
        });

        checkBox(R.id.chkShowMidiOutControls).setChecked(AppSettings.showMidiOutControls);
        checkBox(R.id.chkAlwaysHidePianoWhenInMidiOutMode).setChecked(AppSettings.alwaysHidePianoInMidiOut);

        // Prepending 'Original channels' shifts the channel labels up by one. The stored
        // midiOutChannel is therefore the spinner index, with 0 keeping each event's own channel.
        ArrayList<String> valsChannelFull = StringUtil.buildRange(1, 16, 1, "");
        valsChannelFull.add(0, "Original channels");
        setupSpinner(R.id.cbMidiOutChannel, ArrayUtil.toArray(valsChannelFull), AppSettings.midiOutChannel);

        checkBox(R.id.chkMidiOutSendControllerChanges).setChecked(AppSettings.midiOutSendControllerChanges);
        checkBox(R.id.chkMidiOutSendProgramChanges).setChecked(AppSettings.midiOutSendProgramChanges);


        setupSpinner(R.id.cbMidiOutVisalOptions, reductionLabels, AppSettings.midiOutVisualOptions);
		   
	}

    private void setupMidiModeSpinner() {
        setupSpinner(R.id.cbMidiActiveMode, midiModeLabels, AppSettings.midiActiveMode);
    }

    /**
     * The new mode is stored first and then validated. A rejected mode is set back to 0 and the
     * spinner is rebuilt, which fires this listener again and stops at the early return.
     */
    private void onActiveModeChanged() {
        AppSettings.midiActiveMode = selectedIndex(R.id.cbMidiActiveMode);
        // "not connected" needs no checks; resetting to it again would fire this listener without end.
        if (AppSettings.midiActiveMode == 0) return;
        // HONEYCOMB_MR1 is API level 12. Below it, or without the USB host feature, any mode other
        // than 0 is refused.
        if(AndroidVersion.sdkInt()<Build.VERSION_CODES.HONEYCOMB_MR1){
            AppSettings.midiActiveMode = 0;
            setupMidiModeSpinner();
            showInfo("No USB Midi", "USB MIDI is not supported with your Android version: needs Android 4.0 or higher!");
        }else if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)){
            AppSettings.midiActiveMode = 0;
            setupMidiModeSpinner();
            showInfo("No USB Midi", "USB MIDI is not supported for your device !");
        }else{
            // The modes that include MIDI IN are kept, but they bring a warning dialog.
            if(AppSettings.midiActiveMode==3){
                showWarning("Warning", "You have selected to use both midi IN and midi OUT. If you actually only need midi OUT then better choose the option 'MIDI OUT' because on some devices the app may _freeze_ while an USB cable is connected AND midi IN is active (In that case you have to unplug the cable).");
            }else if(AppSettings.midiActiveMode==1) {
                showWarning("Warning", "On some devices using Android 8 and higher the app may freeze while an USB cable is connected and MIDI IN is active. In that case you have to unplug the cable. A solution for this issue might be available in future.");
            }
        }
    }

    /**
     * Input is trimmed and upper-cased, then must be exactly four hex digits. For example, '12a9'
     * becomes '12A9' and is stored as 0x12A9 = 4777. Empty input is ignored, and an id already in
     * the list is not added again.
     */
    public void addVendorIdClick(View v){
        askForText("Enter 'Vendor Id' (see 'troubleshooting' section)", "", new TextInputCallback() {
            @Override
            public void run() {
                if(StringUtil.isEmpty(text))return;
                text = text.trim().toUpperCase();
                if(!text.matches("[0-9A-F]{4}")) {
                    UsbSettingsActivity.this.showWarning("Invalid vendor id format", "The 'Vendor Id' has to be hexadecimal with a length of 4, eg.: 12A9 or E1B3");
                }else{
                    try {
                        int id = Integer.parseInt(text, 16);
                        if(!VendorIdStore.vendorIds.contains(id)) {
                            VendorIdStore.vendorIds.add(id);
                        }
                    } catch (Exception x) {
                        UsbSettingsActivity.this.showToast("Error while parsing id!");
                    }
                }
            }
        });
    }


    /**
     * The static section has to be set before the activity opens so that it can read which section
     * to show.
     */
    public void usbTroubleCick(View v) {
		TroubleshootingActivity.section = "usb";
		openActivity(TroubleshootingActivity.class);
	}

	public void testUSBClick(View v) {
		if(AndroidVersion.sdkInt()<Build.VERSION_CODES.HONEYCOMB_MR1){
			showInfo("No USB Midi", "USB MIDI is not supported with your Android version: needs Android 3.1 or higher!");
		}else if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)){
			showInfo("No USB Midi", "USB MIDI is not supported for your device !");
		}else{
			// The song pauses while the test screen is open; onActivityResult resumes it.
			if(SoundfontSettingsActivity.beforeLoadCallback!=null){
				SoundfontSettingsActivity.beforeLoadCallback.run();
			}
			// The layout id doubles as the request code, and onActivityResult matches on it to run
			// the resume callback.
			openActivityForResult(app.midi.UsbTestActivity.class, R.layout.activity_usbtest);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (anyNull(mainActivity)) return;
        // The callback runs only for the USB test request and only while mainActivity is set.
        if (requestCode == R.layout.activity_usbtest && SoundfontSettingsActivity.afterLoadCallback != null)
            SoundfontSettingsActivity.afterLoadCallback.run();
    }

	@Override
	protected int getMenuButtonId() {
		return R.id.btnUSBPage; 
	}

	@Override
	protected boolean saveSettings() {
		try {
			if (mainActivity != null) {
                int velWahl = selectedIndex(R.id.cbMidiInVelocity);
                // Matches updateVelocityFromSpinner: index 0 stores 0, and other indexes store the
                // number parsed from the label.
                if(velWahl==0){
                    AppSettings.midiInVelocity = 0;
                }else {
                    AppSettings.midiInVelocity = StringUtil.extractInt(velocityLabels[velWahl].trim());
                }

				AppSettings.showMidiOutControls = (checkBox(R.id.chkShowMidiOutControls)).isChecked();
				AppSettings.alwaysHidePianoInMidiOut = (checkBox(R.id.chkAlwaysHidePianoWhenInMidiOutMode)).isChecked();

                AppSettings.midiOutChannel = selectedIndex(R.id.cbMidiOutChannel);
                // Reads the spinner again, so a mode that onActiveModeChanged reset to 0 is saved
                // as 0.
                AppSettings.midiActiveMode = selectedIndex(R.id.cbMidiActiveMode);

                AppSettings.midiOutVisualOptions = selectedIndex(R.id.cbMidiOutVisalOptions);

                AppSettings.midiOutSendProgramChanges = (checkBox(R.id.chkMidiOutSendProgramChanges)).isChecked();
                AppSettings.midiOutSendControllerChanges = (checkBox(R.id.chkMidiOutSendControllerChanges)).isChecked();

                mainActivity.persistSettings();
			}
		} catch (Exception ignored) {
		}
		return true;
	}


	@Override
	protected void saveAndFinish() {
		saveSettings();
        finish();
	}

    /**
     * The same velocity logic as saveSettings, run from the spinner listener so the change takes
     * effect at once. It does nothing while mainActivity is null.
     */
    private void updateVelocityFromSpinner() {
        if (mainActivity != null) {
            int velWahl = selectedIndex(R.id.cbMidiInVelocity);
            if(velWahl==0){
                AppSettings.midiInVelocity = 0;
            }else {
                AppSettings.midiInVelocity = StringUtil.extractInt(velocityLabels[velWahl].trim());
            }
        }
    }


	/**
	 * Runs when the checkbox is clicked. It shows a hint only when the box ends up checked, and
	 * picks the message by AppSettings.hasSoundFont().
	 */
	public void showMidiOutControls(View v){
		if(checkBox(R.id.chkShowMidiOutControls).isChecked() && !AppSettings.hasSoundFont()){
			showInfo("Info", "You must activate 'MIDI via USB' first in order to use MIDI OUT playback !");
		}else if(checkBox(R.id.chkShowMidiOutControls).isChecked()){
			showInfo("Info", "The MIDI OUT '5 PIN' button will appear in the main screen when a MIDI out compatible USB device is connected and recognized!");
		}
	}

}
