package cn.tallania.android.wemedia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: stands in for Android's launcher, with Robolectric as the host. It starts
 * MainActivity, runs the main looper until the list with its covers or a toast shows, and prints
 * what the screen holds. Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Runs the main looper until done holds, for at most 30 seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    static boolean covered(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!coverSet(list, i)) return false;
        }
        return list.getChildCount() > 0;
    }

    static boolean coverSet(ListView list, int row) {
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable;
    }

    static CharSequence title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textView)).getText();
    }

    /** Starts MainActivity as the launcher does and waits for its list with covers, or a toast. */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.articleListView);
        idleUntil(() -> ShadowToast.getLatestToast() != null || covered(list));
        return activity;
    }

    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.articleListView);
        System.out.println("Title bar: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + title(list, i) + " (cover " + (coverSet(list, i) ? "set" : "not set") + ")");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
