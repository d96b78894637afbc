/*
 * Runs the sign-in, account-creation and recovery forms on one screen. onCreate binds each field
 * to a status controller, focus listener and text watcher. It then picks a start state from the
 * saved bundle, or from the intent and stored preferences. setProfileState maps a flow to its
 * page, and switchPage shows that page's rows. updateSaveButton enables the page's action button
 * only when its fields are complete. submitForm sends the request that fits the page, with a
 * callback that reports back through the AccountView and SecurityCallbacks methods. Those end in
 * loadProgram or launchHomeActivity, which store the account in PrefKey and open the next screen.
 */
package com.telvetro.hep.go.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.telvetro.core.etc.DeviceAuthPrompt
import com.telvetro.core.etc.SecurityCallbacks
import com.telvetro.core.network.PasswordFailure
import com.telvetro.core.views.InputFieldStatusController
import com.telvetro.core.views.ProgressSpinner
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.network.json.v3.patients.PatientInfo
import com.telvetro.hep.go.support.AccountCallback
import com.telvetro.hep.go.support.AccountView
import com.telvetro.hep.go.support.LoginCallback
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey
import com.telvetro.hep.go.support.VerifyPatientCallback
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.regex.Pattern

/**
 * Patient account screen: sign in with a username and password, verify the patient to create an
 * account, recover a username or set a new password. currentPage is the page shown; currentState
 * is the flow under way (a VERIFY_* or CREATE_* value while recovering or creating).
 */
