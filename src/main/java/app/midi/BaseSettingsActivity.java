package app.midi;

import android.graphics.Color;
import android.view.WindowManager;
import android.widget.Button;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.R;

/**
 * Base of the settings pages: the page bar (btnSFPage, btnVisuPage, btnUSBPage), the save hooks and
 * the main screen and player they work on.
 */
public class BaseSettingsActivity extends BaseActivity {

    public static MainActivity mainActivity;
    public static MidiPlayer player;

    private static final int[] PAGE_BUTTONS = {R.id.btnSFPage, R.id.btnVisuPage, R.id.btnUSBPage};
    private static final Class<?>[] PAGES = {SoundfontSettingsActivity.class, VisualSettingsActivity.class, UsbSettingsActivity.class};
    /** The page the page bar asked for: it opens when this page finishes. */
    private Class<?> nextPage;

    protected void initWindow() {
        if (AppSettings.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected boolean shouldAbort() {
        return isFinishing();
    }

    protected int getMenuButtonId() {
        return 0;
    }

    protected boolean saveSettings() {
        return true;
    }

    protected void saveAndFinish() {
        if (saveSettings()) finish();
    }

    @Override
    protected void onBackAction() {
        nextPage = null;
        saveAndFinish();
    }

    @Override
    public void finish() {
        super.finish();
        if (nextPage != null) openActivity(nextPage);
    }

    /** The current page's button is marked; the others leave this page as Back would, then open theirs. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        for (int i = 0; i < PAGES.length; i++) {
            Button b = findViewById(PAGE_BUTTONS[i]);
            if (b == null) continue;
            boolean current = PAGE_BUTTONS[i] == getMenuButtonId();
            Class<?> page = PAGES[i];
            b.setSelected(current);
            b.setTextColor(current ? ThemeColors.accent : Color.LTGRAY);
            b.setOnClickListener(current ? null : v -> {
                nextPage = page;
                saveAndFinish();
            });
        }
    }
}
