/*
 * Four int constants, INIT through ACCEPT, numbered 0 to 3.
 */
package vn.lanvetra.english_essays.dao;

public class StatusRate {

    public static final int INIT = 0;
    public static final int REJECT = 1;
    public static final int LATER = 2;
    public static final int ACCEPT = 3;
}
