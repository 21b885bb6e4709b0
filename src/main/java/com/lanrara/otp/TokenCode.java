package com.lanrara.otp;

public class TokenCode {

    private final String code;
    private final long start;
    private final long until;

    // A code valid from start until until, in milliseconds
    TokenCode(String code, long start, long until) {
        this.code = code;
        this.start = start;
        this.until = until;
    }

    public String getCurrentCode() {
        return code;
    }

    // The part of the period still left, in thousandths
    public int getCurrentProgress() {
        // For a 30000 ms period with 7500 ms left, 250; negative once until has passed.
        return (int) (1000.0 * (until - System.currentTimeMillis()) / (until - start));
    }
}
