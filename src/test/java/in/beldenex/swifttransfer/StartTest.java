/*
 * Starts MainActivity through AppHost and checks the main screen: the toolbar menu, five tabs and
 * pages, the start and avatar cards, the server port, the app folders and both notification
 * channels. It then prints the toolbar, the tabs and every visible non-empty text, and renders the
 * window at 1080x1920 into target/start.png under the working directory.
 */
package in.beldenex.swifttransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import in.beldenex.swifttransfer.activities.MainActivity;
import in.beldenex.swifttransfer.components.Server;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does and checks the main screen. Run alone (README), it is also the
 * way to start the app here: it prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startShowsMainScreen() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.item_about));
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(5, nav.getMenu().size());
        assertEquals(5, activity.getPagesAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardView_start).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardView_avatar).getVisibility());
        TextView port = activity.findViewById(R.id.textView_main_port);
        // The port text is filled in later, so the test waits for it; it must match both
        // Server.getPort() and the port the server socket actually bound.
        AppHost.idleUntil(() -> port.getText().length() > 0);
        assertEquals(String.valueOf(Server.getPort()), port.getText().toString());
        assertEquals(Server.getPort(), activity.getSocketService().getServer().getServerSocket().getLocalPort());

        // The storage grant made the app's folders.
        assertTrue(AppHost.hasStoragePermission());
        // The app's folder under external storage is named by the app_name string, and the folder
        // string names a subfolder that must exist inside it.
        File root = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        assertTrue(new File(root, activity.getString(R.string.folder)).isDirectory());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(Const.SERVICE_CHANNEL_ID));
        assertNotNull(notifications.getNotificationChannel(Const.REMINDER_CHANNEL_ID));

        StringBuilder screen = new StringBuilder("Toolbar: ").append(toolbar.getTitle()).append("; menu:");
        for (int i = 0; i < menu.size(); i++) screen.append(" [").append(menu.getItem(i).getTitle()).append(']');
        screen.append("\nTabs:");
        for (int i = 0; i < nav.getMenu().size(); i++) screen.append(" [").append(nav.getMenu().getItem(i).getTitle()).append(']');
        screen.append("\nText on screen:");
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);

        View decor = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 1080x1920 so that it draws at the
        // bitmap's size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if there is no target directory under user.dir.
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        AppHost.stop(controller);
    }

    private static void describe(View view, StringBuilder out) {
        // Views that are not VISIBLE are skipped together with their children; only non-empty
        // TextViews are written, in tree order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }
}
