/*
 * Launches the app in Robolectric and dumps what it shows. With no midi property it starts
 * MainActivity from a launcher intent. With -Dmidi=FILE it first runs OpenMidiActivity on a view
 * intent for that file, then starts the activity the picker launched, or shows the picker itself
 * if it launched none. show drains the main looper, prints the visible texts of the window and of
 * any showing dialog through the recursive print, and saves the window as a PNG.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.OpenMidiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way Android does: from the launcher intent, or with
 * -Dmidi=FILE as "open with" on that file. Prints the texts the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set with -Dmidi=FILE; when it is absent the run is a plain launcher start.
        String midi = System.getProperty("midi");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (midi != null) {
            // The path is made absolute so the file URI names the same file whatever directory the
            // test runs in.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(midi).getAbsoluteFile()));
            Activity picker = Robolectric.buildActivity(OpenMidiActivity.class, view).setup().get();
            // Robolectric does not start the next activity itself, so the intent the picker sent
            // is taken from its shadow and replayed on MainActivity.
            intent = shadowOf(picker).getNextStartedActivity();
            if (intent == null) {
                show(picker);
                return;
            }
        }
        show(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    private static void show(Activity activity) throws Exception {
        // Fifty rounds of idling with a 20 ms pause give work posted from other threads about a
        // second to reach the main looper before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        // setup() has already laid out the decor view, so its width and height are the screen size
        // the bitmap must match.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png);
    }

    private static void print(View v) {
        // A hidden or gone view hides its whole subtree, so the recursion stops here.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses and are printed too; views with empty
        // text are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println((v.isEnabled() ? "  " : "  (disabled) ") + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
