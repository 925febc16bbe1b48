/*
 * Shared base for the app's screens: it wraps AlertDialog and ProgressDialog into one-call helpers
 * for messages, confirmations, list pickers, text input and a folder-by-folder file chooser.
 * Results go back through callback objects whose public fields are filled just before run is
 * called, so a callback should read them only inside run. Background work runs on a new thread,
 * and its completion is posted to a handler on the main looper. The lifecycle hooks record the
 * screen in front, save settings on every pause, and record the time when the app as a whole
 * leaves the foreground.
 */
package app.midi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvira.midiloops.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base of every screen: dialogs, pickers, the file chooser, background tasks and view helpers. */
public class BaseActivity extends Activity {

    protected int titleResId;
    /**
     * Screen-defined state value; resetState() with no argument puts it back to 0.
     */
    protected int state;
    /**
     * Bound to the main looper, so blocks posted from the worker thread run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void log(String msg) {
        Log.i("midiloops", msg);
    }

    public static void logError(String msg, Exception e) {
        Log.e("midiloops", msg, e);
    }

    protected void resetState() {
        resetState(0);
    }

    protected void resetState(int state) {
        this.state = state;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume, so ActivityTracker.current names the screen that resumed
        // last; onStop compares against it.
        ActivityTracker.track(this);
    }

    /** Leaving any screen saves the settings, the picker's lists among them. */
    @Override
    protected void onPause() {
        super.onPause();
        // Skipped while no main screen is registered in the static field.
        if (MainActivity.mainActivity != null) MainActivity.mainActivity.persistSettings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tracked screen is the one in front: when it stops, no screen of the app took its place.
        if (ActivityTracker.current == this && !isChangingConfigurations())
            new BackgroundTimeSaver(this, System.currentTimeMillis()).saveBackgroundTime();
    }

    @Override
    public void onBackPressed() {
        // Routes the system Back key through onBackAction, so subclasses override one hook; the
        // default just finishes.
        onBackAction();
    }

    protected void onBackAction() {
        finish();
    }

    // ---- dialogs

    private AlertDialog dialog(String title, String msg, int icon, String yes, Runnable onYes, String no, Runnable onNo) {
        // The positive button is always added, and the negative one only when its label is given,
        // so passing no as null makes a one-button dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setIcon(icon)
                .setPositiveButton(yes, (d, w) -> run(onYes));
        if (no != null) b.setNegativeButton(no, (d, w) -> run(onNo));
        // Returned after show so callers can still adjust it, as showConfirm does with
        // setCancelable.
        AlertDialog d = b.create();
        d.show();
        return d;
    }

    /**
     * Lets dialog buttons have no action: a null Runnable is simply skipped.
     */
    private static void run(Runnable r) {
        if (r != null) r.run();
    }

    public void showInfo(String title, String msg) {
        showInfoThen(title, msg, null);
    }

    /**
     * then runs only on OK; closing the dialog with Back or an outside touch does not call it,
     * since no cancel listener is set.
     */
    public void showInfoThen(String title, String msg, Runnable then) {
        dialog(title, msg, android.R.drawable.ic_dialog_info, "OK", then, null, null);
    }

    public void showAlert(String title, String msg) {
        dialog(title, msg, android.R.drawable.ic_dialog_alert, "OK", null, null, null);
    }

    public void showWarning(String title, String msg) {
        // Same look and behaviour as showAlert.
        showAlert(title, msg);
    }

    public void showError(String msg) {
        showAlert("Error", msg);
    }

    public void showMessage(String msg) {
        // No title, and icon 0 leaves the dialog without an icon.
        dialog(null, msg, 0, "OK", null, null, null);
    }

