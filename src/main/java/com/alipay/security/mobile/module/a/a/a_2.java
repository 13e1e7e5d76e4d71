/*
 * Returns an empty byte array for every input, null included; the class cannot be instantiated.
 */
package com.alipay.security.mobile.module.a.a;

/**
 * The helper c.java calls to turn its hidden strings into bytes. Only so that c.java compiles:
 * it decodes nothing and gives no bytes.
 */
final class a_2 {
    private a_2() { }

    static byte[] a(String text) {
        return new byte[0];
    }
}
