package org.daldanor.bookmybook;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.daldanor.bookmybook.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric, its host here, and does a user's part:
 * mvn -B test -Dtest=AppStart -Dimportio.url=http://127.0.0.1:PORT -Disbn=ISBN[,ISBN2] [-Dtap=N [-Dpause=S]]
 * Each ISBN is typed into the field and searched; the store rows are printed once the stores have
 * answered. -Dtap=N then taps store N's button (after S seconds) and prints the rows again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String[] STORES = {"Flipkart", "Amazon", "Infibeam", "Rediff", "Crossword", "uRead", "Landmark"};
    static final int[] PRICES = {R.id.txtFlipkart, R.id.txtAmazon, R.id.txtInfibeam, R.id.txtRediff,
            R.id.txtCrossword, R.id.txtuRead, R.id.txtLandmark};
    static final int[] BUTTONS = {R.id.iB1, R.id.iB2, R.id.iB3, R.id.iB4, R.id.iB5, R.id.iB6, R.id.iB7};
    static final int[] PROGRESS = {R.id.prg1, R.id.prg2, R.id.prg3, R.id.prg4, R.id.prg5, R.id.prg6, R.id.prg7};

    // AsyncTasks started and not yet ended: each still runs on AsyncTask's own serial executor
    static final AtomicInteger tasks = new AtomicInteger();
    // what a task threw, which ends the app on a device
    static volatile Throwable failure;
    static ActivityController<MainActivity> controller;

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = launch();
        for (String isbn : System.getProperty("isbn", "").split(",")) {
            System.out.println("ISBN " + isbn);
            print(search(activity, isbn));
        }
        if (System.getProperty("tap") != null) {
            Thread.sleep(1000L * Integer.getInteger("pause", 0));
            System.out.println("tap " + System.getProperty("tap"));
            print(tap(activity, Integer.getInteger("tap")));
        }
    }

    static MainActivity launch() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                tasks.incrementAndGet();
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    try { task.run(); } catch (RuntimeException e) { failure = e; throw e; } finally { tasks.decrementAndGet(); }
                });
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Types the ISBN, taps Search and returns the rows once the stores have answered. */
    static List<String> search(MainActivity activity, String isbn) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.txtIsbn)).setText(isbn);
        activity.findViewById(R.id.btnSearch).performClick();
        return settle(activity);
    }

    /** Taps store number n's button and returns the rows once the store has answered. */
    static List<String> tap(MainActivity activity, int n) throws InterruptedException {
        activity.findViewById(BUTTONS[n - 1]).performClick();
        return settle(activity);
    }

    /** Idles the main looper until no AsyncTask is left and nothing is posted, then reads the rows. */
    static List<String> settle(MainActivity activity) throws InterruptedException {
        idleUntil(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        return rows(activity);
    }

    /** Idles the main looper until done holds, for at most a minute. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** One line a store: name, price text (- when empty), then lowest, button and progress when so. */
    static List<String> rows(MainActivity activity) {
        int lowest = activity.getResources().getColor(R.color.primary_dark);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            TextView price = activity.findViewById(PRICES[i]);
            String text = price.getText().toString();
            rows.add(STORES[i] + " " + (text.isEmpty() ? "-" : text)
                    + (price.getCurrentTextColor() == lowest ? " lowest" : "")
                    + (activity.findViewById(BUTTONS[i]).getVisibility() == View.VISIBLE ? " button" : "")
                    + (activity.findViewById(PROGRESS[i]).getVisibility() == View.VISIBLE ? " progress" : ""));
        }
        return rows;
    }

    static void print(List<String> rows) {
        for (String row : rows) System.out.println(row);
    }
}
