/*
 * Declares a logout action and a check for whether the host is finishing.
 */
package com.telvetro.core.views;

public interface LogoutHost {
    void logout();
    boolean isFinishing();
}
