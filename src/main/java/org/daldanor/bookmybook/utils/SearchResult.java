package org.daldanor.bookmybook.utils;

/**
 * The book found by MainActivity's search: its Infibeam price as a plain number string, or "N.A.".
 */
public class SearchResult {
    private String price;

    public SearchResult(String price) {
        this.price=price;
    }

    public String getPrice() {
        return price;
    }
}
