/*
 * Builds each code from one SecureRandom shared by all callers.
 */
package com.tellario.util;

import java.security.SecureRandom;

/**
 * Random codes of lower-case letters and digits, safe inside SQL identifiers.
 */
public class RandomString {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int CODE_LENGTH = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandomCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            // nextInt(36) gives an index from 0 to 35, so each character is uniformly one of the
            // 36 symbols. Ten picks give 36^10 possible codes.
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }
}
