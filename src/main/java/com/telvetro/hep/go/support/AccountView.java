/*
 * Screen callbacks that AccountCallback uses to report sign-in outcomes.
 */
package com.telvetro.hep.go.support;

public interface AccountView {
    void onBusy();
    void onSigninFailed();
    void showError();
    void proceedToHome(String username, boolean isAnon);
    void showTermsDialog();
}