@Instrumented
class ProfileActivity : HepGoActivity(), AccountView, SecurityCallbacks,
    DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

    /**
     * Both values are saved in onSaveInstanceState and restored in onCreate. The page is restored
     * after the state, so the saved page wins.
     */
    var currentPage: ProfilePage = ProfilePage.LOGIN
    var currentState: ProfilePage = ProfilePage.LOGIN

    /**
     * Comes from the bundle, the intent or the stored current code. verifyPatient replaces it with
     * the trimmed, upper-cased field text, and proceedToHome replaces it with the signed-in
     * username before launchHomeActivity stores it.
     */
    var accessCode: String? = null
    /**
     * Read by navigateNext and resetUsername, and kept across recreation in the saved bundle.
     */
    var verifiedUsername: String? = null
    /**
     * Stored with the SSO uuid when the web sign-in returns.
     */
    var patientSso: String? = null
    /**
     * While true, onResume returns early. It is cleared when the SSO activity result arrives.
     */
    var ssoInProgress = false
    var ssoUuid: String? = null
    /**
     * While true, onResume returns early. It is cleared when the terms result arrives.
     */
    var launchingTerms = false
    /**
     * Keeps onResume from opening a second device prompt while one is showing. Both outcome
     * callbacks clear it.
     */
    var showingDeviceAuth = false
    /**
     * Set by openLockScreenSettings and consumed by the next onResume.
     */
    var returnedFromSettings = false
    var previousPhoneLength = 0

    var exerciseList: List<*>? = null
    var exerciseHistory: List<*>? = null

    var programManager: ProgramManager? = null
    var deviceAuthPrompt: DeviceAuthPrompt? = null
    var currentAlertDialog: androidx.appcompat.app.AlertDialog? = null
    var alertDialog: android.app.AlertDialog? = null
    var datePickerDialog: DatePickerDialog? = null
    var inputPopup: PopupWindow? = null
    var inputPopupContainer: View? = null

    var scrollView: View? = null
    var brandLogoView: ImageView? = null
    var errorMessage: TextView? = null
    var progressOverlay: View? = null
    var accessCodeHint: View? = null

    var accessCodeField: EditText? = null
    var answerField: EditText? = null
    var answer2Field: EditText? = null
    var birthDateField: EditText? = null
    var phoneField: EditText? = null
    var emailField: EditText? = null
    var usernameField: EditText? = null
    var newPasswordField: EditText? = null
    var passwordToMatch: EditText? = null

    var accessCodeStatus: InputFieldStatusController? = null
    var answerStatus: InputFieldStatusController? = null
    var answer2Status: InputFieldStatusController? = null
    var birthDateStatus: InputFieldStatusController? = null
    var phoneStatus: InputFieldStatusController? = null
    var emailStatus: InputFieldStatusController? = null
    var usernameStatus: InputFieldStatusController? = null
    var newPasswordStatus: InputFieldStatusController? = null
    var confirmPasswordStatus: InputFieldStatusController? = null

    val emailPattern: Pattern = Patterns.EMAIL_ADDRESS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setEdgeToEdgePadding(findViewById(R.id.content_root))

        programManager = ProgramManager.getInstance(this)
        deviceAuthPrompt = DeviceAuthPrompt()
        deviceAuthPrompt!!.activity = this

        scrollView = findViewById(R.id.profile_scroll)
        brandLogoView = findViewById(R.id.profile_brand_logo)
        errorMessage = findViewById(R.id.profile_error_message)
        progressOverlay = findViewById(R.id.progressView)
        accessCodeHint = findViewById(R.id.profile_access_code_hint)

        accessCodeField = findViewById(R.id.profile_access_code_field)
        answerField = findViewById(R.id.profile_first_name_field)
        answer2Field = findViewById(R.id.profile_last_name_field)
        birthDateField = findViewById(R.id.profile_birth_date_field)
        phoneField = findViewById(R.id.profile_phone_field)
        emailField = findViewById(R.id.profile_email_field)
        usernameField = findViewById(R.id.profile_username_field)
        newPasswordField = findViewById(R.id.profile_password_field)
        passwordToMatch = findViewById(R.id.profile_confirm_password_field)

        // The last three arguments are the hint, invalid and empty messages, with 0 where a field
        // has none. The name and birth-date fields have no invalid message, and the phone field
        // has no empty message.
        accessCodeStatus = status("profile_access_code", accessCodeField!!, R.string.label_access_code, R.string.profile_access_code_hint, R.string.profile_required)
        answerStatus = status("profile_first_name", answerField!!, R.string.profile_first_name, 0, R.string.profile_required)
        answer2Status = status("profile_last_name", answer2Field!!, R.string.profile_last_name, 0, R.string.profile_required)
        birthDateStatus = status("profile_birth_date", birthDateField!!, R.string.profile_birth_date, 0, R.string.profile_required)
        phoneStatus = status("profile_phone", phoneField!!, R.string.profile_phone, R.string.profile_phone_invalid, 0)
        emailStatus = status("profile_email", emailField!!, R.string.profile_email, R.string.profile_email_invalid, R.string.profile_required)
        usernameStatus = status("profile_username", usernameField!!, R.string.profile_username, R.string.profile_username_taken, R.string.profile_required)
        newPasswordStatus = status("profile_password", newPasswordField!!, R.string.profile_password, R.string.profile_password_invalid, R.string.profile_required)
        confirmPasswordStatus = status("profile_confirm_password", passwordToMatch!!, R.string.profile_confirm_password, R.string.profile_password_must_match, R.string.profile_required)

        // The access-code field's hint popup; the watcher closes it once 8 characters are in.
        inputPopupContainer = accessCodeHint
        inputPopup = PopupWindow(this)

        accessCodeField!!.onFocusChangeListener = ProfileFocusChangeListener(this, 0)
        usernameField!!.onFocusChangeListener = ProfileFocusChangeListener(this, 1)
        newPasswordField!!.onFocusChangeListener = ProfileFocusChangeListener(this, 2)
        passwordToMatch!!.onFocusChangeListener = ProfileFocusChangeListener(this, 5)
        answerField!!.onFocusChangeListener = ProfileFocusChangeListener(this, 6)
        answer2Field!!.onFocusChangeListener = ProfileFocusChangeListener(this, 7)
        emailField!!.onFocusChangeListener = ProfileFocusChangeListener(this, 8)
        phoneField!!.onFocusChangeListener = ProfileFocusChangeListener(this, 9)
        birthDateField!!.onFocusChangeListener = ProfileFocusChangeListener(this, 10)

        // The first-name, last-name and email fields share watcher kind 5. The phone field uses
        // its own PhoneNumberTextWatcher.
        accessCodeField!!.addTextChangedListener(ProfileTextWatcher(this, 0))
        usernameField!!.addTextChangedListener(ProfileTextWatcher(this, 2))
        newPasswordField!!.addTextChangedListener(ProfileTextWatcher(this, 1))
        passwordToMatch!!.addTextChangedListener(ProfileTextWatcher(this, 3))
        answerField!!.addTextChangedListener(ProfileTextWatcher(this, 5))
        answer2Field!!.addTextChangedListener(ProfileTextWatcher(this, 5))
        emailField!!.addTextChangedListener(ProfileTextWatcher(this, 5))
        phoneField!!.addTextChangedListener(PhoneNumberTextWatcher(this))

        var startPage = ProfilePage.LOGIN
        // A recreated screen takes its flow and page from the bundle. valueOf falls back to LOGIN
        // when a key is missing.
        if (savedInstanceState != null) {
            accessCode = savedInstanceState.getString(ACCESS_CODE_KEY)
            verifiedUsername = savedInstanceState.getString(VERIFIED_USERNAME_KEY)
            patientSso = savedInstanceState.getString(PATIENT_SSO_KEY)
            launchingTerms = savedInstanceState.getBoolean(LAUNCHING_TERMS_KEY)
            showingDeviceAuth = savedInstanceState.getBoolean(SHOWING_AUTH_KEY)
            currentState = ProfilePage.valueOf(savedInstanceState.getString(STATE_KEY, ProfilePage.LOGIN.name))
            startPage = ProfilePage.valueOf(savedInstanceState.getString(PAGE_KEY, ProfilePage.LOGIN.name))
        } else {
            val extras = intent.extras
            accessCode = extras?.getString(ACCESS_CODE_KEY)
            // A code typed on the access-code screen without an account goes to patient
            // verification, so an account can be made for it.
            if (!accessCode.isNullOrEmpty() && !PrefKey.HAS_ACCOUNT.getBoolean()) {
                startPage = ProfilePage.ACCOUNT_CREATE
            }
            val linkUsername = extras?.getString(EXTRA_USERNAME)
            val linkPassword = extras?.getString(EXTRA_PASSWORD)
            // Username and password passed by the launching intent are used only as a pair.
            // Otherwise the stored username is prefilled and the password stays empty.
            if (!linkUsername.isNullOrEmpty() && !linkPassword.isNullOrEmpty()) {
                usernameField!!.setText(linkUsername)
                newPasswordField!!.setText(linkPassword)
            } else {
                usernameField!!.setText(PrefKey.PATIENT_USERNAME.getString())
            }
        }
        // Also runs after a restore, so a bundle without a code falls back to the stored current
        // access code.
        if (accessCode.isNullOrEmpty()) {
            accessCode = PrefKey.CURRENT_ACCESS_CODE.getString()
        }
        accessCodeField!!.setText(accessCode)
        // A fresh start applies startPage as a flow, for example ACCOUNT_CREATE. A restore
        // reapplies the saved flow and then forces the saved page. With state
        // VERIFY_RESET_PASSWORD and page PASSWORD_EXPIRED, PHONE_VERIFY is shown first and then
        // replaced by PASSWORD_EXPIRED.
        setProfileState(if (savedInstanceState != null) currentState else startPage)
        if (savedInstanceState != null) {
            switchPage(startPage)
        }
    }

    /**
     * Finds the label and error views by name built from the prefix: "profile_email" gives
     * profile_email_label and profile_email_error. Both ids must exist in the layout, or the !!
     * lookups throw.
     */
    private fun status(prefix: String, field: EditText, hintRes: Int, invalidRes: Int, emptyRes: Int): InputFieldStatusController {
        val label = findViewById<TextView>(resources.getIdentifier(prefix + "_label", "id", packageName))!!
        val error = findViewById<TextView>(resources.getIdentifier(prefix + "_error", "id", packageName))!!
        return InputFieldStatusController(label, field, error, this, hintRes, invalidRes, emptyRes)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // REFERRED_ACCESS_CODE_KEY is not saved here; only the keys read back in onCreate are.
        outState.putString(ACCESS_CODE_KEY, accessCode)
        outState.putString(VERIFIED_USERNAME_KEY, verifiedUsername)
        outState.putString(PATIENT_SSO_KEY, patientSso)
        outState.putBoolean(LAUNCHING_TERMS_KEY, launchingTerms)
        outState.putBoolean(SHOWING_AUTH_KEY, showingDeviceAuth)
        outState.putString(STATE_KEY, currentState.name)
        outState.putString(PAGE_KEY, currentPage.name)
    }

    override fun onResume() {
        super.onResume()
        // Posted before the early returns below, so it runs on every resume.
        runOnUiThread(ProfileUiRunnable(this, 10))
        // A terms or SSO activity is still pending, and its result is handled in onActivityResult.
        if (launchingTerms || ssoInProgress) {
            return
        }
        if (returnedFromSettings) {
            returnedFromSettings = false
            hideProgress()
            // Back from the lock-screen settings: device auth is turned on if a lock is now set.
            if (deviceAuthPrompt!!.isDeviceSecure()) {
                // Stores the patient user type, which is the value isDeviceAuthEnabled compares
                // against.
                PrefKey.DEVICE_AUTH_ENABLED.setInt(DEVICE_AUTH_USER_TYPE)
                launchHomeActivity()
            } else {
                PatientAccountManager.resetDeviceAuthPrompts()
            }
            return
        }
        // A patient who turned device auth on signs in with the device lock and the stored
        // credentials.
        if (currentPage == ProfilePage.LOGIN && !showingDeviceAuth && isDeviceAuthEnabled()
            && !TextUtils.isEmpty(PrefKey.PATIENT_USERNAME.getString())
            && !TextUtils.isEmpty(PrefKey.PATIENT_PASSWORD.getString())
        ) {
            if (deviceAuthPrompt!!.isDeviceSecure()) {
                LogInstrumentation.d(logTag, "onResume: promptUser for device auth")
                // authenticate's return value becomes showingDeviceAuth, so a prompt that opened
                // blocks another one until a callback clears the flag.
                showingDeviceAuth = deviceAuthPrompt!!.authenticate()
            } else {
                LogInstrumentation.d(logTag, "onResume: device auth is no longer available - refresh setting to prompt user")
                PatientAccountManager.resetDeviceAuthPrompts()
            }
        }
    }

    /**
     * Back leaves a sub-flow for the sign-in page; from the sign-in page it goes to the access-code
     * screen.
     */
    override fun onBackPressed() {
        if (currentPage != ProfilePage.LOGIN) {
            setProfileState(ProfilePage.LOGIN)
            return
        }
        onUseAccessCodeClick(null)
    }

    // region pages

    /**
     * Starts a flow: the VERIFY_* and CREATE_* values pick the page that serves them; the others
     * are pages of their own.
     */
    fun setProfileState(state: ProfilePage) {
        currentState = state
        // Flows keep their own state but share a page. VERIFY_RECOVER_USERNAME shows PHONE_VERIFY
        // while currentState stays VERIFY_RECOVER_USERNAME, and verifyPatient reads that state to
        // send FORGOT_USERNAME.
        val page = when (state) {
            ProfilePage.VERIFY_RECOVER_USERNAME, ProfilePage.VERIFY_RESET_PASSWORD -> ProfilePage.PHONE_VERIFY
            ProfilePage.CREATE_NEW_PASSWORD -> ProfilePage.PASSWORD_RESET
            ProfilePage.CREATE_NEW_USER -> ProfilePage.ACCOUNT_VERIFY
            else -> state
        }
        switchPage(page)
    }

    /**
     * Shows the rows of one page. The expired-password page verifies the patient before a new
     * password is set.
     */
    fun switchPage(page: ProfilePage) {
        currentPage = page
        // The expired-password page runs the reset-password flow: currentState is switched so the
        // email row shows and verifyPatient sends FORGOT_PASSWORD. The typed username is copied
        // into the email field.
        if (page == ProfilePage.PASSWORD_EXPIRED) {
            currentState = ProfilePage.VERIFY_RESET_PASSWORD
            emailField!!.setText(usernameField!!.text)
        }
        // Pages fall into three groups: verify, create and login. PASSWORD_RESET is in none of
        // them, so it shows only the password and confirm rows with the create button, without the
        // username row.
        val verify = page == ProfilePage.ACCOUNT_CREATE || page == ProfilePage.PHONE_VERIFY || page == ProfilePage.PASSWORD_EXPIRED
        val create = page == ProfilePage.SIGN_UP || page == ProfilePage.ACCOUNT_VERIFY
        val login = page == ProfilePage.LOGIN

        show(R.id.profile_access_code_row, verify)
        show(R.id.profile_first_name_row, verify)
        show(R.id.profile_last_name_row, verify)
        show(R.id.profile_birth_date_row, verify)
        show(R.id.profile_phone_row, page == ProfilePage.PHONE_VERIFY)
        // The email row is shown only on a verify page while the flow is a password reset.
        show(R.id.profile_email_row, verify && currentState == ProfilePage.VERIFY_RESET_PASSWORD)
        show(R.id.profile_username_row, login || create)
        show(R.id.profile_password_row, !verify)
        show(R.id.profile_confirm_password_row, !verify && !login)
        show(R.id.verify_action_button, verify)
        show(R.id.create_action_button, !verify && !login)
        show(R.id.button_sign_in, login)
        show(R.id.profile_login_links, login)
        // Requirements are hidden on every page change; showPasswordFailure shows them again when
        // there is a failure to list.
        findViewById<View>(R.id.profile_password_requirements)!!.visibility = View.GONE

        val title = findViewById<TextView>(R.id.profile_title)!!
        val message = findViewById<TextView>(R.id.profile_message)!!
        message.visibility = View.GONE
        when (page) {
            ProfilePage.LOGIN -> title.setText(R.string.profile_title_sign_in)
            ProfilePage.PASSWORD_EXPIRED -> {
                title.setText(R.string.label_verify_identity)
                message.setText(R.string.profile_password_expired)
                message.visibility = View.VISIBLE
            }
            ProfilePage.PASSWORD_RESET -> title.setText(R.string.profile_set_new_password)
            ProfilePage.SIGN_UP, ProfilePage.ACCOUNT_VERIFY -> title.setText(R.string.profile_create_account)
            else -> title.setText(R.string.label_verify_identity)
        }
        val createButton = findViewById<Button>(R.id.create_action_button)!!
        createButton.setText(if (page == ProfilePage.PASSWORD_RESET) R.string.profile_set_new_password else R.string.profile_create_account)
        errorMessage!!.visibility = View.GONE
        // Called after the rows are set, so the button state matches the fields of the new page.
        updateSaveButton()
    }

    /** Stops the progress shown for a request and gives the page's button back. */
    fun resetSession() {
        // Runs both UI runnables directly on the calling thread. hideProgress posts the same two
        // through runOnUiThread instead.
        ProfileUiRunnable(this, 7).run()
        ProfileUiRunnable(this, 21).run()
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showAccountPage() {
        setProfileState(ProfilePage.CREATE_NEW_USER)
    }

    /**
     * After a username is recovered, the sign-in page opens with it filled in.
     */
    fun navigateNext() {
        setProfileState(ProfilePage.LOGIN)
        // Fills the recovered username and clears any password. Both fields are reset to their
        // neutral state.
        usernameField!!.setText(verifiedUsername)
        newPasswordField!!.setText("")
        usernameStatus!!.resetState()
        newPasswordStatus!!.resetState()
    }

    fun onForgotUsernameClick(v: View?) {
        setProfileState(ProfilePage.VERIFY_RECOVER_USERNAME)
    }

    fun onForgotPasswordClick(v: View?) {
        setProfileState(ProfilePage.VERIFY_RESET_PASSWORD)
    }

    fun onCreateAccountClick(v: View?) {
        setProfileState(ProfilePage.ACCOUNT_CREATE)
    }

    fun onUseAccessCodeClick(v: View?) {
        startActivity(Intent(this, AccessCodeActivity::class.java))
        // finish() keeps Back on the access-code screen from returning here.
        finish()
    }

    fun onActionClick(v: View?) {
        submitForm()
    }
    // endregion

    // region form state

    fun clearOtherErrors() {
        errorMessage!!.visibility = View.GONE
    }

    fun scrollTo(v: View) {
        // Works only when the view is a ScrollView. Posting waits for layout, then adds up the
        // tops of the view and its parents below the scroll view: a field at 40 in a row at 300
        // scrolls to 340.
        val scroll = scrollView as? android.widget.ScrollView ?: return
        scroll.post {
            var top = v.top
            var parent = v.parent
            while (parent is View && parent !== scroll) {
                top += parent.top
                parent = parent.parent
            }
            scroll.smoothScrollTo(0, top)
        }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** The sign-in form is ready when both the username and the password are filled. */
    fun validateInput() {
        updateSaveButton()
    }

    fun updateFormState() {
        // Clears the username and password error states before the button is re-evaluated.
        usernameStatus!!.resetState()
        newPasswordStatus!!.resetState()
        updateSaveButton()
    }

    /**
     * Enables the action button of the page only when its visible fields are complete.
     */
    fun updateSaveButton() {
        val ready: Boolean
        val button: Button
        // The rule depends on the page. Sign-in needs username and password. The verify pages need
        // an access code of exactly 8 characters, both names and a birth date, plus a 14-character
        // phone number on PHONE_VERIFY. The other pages need the password equal to its
        // confirmation and, except for PASSWORD_RESET, a username.
        when (currentPage) {
            ProfilePage.LOGIN -> {
                button = findViewById<Button>(R.id.button_sign_in)!!
                ready = filled(usernameField) && filled(newPasswordField)
            }
            ProfilePage.ACCOUNT_CREATE, ProfilePage.PHONE_VERIFY, ProfilePage.PASSWORD_EXPIRED -> {
                button = findViewById<Button>(R.id.verify_action_button)!!
                ready = accessCodeField!!.text.length == 8 && filled(answerField) && filled(answer2Field) && filled(birthDateField)
                        && (currentPage != ProfilePage.PHONE_VERIFY || phoneField!!.text.length == 14)
            }
            else -> {
                button = findViewById<Button>(R.id.create_action_button)!!
                // The comparison is exact, so "Abc12345" with "Abc1234" keeps the button disabled.
                ready = (currentPage == ProfilePage.PASSWORD_RESET || filled(usernameField)) && filled(newPasswordField)
                        && newPasswordField!!.text.toString() == passwordToMatch!!.text.toString()
            }
        }
        button.isEnabled = ready
        // A disabled button is shown at half opacity.
        button.alpha = if (ready) 1f else 0.5f
    }

    /**
     * Null fields and text of only whitespace count as empty.
     */
    private fun filled(field: EditText?): Boolean = field != null && field.text.toString().trim().isNotEmpty()

    /** Shows the unmet password rules for the typed password and flags the field. */
    fun validatePassword() {
        val failure = PasswordFailure(newPasswordField!!.text.toString())
        // Rule errors are shown only after the field loses focus, never on the sign-in page, and
        // not for an empty field. "abc" breaks the length, uppercase and number rules, so it is
        // flagged once focus leaves.
        if (!newPasswordField!!.isFocused) {
            if (newPasswordField!!.text.isNotEmpty() && currentPage != ProfilePage.LOGIN && failure.hasFailure()) {
                newPasswordStatus!!.showError(getString(R.string.profile_password_invalid))
            } else {
                newPasswordStatus!!.resetState()
            }
        }
        updateSaveButton()
    }

    fun validatePasswordMatch() {
        val confirm = passwordToMatch!!.text.toString()
        // A mismatch is flagged even while typing. The error is cleared only once the confirmation
        // field has lost focus.
        if (confirm.isNotEmpty() && confirm != newPasswordField!!.text.toString()) {
            confirmPasswordStatus!!.showError(getString(R.string.profile_password_must_match))
        } else if (!passwordToMatch!!.isFocused) {
            confirmPasswordStatus!!.resetState()
        }
        updateSaveButton()
    }

    /**
     * Lists the rules the password breaks under the password field, on the sign-in page nothing.
     * A failure sent back by the server also flags the field.
     */
    fun showPasswordFailure(failure: PasswordFailure?) {
        val requirements = findViewById<TextView>(R.id.profile_password_requirements)!!
        // The sign-in page never lists password rules, and a null failure hides the list.
        if (failure == null || currentPage == ProfilePage.LOGIN) {
            requirements.visibility = View.GONE
            return
        }
        requirements.text = passwordFailureText(failure)
        requirements.visibility = if (failure.hasFailure()) View.VISIBLE else View.GONE
        // A failure while a request is out is the server's answer: the request has ended.
        if (failure.hasFailure() && findViewById<View>(R.id.progress)!!.visibility == View.VISIBLE) {
            hideProgress()
            newPasswordStatus!!.showError(getString(R.string.profile_password_invalid))
        }
    }

    private fun passwordFailureText(failure: PasswordFailure): String {
        // The rules are listed in a fixed order, one per line. "abcdefgh" gives only the uppercase
        // line and then the number line.
        val lines = ArrayList<String>()
        if (failure.isTooShort) lines.add(getString(R.string.profile_password_rule_length, PasswordFailure.MIN_LENGTH))
        if (failure.isMissingUppercase) lines.add(getString(R.string.profile_password_rule_uppercase))
        if (failure.isMissingLowercase) lines.add(getString(R.string.profile_password_rule_lowercase))
        if (failure.isMissingNumber) lines.add(getString(R.string.profile_password_rule_number))
        return lines.joinToString("\n")
    }

    /** Leaving a password field checks the new password and its confirmation. */
    fun submitNewPassword() {
        validatePassword()
        validatePasswordMatch()
    }

    fun resetCreateButtonState() {
        updateSaveButton()
    }

    fun hideCreateStep() {
        findViewById<View>(R.id.profile_password_requirements)!!.visibility = View.GONE
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are 0-based, as GregorianCalendar expects. The field text uses
        // BIRTH_DATE_FORMAT with US month names, so birthDateForServer can parse it back.
        val date = GregorianCalendar(year, month, dayOfMonth)
        birthDateField!!.setText(SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.US).format(date.time))
        birthDateStatus!!.resetState()
        birthDateField!!.clearFocus()
        updateSaveButton()
    }

    override fun onCancel(dialog: DialogInterface?) {
        // Cancelling the picker clears focus the same way picking a date does.
        birthDateField!!.clearFocus()
    }
    // endregion

    // region requests

    /**
     * Sends the form of the page shown: sign in, verify the patient, create the account or set a
     * new password.
     */
    fun submitForm() {
        hideKeyboard(findViewById<View>(R.id.content_root)!!)
        clearOtherErrors()
        when (currentPage) {
            ProfilePage.LOGIN -> signIn()
            ProfilePage.ACCOUNT_CREATE, ProfilePage.PHONE_VERIFY, ProfilePage.PASSWORD_EXPIRED -> verifyPatient()
            ProfilePage.PASSWORD_RESET -> {
                // The new password goes through createAccount with the account chosen by
                // resetUsername, using LoginCallback kind 1.
                val username = resetUsername()
                val password = newPasswordField!!.text.toString()
                showProgress(R.id.create_action_button)
                HepApplication.networkManager.createAccount(username, password, LoginCallback(password, this, 1))
            }
            else -> {
                // SIGN_UP and ACCOUNT_VERIFY create an account with the trimmed username.
                // AccountCallback receives the credentials for its later steps.
                normalizeField(usernameField)
                val username = usernameField!!.text.toString()
                val password = newPasswordField!!.text.toString()
                showProgress(R.id.create_action_button)
                HepApplication.networkManager.createAccount(username, password, AccountCallback(username, password, this))
            }
        }
    }

    /**
     * The account whose password is set: the email given while verifying, else a username already
     * known on this screen or stored.
     */
    private fun resetUsername(): String {
        val candidates = listOf(com.google.firebase.installations.local.d.b(emailField), verifiedUsername,
            com.google.firebase.installations.local.d.b(usernameField), PrefKey.PATIENT_USERNAME.getString())
        // The first candidate that is neither null nor empty wins, in the order listed. If all are
        // empty the result is "".
        return candidates.firstOrNull { !it.isNullOrEmpty() } ?: ""
    }

    fun signIn() {
        // The username is trimmed in the field before reading it, so the stored username has no
        // surrounding spaces. The password is sent as typed.
        normalizeField(usernameField)
        val username = usernameField!!.text.toString()
        val password = newPasswordField!!.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            // An empty field shows the same kind 8 runnable as a failed sign-in, without sending a
            // request.
            runOnUiThread(ProfileUiRunnable(this, 8))
            return
        }
        showProgress(R.id.button_sign_in)
        // MESSAGING is cleared before every password sign-in.
        PrefKey.MESSAGING.setBoolean(false)
        HepApplication.networkManager.securePVSignIn(username, password,
            LoginCallback(HepApplication.patientAccountManager, this, 3))
    }

    fun verifyPatient() {
        normalizeField(answerField)
        normalizeField(answer2Field)
        // Trimmed and upper-cased before sending, so " ab12cd34 " becomes "AB12CD34". The result
        // also becomes the current accessCode.
        accessCode = accessCodeField!!.text.toString().trim().uppercase(Locale.ROOT)
        val action = when (currentState) {
            ProfilePage.VERIFY_RECOVER_USERNAME -> PatientInfo.VerifyPatient.FORGOT_USERNAME
            ProfilePage.VERIFY_RESET_PASSWORD -> PatientInfo.VerifyPatient.FORGOT_PASSWORD
            else -> PatientInfo.VerifyPatient.CREATE
        }
        // Only the digits of the phone are sent: "(555) 123-4567" gives "5551234567". Empty phone
        // or email are sent as null.
        val phoneDigits = phoneField!!.text.toString().replace(Regex("[^\\d]"), "")
        val email = com.google.firebase.installations.local.d.b(emailField)
        showProgress(R.id.verify_action_button)
        HepApplication.networkManager.verifyPatient(
            answerField!!.text.toString(), answer2Field!!.text.toString(),
            if (email.isNullOrEmpty()) null else email, birthDateForServer(),
            if (phoneDigits.isEmpty()) null else phoneDigits,
            accessCode, action, VerifyPatientCallback(this)
        )
    }

    /** " March 12, 1984" as typed becomes "1984-03-12" for the server. */
    private fun birthDateForServer(): String? {
        val text = birthDateField!!.text.toString()
        // An empty field, or text that does not parse with BIRTH_DATE_FORMAT, gives null rather
        // than an exception.
        if (text.isEmpty()) return null
        return try {
            val date = SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.US).parse(text)
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date!!)
        } catch (e: ParseException) {
            null
        }
    }

    private fun showProgress(buttonId: Int) {
        findViewById<View>(R.id.progress)!!.visibility = View.VISIBLE
        findViewById<ProgressSpinner>(R.id.progress)!!.startAnimation()
        val button = findViewById<Button>(buttonId)!!
        // Only the button of the request is disabled; hideProgress restores it.
        button.isEnabled = false
    }

    fun hideProgress() {
        // Same two runnables as resetSession, posted so they may be called from any thread.
        runOnUiThread(ProfileUiRunnable(this, 7))
        runOnUiThread(ProfileUiRunnable(this, 21))
    }

    /** The account was made or its password set: sign in with the new credentials. */
    fun onRegistrationSuccess() {
        runOnUiThread {
            // The username is read before setProfileState switches to LOGIN, because afterwards
            // currentPage is no longer PASSWORD_RESET and resetUsername would not be chosen.
            val username = if (currentPage == ProfilePage.PASSWORD_RESET) resetUsername() else usernameField!!.text.toString()
            val password = newPasswordField!!.text.toString()
            setProfileState(ProfilePage.LOGIN)
            usernameField!!.setText(username)
            newPasswordField!!.setText(password)
            // Signing in from the LOGIN page lets storeCredentials keep the new username and
            // password later.
            signIn()
        }
    }

    fun onDuplicateUsername() {
        LogInstrumentation.w(logTag, "username taken: " + usernameField!!.text)
        hideProgress()
        runOnUiThread(ProfileUiRunnable(this, 3))
    }

    /**
     * Replaces a program loaded by access code with the account's program once the patient
     * confirms; otherwise goes on to the home screen.
     */
    fun loadProgram(code: String?) {
        accessCode = code
        // If device auth was on but the device no longer has a lock, the prompt preferences are
        // reset.
        if (!deviceAuthPrompt!!.isDeviceSecure() && isDeviceAuthEnabled()) {
            LogInstrumentation.w(logTag, "device auth is no longer available - refresh setting to prompt user")
            PatientAccountManager.resetDeviceAuthPrompts()
        }
        // With quick logs waiting, the program is switched and the quick-log screen opens
        // directly, skipping the device-auth prompts and the HomeActivity launch.
        if (HepApplication.programState.quickLogCount > 0) {
            storeCredentials()
            PrefKey.CURRENT_ACCESS_CODE.setString(code)
            programManager!!.changeAccessCode(code, true)
            startActivity(Intent(this, QuickLogActivity::class.java))
            finish()
            return
        }
        // Without a device lock, prompt kind 14 is shown only while re-prompting is allowed and
        // isSetNewPasswordExported is true.
        if (!deviceAuthPrompt!!.isDeviceSecure() && PrefKey.DEVICE_AUTH_PROMPT_AGAIN.getBoolean()
            && deviceAuthPrompt!!.isSetNewPasswordExported()
        ) {
            runOnUiThread(ProfileUiRunnable(this, 14))
            return
        }
        // With a device lock but device auth off, prompt kind 15 is shown while re-prompting is
        // allowed. Otherwise the home screen opens.
        if (deviceAuthPrompt!!.isDeviceSecure() && !isDeviceAuthEnabled() && PrefKey.DEVICE_AUTH_PROMPT_AGAIN.getBoolean()) {
            runOnUiThread(ProfileUiRunnable(this, 15))
            return
        }
        launchHomeActivity()
    }

    private fun storeCredentials() {
        // Credentials are stored only from the sign-in page with both fields filled; other pages
        // leave the stored ones unchanged.
        if (currentPage == ProfilePage.LOGIN && filled(usernameField) && filled(newPasswordField)) {
            PrefKey.PATIENT_USERNAME.setString(usernameField!!.text.toString())
            PrefKey.PATIENT_PASSWORD.setString(newPasswordField!!.text.toString())
        }
    }

    fun launchHomeActivity() {
        storeCredentials()
        // The account flag is set in the preferences and on ProgramManager before the access code
        // changes and HomeActivity opens with the update category.
        PrefKey.HAS_ACCOUNT.setBoolean(true)
        programManager!!.hasAccount = true
        PrefKey.CURRENT_ACCESS_CODE.setString(accessCode)
        programManager!!.changeAccessCode(accessCode, true)
        val intent = Intent(this, HomeActivity::class.java)
        intent.addCategory(HomeActivity.NEED_PROGRAM_UPDATE_KEY)
        startActivity(intent)
        finish()
    }
    // endregion

    // region AccountView

    override fun onBusy() {
        runOnUiThread(ProfileUiRunnable(this, 6))
    }

    override fun onSigninFailed() {
        hideProgress()
        // Same kind 8 runnable that signIn posts for empty fields.
        runOnUiThread(ProfileUiRunnable(this, 8))
    }

    override fun showError() {
        hideProgress()
        runOnUiThread {
            errorMessage!!.visibility = View.VISIBLE
            errorMessage!!.setText(R.string.alert_oops)
        }
    }

    override fun showTermsDialog() {
        // Credentials are saved before the terms are shown. If the terms are declined,
        // onActivityResult clears them again.
        storeCredentials()
        runOnUiThread(ProfileUiRunnable(this, 0))
    }

    /**
     * A sign-in without a program shows the empty-program message. A program loaded by access
     * code is only replaced after the delete-all warning.
     */
    override fun proceedToHome(username: String?, isAnon: Boolean) {
        hideProgress()
        // A sign-in that returns no username shows kind 12 and goes no further.
        if (username.isNullOrEmpty()) {
            runOnUiThread(ProfileUiRunnable(this, 12))
            return
        }
        storeCredentials()
        val previous = PrefKey.CURRENT_ACCESS_CODE.getString()
        accessCode = username
        // A non-patient whose stored code differs from the signed-in username first sees kind 9,
        // for example stored "AB12CD34" and username "jdoe". Otherwise the program loads at once.
        if (!previous.isNullOrEmpty() && previous != username && !PrefKey.IS_PATIENT.getBoolean()) {
            runOnUiThread(ProfileUiRunnable(this, 9))
            return
        }
        loadProgram(username)
    }
    // endregion

    // region SecurityCallbacks

    override fun onAuthSucceeded() {
        // The flag is cleared before the two UI runnables are posted in order, kind 16 then kind
        // 2.
        showingDeviceAuth = false
        runOnUiThread(ProfileUiRunnable(this, 16))
        runOnUiThread(ProfileUiRunnable(this, 2))
    }

    override fun onAuthCancelled() {
        showingDeviceAuth = false
        LogInstrumentation.d(logTag, "authenticate with device id failed")
    }

    override fun setAuthEnabled(enabled: Boolean) {
        // The choice is stored, and the home screen opens whatever the value.
        PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(enabled)
        launchHomeActivity()
    }

    override fun enableDeviceAuth() {
        PrefKey.DEVICE_AUTH_ENABLED.setInt(DEVICE_AUTH_USER_TYPE)
        // Turning device auth on also stops further prompts.
        PrefKey.DEVICE_AUTH_PROMPT_AGAIN.setBoolean(false)
        launchHomeActivity()
    }

    override fun openLockScreenSettings() {
        // Only marks the trip. onResume acts on the return once the lock-screen settings close.
        returnedFromSettings = true
    }
    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // terms: accepted terms sign in again, now straight through to the program
            56486 -> {
                // Cleared first, so onResume runs normally again. An accepted result signs in with
                // SSO when an SSO uuid is held, and otherwise with the password fields.
                launchingTerms = false
                if (resultCode == RESULT_OK) {
                    if (!ssoUuid.isNullOrEmpty()) {
                        HepApplication.networkManager.secureSSOSignIn(ssoUuid, LoginCallback(HepApplication.patientAccountManager, this))
                    } else {
                        signIn()
                    }
                } else {
                    LogInstrumentation.w(logTag, "terms declined")
                    // Declining clears the SSO credentials, stored username and password, and the
                    // push identifier, then ends the progress.
                    PatientAccountManager.clearSsoCredentials()
                    PrefKey.PATIENT_USERNAME.setString("")
                    PrefKey.PATIENT_PASSWORD.setString("")
                    PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID.setString("")
                    hideProgress()
                }
            }
            // SSO: the uuid from the web sign-in signs the patient in
            56489 -> {
                ssoInProgress = false
                // The uuid is stored together with patientSso before the SSO sign-in is sent. A
                // result without it ends the progress instead.
                if (data != null && data.hasExtra("sso_login_success")) {
                    ssoUuid = data.getStringExtra("sso_login_success")
                    LogInstrumentation.d(logTag, "SSO Login successful!  cache")
                    PatientAccountManager.setSsoCredentials(patientSso, ssoUuid)
                    onBusy()
                    PrefKey.MESSAGING.setBoolean(false)
                    HepApplication.networkManager.secureSSOSignIn(ssoUuid, LoginCallback(HepApplication.patientAccountManager, this))
                } else {
                    LogInstrumentation.w(logTag, "login request failed to add sso_uuid")
                    hideProgress()
                }
            }
        }
    }

    companion object {
        @JvmField
        val TAG: String = com.google.android.gms.dynamite.g.i0(ProfileActivity::class.java.simpleName)

        const val ACCESS_CODE_KEY = "com.telvetro.hep.go.activities.ProfileActivity.access_code"
        const val REFERRED_ACCESS_CODE_KEY = "com.telvetro.hep.go.activities.ProfileActivity.referred_access_code"
        const val EXTRA_USERNAME = "com.telvetro.hep.go.activities.ProfileActivity.username"
        const val EXTRA_PASSWORD = "com.telvetro.hep.go.activities.ProfileActivity.password"
        // HomeActivity forwards the web-sign-in credentials under these names; same keys.
        const val Q1 = EXTRA_USERNAME
        const val R1 = EXTRA_PASSWORD

        /**
         * The leading space is part of the pattern. Both onDateSet and birthDateForServer use it,
         * so the two must stay identical.
         */
        const val BIRTH_DATE_FORMAT = " MMMM d, yyyy"
        // DEVICE_AUTH_ENABLED holds the user type that turned device auth on; 2 is a patient
        // account (TermsActivity "user_type").
        const val DEVICE_AUTH_USER_TYPE = 2

        private const val VERIFIED_USERNAME_KEY = "com.telvetro.hep.go.activities.ProfileActivity.verified_username"
        private const val PATIENT_SSO_KEY = "com.telvetro.hep.go.activities.ProfileActivity.patient_sso"
        private const val LAUNCHING_TERMS_KEY = "com.telvetro.hep.go.activities.ProfileActivity.launching_terms"
        private const val SHOWING_AUTH_KEY = "com.telvetro.hep.go.activities.ProfileActivity.showing_auth"
        private const val STATE_KEY = "com.telvetro.hep.go.activities.ProfileActivity.state"
        private const val PAGE_KEY = "com.telvetro.hep.go.activities.ProfileActivity.page"

        @JvmStatic
        fun isDeviceAuthEnabled(): Boolean = PrefKey.DEVICE_AUTH_ENABLED.getInt() == DEVICE_AUTH_USER_TYPE

        /** Trims the field's text in place. */
        @JvmStatic
        fun normalizeField(field: EditText?) {
            if (field == null) return
            val text = field.text.toString()
            val trimmed = text.trim()
            // setText is called only when trimming changes the text, since setText also fires the
            // field's text watchers.
            if (trimmed != text) {
                field.setText(trimmed)
            }
        }
    }
}
