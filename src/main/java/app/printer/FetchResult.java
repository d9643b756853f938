package app.printer;

import java.util.ArrayList;

/**
 * The add-order reply: the server's status and the orders as they stand after it.
 */
public final class FetchResult {
    public final int status;
    public final ArrayList<Order> items;

    public FetchResult(int status, ArrayList<Order> items) {
        this.status = status;
        this.items = items;
    }
}
