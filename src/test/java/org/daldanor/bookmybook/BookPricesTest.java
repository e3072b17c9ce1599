package org.daldanor.bookmybook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldanor.bookmybook.activities.MainActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ImportIo;

/** The app's jobs, started as a user starts them, against the import.io stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BookPricesTest {
    /**
     * Each ISBN has its own catalogue rows, so tests sharing the server don't see each other's
     * prices; RETRY starts with Flipkart only.
     */
    static final String ALL_STORES = "9780330505543", SEARCH_LOWEST = "9780143031031",
            RULES = "9781234567897", RETRY = "9780000000002";
    // the rows of RULES: Amazon's whole-number array, stores with no results (Infibeam lists only
    // another book), and uRead's price within 200 of the lowest becoming the lowest
    static final List<String> RULES_ROWS = asList("Flipkart 180.0", "Amazon 349.0", "Infibeam - button", "Rediff - button",
            "Crossword - button", "uRead 5.0 lowest", "Landmark - button");
    static Path catalogue;
    static HttpServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        catalogue = Files.createTempFile("books", ".tsv");
        // The trailing empty string ends the file with a newline, so the row appended in the retry
        // test starts a line of its own.
        Files.write(catalogue, String.join("\n",
                ALL_STORES + "\tflipkart\t399", ALL_STORES + "\tamazon\t[349.5]", ALL_STORES + "\tinfibeam\t\"Rs. 420\"",
                ALL_STORES + "\trediff\t450", ALL_STORES + "\tcrossword\t460", ALL_STORES + "\turead\t\"$6.50\"",
                ALL_STORES + "\tlandmark\t\"Rs 410\"",
                SEARCH_LOWEST + "\tflipkart\t299", SEARCH_LOWEST + "\tinfibeam\t\"Rs. 250\"", SEARCH_LOWEST + "\tlandmark\t\"Rs 289\"",
                RULES + "\tflipkart\t180", RULES + "\tamazon\t[349]", RULES + "\turead\t\"$5.00\"",
                RETRY + "\tflipkart\t300", "").getBytes(StandardCharsets.UTF_8));
        server = ImportIo.start(0, catalogue);
        System.setProperty("importio.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        server.stop(0);
        Files.delete(catalogue);
    }

    @Test
    public void searchShowsEveryStoresPriceAndHighlightsTheLowest() throws Exception {
        // Infibeam's text is the search price with its "Rs. " cut, so it shows 420, not 420.0.
        assertEquals(asList("Flipkart 399.0", "Amazon 349.5 lowest", "Infibeam 420", "Rediff 450.0",
                "Crossword 460.0", "uRead 413.0", "Landmark 410"),
                AppStart.search(AppStart.launch(), ALL_STORES));
    }

    @Test
    public void infibeamRowShowsTheSearchsPriceAsTheLowest() throws Exception {
        // Stores with no catalogue row show "-" and a retry button; Infibeam's 250 comes from the
        // search itself and is marked lowest.
        assertEquals(asList("Flipkart 299.0", "Amazon - button", "Infibeam 250 lowest", "Rediff - button",
                "Crossword - button", "uRead - button", "Landmark 289"),
                AppStart.search(AppStart.launch(), SEARCH_LOWEST));
    }

    // the scaled side of uRead's rule is in the first test
    @Test
    public void storeRules() throws Exception {
        assertEquals(RULES_ROWS, AppStart.search(AppStart.launch(), RULES));
    }

    @Test
    public void newSearchShowsTheNewBooksPrices() throws Exception {
        MainActivity activity = AppStart.launch();
        AppStart.search(activity, ALL_STORES);
        // A second search on the same screen must replace every row, so none of the first book's
        // prices linger.
        assertEquals(RULES_ROWS, AppStart.search(activity, RULES));
    }

    @Test
    public void retryButtonQueriesTheStoreAgain() throws Exception {
        MainActivity activity = AppStart.launch();
        // Row index 2 is Infibeam, which has no row for RETRY yet.
        assertEquals("Infibeam - button", AppStart.search(activity, RETRY).get(2));
        Files.write(catalogue, (RETRY + "\tinfibeam\t\"Rs. 280\"\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // tap is 1-based: 3 taps BUTTONS[2], Infibeam's retry button.
        assertEquals(asList("Flipkart 300.0", "Amazon - button", "Infibeam 280 lowest", "Rediff - button",
                "Crossword - button", "uRead - button", "Landmark - button"),
                AppStart.tap(activity, 3));
    }

    @Test
    public void leavingOrTurningTheScreenWhileAStoreIsQueried() throws Exception {
        // answers each query with no results once it has a permit, counting the queries
        Semaphore answers = new Semaphore(0);
        AtomicInteger queries = new AtomicInteger();
        ServerSocket gate = new ServerSocket(0);
        new Thread(() -> {
            while (true) {
                try (Socket socket = gate.accept()) {
                    queries.incrementAndGet();
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) ;
                    // The permit is taken after the request headers are read, so the query stays
                    // open until the test releases one.
                    answers.acquire();
                    // The body "{}" has no results, so every store ends with no price and a
                    // button.
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
                } catch (Exception closed) {
                    // accept throws once the gate is closed in the finally block, which ends this
                    // thread.
                    return;
                }
            }
        }).start();
        String standIn = System.getProperty("importio.url");
        System.setProperty("importio.url", "http://127.0.0.1:" + gate.getLocalPort());
        try {
            // the user leaves while Flipkart, the first store, is queried: the query ends without a crash
            searchUntilQueries(AppStart.launch(), answers, queries, 2);
            // The screen is destroyed while the second query, Flipkart's, is held open; the first
            // was the search's own.
            AppStart.controller.pause().stop().destroy();
            // Lets the held query answer after the activity is gone.
            answers.release();
            // Waits for the AsyncTasks alone, since the destroyed screen's looper state is not
            // checked.
            AppStart.idleUntil(() -> AppStart.tasks.get() == 0);
            // AppStart's executor wrapper sets failure when a task throws a RuntimeException.
            assertNull(AppStart.failure);

            // the user turns the phone: the stores are queried on the new screen, and its buttons work
            searchUntilQueries(AppStart.launch(), answers, queries, 4);
            // Recreated while queries 3 and 4 (the search and Flipkart) are in flight.
            MainActivity turned = AppStart.controller.recreate().get();
            // Enough permits that every remaining query on both screens answers without waiting.
            answers.release(100);
            List<String> noPrices = asList("Flipkart - button", "Amazon - button", "Infibeam - button",
                    "Rediff - button", "Crossword - button", "uRead - button", "Landmark - button");
            assertEquals(noPrices, AppStart.settle(turned));
            // Tapping Flipkart's button on the new screen must query again and keep the rows
            // unchanged.
            assertEquals(noPrices, AppStart.tap(turned, 1));
            assertNull(AppStart.failure);
        } finally {
            gate.close();
            System.setProperty("importio.url", standIn);
        }
    }

    /** Searches, lets the search's query be answered, and returns once the gate has had n queries. */
    static void searchUntilQueries(MainActivity activity, Semaphore answers, AtomicInteger queries, int n) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.txtIsbn)).setText(RULES);
        activity.findViewById(R.id.btnSearch).performClick();
        // One permit answers the search's own query, so store queries can follow.
        answers.release();
        // Idling the main looper lets onPostExecute run and the store queries start; idleUntil
        // gives up after a minute.
        AppStart.idleUntil(() -> queries.get() >= n);
    }
}
