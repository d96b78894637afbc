package com.telvetro.core.network;

/**
 * Which password rules a password misses: read from a sign-up reply's err_data, or worked out
 * here from a password typed in.
 */
public class PasswordFailure {
    public static final int MIN_LENGTH = 8;

    private boolean length;
    private boolean uppercase;
    private boolean lowercase;
    private boolean number;

    public PasswordFailure(String password) {
        String pw = password == null ? "" : password;
        length = pw.length() < MIN_LENGTH;
        uppercase = pw.equals(pw.toLowerCase());
        lowercase = pw.equals(pw.toUpperCase());
        number = !pw.matches(".*[0-9].*");
    }

    public boolean isTooShort() {
        return length;
    }

    public boolean isMissingUppercase() {
        return uppercase;
    }

    public boolean isMissingLowercase() {
        return lowercase;
    }

    public boolean isMissingNumber() {
        return number;
    }

    public boolean hasFailure() {
        return length || uppercase || lowercase || number;
    }
}
