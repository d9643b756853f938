/*
 * Immutable product as listed, with id, code, name, unit price, image and unit. Every field is
 * final and set only by the constructor.
 */
package app.printer;

public final class ProductItem {
    public final int id;
    public final String code;
    public final String name;
    public final double unitPrice;
    public final String image;
    public final String unit;

    public ProductItem(int id, String code, String name, double unitPrice, String image, String unit) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.unitPrice = unitPrice;
        this.image = image;
        this.unit = unit;
    }
}
