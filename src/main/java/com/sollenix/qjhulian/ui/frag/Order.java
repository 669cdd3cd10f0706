/*
 * Immutable holder for one order's text fields, built once and read through getters. billingRules,
 * duration and note are accepted by the constructor but not kept, so no getter returns them; the
 * amount and the times stay strings exactly as passed.
 */
package com.sollenix.qjhulian.ui.frag;

/**
 * One driving order from user/Order/get_orders.php, as listed by My_Order / OrdersAdapter.
 */
public class Order {
    private final String orderId;
    private final String serialNumber;
    private final String status;
    private final String paymentAmount;
    private final String startTime;
    private final String endTime;
    private final String payType;

    public Order(String orderId, String serialNumber, String status, int billingRules, int duration,
                 String paymentAmount, String startTime, String endTime, String payType, String note) {
        this.orderId = orderId;
        this.serialNumber = serialNumber;
        this.status = status;
        this.paymentAmount = paymentAmount;
        this.startTime = startTime;
        this.endTime = endTime;
        this.payType = payType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPayType() {
        return payType;
    }
}
