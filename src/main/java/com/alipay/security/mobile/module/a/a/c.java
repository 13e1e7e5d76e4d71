/*
 * Encrypts and decrypts strings with AES, using a key derived from a password with 10 PBE
 * iterations and a 128-bit length. On encryption, a method found by reflection fills a 16-byte
 * salt, which is prepended to the cipher text before the whole is hex-encoded. Decryption takes
 * the salt back from the first 16 bytes. Both directions use the IV from b(), and any failure
 * returns null.
 */
package com.alipay.security.mobile.module.a.a;

import app.strings.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class c {
    private static String a_4 = "";

    // takes every fourth character of the field
    public static String a() {
        String result = "";
        int i = 0;
        // The bound is length minus one, so for a 9-character field i takes 0 and 4 and stops at
        // 8, giving two characters.
        while (i < (a_4.length() - 1)) {
            result = StringUtils.newBuilderOf(result).append(a_4.charAt(i)).toString();
            i += 4;
        }
        return result;
    }

    // output is the salt followed by the cipher text, hex-encoded
    public static String a(String key, String data) {
        try {
            PBEKeySpec spec = a(key);
            byte[] input = data.getBytes();
            byte[] iv = b();
            byte[] keyBytes = SecretKeyFactory.getInstance("").generateSecret(spec).getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] salt = spec.getSalt();
            // The buffer holds the 16 salt bytes plus the cipher's output size, so doFinal writes
            // the cipher text right after the salt.
            ByteBuffer buffer = ByteBuffer.allocate(salt.length + cipher.getOutputSize(input.length));
            buffer.put(salt);
            cipher.doFinal(ByteBuffer.wrap(input), buffer);
            return a(buffer.array());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String a(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Each byte becomes two upper-case hex digits, high nibble first; the 0x0f mask keeps
        // negative bytes in range, so -1 gives FF.
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            hex.append("0123456789ABCDEF".charAt((bytes[i] >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(bytes[i] & 0x0f));
        }
        return hex.toString();
    }

    // the salt is filled by a method of a class looked up by name
    private static PBEKeySpec a(String key) throws UnsupportedEncodingException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> cls = Class.forName(new String(a_2.a("")));
        Object instance = cls.newInstance();
        byte[] salt = new byte[16];
        Method method = cls.getMethod("", byte[].class);
        method.setAccessible(true);
        // The method gets the 16-byte array, and that array, changed in place, becomes the salt.
        method.invoke(instance, new Object[]{salt});
        return new PBEKeySpec(key.toCharArray(), salt, 10, 128);
    }

    // input is hex: 16 bytes of salt followed by the cipher text
    public static String b(String key, String data) {
        try {
            PBEKeySpec spec = a(key);
            // Two hex digits make each byte; integer division drops an odd last digit, and a
            // non-hex digit throws, which ends in null.
            byte[] raw = new byte[data.length() / 2];
            int i = 0;
            while (i < (data.length() / 2)) {
                raw[i] = Integer.valueOf(data.substring(i * 2, (i * 2) + 2), 16).byteValue();
                i++;
            }
            byte[] iv = b();
            byte[] plain = null;
            // Input of 16 bytes or fewer holds no cipher text, so plain stays null and null is
            // returned.
            if ((raw.length - 16) > 0) {
                // Only the password is kept from the earlier spec; the salt read from the input
                // replaces the fresh one, so the key matches the one used to encrypt.
                PBEKeySpec saltSpec = new PBEKeySpec(spec.getPassword(), Arrays.copyOf(raw, 16), 10, 128);
                byte[] keyBytes = SecretKeyFactory.getInstance("").generateSecret(saltSpec).getEncoded();
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                plain = cipher.doFinal(raw, 16, raw.length - 16);
            }
            if (plain != null) {
                String text = new String(plain);
                if (com.alipay.security.mobile.module.a.a_2.c(text)) {
                    return text;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // takes every second character and decodes it into the IV
    private static byte[] b() {
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 48; i += 2) {
                builder.append("".charAt(i));
            }
            return a_2.a(builder.toString());
        } catch (Exception e) {
            // On failure the IV is null, so IvParameterSpec throws, and both callers turn that
            // into null.
            e.printStackTrace();
        }
        return null;
    }
}