    public void showException(String msg, Exception e) {
        // Logs the stack trace first, then shows the message with the exception's toString on a
        // new line.
        logError(msg, e);
        showError(msg + "\n" + e);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void showConfirm(String title, String msg, Runnable yes) {
        showConfirm(title, msg, yes, null, true);
    }

    public void showConfirm(String title, String msg, Runnable yes, Runnable no, boolean cancelable) {
        // With cancelable false, Back and outside touches do nothing, so the user must answer Yes
        // or No.
        dialog(title, msg, android.R.drawable.ic_dialog_alert, "Yes", yes, "No", no).setCancelable(cancelable);
    }

    public void showChoice(String title, String msg, Runnable first, Runnable second, String firstText, String secondText, int icon) {
        // Negative icon values are clamped to 0, which means no icon; a null secondText drops the
        // second button.
        dialog(title, msg, Math.max(icon, 0), firstText, first, secondText, second);
    }

    public void showListPicker(List<?> items, String title, ListPickerCallback cb, boolean cancelable) {
        showListPickerAt(items, title, cb, cancelable, 0);
    }

    /** A pick sets action and index to the row, text and path to its label, item to the object; dismissing gives -1. */
    public void showListPickerAt(List<?> items, String title, ListPickerCallback cb, boolean cancelable, int position) {
        String[] labels = new String[items.size()];
        // Labels come from String.valueOf, so a null item shows as "null".
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(items.get(i));
        // With cancelable false, Back and outside touches are blocked, so picking a row is the
        // only way to close the list.
        AlertDialog d = new AlertDialog.Builder(this).setTitle(title).setCancelable(cancelable)
                .setItems(labels, (dlg, which) -> pick(cb, items, which))
                .setOnCancelListener(dlg -> pick(cb, items, -1)).create();
        d.show();
        // Runs after show(), once the dialog has built its list view, so the list opens scrolled
        // to that row.
        d.getListView().setSelection(position);
    }

    private static void pick(ListPickerCallback cb, List<?> items, int i) {
        // Example: picking row 2 of [A, B, C] sets action and index to 2, item to C, and text and
        // path to "C".
        cb.action = cb.index = i;
        cb.item = i < 0 ? null : items.get(i);
        cb.text = cb.path = i < 0 ? null : String.valueOf(cb.item);
        cb.run();
    }

    public void askForText(String prompt, String initial, TextInputCallback cb) {
        EditText edit = new EditText(this);
        edit.setText(initial);
        // Cancel only closes the dialog; cb runs only on OK, with text set to the field's contents
        // untrimmed.
        new AlertDialog.Builder(this).setTitle(prompt).setView(edit)
                .setPositiveButton("OK", (d, w) -> {
                    cb.text = edit.getText().toString();
                    cb.run();
                })
                .setNegativeButton("Cancel", null).show();
    }

    // ---- file chooser

    public void chooseFile(String title, File dir, FileChooserCallback cb, String[] extensions) {
        // Passing null extensions switches browse into folder-selection mode.
        browse(title, dir, cb, extensions);
    }

    public void showFilePicker(String title, FileChooserCallback cb) {
        // Opens at AppSettings.defaultDirPath with null extensions, so this picks a folder, not a
        // file.
        browse(title, new File(AppSettings.defaultDirPath), cb, null);
    }

    /** Lists "..", the folders, then the files with one of the extensions; a folder opens in place. Without extensions a folder is chosen. */
    private void browse(String title, File dir, FileChooserCallback cb, String[] extensions) {
        // entries and labels are parallel lists: the row index the dialog returns indexes both.
        ArrayList<File> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // A root folder has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            labels.add("..");
        }
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder; treating that as empty still
        // lets the dialog open with "..".
        if (files == null) files = new File[0];
        Arrays.sort(files);
        // Folders come first, each label ending in a slash.
        for (File f : files)
            if (f.isDirectory()) {
                entries.add(f);
                labels.add(f.getName() + "/");
            }
        // Files are added only when extensions are given, so in folder mode the list shows folders
        // alone.
        for (File f : files)
            if (extensions != null && f.isFile() && FileUtil.hasExtension(f.getName(), extensions)) {
                entries.add(f);
                labels.add(f.getName());
            }
        // The title shows the current absolute path on a second line.
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title + "\n" + dir.getAbsolutePath())
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    File f = entries.get(w);
                    // A tap closes this dialog, and a folder, ".." included, reopens the chooser
                    // inside it; only a file ends the choice.
                    if (f.isDirectory()) browse(title, f, cb, extensions);
                    else choose(cb, f);
                })
                .setNegativeButton("Cancel", (d, w) -> choose(cb, null))
                .setOnCancelListener(d -> choose(cb, null));
        // Folder mode only: returns the folder that is currently listed.
        if (extensions == null) b.setPositiveButton("Select this folder", (d, w) -> choose(cb, dir));
        b.show();
    }

    /**
     * Every way out of the chooser ends here: a file, a folder, or null on Cancel and Back.
     */
    private static void choose(FileChooserCallback cb, File f) {
        cb.file = f;
        cb.run();
    }

    // ---- background work

    public void runInBackground(String msg, Runnable work, Runnable done) {
        // With no cancel action there is no Cancel button, so the dialog stays until the work
        // ends.
        runCancellableInBackground(msg, work, done, null);
    }

    /** Runs work on a thread, then done on the UI thread; cancel runs instead of done only when the user cancels. */
    public void runCancellableInBackground(String msg, Runnable work, Runnable done, Runnable cancel) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(msg);
        // Back and outside touches cannot close it; apart from completion, the optional Cancel
        // button is the only way out.
        progress.setCancelable(false);
        // One-element array so the button's lambda can set a flag that the posted completion block
        // reads; both run on the main thread.
        boolean[] cancelled = {false};
        if (cancel != null)
            progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (d, w) -> {
                // Cancel does not stop the thread: work keeps running, and only done is skipped
                // when it ends.
                cancelled[0] = true;
                cancel.run();
            });
        progress.show();
        // A new plain thread for each call.
        new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                logError(msg, e);
                // The exception is logged either way, but success and error are recorded only when
                // work is a BackgroundTask; done still runs afterwards.
                if (work instanceof BackgroundTask) {
                    ((BackgroundTask) work).success = false;
                    ((BackgroundTask) work).error = e;
                }
            }
            handler.post(() -> {
                // The Cancel button has already dismissed the dialog, hence the isShowing check.
                if (progress.isShowing()) progress.dismiss();
                if (cancelled[0] || done == null) return;
                // The outcome is copied from work to done only when both are BackgroundTasks; if
                // they are the same object the copy changes nothing.
                if (work instanceof BackgroundTask && done instanceof BackgroundTask) {
                    BackgroundTask from = (BackgroundTask) work, to = (BackgroundTask) done;
                    to.success = from.success;
                    to.hasWarning = from.hasWarning;
                    to.result = from.result;
                    to.error = from.error;
                }
                done.run();
            });
        }).start();
    }

    /**
     * Runs r on the main thread after the delay.
     */
    public void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    // ---- screens

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void openActivityForResult(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    protected String getResultPath(Intent data) {
        // Reads the path a picker screen returns under PlaylistsActivity.EXTRA_PATH; null when no
        // data came back.
        return data == null ? null : data.getStringExtra(PlaylistsActivity.EXTRA_PATH);
    }

    /** Hands the path to the main screen under the given extra key. */
    protected void openFile(String path, String key) {
        // CLEAR_TOP with SINGLE_TOP brings back a running main screen, closing the screens above
        // it, and delivers the intent to that instance rather than making a new one.
        startActivity(new Intent(this, MainActivity.class).putExtra(key, path)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /** True, after going back to the main screen, when state that the screen needs is gone (the app was restarted). */
    public boolean handleMissing(String msg, Object... required) {
        // Example: ColorPickerActivity passes its static items; while they are non-null this
        // returns false and the screen carries on.
        if (!anyNull(required)) return false;
        log(msg != null ? msg : "Missing state, leaving " + getClass().getSimpleName());
        // The main screen only finishes itself; any other screen opens the main screen first.
        if (!(this instanceof MainActivity)) openActivity(MainActivity.class);
        finish();
        return true;
    }

    /**
     * No arguments give false.
     */
    public boolean anyNull(Object... objects) {
        for (Object o : objects)
            if (o == null) return true;
        return false;
    }

    // ---- views

    public void setButtonText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public void setEnabled(int id, boolean enabled) {
        setViewEnabled(findViewById(id), enabled);
    }

    public void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        // Recurses into view groups, so a whole layout is enabled or disabled together with its
        // children.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setViewEnabled(((ViewGroup) v).getChildAt(i), enabled);
    }

    public Button findButton(int id) {
        return findViewById(id);
    }

    public CheckBox checkBox(int id) {
        return findViewById(id);
    }

    public Spinner spinner(int id) {
        return findViewById(id);
    }

    /** Fills the spinner and selects the given row, kept within the labels; returns the row selected. */
    public int setupSpinner(int id, String[] labels, int selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner(id).setAdapter(adapter);
        // Clamps: with 3 labels, 5 becomes 2 and -1 becomes 0; with no labels, min gives -1 and
        // max raises it to 0.
        selected = Math.max(0, Math.min(selected, labels.length - 1));
        spinner(id).setSelection(selected);
        return selected;
    }

    public int selectedIndex(int id) {
        // Position last set or chosen; AdapterView.INVALID_POSITION (-1) when none.
        return spinner(id).getSelectedItemPosition();
    }
}
