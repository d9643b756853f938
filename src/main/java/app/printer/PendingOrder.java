/*
 * Immutable record of one weighed product, kept until its order's barcode is scanned. total is
 * stored as passed in and is not computed here from weight and price.
 */
package app.printer;

/**
 * A weighed product waiting for the scan of its order's barcode.
 */
public final class PendingOrder {
    public final int productId;
    public final String productName;
    public final String productImage;
    public final double weight;
    public final double price;
    public final double total;

    public PendingOrder(int productId, String productName, String productImage, double weight, double price, double total) {
        this.productId = productId;
        this.productName = productName;
        this.productImage = productImage;
        this.weight = weight;
        this.price = price;
        this.total = total;
    }
}
