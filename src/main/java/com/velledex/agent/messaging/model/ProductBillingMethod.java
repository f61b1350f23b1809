package com.velledex.agent.messaging.model;

/**
 * How a product is paid for. A lower selection order is preferred; UNKNOWN has the highest.
 */
public enum ProductBillingMethod {
    GOOGLE_PLAY_STORE(1),
    ITUNES(2),
    UNKNOWN(Integer.MAX_VALUE);

    private final int selectionOrder;

    ProductBillingMethod(int selectionOrder) {
        this.selectionOrder = selectionOrder;
    }

    public int getSelectionOrder() {
        return selectionOrder;
    }
}
