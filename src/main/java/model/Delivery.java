/*
 * Plain holder for one delivery entry: an image id, a name and a web string, all public and
 * mutable.
 */
package model;

public class Delivery {
    public int delivery_image;
    public String delivery_name;
    public String delivery_web;

    public Delivery(int delivery_image, String delivery_name, String delivery_web) {
        this.delivery_image = delivery_image;
        this.delivery_name = delivery_name;
        this.delivery_web = delivery_web;
    }
}
