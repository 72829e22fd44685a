/*
 * Lists the supported payment systems, each with a fixed integer code. It converts integer codes
 * or upper-case names back to constants and throws for any code or name it does not recognise.
 */
package com.ralbevio.cm5.base;

import java.io.Serializable;

/**
 * Sistemas de pago soportados por la aplicación.
 */
public enum PaymentSystem implements Serializable {
    Gateway(0),
    Redsys(1),
    Ceca(2),
    Abanca(3);

    private final int mPaymentSystem;

    PaymentSystem(int paymentSystem) {
        this.mPaymentSystem = paymentSystem;
    }

    /**
     * Maps 0 to 3 onto the constants in declaration order; any other code, such as 4 or -1,
     * throws.
     */
    public static PaymentSystem get(int paymentSystem) {
        switch (paymentSystem) {
            case 0:  return Gateway;
            case 1:  return Redsys;
            case 2:  return Ceca;
            case 3:  return Abanca;
        }

        String msg = String.format("PaymentSystem with code %d not exists!", paymentSystem);
        throw new UnsupportedOperationException(msg);
    }

    public static PaymentSystem get(String paymentSystem) {
        // Matches only the exact upper-case names listed, so "Redsys" throws. A null string throws
        // NullPointerException from the switch itself.
        switch (paymentSystem) {
            case "REDSYS": return Redsys;
            case "CECA":   return Ceca;
            case "ABANCA":   return Abanca;
        }

        String msg = String.format("PaymentSystem with code %s not exists!", paymentSystem);
        throw new UnsupportedOperationException(msg);
    }

    public int getPaymentSystem() {
        return this.mPaymentSystem;
    }
}
