/*
 * Stateless helpers for values coming from network data and user input: a salted digest, numeric
 * coercion with fallbacks, escaping JSON for a script literal, a mail-address check and flattening
 * line breaks. Null or malformed input yields null or the caller's default rather than an
 * exception, except in replaceJsonSpecialSymbols, which dereferences its argument.
 */
package com.taltenia.GongMing.Utils;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern MailPattern = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * Lower-case hex md5 of s followed by salt; a null salt adds nothing. Null when s is null.
     */
    public static String md5(String s, String salt) {
        if (s == null) {
            return null;
        }
        try {
            String text = salt == null ? s : s + salt;
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff gives a value in 0..255, written as two hex digits, so the 16 digest
                // bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Gson reads JSON numbers in a Map as Double, and the server also sends numbers as strings. */
    public static int getIntValue(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // The string is parsed as a double and then truncated toward zero: "3.7" gives 3,
                // "-2.9" gives -2, and values beyond the int range clamp to Integer.MAX_VALUE or
                // MIN_VALUE.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static float getFloatValue(Object value, float defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                // Accepts exponent forms, so "1e3" gives 1000.0. A Boolean or any other
                // non-Number, non-String type falls back to the default.
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getNotNULLStr(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String getStringFromBool(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Escapes JSON text so that it can stand inside a single-quoted JS string literal and read back
     * unchanged.
     */
    public static String replaceJsonSpecialSymbols(String json) {
        // Backslashes are doubled first; if this came later, it would also double the backslashes
        // added by the other replacements. U+2028 and U+2029 end lines inside script string
        // literals, so they are escaped as well.
        return json.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public static boolean isMail(String text) {
        return text != null && MailPattern.matcher(text).matches();
    }

    /** 换行替换为空格并去掉首尾空白 */
    public static String replaceBreakLineAndTrim(String text) {
        if (text == null) {
            return null;
        }
        // The alternation tries \r\n before a lone \r or \n, so a Windows line break becomes one
        // space, not two.
        return text.replaceAll("\r\n|\r|\n", " ").trim();
    }
}
