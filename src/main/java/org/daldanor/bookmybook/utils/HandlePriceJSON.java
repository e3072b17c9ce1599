package org.daldanor.bookmybook.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Queries an import.io extractor for one store page on a thread of its own. The system property
 * importio.url, when set, replaces https://api.import.io in the extractor's URL.
 */
public class HandlePriceJSON {
    private String apiUrl, pageUrl;
    // the response body, or null when the query failed
    public volatile String result=null;
    // true until the query has ended, also when it failed
    public volatile boolean fetching=true;

    public HandlePriceJSON(String apiUrl, String pageUrl) {
        this.apiUrl=apiUrl;
        this.pageUrl=pageUrl;
    }

    public void fetchJSON() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String host=System.getProperty("importio.url");
                    String url=(host==null ? apiUrl : apiUrl.replace("https://api.import.io", host))
                            +"&input/webpage/url="+URLEncoder.encode(pageUrl, "UTF-8");
                    BufferedReader reader=new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
                    StringBuilder body=new StringBuilder();
                    for(String line; (line=reader.readLine())!=null; )
                        body.append(line).append('\n');
                    reader.close();
                    result=body.toString();
                } catch(Exception e) { System.out.println(e); }
                fetching=false;
            }
        }).start();
    }
}
