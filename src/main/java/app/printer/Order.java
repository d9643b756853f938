package app.printer;

import java.util.Date;

/**
 * An open order (a customer's tab) as the server lists it. selected is the server's order status:
 * 0 is free for the next weighing.
 */
public final class Order {
    public final int id;
    public final String code;
    public final String name;
    public final String ean;
    public final String image;
    public double total;
    public Date date;
    public int selected;

    public Order(int id, String code, String name, String ean, String image, double total, Date date, int selected) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.ean = ean;
        this.image = image;
        this.total = total;
        this.date = date;
        this.selected = selected;
    }
}
