package com.telvetro.hep.go.activities

/**
 * Pages of the patient account screen and the flows that lead through them. ProfileActivity keeps
 * the page shown in currentPage and the flow under way in currentState.
 */
enum class ProfilePage {
    LOGIN,
    SIGN_UP,
    PASSWORD_RESET,
    PASSWORD_EXPIRED,
    ACCOUNT_CREATE,
    ACCOUNT_VERIFY,
    PHONE_VERIFY,
    VERIFY_RECOVER_USERNAME,
    VERIFY_RESET_PASSWORD,
    CREATE_NEW_PASSWORD,
    CREATE_NEW_USER
}
