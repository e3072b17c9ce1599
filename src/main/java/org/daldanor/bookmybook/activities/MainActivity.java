/*
 * Lets the user type an ISBN and search Infibeam for it. A tap on Search stores the ISBN in a
 * static field and starts SearchTask. The task queries the import.io extractor on a background
 * thread and keeps the first result's price in the static srch. It then swaps in a fresh
 * PlaceholderFragment.
 */
package org.daldanor.bookmybook.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.daldanor.bookmybook.R;
import org.daldanor.bookmybook.fragments.PlaceholderFragment;
import org.daldanor.bookmybook.utils.HandlePriceJSON;
import org.daldanor.bookmybook.utils.SearchResult;

public class MainActivity extends AppCompatActivity {
    /**
     * SearchTask reads this when it runs, not when it is created, so it holds whatever the field
     * held at the last tap.
     */
    public static String isbn="";
    // the book that the last search found
    public static SearchResult srch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isbn=((EditText)findViewById(R.id.txtIsbn)).getText().toString();
                new SearchTask(MainActivity.this).execute();
            }
        });
    }

    /**
     * Looks the book up on Infibeam's search page off the UI thread, then shows the stores' prices.
     */
    private static class SearchTask extends AsyncTask<Void, Void, Void> {
        private MainActivity activity;

        SearchTask(MainActivity activity) {
            this.activity=activity;
        }

        @Override
        protected Void doInBackground(Void...params) {
            // The raw ISBN goes into the page URL; HandlePriceJSON URL-encodes that whole URL as
            // one query parameter and swaps the API host when the importio.url property is set.
            HandlePriceJSON searchHandler = new HandlePriceJSON(
                    "https://api.import.io/store/data/INFIBEAM_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_INFIBEAM_API_KEY",
                    "http://www.infibeam.com/Books/search?q="+isbn
            );
            // fetchJSON returns at once; the loop polls the volatile fetching flag every 10 ms,
            // and the flag drops on failure too, leaving result null.
            searchHandler.fetchJSON();
            while(searchHandler.fetching) SystemClock.sleep(10);

            String price="N.A.";
            try {
                // the first result's price, without its "Rs. " prefix
                JSONObject resultJson = new JSONObject(searchHandler.result).getJSONArray("results").getJSONObject(0);
                // substring(4) cuts the first four characters, so "Rs. 420" becomes "420". A
                // shorter string, an empty results array or a null result throws and leaves
                // "N.A.".
                price = resultJson.getString("price").substring(4);
            } catch (Exception e) {
                System.out.println("Search" + e.toString() + "\n" + searchHandler.result);
            }
            // Set on the background thread before doInBackground returns, so it is in place when
            // onPostExecute swaps the fragment.
            srch=new SearchResult(price);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // The container is replaced even when the price is "N.A.".
            PlaceholderFragment.clearInstance();
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, PlaceholderFragment.newInstance()).commit();
        }
    }
}
