package app.launcher;

import static app.launcher.LauncherHarness.filter;
import static app.launcher.LauncherHarness.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lite.viewer.bivwsp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void startShowsDockDefaultPagesDotsAndClock() {
        installApp("com.example.dialer", "com.example.dialer.Main", "Dialer", 10, filter("android.intent.action.DIAL", null));
        for (int i = 0; i < 10; i++) {
            installApp("com.example.app" + i, "com.example.app" + i + ".Main", "App " + i, 100 + i);
        }
        LauncherHarness home = new LauncherHarness().start();

        LinearLayout dock1 = home.view(R.id.dock_cell1);
        assertEquals(View.VISIBLE, dock1.getVisibility());
        assertEquals(2, home.workspace().getPages().size());
        assertNotNull(home.icon("App 9"));
        LinearLayout dots = home.view(R.id.page_indicator);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(2, dots.getChildCount());
        TextView time = home.view(R.id.time_text);
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
    }
}
