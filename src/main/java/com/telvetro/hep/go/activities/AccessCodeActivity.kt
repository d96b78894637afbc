/*
 * Collects an eight-character access code in eight single-character fields, or takes one from a
 * referral, an intent extra, a QR scan or the last stored code, and then decides in onResume
 * whether to wait for typing, sign in directly, prompt for device authentication or redirect to
 * SSO. A code goes through proceedWithCode to a token-type lookup whose LoginCallback reports back
 * through the AccountView and SecurityCallbacks overrides such as proceedToHome, showTermsDialog
 * and onSigninFailed. Shared state lives in fields: enteredAccessCode, referredAccessCode, ssoUrl,
 * ssoUuid and the showing/successful flags, several of which survive recreation via
 * onSaveInstanceState. Successful paths store the code as CURRENT_ACCESS_CODE and then open
 * HomeActivity or QuickLogActivity.
 */
package com.telvetro.hep.go.activities

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telvetro.core.etc.DeviceAuthPrompt
import com.telvetro.core.etc.EncryptionManager
import com.telvetro.core.etc.SecurityCallbacks
import com.telvetro.hep.go.HepApplication
import com.telvetro.hep.go.R
import com.telvetro.hep.go.data.ProgramManager
import com.telvetro.hep.go.data.table.Program
import com.telvetro.hep.go.support.AccountView
import com.telvetro.hep.go.support.AdherenceManager
import com.telvetro.hep.go.support.LoginCallback
import com.telvetro.hep.go.support.PatientAccountManager
import com.telvetro.hep.go.support.PrefKey.CURRENT_ACCESS_CODE
import com.telvetro.hep.go.support.PrefKey.DEVICE_AUTH_ENABLED
import com.telvetro.hep.go.support.PrefKey.DEVICE_AUTH_PROMPT_AGAIN
import com.telvetro.hep.go.support.PrefKey.HAS_ACCOUNT
import com.telvetro.hep.go.support.PrefKey.IS_PATIENT
import com.telvetro.hep.go.support.PrefKey.MESSAGING
import com.telvetro.hep.go.support.PrefKey.PATIENT_PASSWORD
import com.telvetro.hep.go.support.PrefKey.PATIENT_USERNAME
import com.telvetro.hep.go.support.PrefKey.PUSH_NOTIFICATIONS_MB_PNUUID
import com.telvetro.hep.go.support.PrefKey.SSO_URL
import com.telvetro.hep.go.support.PrefKey.SSO_UUID
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

/**
 * Besides being a screen, the activity is the callback target for program updates, account sign-in
 * results and device-auth results, so most of its overrides are entered from LoginCallback or
 * DeviceAuthPrompt rather than from the UI.
 */
