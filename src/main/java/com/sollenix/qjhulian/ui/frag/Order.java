package com.sollenix.qjhulian.ui.frag;

/**
 * One driving order from user/Order/get_orders.php, as listed by My_Order / OrdersAdapter.
 */
public class Order {
    private String orderId;
    private String serialNumber;
    private String status;
    private int billingRules;
    private int duration;
    private String paymentAmount;
    private String startTime;
    private String endTime;
    private String payType;
    private String note;

    public Order(String orderId, String serialNumber, String status, int billingRules, int duration,
                 String paymentAmount, String startTime, String endTime, String payType, String note) {
        this.orderId = orderId;
        this.serialNumber = serialNumber;
        this.status = status;
        this.billingRules = billingRules;
        this.duration = duration;
        this.paymentAmount = paymentAmount;
        this.startTime = startTime;
        this.endTime = endTime;
        this.payType = payType;
        this.note = note;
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

    public String getpay_type() {
        return payType;
    }
}
