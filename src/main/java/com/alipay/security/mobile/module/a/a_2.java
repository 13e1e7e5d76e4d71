/*
 * Answers false for every text, null included; the class cannot be instantiated.
 */
package com.alipay.security.mobile.module.a;

/**
 * The check c.java makes on a decrypted text. Only so that c.java compiles: it accepts nothing.
 */
public final class a_2 {
    private a_2() { }

    public static boolean c(String text) {
        return false;
    }
}
