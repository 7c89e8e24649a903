/*
 * Formats an integer string of hundredths as two-decimal text.
 */
package ru.galbeto.messages.util;

public class Converters {

    public static String stringNumberToDecimal(String s){
        // "1234" gives "12.34" (default-locale separator); non-integer text throws
        // NumberFormatException.
        return String.format("%.2f",Integer.parseInt(s)/(double)100);
    }
}
