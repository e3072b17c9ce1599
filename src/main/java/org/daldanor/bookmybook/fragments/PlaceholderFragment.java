/*
 * Shows the prices of one book at seven online stores, fetches them in the background and marks
 * the lowest. newInstance keeps one shared fragment. When it makes a new one, it builds each
 * store's search URL from MainActivity.isbn, resets the price table and starts a GetPricesTask for
 * all stores. onCreateView fills the static view arrays that the task later updates through the
 * attached activity's UI thread. For each store, the task sends that store's URL to a
 * HandlePriceJSON query, waits for it, reads a price into prices, lowers the shared lowest in
 * prices[0] and highlights the store that holds it; after a network query a store left at price 0
 * shows a button that queries it alone again.
 */
package org.daldanor.bookmybook.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.daldanor.bookmybook.R;
import org.daldanor.bookmybook.activities.MainActivity;
import org.daldanor.bookmybook.utils.HandlePriceJSON;

/**
 * Store n (1 to 7) uses prices[n], slot n-1 of priceViews, buyButtons and progressBars, and task
 * parameter n. All state here is static, so it outlives each inflated view and is shared by every
 * running task.
 */
public class PlaceholderFragment extends Fragment {
    /**
     * The one instance newInstance hands out. While it is null, the next newInstance call rebuilds
     * the URLs, resets prices and starts a full query. The background task reads its activity
     * through this field.
     */
    private static PlaceholderFragment fragment=null;
    /**
     * The view inflated most recently by onCreateView. clearColor takes its resources from it, so
     * clearColor may run only after a view has been inflated.
     */
    private static View view;

    /**
     * Slot i belongs to store i+1. onCreateView overwrites these slots on every inflate, so
     * updates posted later reach the newest views.
     */
    private static TextView[] priceViews=new TextView[7];
    private static FloatingActionButton[] buyButtons=new FloatingActionButton[7];
    private static ProgressBar[] progressBars=new ProgressBar[7];
    // index 0 holds the lowest price found so far, 1..7 the price of each store
    static double[] prices=new double[8];

    /**
     * Text shown for each store once its price is nonzero. Each stays empty until that store's
     * query reads a price.
     */
    static String flipkartPrice="", amazonPrice="", infibeamPrice="", rediffPrice="", crosswordPrice="", uReadPrice="", landmarkPrice="";
    /**
     * These URLs are built by newInstance, when it makes a new fragment, from the value of
     * MainActivity.isbn at that moment. Some are later replaced with a value taken from a store's
     * response.
     */
    static String flipkartUrl, amazonUrl, infibeamUrl, rediffUrl, crosswordUrl, uReadUrl, landmarkUrl;

    /**
     * Makes and starts a fragment only when none exists; otherwise it returns the existing one
     * with its old URLs and prices. Because the URLs are built from MainActivity.isbn here, the
     * ISBN must be set before the first call, and again before the first call after clearInstance.
     */
    public static PlaceholderFragment newInstance() {
        if(fragment==null) {
            fragment=new PlaceholderFragment();
            flipkartUrl="http://www.flipkart.com/search?q="+MainActivity.isbn;
            amazonUrl="http://www.amazon.in/s/ref=nb_sb_noss?url=search-alias%3Dstripbooks&field-keywords="+MainActivity.isbn;
            infibeamUrl="http://www.infibeam.com/search.jsp?storeName=Books&query="+MainActivity.isbn;
            rediffUrl="http://books.rediff.com/book/"+MainActivity.isbn;
            crosswordUrl="http://www.crossword.in/home/search?q="+MainActivity.isbn;
            uReadUrl="http://www.uread.com/search-books/"+MainActivity.isbn;
            landmarkUrl="http://www.landmarkonthenet.com/books/"+MainActivity.isbn;
            // Integer.MAX_VALUE is the starting lowest, so the first nonzero store price always
            // replaces it. It is set, and prices[1..7] are cleared, only when a new instance is made.
            prices=new double[8];
            prices[0]=Integer.MAX_VALUE;
            // Parameter 0 queries every store in order 1 to 7 on one background thread. Each
            // store's result therefore appears only after the stores before it have answered or
            // failed.
            new GetPricesTask().execute(0);
        }
        return fragment;
    }

