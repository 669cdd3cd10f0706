/*
 * Holds one recharge tier with no setters: the display title, the whole-number amount the adapter
 * shows in yuan, and the product id sent as shop_id when paying.
 */
package com.sollenix.qjhulian.ui.frag;

public class RechargeOption {
    private String title;
    private int amount;
    private int productId;

    public RechargeOption(String title, int amount, int productId) {
        this.title = title;
        this.amount = amount;
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public int getAmount() {
        return amount;
    }

    public int getProductId() {
        return productId;
    }
}
