/*
 * Static session values shared by all screens, plus number parsers that never throw.
 */
package ralnorex.microreseller;

import java.util.HashMap;
import java.util.Map;

public class Util {
    public static String username, password, balance, creditAllowed, clientBalance;
    public static String statusFund, statusCredit, statusBalance, statusFreeUnits, statusProcessingUnits, statusFreeMoney;
    public static String top10, news;
    public static int nextInvested;
    public static String[] services;
    public static Map<String, Double> exchangeRate = new HashMap<>();
    public static boolean loginDone;

    /**
     * Trims first; any failure, including null text, gives 0, so "abc" and "0" look alike.
     */
    public static int getInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Gives null rather than 0 on failure so callers can reject bad input: " 12.5" gives 12.5,
     * while "" and null give null.
     */
    public static Double getDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception ex) {
            return null;
        }
    }
}