    /**
     * Only forgets the instance. The static URLs, prices and view arrays keep their values until
     * newInstance makes a new fragment and sets them again.
     */
    public static void clearInstance() {
        fragment=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // a fragment that the system re-creates, e.g. when the screen turns, becomes the shared one
        fragment=this;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view=inflater.inflate(R.layout.fragment_stores, container, false);

        // The order of these lookups fixes which slot belongs to which store, and the store
        // methods address the slots by this order.
        priceViews[0]=(TextView)view.findViewById(R.id.txtFlipkart);
        priceViews[1]=(TextView)view.findViewById(R.id.txtAmazon);
        priceViews[2]=(TextView)view.findViewById(R.id.txtInfibeam);
        priceViews[3]=(TextView)view.findViewById(R.id.txtRediff);
        priceViews[4]=(TextView)view.findViewById(R.id.txtCrossword);
        priceViews[5]=(TextView)view.findViewById(R.id.txtuRead);
        priceViews[6]=(TextView)view.findViewById(R.id.txtLandmark);
        buyButtons[0]=(FloatingActionButton)view.findViewById(R.id.iB1);
        buyButtons[1]=(FloatingActionButton)view.findViewById(R.id.iB2);
        buyButtons[2]=(FloatingActionButton)view.findViewById(R.id.iB3);
        buyButtons[3]=(FloatingActionButton)view.findViewById(R.id.iB4);
        buyButtons[4]=(FloatingActionButton)view.findViewById(R.id.iB5);
        buyButtons[5]=(FloatingActionButton)view.findViewById(R.id.iB6);
        buyButtons[6]=(FloatingActionButton)view.findViewById(R.id.iB7);
        progressBars[0]=(ProgressBar)view.findViewById(R.id.prg1);
        progressBars[1]=(ProgressBar)view.findViewById(R.id.prg2);
        progressBars[2]=(ProgressBar)view.findViewById(R.id.prg3);
        progressBars[3]=(ProgressBar)view.findViewById(R.id.prg4);
        progressBars[4]=(ProgressBar)view.findViewById(R.id.prg5);
        progressBars[5]=(ProgressBar)view.findViewById(R.id.prg6);
        progressBars[6]=(ProgressBar)view.findViewById(R.id.prg7);

        // Each listener reads the store number from the pressed button's tag, not from i. The
        // layout's tags must therefore be the integers 1 to 7, in the same order as the slots; a
        // tag that is not an integer makes parseInt throw on the click.
        for(int i=0;i<7;i++) {
            buyButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the button's tag is the store number to query again
                    new GetPricesTask().execute(Integer.parseInt(v.getTag().toString()));
                    // Prints the store number that was just queued.
                    System.out.println(Integer.parseInt(v.getTag().toString()));
                }
            });
        }

        return view;
    }

    /**
     * Resets all seven price texts to the normal colour, so that only the store marked next stays
     * highlighted. It touches views, so it runs on the UI thread; the store methods call it only
     * from the runnables they post.
     */
    private static void clearColor() {
        for(int i=0;i<7;i++) {
            priceViews[i].setTextColor(view.getResources().getColor(R.color.primary_text));
        }
    }

    /**
     * Param 0 queries all stores, 1 to 7 query one store, and any other value queries none. Each
     * store method blocks on its own network query, changes the static prices and posts its view
     * changes to the captured activity.
     */
    private static class GetPricesTask extends AsyncTask<Integer, Void, Void> {
        // the activity that the fragment was attached to when the task began
        private Activity activity;

        @Override
        protected Void doInBackground(Integer...params) {
            while(fragment.getActivity()==null) SystemClock.sleep(10);
            activity=fragment.getActivity();

            if(params[0]==0) {
                // A store whose method finds the fragment detached is skipped, and the stores
                // after it still run.
                Flipkart(); Amazon(); Infibeam(); Rediff(); Crossword(); uRead(); Landmark();
            } else {
                // Values outside 1 to 7 match no case, so the task only prints the prices.
                switch(params[0]) {
                    case 1 : Flipkart(); break;
                    case 2 : Amazon(); break;
                    case 3 : Infibeam(); break;
                    case 4 : Rediff(); break;
                    case 5 : Crossword(); break;
                    case 6 : uRead(); break;
                    case 7 : Landmark(); break;
                }
            }
            // Prints all eight slots, the lowest first, once this task's stores are done.
            for(int i=0;i<prices.length;i++) {
                System.out.println(i + " " + prices[i]);
            }

            return null;
        }

        /**
         * Queries store 1 and updates slot 0. It shows the spinner, sends the store's URL through
         * HandlePriceJSON, waits, parses the reply, then posts the display change. The other store
         * methods follow the same steps with their own index, URL field and price parsing.
         */
        private void Flipkart() {
            // If the fragment is not attached when the task reaches this store, the store is
            // skipped: no progress bar, no query and no change to prices. doInBackground waits for
            // the attach, as the first full query starts from newInstance, before onCreateView has run.
            if(fragment.getActivity()!=null) {
                // Views may only be changed on the UI thread, and this method runs on the
                // background thread, so the spinner is shown through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBars[0].setVisibility(View.VISIBLE);
                    }
                });

                // The handler gets the endpoint and this store's URL. fetchJSON starts the query,
                // and the handler's fetching flag and result field carry its end and its text back
                // here.
                HandlePriceJSON priceHandler = new HandlePriceJSON(
                        "https://api.import.io/store/data/FLIPKART_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_API_KEY",
                        flipkartUrl
                );
                System.out.println(flipkartUrl + MainActivity.isbn);
                priceHandler.fetchJSON();
                // wait until the handler's query has ended
                while (priceHandler.fetching) ;

                try {
                    // The reply must be an object with a non-empty results array and a pageUrl
                    // string. If any of these fails, control goes to the outer catch and prices[1]
                    // keeps its earlier value.
                    JSONObject rootJson = new JSONObject(priceHandler.result);
                    JSONObject resultJson = rootJson.getJSONArray("results").getJSONObject(0);
                    // The URL is replaced before the price is read. A later button press for this
                    // store therefore sends this page instead of the search URL, even when no
                    // price is found.
                    flipkartUrl = rootJson.getString("pageUrl");
                    try {
                        // getInt gives a whole number, so prices[1] holds an integer value. A
                        // missing or unconvertible price throws here and leaves prices[1] at its
                        // earlier value, which is 0 on the first query.
                        prices[1] = resultJson.getInt("price");
                        flipkartPrice = prices[1] + "";
                        // prices[0] only ever drops until newInstance resets it. A zero price
                        // never takes part, and a re-query that returns a higher price leaves the
                        // old lowest in place. Example: lowest 2147483647 and a price of 450 give
                        // 450.0 in both slots; a later 399 lowers both to 399.0.
                        if(prices[1]!=0 && prices[0]>prices[1])
                            prices[0]=prices[1];
                    } catch (Exception e) {
                        System.out.println("Error1" + e.toString() + "\n" + priceHandler.result);
                    }

                    // The display is decided when the runnable runs, from the prices as they are
                    // at that moment.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[0].setVisibility(View.GONE);
                            // A store is marked when its own price equals the lowest; clearColor
                            // first takes the mark off the store marked before. A price that ties
                            // a lowest set by an earlier store also moves the mark. Example: store
                            // 1 set 399.0, then store 2 reads 399, so store 2 is marked.
                            if(prices[1]!=0 && prices[1] == prices[0]) {
                                clearColor();
                                priceViews[0].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                            }

                            // Price 0 means no price was read, so the button stays visible for a
                            // retry and the old text stays. Otherwise the button is hidden and the
                            // text shown, e.g. 450.0 for a price of 450.
                            if (prices[1] == 0) {
                                buyButtons[0].setVisibility(View.VISIBLE);
                            } else {
                                buyButtons[0].setVisibility(View.INVISIBLE);
                                priceViews[0].setText(flipkartPrice);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the reply cannot be parsed or lacks results or pageUrl. No mark
                    // is set here. A price from an earlier query is shown again with the button
                    // hidden; with no price, the button is shown.
                    System.out.println("Error1" + e.toString() + "\n" + priceHandler.result);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[0].setVisibility(View.GONE);
                            if (prices[1] == 0) {
                                buyButtons[0].setVisibility(View.VISIBLE);
                            } else {
                                priceViews[0].setText(prices[1] + "");
                                buyButtons[0].setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Same steps as store 1, for slot 1 and prices[2]. The URL is replaced by the first
         * result's title rather than by pageUrl, and a second price form is tried.
         */
        private void Amazon() {
            if(fragment.getActivity()!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBars[1].setVisibility(View.VISIBLE);
                    }
                });

                HandlePriceJSON priceHandler = new HandlePriceJSON(
                        "https://api.import.io/store/data/AMAZON_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_API_KEY",
                        amazonUrl
                );
                priceHandler.fetchJSON();
                while (priceHandler.fetching) ;

                try {
                    JSONObject rootJson = new JSONObject(priceHandler.result);
                    JSONObject resultJson = rootJson.getJSONArray("results").getJSONObject(0);
                    // On a re-query for store 2, this value is what the handler receives as the
                    // URL.
                    amazonUrl = resultJson.getString("title");
                    try {
                        prices[2] = resultJson.getInt("price");
                        amazonPrice = prices[2] + "";
                        if(prices[2]!=0 && prices[0]>prices[2])
                            prices[0]=prices[2];
                    } catch (Exception e) {
                        System.out.println("Error2" + e.toString() + "\n" + priceHandler.result);
                    }
                    // the price may also come as an array of values
                    if(prices[2]==0) {
                        try {
                            // getDouble reads a whole or a decimal first element; a missing or
                            // non-numeric one throws, which is caught and leaves the price at 0.
                            prices[2] = resultJson.getJSONArray("price").getDouble(0);
                            amazonPrice = prices[2] + "";
                            if(prices[2]!=0 && prices[0]>prices[2])
                                prices[0]=prices[2];
                        } catch (Exception e) {
                            System.out.println("Error2" + e.toString() + "\n" + priceHandler.result);
                        }
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[1].setVisibility(View.GONE);
                            // The mark and the button follow the same rules as for store 1.
                            if(prices[2]!=0 && prices[2] == prices[0]) {
                                clearColor();
                                priceViews[1].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                            }

                            if (prices[2] == 0) {
                                buyButtons[1].setVisibility(View.VISIBLE);
                            } else {
                                buyButtons[1].setVisibility(View.INVISIBLE);
                                priceViews[1].setText(amazonPrice);
                            }
                        }
                    });
                } catch (Exception e) {
                    System.out.println("Error2" + e.toString() + "\n" + priceHandler.result);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[1].setVisibility(View.GONE);
                            if (prices[2] == 0) {
                                buyButtons[1].setVisibility(View.VISIBLE);
                            } else {
                                priceViews[1].setText(prices[2] + "");
                                buyButtons[1].setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Store 3, slot 2 and prices[3]. It may take its price from MainActivity.srch without any
         * network query; otherwise it queries like store 1 but reads the price from text.
         */
        private void Infibeam() {
            if(fragment.getActivity()!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBars[2].setVisibility(View.VISIBLE);
                    }
                });

                // use the price from the search result when it is known
                try {
                    // A price already known from the search result skips the network query for
                    // this store. Any exception here, including a failed parse of that price,
                    // falls through to the query below. This path lowers prices[0] as the query
                    // path does.
                    infibeamPrice=MainActivity.srch.getPrice();
                    // The text N.A. sends the store to the network query below. Any other text is
                    // parsed as a decimal, e.g. 499.00 gives 499.0, while the text itself is what
                    // gets shown.
                    if(!infibeamPrice.equals("N.A.")) {
                        prices[3] = Double.parseDouble(infibeamPrice);
                        if(prices[3]!=0 && prices[0]>prices[3])
                            prices[0]=prices[3];
                        // Only the spinner, text and colour change on this path; the buy button
                        // keeps whatever visibility it had.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBars[2].setVisibility(View.GONE);
                                priceViews[2].setText(infibeamPrice);
                                if(prices[3]!=0 && prices[3]==prices[0]) {
                                    clearColor();
                                    priceViews[2].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                                }
                            }
                        });
                        // Returning here skips the network query and leaves this store's URL
                        // unchanged.
                        return;
                    }
                } catch(Exception e) { System.out.println(e); }

                HandlePriceJSON priceHandler = new HandlePriceJSON(
                        "https://api.import.io/store/data/INFIBEAM_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_INFIBEAM_API_KEY",
                        infibeamUrl
                );
                priceHandler.fetchJSON();
                while (priceHandler.fetching) ;

                try {
                    JSONObject rootJson = new JSONObject(priceHandler.result);
                    JSONObject resultJson = rootJson.getJSONArray("results").getJSONObject(0);
                    // pageUrl replaces the stored URL, as for store 1.
                    infibeamUrl = rootJson.getString("pageUrl");
                    try {
                        // The first four characters of the price text are dropped before parsing,
                        // so a text of four characters or fewer throws and keeps the earlier
                        // price. E.g. a text xxxx499 leaves 499, stored as 499.0 and shown as 499.
                        infibeamPrice = resultJson.getString("price").substring(4);
                        prices[3] = Double.parseDouble(infibeamPrice);
                        if(prices[3]!=0 && prices[0]>prices[3])
                            prices[0]=prices[3];
                    } catch (Exception e) {
                        System.out.println("Error3" + e.toString() + "\n" + priceHandler.result);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[2].setVisibility(View.GONE);
                            // The mark and the button follow the same rules as for store 1, but
                            // the shown text is the trimmed string rather than the number.
                            if(prices[3]!=0 && prices[3] == prices[0]) {
                                clearColor();
                                priceViews[2].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                            }

                            if (prices[3] == 0) {
                                buyButtons[2].setVisibility(View.VISIBLE);
                            } else {
                                buyButtons[2].setVisibility(View.INVISIBLE);
                                priceViews[2].setText(infibeamPrice);
                            }
                        }
                    });
                } catch (Exception e) {
                    System.out.println("Error3" + e.toString() + "\n" + priceHandler.result);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[2].setVisibility(View.GONE);
                            if (prices[3] == 0) {
                                buyButtons[2].setVisibility(View.VISIBLE);
                            } else {
                                priceViews[2].setText(prices[3] + "");
                                buyButtons[2].setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Same steps as store 1, for slot 3 and prices[4]. The URL is replaced by the first
         * result's title.
         */
        private void Rediff() {
            if(fragment.getActivity()!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBars[3].setVisibility(View.VISIBLE);
                    }
                });

                HandlePriceJSON priceHandler = new HandlePriceJSON(
                        "https://api.import.io/store/data/REDIFF_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_API_KEY",
                        rediffUrl
                );
                priceHandler.fetchJSON();
                while (priceHandler.fetching) ;

                try {
                    JSONObject rootJson = new JSONObject(priceHandler.result);
                    JSONObject resultJson = rootJson.getJSONArray("results").getJSONObject(0);
                    rediffUrl = resultJson.getString("title");
                    try {
                        // As for store 1, getInt gives a whole number, and a failure keeps the
                        // earlier price.
                        prices[4] = resultJson.getInt("price");
                        rediffPrice = prices[4] + "";
                        if(prices[4]!=0 && prices[0]>prices[4])
                            prices[0]=prices[4];
                    } catch (Exception e) {
                        System.out.println("Error4" + e.toString() + "\n" + priceHandler.result);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[3].setVisibility(View.GONE);
                            if(prices[4]!=0 && prices[4] == prices[0]) {
                                clearColor();
                                priceViews[3].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                            }

                            if (prices[4] == 0) {
                                buyButtons[3].setVisibility(View.VISIBLE);
                            } else {
                                buyButtons[3].setVisibility(View.INVISIBLE);
                                priceViews[3].setText(rediffPrice);
                            }
                        }
                    });
                } catch (Exception e) {
                    System.out.println("Error4" + e.toString() + "\n" + priceHandler.result);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[3].setVisibility(View.GONE);
                            if (prices[4] == 0) {
                                buyButtons[3].setVisibility(View.VISIBLE);
                            } else {
                                priceViews[3].setText(prices[4] + "");
                                buyButtons[3].setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Same steps as store 1, for slot 4 and prices[5]. The URL is replaced by the first
         * result's title.
         */
        private void Crossword() {
            if(fragment.getActivity()!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBars[4].setVisibility(View.VISIBLE);
                    }
                });

                HandlePriceJSON priceHandler = new HandlePriceJSON(
                        "https://api.import.io/store/data/CROSSWORD_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_API_KEY",
                        crosswordUrl
                );
                priceHandler.fetchJSON();
                while (priceHandler.fetching) ;

                try {
                    JSONObject rootJson = new JSONObject(priceHandler.result);
                    JSONObject resultJson = rootJson.getJSONArray("results").getJSONObject(0);
                    crosswordUrl = resultJson.getString("title");
                    try {
                        // As for store 1, getInt gives a whole number, and a failure keeps the
                        // earlier price.
                        prices[5] = resultJson.getInt("price");
                        crosswordPrice = prices[5] + "";
                        if(prices[5]!=0 && prices[0]>prices[5])
                            prices[0]=prices[5];
                    } catch (Exception e) {
                        System.out.println("Error5" + e.toString() + "\n" + priceHandler.result);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[4].setVisibility(View.GONE);
                            if(prices[5]!=0 && prices[5] == prices[0]) {
                                clearColor();
                                priceViews[4].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                            }

                            if (prices[5] == 0) {
                                buyButtons[4].setVisibility(View.VISIBLE);
                            } else {
                                buyButtons[4].setVisibility(View.INVISIBLE);
                                priceViews[4].setText(crosswordPrice);
                            }
                        }
                    });
                } catch (Exception e) {
                    System.out.println("Error5" + e.toString() + "\n" + priceHandler.result);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[4].setVisibility(View.GONE);
                            if (prices[5] == 0) {
                                buyButtons[4].setVisibility(View.VISIBLE);
                            } else {
                                priceViews[4].setText(prices[5] + "");
                                buyButtons[4].setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Store 6, slot 5 and prices[6]. The first character of the price text is dropped before
         * parsing, and a price far below the lowest is scaled instead of becoming the lowest.
         */
        private void uRead() {
            if(fragment.getActivity()!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBars[5].setVisibility(View.VISIBLE);
                    }
                });

                HandlePriceJSON priceHandler = new HandlePriceJSON(
                        "https://api.import.io/store/data/UREAD_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_API_KEY",
                        uReadUrl
                );
                priceHandler.fetchJSON();
                while (priceHandler.fetching) ;

                try {
                    JSONObject rootJson = new JSONObject(priceHandler.result);
                    JSONObject resultJson = rootJson.getJSONArray("results").getJSONObject(0);
                    uReadUrl = rootJson.getString("pageUrl");
                    try {
                        // A text of one character or less throws here and keeps the earlier price.
                        uReadPrice = resultJson.getString("price").substring(1);
                        prices[6] = Double.parseDouble(uReadPrice);
                        if(prices[6]!=0 && prices[0]>prices[6]) {
                            // a price far below the lowest one is scaled by a fixed rate instead of becoming the lowest
                            if(prices[0] - prices[6] > 200) {
                                // Example: lowest 450.0 and text x7.50 give 7.5; 450 - 7.5 = 442.5
                                // > 200, so 7.5 * 63.49 = 476.175, rounded up to 477.0. That value
                                // is stored and shown, and prices[0] stays 450.0. When no earlier
                                // store has a price, the lowest is still 2147483647, so any price
                                // for this store is scaled.
                                prices[6]*=63.49;
                                prices[6] = Math.ceil(prices[6]);
                            }
                            else
                                prices[0]=prices[6];
                        }
                        // The text is rebuilt from the number, so scaled and unscaled prices alike
                        // show in decimal form, e.g. 477.0.
                        uReadPrice = prices[6] + "";
                    } catch (Exception e) {
                        System.out.println("Error6" + e.toString() + "\n" + priceHandler.result);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[5].setVisibility(View.GONE);
                            // A scaled price is marked only if it happens to equal the lowest
                            // already held.
                            if(prices[6]!=0 && prices[6] == prices[0]) {
                                clearColor();
                                priceViews[5].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                            }

                            if (prices[6] == 0) {
                                buyButtons[5].setVisibility(View.VISIBLE);
                            } else {
                                buyButtons[5].setVisibility(View.INVISIBLE);
                                priceViews[5].setText(uReadPrice);
                            }
                        }
                    });
                } catch (Exception e) {
                    System.out.println("Error6" + e.toString() + "\n" + priceHandler.result);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[5].setVisibility(View.GONE);
                            if (prices[6] == 0) {
                                buyButtons[5].setVisibility(View.VISIBLE);
                            } else {
                                priceViews[5].setText(prices[6] + "");
                                buyButtons[5].setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Store 7, slot 6 and prices[7]. Same as store 1, except that the first three characters
         * of the price text are dropped and the rest is parsed as a decimal.
         */
        private void Landmark() {
            if(fragment.getActivity()!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBars[6].setVisibility(View.VISIBLE);
                    }
                });

                HandlePriceJSON priceHandler = new HandlePriceJSON(
                        "https://api.import.io/store/data/LANDMARK_EXTRACTOR_ID/_query?_user=IMPORT_IO_USER_ID&_apikey=IMPORT_IO_API_KEY",
                        landmarkUrl
                );
                priceHandler.fetchJSON();
                while (priceHandler.fetching) ;

                try {
                    JSONObject rootJson = new JSONObject(priceHandler.result);
                    JSONObject resultJson = rootJson.getJSONArray("results").getJSONObject(0);
                    landmarkUrl = rootJson.getString("pageUrl");
                    try {
                        // E.g. a text xyz350.00 leaves 350.00, parsed to 350.0 and shown as
                        // 350.00. A text of three characters or fewer throws and keeps the earlier
                        // price.
                        landmarkPrice = resultJson.getString("price").substring(3);
                        prices[7] = Double.parseDouble(landmarkPrice);
                        if(prices[7]!=0 && prices[0]>prices[7])
                            prices[0]=prices[7];
                    } catch (Exception e) {
                        System.out.println("Error7" + e.toString() + "\n" + priceHandler.result);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[6].setVisibility(View.GONE);
                            if(prices[7]!=0 && prices[7] == prices[0]) {
                                clearColor();
                                priceViews[6].setTextColor(activity.getResources().getColor(R.color.primary_dark));
                            }

                            // The button is shown again only while no price has been read for this
                            // store.
                            if (prices[7] == 0) {
                                buyButtons[6].setVisibility(View.VISIBLE);
                            } else {
                                buyButtons[6].setVisibility(View.INVISIBLE);
                                priceViews[6].setText(landmarkPrice);
                            }
                        }
                    });
                } catch (Exception e) {
                    System.out.println("Error7" + e.toString() + "\n" + priceHandler.result);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBars[6].setVisibility(View.GONE);
                            if (prices[7] == 0) {
                                buyButtons[6].setVisibility(View.VISIBLE);
                            } else {
                                priceViews[6].setText(prices[7] + "");
                                buyButtons[6].setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }
    }
}
