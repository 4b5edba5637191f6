package in.beldenex.swifttransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import in.beldenex.swifttransfer.activities.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowPopupMenu;

/** What a user does on the browsing tabs: open a tab, read a list, tap a row, pick a sort. */
final class TabScreens {
    private TabScreens() {
    }

    static void openTab(MainActivity activity, int navItemId) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(navItemId);
    }

    /** The text of textId in each row, in list order (null for a row not laid out: the tests use a tall screen). */
    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            texts.add(holder == null ? null : ((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Runs the main looper, frames included, until the list shows these rows, then checks them. */
    static RecyclerView shows(View screen, int listId, int textId, String... rows) throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        List<String> want = Arrays.asList(rows);
        long end = System.currentTimeMillis() + 10000;
        while (!want.equals(texts(list, textId)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(want, texts(list, textId));
        return list;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view viewId of a row (the row itself for 0). */
    static void tap(RecyclerView list, int position, int viewId) {
        View row = row(list, position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        AppHost.idle();
    }

    /** Opens row album with a tap on clickId (0: the row), waits for its items, then taps row item to select it. */
    static void openAndSelect(View screen, int listId, int nameId, int clickId, int album, int item, String... items)
            throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        tap(list, album, clickId);
        shows(screen, listId, nameId, items);
        tap(list, item, clickId);
    }

    /** Taps row album to open it and presses Back before its items come, then lets them come. */
    static void backBeforeLoad(MainActivity activity, RecyclerView list, int album) {
        row(list, album).performClick();
        activity.onBackPressed();
        AppHost.settle();
    }

    /** The tab's badge counts the selection, and Send shows while there is one (the tests select on one tab). */
    static void selected(MainActivity activity, int navItemId, int count) {
        BadgeDrawable badge = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getBadge(navItemId);
        assertEquals(count, badge == null ? 0 : badge.getNumber());
        assertEquals(count > 0, activity.findViewById(R.id.button_send).getVisibility() == View.VISIBLE);
    }

    /** Picks a sort and checks the order, then switches to the grid (rows have no size) and checks again. */
    static void sortThenGrid(View screen, int sortCard, int sortItem, int layoutCard, int listId, int nameId, int sizeId,
                             String... rows) throws InterruptedException {
        sort(screen.findViewById(sortCard), sortItem);
        shows(screen, listId, nameId, rows);
        screen.findViewById(layoutCard).performClick();
        RecyclerView list = shows(screen, listId, nameId, rows);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertNull(row(list, 0).findViewById(sizeId));
    }

    /** Opens the sort menu from its card and picks an item. */
    static void sort(View sortCard, int itemId) {
        sortCard.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle();
    }
}