@Instrumented
class AccessCodeActivity : HepGoActivity(), ProgramManager.ProgramUpdateCallback, AccountView,
    SecurityCallbacks {
    /**
     * Set from the FROM_SETTINGS_KEY extra. When true, onResume only focuses the input and skips
     * every automatic sign-in path, proceedWithCode rejects codes that are already loaded, and
     * updateButtonState shows the toolbar and hides the have-account button.
     */
    var accessCodeFromSettings = false
    /**
     * Passed on to programManager.changeAccessCode; doSignIn opens ProfileActivity instead of
     * signing in when this is true and no SSO uuid is held.
     */
    var signUpFlow = false
    /**
     * Written to HAS_ACCOUNT at the start of doSignIn.
     */
    var hasAccount = false
    lateinit var qrCodeLink: View
    lateinit var programManager: ProgramManager
    /**
     * A code that arrived without typing. onResume sets it to null once it acts on it, and
     * initTokenChars prefills the fields from it only when its length equals the field count.
     */
    var referredAccessCode: String? = null
    /**
     * Holds the result of deviceAuthHelper.authenticate(); the next onResume with this set takes
     * the device-auth branch and returns without running the other checks.
     */
    var showingDeviceAuth = false
    var showingTerms = false
    /**
     * Set by openLockScreenSettings and cleared by the onResume branch that handles the user's
     * return.
     */
    var returnedFromSettings = false
    lateinit var deviceAuthHelper: DeviceAuthPrompt
    lateinit var buttonDeviceAuth: TextView
    lateinit var labelOrDeviceAuth: View
    lateinit var accessCodeEntryLabel: TextView
    lateinit var buttonHaveAccountSignIn: View

    //flag to indicate if we've done a device auth this lifecycle  - ie on a restore check need to know if we've done a device auth yet
    var deviceAuthSuccessful = false
    /**
     * ssoUrl and ssoUuid carry SSO state from handleSsoUrl through the SSO and terms results;
     * beginAccountLoad and onAlreadyHaveAccount clear both so that doSignIn takes the non-SSO
     * path.
     */
    var ssoUrl: String? = null
    var ssoUuid: String? = null

    /**
     * Keeps onResume from starting the SSO redirect more than once in this instance; it is not
     * written to the saved state.
     */
    var ssoRedirectStarted = false
    /**
     * Rebuilt by focusFirstEmptyCharacter from the filled fields, and also assigned directly from
     * a referred code or from proceedToHome.
     */
    var enteredAccessCode: String = ""
    var placeholderCode: String = ""
    var previousAccessCode: String = ""
    /**
     * The order of these ids is the order of the code's characters; focusFirstEmptyCharacter walks
     * them forward and clearLastCharacter walks them backward. The eight entries match the
     * length-8 checks used throughout.
     */
    val tokenCharIds = intArrayOf(
        R.id.access_code_char_1, R.id.access_code_char_2, R.id.access_code_char_3, R.id.access_code_char_4,
        R.id.access_code_char_5, R.id.access_code_char_6, R.id.access_code_char_7, R.id.access_code_char_8
    )

    /**
     * Works out the candidate code only on first creation; on recreation only the flags and SSO
     * values are restored, and referredAccessCode stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_code)
        val rootView = findViewById<View>(R.id.content_root)
        setEdgeToEdgePadding(rootView)

        if (savedInstanceState == null) {
            accessCodeFromSettings = intent.getBooleanExtra(FROM_SETTINGS_KEY, false)

            val launchManager = HepApplication.programState
            val accessCode = launchManager.accountLink
            // Referrer data is cleared right after reading, so the same code is not picked up
            // again by onNewIntent or by a later creation.
            launchManager.clearReferrerData()
            if (!accessCode.isNullOrEmpty()) {
                LogInstrumentation.d(TAG,
                    "onCreate: got referred access code from launch manager$accessCode"
                )
                referredAccessCode = accessCode
            }
            val extras = intent.extras
            // An extra under ProfileActivity.REFERRED_ACCESS_CODE_KEY is read after the launch
            // manager, so a non-empty extra wins over the launch manager's code.
            if (extras != null) {
                val internalAccessCode = extras.getString(ProfileActivity.REFERRED_ACCESS_CODE_KEY)
                if (!TextUtils.isEmpty(internalAccessCode)) {
                    LogInstrumentation.d(
                        TAG,
                        "onCreate: got interal referred access code$internalAccessCode"
                    )
                    referredAccessCode = internalAccessCode
                }
            }

            //if there was no referred code and we're not a patient account and we're not from settings, use the last loaded code
            if ((referredAccessCode == null || referredAccessCode!!.isEmpty()) && !IS_PATIENT.getBoolean() && !accessCodeFromSettings) {
                val prevAccessCode = CURRENT_ACCESS_CODE.getString()
                LogInstrumentation.d(
                    TAG,
                    "onCreate:, no referred code and not from settings, use last loaded code $prevAccessCode"
                )

                referredAccessCode = prevAccessCode
            }
        } else {
            accessCodeFromSettings = savedInstanceState.getBoolean(FROM_SETTINGS_KEY)
            showingDeviceAuth = savedInstanceState.getBoolean(SHOWING_AUTH_KEY)
            showingTerms = savedInstanceState.getBoolean(SHOWING_TERMS_KEY)
            deviceAuthSuccessful = savedInstanceState.getBoolean(DEVICE_AUTH_SUCCESSFUL_KEY)
            ssoUrl = savedInstanceState.getString(SAVED_SSO_URL_KEY)
            ssoUuid = savedInstanceState.getString(SAVED_SSO_UUID_KEY)
        }

        // The QR entry point is shown only when the camera manager lists at least one camera.
        qrCodeLink = findViewById(R.id.qr_scanner_link)!!
        val mgr = getSystemService(CAMERA_SERVICE) as CameraManager
        val cameraIds = mgr.cameraIdList
        if (cameraIds.isEmpty()) {
            qrCodeLink.visibility = View.GONE
        } else {
            qrCodeLink.visibility = View.VISIBLE
        }

        accessCodeEntryLabel = findViewById(R.id.access_code_entry_label)!!
        buttonHaveAccountSignIn = findViewById(R.id.buttonHaveAccountSignIn)!!

        // programManager has to be assigned before initTokenChars, because prefilling a full code
        // fires the text watcher, and updateButtonState then reads
        // programManager.brandPrimaryColor.
        programManager = ProgramManager.getInstance(this)

        // initTokenChars must follow the referral handling above so it can prefill the fields from
        // referredAccessCode.
        initTokenChars()
        updateButtonState()

        //device auth
        deviceAuthHelper = DeviceAuthPrompt()
        deviceAuthHelper.activity = this

        //device auth button
        buttonDeviceAuth = findViewById(R.id.buttonDeviceAuth)!!
        labelOrDeviceAuth = findViewById(R.id.labelOrDeviceAuth)!!

        val versionTV = findViewById<TextView>(R.id.app_version_string)!!
        // The version label is filled from the appVersion value with the label_version_space
        // format string.
        versionTV.text = getString(R.string.label_version_space,appVersion)
    }

    /**
     * Branches in this order: a settings launch only focuses input; then, unless in lite mode with
     * a stored code, a referred code equal to the stored one goes through terms, device-auth,
     * lock-screen, SSO checks; otherwise the streamlined path may sign in directly, run a
     * fast-link lookup or proceed with a changed code.
     */
    override fun onResume() {
        super.onResume()
        // The sign-in-with-device option needs all three: device auth enabled, not a settings
        // launch, and a secure device.
        if (isDeviceAuthEnabled() && !accessCodeFromSettings && deviceAuthHelper.isDeviceSecure()) {
            buttonDeviceAuth.visibility = View.VISIBLE
            labelOrDeviceAuth.visibility = View.VISIBLE
        } else {
            buttonDeviceAuth.visibility = View.GONE
            labelOrDeviceAuth.visibility = View.GONE
        }

        //launched from settings - no need to proceed with anything else
        if (accessCodeFromSettings) {
            LogInstrumentation.d(TAG, "accessCodeFromSettings:...")
            focusFirstEmptyCharacter()
            return
        }

        // hasCurrentCode is worked out only in lite mode; outside lite mode accessCode is null, so
        // the first branch below is always entered for full accounts.
        val isHepLite = this.isHepLite()
        val usingHepLite = isHepLite
        val accessCode = if(isHepLite) CURRENT_ACCESS_CODE.getString() else null
        val hasCurrentCode = if (accessCode.isNullOrEmpty()) false else true

        //either there is no previous code, or we are running full EX
        if (!usingHepLite || !hasCurrentCode) {
            // Entered when the referred code equals the stored code, that is, when the same
            // program is being reopened rather than changed.
            if (!referredAccessCode.isNullOrEmpty() && referredAccessCode.equals(
                    CURRENT_ACCESS_CODE.getString(), ignoreCase = false
                )
            ) {
                LogInstrumentation.d(
                    TAG,
                    "onResume: not HEP lite OR new program and no code change"
                )
                // Terms being shown stops everything; a finished device-auth prompt signs in only
                // when it succeeded, using the SSO uuid when one is held and the entered code
                // otherwise.
                if (showingTerms) {
                    return
                } else if (showingDeviceAuth) {
                    //done with device auth -> this will proceed to log in
                    if (deviceAuthSuccessful) {
                        if (!ssoUuid.isNullOrEmpty()) {
                            onBusy()
                            MESSAGING.setBoolean(false)
                            HepApplication.networkManager.secureSSOSignIn(
                                ssoUuid,
                                LoginCallback(HepApplication.patientAccountManager, this)
                            )
                        } else {
                            beginAccountLoad()
                        }
                    }
                    return
                } else if (returnedFromSettings) {
                    // The user came back from lock-screen settings; if the device is now secure,
                    // device auth is switched on and the home screen opens.
                    LogInstrumentation.w(TAG, "user returning from settings but didn't turn anything on")
                    returnedFromSettings = false
                    this.runOnUiThread(AccessCodeRunnable(this, 4))
                    this.runOnUiThread(AccessCodeRunnable(this, 5))

                    //this user has made no modifications
                    if (deviceAuthHelper.isDeviceSecure()) {
                        DEVICE_AUTH_ENABLED.setInt(1)
                        launchHomeActivity()
                    }
                    return
                }

                // A referred code without a stored SSO URL hides the device option and leaves the
                // prefilled code waiting for the user.
                if (!referredAccessCode.isNullOrBlank()) {
                    val accessCode =  SSO_URL.getString()
                    if (accessCode.isNullOrEmpty()) {
                        LogInstrumentation.d(TAG, "onResume: got referred code, hide sign in with device option")
                        //hide the sign in with device option
                        buttonDeviceAuth.visibility = View.GONE
                        return
                    }
                }

                // The log text treats HepApplication.initialized as a just-signed-out flag; the
                // device-auth prompt is shown only when it is false and the device is secure.
                if (!HepApplication.initialized && isDeviceAuthEnabled() && !accessCodeFromSettings) {
                    if (deviceAuthHelper.isDeviceSecure()) {
                        LogInstrumentation.d(TAG, "onResume: promptUser for device auth")
                        showingDeviceAuth = deviceAuthHelper.authenticate()
                        LogInstrumentation.d(TAG, "onResume: clear justSignedOut flag")
                        HepApplication.initialized = false
                        return
                    }
                }

                // Device auth is still marked enabled but the device lost its lock, so the prompts
                // are reset to offer setup again.
                if (isDeviceAuthEnabled()) {
                    if (!deviceAuthHelper.isDeviceSecure()) {
                        LogInstrumentation.d(
                            TAG,
                            "onResume: device auth is no longer available - refresh setting to prompt user"
                        )
                        PatientAccountManager.resetDeviceAuthPrompts()
                        LogInstrumentation.d(TAG, "onResume: clear justSignedOut flag")
                        HepApplication.initialized = false
                        return
                    }
                }

                // if there is an ssoUrl, redirect to SSO
                if (!ssoRedirectStarted && !HepApplication.initialized) {
                    val ssoUrl = SSO_URL.getString()
                    if (!ssoUrl.isNullOrEmpty()) {
                        LogInstrumentation.d(TAG, "onResume: have SSOUrl, do redirect")
                        this.handleSsoUrl(ssoUrl)
                    }
                }
                LogInstrumentation.d(TAG, "onResume: clear justSignedOut flag")
                HepApplication.initialized = false
                return
            }
        }

        // HEP lite OR we may or may not have a changed program
        LogInstrumentation.d(
            TAG,
            "onResume: HEP lite OR we may or may not have a changed program"
        )
        // Streamlined path: an eight-character referred code is checked against every stored
        // program's token, and a match is ignored when the app was launched from a push.
        var isSeen = false

        //check if we have seen this code before
        if (referredAccessCode?.length == 8) {
            val referredCode = referredAccessCode

            val programList = Program().getAllProgramsAsList()

            if (programList != null && programList.size > 0) {
                for (program in programList) {
                    if (program.token.equals(referredCode)) {
                        isSeen = true
                        break
                    }
                }
            }

            if (isSeen) {
                //do not do streamlined update if launched from push
                LogInstrumentation.d(TAG, "dbContains: we have seen this code before")
                if (HepApplication.launchedFromPush) {
                    isSeen = false
                }
            } else {
                LogInstrumentation.d(TAG, "dbContains: nope")
            }
        }

        val launchManager = HepApplication.programState
        // The fast link is read once and cleared at once so it cannot be reused on a later resume.
        val quickId = launchManager.fastLink
        launchManager.fastLink = ""

        //last launch was telehealth
        if (quickId.isNotEmpty()) {
            LogInstrumentation.d(
                TAG,
                "onResume: last launch was telehealth and either new or different access code"
            )
            // A non-empty fast link takes priority: its type is looked up and any referred code is
            // dropped.
            HepApplication.networkManager.getTokenType(quickId, LoginCallback(this, quickId))
            referredAccessCode = null
            //HEP lite and the code has been seen
        } else if (isHepLite() && isSeen && !HepApplication.initialized) {
            showProgress()
            LogInstrumentation.d(
                TAG,
                "onResume: HEP lite and code already seen, just do it! try=$enteredAccessCode referred=$referredAccessCode"
            )
            beginAccountLoad()
            referredAccessCode = null
        } else {
            val currentCode = CURRENT_ACCESS_CODE.getString()
            // Example: referred ABCD1234 with stored WXYZ9876 is different; referred ABCD1234 with
            // stored ABCD1234 is not; a referred code of any length other than eight never counts
            // as different.
            val isDifferentCode = referredAccessCode?.length == 8
                    && (currentCode.isNullOrEmpty() || currentCode != referredAccessCode)
            //NOT streamlined launch: no different referred code and no current code, OR we have just logged out
            if (!isDifferentCode && (currentCode.isNullOrEmpty() || HepApplication.initialized)) {
                LogInstrumentation.d(
                    TAG, "onResume: ???? NOT streamlined launch. " +
                            "try=$enteredAccessCode referred=$referredAccessCode"
                )
                focusFirstEmptyCharacter()
                return
            }
            LogInstrumentation.d(
                TAG,
                "onResume: have a different code, check what new code type is"
            )
            // Otherwise the referred code is consumed and sent through the same lookup as a typed
            // code.
            enteredAccessCode = referredAccessCode ?: ""
            referredAccessCode = null
            proceedWithCode()
        }
        focusFirstEmptyCharacter()
    }

    /**
     * The flags and SSO values saved here are the ones onCreate reads back when savedInstanceState
     * is present.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(FROM_SETTINGS_KEY, accessCodeFromSettings)
        outState.putBoolean(SHOWING_AUTH_KEY, showingDeviceAuth)
        outState.putBoolean(SHOWING_TERMS_KEY, showingTerms)
        outState.putBoolean(DEVICE_AUTH_SUCCESSFUL_KEY, deviceAuthSuccessful)
        outState.putString(SAVED_SSO_URL_KEY, ssoUrl)
        outState.putString(SAVED_SSO_UUID_KEY, ssoUuid)
    }

    /**
     * Only the launch manager's code is read here, not the new intent's extras; the fields are
     * refilled, and onResume, which follows onNewIntent on relaunch, then acts on the new referred
     * code.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val launchManager = HepApplication.programState
        val accessCode = launchManager.accountLink

        launchManager.clearReferrerData()

        if (!TextUtils.isEmpty(accessCode)) {
            LogInstrumentation.d(TAG,
                "onNewIntent: got referred access code from launch manager$accessCode"
            )
            referredAccessCode = accessCode
            initTokenChars()
        }
    }

    /**
     * Clears the SSO values so later steps take the non-SSO path, then signs in with the entered
     * code; the outcome returns through this activity's AccountView callbacks.
     */
    fun beginAccountLoad() {
        signUpFlow = false
        ssoUrl = null
        ssoUuid = null
        HepApplication.patientAccountManager.secureSignIn(enteredAccessCode, this)
    }

    /**
     * Device-auth success is handled on the UI thread through a runnable, since the prompt's
     * callback thread is not assumed.
     */
    override fun onAuthSucceeded() {
        runOnUiThread(AccessCodeRunnable(this, 2))
    }

    override fun onAuthCancelled() {
        LogInstrumentation.d(TAG, "authenticate with device id failed")
    }

    /**
     * With no SSO uuid, sign-up opens ProfileActivity, passing the code only when it is non-empty,
     * while a normal sign-in loads the account; with a uuid, the SSO sign-in continues instead.
     */
    fun doSignIn() {
        HAS_ACCOUNT.setBoolean(hasAccount)
        if (ssoUuid.isNullOrEmpty()) {
            if (signUpFlow) {
                //create an account
                LogInstrumentation.d(TAG, "doSignIn: tryAccessCode=$enteredAccessCode")
                runOnUiThread(AccessCodeRunnable(this, 4))
                val profileIntent = Intent(this, ProfileActivity::class.java)
                if (enteredAccessCode.isNotEmpty()) {
                    profileIntent.putExtra(ProfileActivity.ACCESS_CODE_KEY, enteredAccessCode)
                }
                startActivity(profileIntent)
            } else {
                beginAccountLoad()
            }
        } else {
            proceedWithSso()
        }
    }

    /**
     * A stored SSO URL sends the user to SSO; otherwise sign-up with an empty code is forced, so
     * doSignIn opens ProfileActivity without a code extra.
     */
    fun onAlreadyHaveAccount(v: View) {
        LogInstrumentation.d(TAG, "have account clicked")
        val ssoUrl = SSO_URL.getString()
        if (!ssoUrl.isNullOrEmpty()) {
            handleSsoUrl(ssoUrl)
            return
        }
        programManager.hasAccount = true
        signUpFlow = true
        hasAccount = true
        this.ssoUrl = null
        ssoUuid = null
        enteredAccessCode = ""
        doSignIn()
    }

    override fun onSigninFailed() {
        LogInstrumentation.d(TAG, "onProgramNotFound")
        showError(null)
    }

    override fun showTermsDialog() {
        this.runOnUiThread(AccessCodeRunnable(this, 0))
    }

    /**
     * Back first deletes typed characters; only when nothing was deleted does it leave, restarting
     * the splash screen if no code has ever been stored.
     */
    override fun onBackPressed() {
        if (clearLastCharacter()) {
            return
        }
        if (CURRENT_ACCESS_CODE.getString().isNullOrEmpty()) {
            val splashIntent = Intent(this, SplashActivity::class.java)
            splashIntent.putExtra("app_restart", true)
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(splashIntent)
        }
        finish()
    }

    /**
     * Stores the user's answer in DEVICE_AUTH_PROMPT_AGAIN and continues to home whatever the
     * answer.
     */
    override fun setAuthEnabled(enabled: Boolean) {
        //proceed to the home screen
        DEVICE_AUTH_PROMPT_AGAIN.setBoolean(enabled)
        launchHomeActivity()
    }

    override fun onBusy() {
        LogInstrumentation.d(TAG, "onBusy")
    }

    fun onClose(view: View) {
        finish()
    }

    fun onDeviceAuth(v: View) {
        showingDeviceAuth = deviceAuthHelper.authenticate()
    }

    override fun onEmptyProgram() {
        LogInstrumentation.d(TAG, "onEmptyProgram")
    }

    fun onFocusAccessCode(v: View) {
        focusFirstEmptyCharacter()
    }

    override fun onProgramUpdated() {
        LogInstrumentation.d(TAG, "onProgramUpdated")
    }

    fun onScanQrCodeClick(v: View) {
        val cameraActivity = Intent(this, QRCodeScannerActivity::class.java)
        // The request code here is the one the QR branch of onActivityResult matches.
        startActivityForResult(cameraActivity, 56496)
    }

    /**
     * A code shorter than eight characters shows the default error instead of running the
     * completion runnable.
     */
    fun onUnfocusAccessCode(v: View) {
        if (enteredAccessCode.length < 8) {
            showError(null)
            return
        }
        this.runOnUiThread(AccessCodeRunnable(this, 5))
    }

    override fun onUpdateError(message: String) {
        LogInstrumentation.d(TAG, "onUpdateError")
        if (!TextUtils.isEmpty(message)) {
            showError(message)
        } else {
            showError(HepApplication.getResourceString(R.string.alert_oops))
        }
    }

    /**
     * The length check is repeated because onUnfocusAccessCode returns nothing the caller can
     * test.
     */
    fun onVerifyAccessCode(v: View) {
        onUnfocusAccessCode(v)

        if (enteredAccessCode.length < 8) {
            showError(null)
            return
        }
        proceedWithCode()
    }

    /**
     * Scans from the last field to the focused one. If it holds a character, that character is
     * cleared and focus stays; if it is empty, focus moves to the previous field and its character
     * is cleared. Example: focus on the empty sixth field clears the fifth and focuses it. The
     * first field is never handled (i > 0), so false lets onBackPressed leave the screen.
     */
    fun clearLastCharacter(): Boolean {
        var i = tokenCharIds.size - 1
        while (i >= 0) {
            val currentToken = findViewById<EditText>(tokenCharIds[i])!!
            if (currentToken.isFocused && !TextUtils.isEmpty(currentToken.text.toString()) && i > 0) {
                currentToken.setText("")
                currentToken.setBackgroundResource(R.drawable.edit_text_full)
                return true
            } else if (currentToken.isFocused
                && TextUtils.isEmpty(currentToken.text.toString()) && i > 0
            ) {
                currentToken.setBackgroundResource(R.drawable.edit_text_empty)
                val prevToken = findViewById<EditText>(tokenCharIds[i - 1])!!
                if (!prevToken.isFocused) {
                    prevToken.setText("")
                    prevToken.requestFocus()
                    prevToken.setBackgroundResource(R.drawable.edit_text_full)
                }
                return true
            }
            --i
        }
        return false
    }

    /**
     * True when a stored program already exists for the code.
     */
    fun isCodeLoaded(tryAccessCode: String?): Boolean {
        val program = Program()
        val codeAlreadyLoaded = program.exists(tryAccessCode)
        LogInstrumentation.d(
            TAG,
            "codeAlreadyLoaded:${codeAlreadyLoaded} for code $tryAccessCode"
        )
        return codeAlreadyLoaded
    }

    /**
     * showProgress disables the button while the lookup runs; in settings mode a code that is
     * already stored is rejected before any network call. The token-type result comes back through
     * LoginCallback to this activity.
     */
    fun proceedWithCode() {
        showProgress()
        if (accessCodeFromSettings && isCodeLoaded(enteredAccessCode)) {
            showError(
                HepApplication.getResourceString(R.string.label_access_code_present)
            )
            return
        }
        val currentAccessCode = CURRENT_ACCESS_CODE.getString()
        val isEmptyCurrent = currentAccessCode.isNullOrEmpty()
        val sameAsPrevious = enteredAccessCode == currentAccessCode
        val alreadyLoaded = isCodeLoaded(enteredAccessCode)
        // The three values computed above are only logged; the lookup below runs in every case.
        LogInstrumentation.d(TAG, "proceedWithCode: prevEmpty=$isEmptyCurrent sameAsPrev=$sameAsPrevious alreadyLoaded=$alreadyLoaded" )
        HepApplication.networkManager.getTokenType(enteredAccessCode,LoginCallback(this, enteredAccessCode))
    }

    /**
     * Checks run in a fixed order: pending quick logs skip all device-auth prompts; then an
     * unsecured device may be offered lock-screen setup; then a secured device with device auth
     * off may be asked again; otherwise the home screen opens.
     */
    override fun proceedToHome(tryAccessCode: String?, signUpFlow: Boolean) {

        if (tryAccessCode != null) {
            enteredAccessCode = tryAccessCode
        }
        this.signUpFlow = signUpFlow

        if (!deviceAuthHelper.isDeviceSecure() && isDeviceAuthEnabled()) {
            LogInstrumentation.w(
                TAG,
                "device auth is no longer available - refresh setting to prompt user"
            )
            PatientAccountManager.resetDeviceAuthPrompts()
        }

        //immediately jump into quickLog
        if (HepApplication.programState.quickLogCount > 0) {
            LogInstrumentation.d(
                TAG,
                "onLoginSuccess: bypass other stuff and jump to quickLog"
            )
            CURRENT_ACCESS_CODE.setString(enteredAccessCode)
            programManager.changeAccessCode(enteredAccessCode, signUpFlow)
            startActivity(Intent(this, QuickLogActivity::class.java))
            finish()
            return
        }
        //user doesn't have device auth and has never turned it off
        if (!deviceAuthHelper.isDeviceSecure() && DEVICE_AUTH_PROMPT_AGAIN.getBoolean()) {
            if (deviceAuthHelper.isSetNewPasswordExported()) {
                this.runOnUiThread(AccessCodeRunnable(this, 6))
                return
            }
        }
        if (deviceAuthHelper.isDeviceSecure() && !isDeviceAuthEnabled() && DEVICE_AUTH_PROMPT_AGAIN.getBoolean()) {
            //user has turned off device auth - re pop the enable notification
            this.runOnUiThread(AccessCodeRunnable(this, 7))
            return
        }
        launchHomeActivity()
    }

    /**
     * The code is stored before changeAccessCode, and the added category asks HomeActivity to
     * update the program; finish removes this screen from the back stack.
     */
    fun launchHomeActivity() {
        CURRENT_ACCESS_CODE.setString(enteredAccessCode)
        LogInstrumentation.d(TAG, "launchHomeActivity: just set CURRENT CODE, update stats")
        programManager.changeAccessCode(enteredAccessCode, signUpFlow)
        val intent = Intent(this, HomeActivity::class.java)
        intent.addCategory(HomeActivity.NEED_PROGRAM_UPDATE_KEY)
        startActivity(intent)
        finish()
    }

    /**
     * HepLite is true if we are not a patient account and have no SSO URL
     */
    fun isHepLite(): Boolean {
        var retVal = !IS_PATIENT.getBoolean()
        retVal =
            retVal && SSO_URL.getString().isNullOrEmpty()
        LogInstrumentation.d(TAG, "isHepLite:$retVal")
        return retVal
    }

    /**
     * All error display goes through one runnable posted to the UI thread, so callbacks on any
     * thread can use it; null leaves the text choice to the runnable.
     */
    fun showError(errorText: String?) {
        this.runOnUiThread(AccessCodeAlertRunnable(this, errorText, 3))
    }

    override fun showError() = showError(null)

    /**
     * Only records the trip; onResume handles the return.
     */
    override fun openLockScreenSettings() {
        returnedFromSettings = true
    }

    /**
     * Turning device auth on also stops further prompting before going home.
     */
    override fun enableDeviceAuth() {
        DEVICE_AUTH_ENABLED.setInt(1)
        DEVICE_AUTH_PROMPT_AGAIN.setBoolean(false)
        launchHomeActivity()
    }

    /**
     * Resets device-auth prompts, drops SSO credentials and deletes every stored program.
     */
    fun purgeExerciseHistory() {
        LogInstrumentation.d(TAG, "purging all exercise history and loading tryAccessCode=$enteredAccessCode")
        PatientAccountManager.resetDeviceAuthPrompts()
        PatientAccountManager.clearSsoCredentials()
        programManager.deleteAllPrograms()
    }

    fun restartApp() {
        LogInstrumentation.d(
            TAG,
            "restartApp: CURRENT_ACCESS_CODE is now:" + CURRENT_ACCESS_CODE.getString() +
                    ", lite:" + !IS_PATIENT.getBoolean()
        )
        // The launcher intent is started after finishAffinity, and System.exit then ends the
        // process so the app comes back with fresh in-memory state.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        finishAffinity()
        startActivity(launchIntent)
        System.exit(0)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            //QR code scan
            56496 -> if (resultCode == RESULT_OK && data != null) {
                // The scanned code becomes the referred code, and the runnable posted next handles
                // the rest.
                val accessCode = data.getStringExtra("access_code")
                LogInstrumentation.d(TAG, "onActivityResult: got access code: $accessCode")
                referredAccessCode = accessCode

                this.runOnUiThread(
                    AccessCodeRunnable(
                        this,
                        1
                    )
                )
            } else {
                LogInstrumentation.d(TAG, "onActivityResult: didn't get access code")
            }
            //terms
            56486 -> if (resultCode == RESULT_OK) {
                // Accepting the terms makes the pending SSO credentials permanent and opens home.
                PatientAccountManager.setSsoCredentials(ssoUrl, ssoUuid)
                launchHomeActivity()
            } else {
                // Declining the terms clears the stored code, username, password and push id, so
                // nothing from the declined program is kept.
                LogInstrumentation.w(TAG, "terms declined")
                PatientAccountManager.clearSsoCredentials()
                CURRENT_ACCESS_CODE.setString("")
                PATIENT_USERNAME.setString("")
                PATIENT_PASSWORD.setString("")
                PUSH_NOTIFICATIONS_MB_PNUUID.setString("")
            }
            //SSO login
            56489 -> {
                // Success comes back as a uuid under the sso_login_success extra; it is stored
                // with the current URL and then used by proceedWithSso.
                if (data != null && data.hasExtra("sso_login_success")) {
                    ssoUuid = data.getStringExtra("sso_login_success")
                    LogInstrumentation.d(TAG, "SSO Login successful!  cache")
                    PatientAccountManager.setSsoCredentials(ssoUrl, ssoUuid)
                    proceedWithSso()
                } else {
                    LogInstrumentation.w(TAG, "login request failed to add sso_uuid")
                }
            }
        }
    }

    /**
     * Both SSO values must be present; if either is missing the screen closes rather than signing
     * in half-configured. Messaging is turned off before the SSO sign-in call.
     */
    fun proceedWithSso() {
        if (ssoUuid.isNullOrEmpty() || ssoUrl.isNullOrEmpty()) {
            LogInstrumentation.e(TAG, "error, we lost the SSO credentials")
            finish()
            return
        }
        LogInstrumentation.d(TAG, "proceedWithSSO: got sso_uuid, doing MB portion of SSO login")
        val tempPatientAccountManager = HepApplication.patientAccountManager
        onBusy()
        MESSAGING.setBoolean(false)
        HepApplication.networkManager.secureSSOSignIn(ssoUuid, LoginCallback(tempPatientAccountManager, this))
    }

    /**
     * Rebuilds enteredAccessCode from the fields in order up to the first empty one and focuses
     * that field. Example: A, B, empty gives AB with focus on the third field, and a later field
     * filled after a gap is not counted. When all eight are filled the last field keeps focus and
     * the keyboard is hidden.
     */
    fun focusFirstEmptyCharacter() {
        LogInstrumentation.d(TAG, "focusOnFirstAvailableTokenChar:")
        enteredAccessCode = ""
        var fieldFocused = false
        var et: EditText? = null
        var i = 0
        while (i < tokenCharIds.size) {
            et = findViewById(tokenCharIds[i])
            if (TextUtils.isEmpty(et!!.text.toString())) {
                if (!et.isFocused) {
                    et.requestFocus()
                    et.isCursorVisible = true
                    fieldFocused = true
                }
                break
            } else {
                et.setBackgroundResource(R.drawable.edit_text_full)
                et.isCursorVisible = false
                enteredAccessCode += et.text
            }
            i++
        }
        if (!fieldFocused && et != null) {
            et.requestFocus()
            et.isCursorVisible = true
        }
        if (enteredAccessCode.length == 8) hideKeyboard()
    }

    /**
     * Decides whether a different program is already loaded. A stored URL without a uuid is an
     * injected SSO program and is not different; a stored code without a uuid is a previous
     * non-SSO program and is different; with a uuid, no stored code or the same code is not
     * different, and anything else is. A different program posts one runnable and returns;
     * otherwise the URL is passed to an alert runnable.
     */
    fun handleSsoUrl(ssoUrl: String) {
        signUpFlow = false
        this.ssoUrl = ssoUrl
        ssoRedirectStarted = true
        val currentCode = CURRENT_ACCESS_CODE.getString()
        val currentUuid = SSO_UUID.getString()
        val currentUrl = SSO_URL.getString()

        var isDifferentProgram = false

        //has ssoUrl and no currentUuid
        if (!currentUrl.isNullOrEmpty() && currentUuid.isNullOrEmpty()) {
            LogInstrumentation.d(
                TAG,
                "havePreviousDifferentProgram: have injected SSO program, proceed to get uuid"
            )
        } else if (currentCode.isNullOrEmpty() != true && currentUuid.isNullOrEmpty()) {
            isDifferentProgram = true
            LogInstrumentation.d(
                TAG,
                "havePreviousDifferentProgram: YES have previous (non-SSO) program"
            )
            //no previous code or the same code
        } else if (currentCode.isNullOrEmpty() || enteredAccessCode == currentCode) {
            LogInstrumentation.d(
                TAG,
                "no previous program found OR same program already loaded, DO NOT prompt to delete"
            )
            //different
        } else {
            isDifferentProgram = true
            LogInstrumentation.d(TAG, "havePreviousDifferentProgram: YES, access codes differ")
        }

        //if we're sure that this is a different than was there before
        if (isDifferentProgram) {
            this.runOnUiThread(AccessCodeRunnable(this, 3))
            return
        } else {
            this.runOnUiThread(AccessCodeAlertRunnable(this, ssoUrl, 2))
        }
    }

    //region form input
    fun initTokenChars() {
        LogInstrumentation.d(TAG, "initTokenChars()")
        val tokenChars = findViewById<ViewGroup>(R.id.tokens)!!
        val childCount = tokenChars.childCount
        var i = 0
        var myet: EditText
        while (i < childCount) {
            myet = tokenChars.getChildAt(i) as EditText
            myet.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            myet.addTextChangedListener(accessCodeTextWatcher)
            referredAccessCode?.let {
                if (it.length == tokenChars.childCount) {
                    myet.setText(it[i].toString())
                }
            }
            myet.setFilters(arrayOf<InputFilter>(AccessCodeInputFilter(this)))
            // The background shows three states: active when focused, full when it holds a
            // character, empty otherwise.
            myet.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                val et = v as EditText
                if (!hasFocus) {
                    if (et.text.length == 0) et.setBackgroundResource(R.drawable.edit_text_empty) else {
                        et.setBackgroundResource(R.drawable.edit_text_full)
                        et.isCursorVisible = false
                    }
                } else {
                    et.setBackgroundResource(R.drawable.edit_text_active)
                    et.isCursorVisible = true
                }
            }
            i++
        }
    }

    /**
     * Each edit rebuilds the code and restyles the button, so focus always moves to the first
     * empty field after typing or deleting.
     */
    val accessCodeTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            focusFirstEmptyCharacter()
            updateButtonState()
        }
    }

    fun hideKeyboard() {
        LogInstrumentation.d(TAG, "hideKeyboard")
        val tokens = findViewById<ViewGroup>(R.id.tokens)!!
        val firstToken = tokens.getChildAt(0)
        // Hiding is posted 100 ms later on the first field's window token, which lets the focus
        // change from the last keystroke settle first.
        firstToken?.postDelayed({
            val imm =
            this@AccessCodeActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(firstToken.windowToken, 0)
        }, 100)
    }

    /**
     * The button stays enabled even when the code is incomplete, because onVerifyAccessCode shows
     * an error for short codes. Example: seven characters give grey colours; eight give the
     * program's brand primary background, which overrides the white-label colour set just before.
     */
    fun updateButtonState() {
        if (accessCodeFromSettings) {
            findViewById<View>(R.id.toolbar)!!.visibility = View.VISIBLE
            val tvTitle = findViewById<TextView>(R.id.access_code_title)!!
            tvTitle.text = HepApplication.getResourceString(R.string.label_need_the_new_ex)
            buttonHaveAccountSignIn.visibility = View.GONE
        }
        val complete = enteredAccessCode.length == 8
        val buttonNext = findViewById<Button>(R.id.button_next)!!
        buttonNext.isEnabled = true
        buttonNext.setBackgroundColor(
            ContextCompat.getColor(
                this, if (complete) R.color.colorWhitelabel else R.color.colorButtonGrey
            )
        )
        if (complete) {
            buttonNext.setBackgroundColor(programManager.brandPrimaryColor)
        }
        buttonNext.setTextColor(
            ContextCompat.getColor(
                this, if (complete) R.color.colorButtonWhite else R.color.colorButtonGreyPressed
            )
        )
    }

    /**
     * Disabling and blanking the button stops a second submission while the lookup runs.
     */
    fun showProgress() {
        findViewById<View>(R.id.progress)!!.visibility = View.VISIBLE
        val buttonNext = findViewById<Button>(R.id.button_next)!!
        buttonNext.isEnabled = false
        buttonNext.text = ""
    }

    fun onNetworkError() {
        LogInstrumentation.e(TAG, "unknown error checking access code, process network error")
        // Clearing the flag stops a later onResume from retrying the sign-in automatically after
        // the device-auth prompt.
        if (deviceAuthSuccessful) {
            deviceAuthSuccessful = false
        }
        runOnUiThread(AccessCodeRunnable(this, 4))
        processNetworkError()
    }

    companion object {
        /**
         * Keys are prefixed with the class name; FROM_SETTINGS_KEY serves both as the intent extra
         * and as the saved-state key.
         */
        val FROM_SETTINGS_KEY: String = AccessCodeActivity::class.java.name + "ACCESS_CODE_FROM_SETTINGS"

        val SHOWING_AUTH_KEY = AccessCodeActivity::class.java.name + ".showing_auth"
        val SHOWING_TERMS_KEY = AccessCodeActivity::class.java.name + ".showing_terms"
        val DEVICE_AUTH_SUCCESSFUL_KEY =
            AccessCodeActivity::class.java.name + ".device_auth_successful"

        val SAVED_SSO_URL_KEY = AccessCodeActivity::class.java.name + ".sso_url_key"
        val SAVED_SSO_UUID_KEY = AccessCodeActivity::class.java.name + ".sso_uuid_key"

        /**
         * Only the stored value 1 counts as enabled.
         */
        fun isDeviceAuthEnabled(): Boolean {
            return DEVICE_AUTH_ENABLED.getInt() == 1
        }

        /**
         * Deletes decrypted videos first in every case, then closes an open adherence session: a
         * post without an id is sent new, while one with an id is sent as an update. With no open
         * session nothing is sent.
         */
        @JvmStatic
        fun closeExternalSession() {
            //ensure no decrypted videos remain
            EncryptionManager.deleteDecryptedVideos()

            val adherenceManager = AdherenceManager.getInstance()
            //check that a session is open
            val activePost = adherenceManager.currentPost
            if (activePost == null) {
                LogInstrumentation.e(AdherenceManager.TAG, "closeSessionExternal: called but not opened, ignore")
                return
            }
            LogInstrumentation.e(AdherenceManager.TAG, "closeSessionExternal: closing session with mode=" + activePost.type
            )
            //a post without an id has not been sent yet
            if (activePost.id == null) {
                LogInstrumentation.e(
                    AdherenceManager.TAG,
                    "closeSessionExternal: closing session POST with mode=" + activePost.type
                )
                adherenceManager.sendAdherence()
            } else {
                LogInstrumentation.e(
                    AdherenceManager.TAG,
                    "closeSessionExternal: closing session PUT with mode=" + activePost.type
                )
                adherenceManager.sendAdherenceUpdate()
            }
        }
    }
}
