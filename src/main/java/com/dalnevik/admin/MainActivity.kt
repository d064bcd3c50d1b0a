/*
 * Hosts the staff admin app in a single activity and drives it from one composable that keeps all
 * session, navigation and notification state in remembered MutableState holders. The activity
 * exposes device facts as observable state: whether the phone has been unlocked, whether the app
 * is started, how often it has resumed, and which screen a tapped push asked for. DalneVikAdminApp
 * uses those values, with its own holders, as LaunchedEffect keys. As a result, startup, session
 * restore, renewal, unlock, polling, push navigation and push-token registration each restart when
 * their keys change. The string in currentScreen selects what the body renders. The alert banner
 * and bottom bar appear only when a token and a verified profile are both present and the screen
 * is not a signed-out one, and the notification, lock and startup overlays are drawn after the
 * main column so they sit on top of it.
 */
package com.dalnevik.admin

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.dalnevik.admin.core.network.DashboardSummary
import com.dalnevik.admin.core.network.StaffProfile
import com.dalnevik.admin.push.DalneVikFcmRefreshEvents
import com.dalnevik.admin.push.DalneVikNotificationChannels
import com.dalnevik.admin.ui.auth.DalneVikLoginScreen
import com.dalnevik.admin.ui.auth.ForgotPasswordScreen
import com.dalnevik.admin.ui.auth.PasswordResetSuccessScreen
import com.dalnevik.admin.ui.auth.ResetPasswordScreen
import com.dalnevik.admin.ui.auth.VerifyOtpScreen
import com.dalnevik.admin.ui.bookings.BookingsScreen
import com.dalnevik.admin.ui.dashboard.DalneVikDashboardScreen
import com.dalnevik.admin.ui.dashboard.DalneVikNotificationsDialog
import com.dalnevik.admin.ui.enquiries.SellCarScreen
import com.dalnevik.admin.ui.enquiries.TestDrivesScreen
import com.dalnevik.admin.ui.inventory.CarDetailContent
import com.dalnevik.admin.ui.inventory.CarsInventoryScreen
import com.dalnevik.admin.ui.inventory.DalneVikBrandsModelsScreen
import com.dalnevik.admin.ui.inventory.DalneVikCarFormScreen
import com.dalnevik.admin.ui.navigation.DalneVikBottomNavigation
import com.dalnevik.admin.ui.profile.MyProfilePage
import com.dalnevik.admin.ui.reports.ProfitReportsPage
import com.dalnevik.admin.ui.security.DalneVikDeviceLockOverlay
import com.dalnevik.admin.ui.startup.DalneVikAppUpdatePrompt
import com.dalnevik.admin.ui.startup.DalneVikLaunchSplash
import com.dalnevik.admin.ui.users.DalneVikUsersScreen
import com.dalnevik.admin.ui.users.UserAddPage
import com.dalnevik.admin.ui.users.UserEditPage
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Full-screen dark backdrop with the launcher icon centred in a 250dp square. It is what the
 * startup overlay shows while startupStage is still "logo".
 */
@Composable
private fun DalneVikIntroLogo() {
  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .background(Color(0xFF0B0B0F)),
    contentAlignment = Alignment.Center,
  ) {
    // The icon is a classic Android ImageView hosted through AndroidView. The factory runs when
    // the node first enters composition, so the image is not rebuilt on each recomposition.
    AndroidView(
      modifier = Modifier.size(250.dp),
      factory = { ctx -> createLogoImage(ctx) },
    )
  }
}

/**
 * FIT_CENTER keeps the mipmap's aspect ratio inside the 250dp box. The content description gives
 * screen readers a label, because the view carries no text of its own.
 */
private fun createLogoImage(ctx: Context): ImageView =
  ImageView(ctx).apply {
    setImageResource(R.mipmap.ic_launcher)
    scaleType = ImageView.ScaleType.FIT_CENTER
    contentDescription = "Example Motors Admin logo"
  }

/**
 * The app's only activity: it holds what the session flows ask of the device (unlock, notification
 * permission, foreground state, the destination of a tapped push) and shows DalneVikAdminApp.
 */
class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so the LaunchedEffects keyed on it rerun when a push arrives.
     * Within this class only readPushDestination writes it, and an unrecognised or missing
     * notification type leaves the previous value in place.
     */
    var pendingPushDestination: String? by mutableStateOf(null)

    /**
     * Starts false on every new activity instance, so a recreated activity asks for unlock again.
     * It changes only through setDeviceUnlocked, and deviceUnlocked gives callers a read-only view
     * of it.
     */
    private val deviceUnlockedState = mutableStateOf(false)
    val deviceUnlocked: Boolean get() = deviceUnlockedState.value
    /**
     * Text for the device lock overlay. It is set when unlock is cancelled or when the phone has
     * no secure lock, and it is cleared when unlock succeeds.
     */
    internal val unlockMessage = mutableStateOf<String?>(null)
    /**
     * True between onStart and onStop. It keys the renewal effect, so renewal is cancelled when
     * the app goes to the background and started again when the app returns.
     */
    internal val foreground = mutableStateOf(false)
    /**
     * Incremented on every onResume and passed to DalneVikAppUpdatePrompt, so that composable
     * receives a new value each time the activity comes back to the front.
     */
    internal val resumeCount = mutableIntStateOf(0)

    /**
     * Any result other than RESULT_OK keeps the device locked and shows the retry message. This
     * includes the user backing out of the credential screen.
     */
    private val unlockLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) setDeviceUnlocked(true)
        else unlockMessage.value = "Unlock was cancelled. Try again to open staff access."
    }
    /**
     * The grant result is ignored. The request only gives the system its chance to show the
     * prompt, and posting later depends on what the user chose there.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Firebase is initialised and DalneVikNotificationChannels.create runs before setContent. The
     * launch intent is also read first, so a push that opened the app is already pending when
     * DalneVikAdminApp first composes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        DalneVikNotificationChannels.create(this)
        readPushDestination(intent)
        setContent { MaterialTheme { DalneVikAdminApp(this) } }
    }

    /**
     * While the activity is already running, a tapped push arrives here rather than in onCreate.
     * Reading it updates pendingPushDestination, and because that is state, the push-navigation
     * effect reruns.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readPushDestination(intent)
    }

    override fun onStart() {
        super.onStart()
        foreground.value = true
    }

    override fun onResume() {
        super.onResume()
        resumeCount.intValue++
    }

    /**
     * Foreground is cleared before super.onStop, so effects keyed on it see false as soon as the
     * activity stops.
     */
    override fun onStop() {
        foreground.value = false
        super.onStop()
    }

    // A tapped enquiry notification names the screen to open once navigation is allowed.
    private fun readPushDestination(intent: Intent?) {
        // Example: an intent whose notification_type is "test_drive" sets the destination to
        // "test_drives". A null intent, a missing extra or any other type matches no branch and
        // leaves the destination unchanged.
        when (intent?.getStringExtra("notification_type")) {
            "booking" -> pendingPushDestination = "bookings"
            "test_drive" -> pendingPushDestination = "test_drives"
            "sell_car" -> pendingPushDestination = "sell_car"
        }
    }

    /**
     * A successful unlock also clears the overlay message. Passing false locks again but keeps
     * whatever message is already there.
     */
    fun setDeviceUnlocked(unlocked: Boolean) {
        deviceUnlockedState.value = unlocked
        if (unlocked) unlockMessage.value = null
    }

    /**
     * Reads the lifecycle directly instead of the foreground state. It is true from STARTED
     * through RESUMED, and it can be called outside composition.
     */
    fun isAppForeground(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    // Staff access opens through the phone's own lock screen; a phone without one stays locked.
    fun requestDeviceUnlock() {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // takeIf drops the keyguard when the device has no secure PIN, pattern or password.
        // Confirm is therefore null both then and when the service is missing, and either case
        // shows the settings message instead of launching the credential screen.
        val confirm = keyguard?.takeIf { it.isDeviceSecure }?.createConfirmDeviceCredentialIntent(
            "Unlock Shree Cars", "Confirm your phone PIN, pattern or fingerprint."
        )
        if (confirm != null) unlockLauncher.launch(confirm)
        else unlockMessage.value = "Set a phone screen lock in PHONE SECURITY SETTINGS to unlock staff access."
    }

    /**
     * Opens the system security settings so the user can set the screen lock that
     * requestDeviceUnlock needs before it can launch.
     */
    fun openDeviceSecuritySettings() {
        startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }

    fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // skip the request, and a permission that is already granted is not asked for again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Screens on which the error banner, alert card and bottom navigation stay hidden even while a
 * token and profile are held. Every other currentScreen value counts as signed-in content.
 */
private val signedOutScreens = setOf("restoring", "session_retry", "login", "forgot", "verify", "reset", "success")

/**
 * All state lives in remember holders here and is passed by reference to the helper functions,
 * which write it directly so that recomposition picks up each change. Because the holders belong
 * to this composition, they start over whenever setContent builds a new one, as after activity
 * recreation.
 */
@Composable
private fun DalneVikAdminApp(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // startupStage starts at "logo" and shows the icon. Any other value renders the launch splash,
    // whose completion sets startupVideoFinished.
    val showStartup = remember { mutableStateOf(true) }
    val startupStage = remember { mutableStateOf("logo") }
    val startupVideoFinished = remember { mutableStateOf(false) }
    // Starts at "restoring". That value both shows the spinner and triggers the session-restore
    // effect below.
    val currentScreen = remember { mutableStateOf("restoring") }
    // One loading flag is shared by the login and all recovery screens. Each action sets it to
    // true before launching its coroutine.
    val isLoading = remember { mutableStateOf(false) }
    val accessToken = remember { mutableStateOf<String?>(null) }
    val refreshToken = remember { mutableStateOf<String?>(null) }
    val verifiedStaffProfile = remember { mutableStateOf<StaffProfile?>(null) }
    val staffName = remember { mutableStateOf("") }
    val staffRole = remember { mutableStateOf("") }
    val loginError = remember { mutableStateOf<String?>(null) }
    val sessionBlocked = remember { mutableStateOf(false) }
    val sessionRefreshError = remember { mutableStateOf<String?>(null) }
    val askNotificationPermissionAfterUnlock = remember { mutableStateOf(false) }
    val recoveryEmail = remember { mutableStateOf("") }
    val resetToken = remember { mutableStateOf("") }
    val recoveryMessage = remember { mutableStateOf<String?>(null) }
    val bookingNavigationLocked = remember { mutableStateOf(false) }
    val canViewProfitReports = remember { mutableStateOf(false) }
    val pendingStaffAlert = remember { mutableStateOf<JSONObject?>(null) }
    val staffAlertBusy = remember { mutableStateOf(false) }
    val showNotificationCenter = remember { mutableStateOf(false) }
    val staffAlertError = remember { mutableStateOf<String?>(null) }
    val unifiedNotificationData = remember { mutableStateOf<JSONObject?>(null) }
    val unifiedNotificationUnread = remember { mutableIntStateOf(0) }
    val unifiedNotificationLoading = remember { mutableStateOf(false) }
    val unifiedNotificationBusy = remember { mutableStateOf(false) }
    val unifiedNotificationError = remember { mutableStateOf<String?>(null) }
    val selectedCarId = remember { mutableStateOf<Long?>(null) }
    val editingCarId = remember { mutableStateOf<Long?>(null) }
    val isCarFormOpen = remember { mutableStateOf(false) }
    val editingUserId = remember { mutableStateOf<Long?>(null) }
    val editingUserPhotoUrl = remember { mutableStateOf<String?>(null) }
    val dashboardSummary = remember { mutableStateOf<DashboardSummary?>(null) }
    val dashboardError = remember { mutableStateOf<String?>(null) }
    val dashboardLoading = remember { mutableStateOf(false) }
    val secureLogoutBusy = remember { mutableStateOf(false) }

    // Signed in requires both a non-blank token and a verified profile. A token without a profile
    // shows no staff banner or bottom bar and does not start alert polling.
    val isStaffSignedIn = !accessToken.value.isNullOrBlank() && verifiedStaffProfile.value != null
    // Wraps returnToLogin with every holder it must reset, so callers pass only the optional
    // message. It is a suspend lambda and has to be called from a coroutine.
    val endSession: suspend (String?) -> Unit = { message ->
        returnToLogin(
            context, activity, askNotificationPermissionAfterUnlock, recoveryEmail, resetToken, recoveryMessage,
            accessToken, refreshToken, verifiedStaffProfile, staffName, staffRole, loginError, sessionBlocked, sessionRefreshError,
            bookingNavigationLocked, canViewProfitReports, pendingStaffAlert, staffAlertBusy, showNotificationCenter, staffAlertError,
            unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationLoading, unifiedNotificationBusy, unifiedNotificationError,
            selectedCarId, editingCarId, isCarFormOpen, editingUserId, editingUserPhotoUrl, dashboardSummary, dashboardError, dashboardLoading, currentScreen,
            message = message)
    }

    // Logo, then the intro clip; a pending push skips both.
    LaunchedEffect(showStartup.value, startupStage.value) { activity.showVideoAfterLogo(showStartup, startupStage) }
    // Restarts whenever any of the four values changes, including currentScreen. This way
    // dismissStartupAfterVideo sees the latest screen as well as the video state.
    LaunchedEffect(showStartup.value, startupStage.value, startupVideoFinished.value, currentScreen.value) {
        activity.dismissStartupAfterVideo(showStartup, startupStage, startupVideoFinished, currentScreen)
    }
    // Reruns each time a push destination is set or changed, even after startup is already over.
    LaunchedEffect(activity.pendingPushDestination) { activity.clearStartupOnPendingPush(showStartup) }
    // A saved session is restored while the intro plays, and again on TRY AGAIN.
    LaunchedEffect(currentScreen.value == "restoring") {
        if (currentScreen.value == "restoring") {
            restoreSession(context, activity, currentScreen, accessToken, refreshToken, verifiedStaffProfile, staffName, staffRole,
                sessionBlocked, sessionRefreshError, askNotificationPermissionAfterUnlock, loginError)
        }
    }
    // One renewal run per token pair while the app is in the foreground.
    LaunchedEffect(accessToken.value, refreshToken.value, activity.foreground.value) {
        // A new SessionRenewal is built with the current holders on each restart. LaunchedEffect
        // cancels the previous run whenever the token pair or the foreground flag changes.
        SessionRenewal(activity, context, accessToken, refreshToken, sessionBlocked, askNotificationPermissionAfterUnlock,
            recoveryEmail, resetToken, recoveryMessage, verifiedStaffProfile, staffName, staffRole, loginError, sessionRefreshError,
            bookingNavigationLocked, canViewProfitReports, pendingStaffAlert, staffAlertBusy, showNotificationCenter, staffAlertError,
            unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationLoading, unifiedNotificationBusy, unifiedNotificationError,
            selectedCarId, editingCarId, isCarFormOpen, editingUserId, editingUserPhotoUrl, dashboardSummary, dashboardError, dashboardLoading,
            currentScreen).run()
    }
    // Unlock first, the notification prompt after it, and the saved-session check once unlocked.
    LaunchedEffect(isStaffSignedIn, activity.deviceUnlocked, showStartup.value, askNotificationPermissionAfterUnlock.value) {
        // Keyed on the startup flag too, so the unlock request waits until the intro overlay is
        // gone.
        deviceUnlockAndNotificationCheck(isStaffSignedIn, activity, showStartup, askNotificationPermissionAfterUnlock)
    }
    // Kept apart from the unlock effect so that checkSessionValidity restarts only when the
    // signed-in or unlock flag changes. Changes to the startup overlay or the notification-prompt
    // flag do not restart it.
    LaunchedEffect(isStaffSignedIn, activity.deviceUnlocked) {
        checkSessionValidity(isStaffSignedIn, activity, context, askNotificationPermissionAfterUnlock, recoveryEmail, resetToken, recoveryMessage,
            accessToken, refreshToken, verifiedStaffProfile, staffName, staffRole, loginError, sessionBlocked, sessionRefreshError,
            bookingNavigationLocked, canViewProfitReports, pendingStaffAlert, staffAlertBusy, showNotificationCenter, staffAlertError,
            unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationLoading, unifiedNotificationBusy, unifiedNotificationError,
            selectedCarId, editingCarId, isCarFormOpen, editingUserId, editingUserPhotoUrl, dashboardSummary, dashboardError, dashboardLoading,
            currentScreen)
    }
    // The settings entry for profit reports follows the signed-in account.
    LaunchedEffect(accessToken.value, verifiedStaffProfile.value) {
        // Rechecked for each new token or profile, so a different account never inherits the
        // previous account's reports entry.
        profitReportsPermissionCheck(context, accessToken, canViewProfitReports, verifiedStaffProfile)
    }
    // Notifications and assignment alerts while signed in, a tapped push once navigation is allowed,
    // and the device's push token after sign-in and on every token change.
    LaunchedEffect(accessToken.value, verifiedStaffProfile.value) {
        // A new token or profile cancels the previous polling coroutine before a new one starts,
        // so a poll never outlives the session that started it.
        activity.pollUnifiedNotifications(context, accessToken, verifiedStaffProfile, sessionBlocked, unifiedNotificationLoading,
            unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationError)
    }
    LaunchedEffect(accessToken.value, isStaffSignedIn) {
        // pollStaffAlerts also returns by itself once the token differs from the one it started
        // with. Here the token key cancels it and starts it again with the new token.
        if (isStaffSignedIn) pollStaffAlerts(context, accessToken, sessionBlocked, pendingStaffAlert, staffAlertError)
    }
    // Keyed on every condition that can hold back navigation, so navigateToPendingPush runs again
    // when any of them changes. For example, closing the car form or ending a load retries a
    // waiting push.
    LaunchedEffect(activity.pendingPushDestination, accessToken.value, verifiedStaffProfile.value, isLoading.value,
        sessionBlocked.value, bookingNavigationLocked.value, isCarFormOpen.value) {
        navigateToPendingPush(activity, accessToken, verifiedStaffProfile, isLoading, sessionBlocked, bookingNavigationLocked,
            isCarFormOpen, selectedCarId, editingCarId, currentScreen)
    }
    // collectAsState turns the revision flow into a composable value. Each new revision, like each
    // sign-in change, re-runs token registration.
    val fcmRevision by DalneVikFcmRefreshEvents.revision.collectAsState()
    LaunchedEffect(isStaffSignedIn, fcmRevision) {
        registerFcmToken(secureLogoutBusy, accessToken, verifiedStaffProfile, scope, context)
    }

    Column(Modifier.fillMaxSize()) {
        if (isStaffSignedIn && currentScreen.value !in signedOutScreens) {
            // A failed renewal's message stays until a later renewal succeeds or the session ends.
            sessionRefreshError.value?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), color = Color(0xFFED2426))
            }
            // Only one alert card shows at a time. While it is set, pollStaffAlerts skips
            // fetching, so the next unread assignment can appear only after this one is dismissed.
            pendingStaffAlert.value?.let { alert ->
                StaffAlertCard(alert, staffAlertBusy.value, staffAlertError.value) {
                    // Dismissal needs the current token. Without one, the tap does nothing and the
                    // card stays.
                    accessToken.value?.let { token ->
                        scope.launch { dismissStaffAlert(context, token, accessToken, pendingStaffAlert, staffAlertBusy, staffAlertError) }
                    }
                }
            }
        }
        // weight(1f) gives the screen body all the height left after the optional banner rows and
        // the bottom bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Each currentScreen value maps to one screen. A value with no branch renders an empty
            // box, while the banner and bottom bar may still show around it.
            when (currentScreen.value) {
                "restoring" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                "session_retry" -> MessageWithActions(loginError.value) {
                    // Clearing the error and going back to "restoring" flips the restore effect's
                    // key to true. That is how TRY AGAIN runs the restore again.
                    Button(onClick = { loginError.value = null; currentScreen.value = "restoring" },
                        content = ComposableSingletonsMainActivity.tryAgain)
                    // clearSecureSession and the switch to login run in order in one coroutine, so
                    // the login screen appears only after the call returns.
                    OutlinedButton(onClick = {
                        scope.launch { clearSecureSession(context); loginError.value = null; currentScreen.value = "login" }
                    }, content = ComposableSingletonsMainActivity.signInWithAnotherAccount)
                }
                "login" -> DalneVikLoginScreen(
                    onForgotPasswordClick = { clearRecovery(recoveryEmail, resetToken, recoveryMessage); currentScreen.value = "forgot" },
                    onSignInClick = { username, password ->
                        isLoading.value = true
                        scope.launch {
                            // isLoading is set before the launch, so the sign-in button reflects
                            // loading at once. staffLoginFlow receives the same holder, as the
                            // recovery flows do.
                            staffLoginFlow(context, username, password, activity, accessToken, refreshToken, sessionBlocked,
                                sessionRefreshError, verifiedStaffProfile, staffName, staffRole, loginError,
                                askNotificationPermissionAfterUnlock, currentScreen, selectedCarId, editingCarId, isCarFormOpen, isLoading)
                        }
                    },
                    isLoading = isLoading.value,
                    errorMessage = loginError.value,
                )
                "forgot" -> ForgotPasswordScreen(
                    onBackToLogin = { backToLogin(recoveryEmail, resetToken, recoveryMessage, currentScreen) },
                    onSendOtp = { email ->
                        isLoading.value = true
                        scope.launch { sendRecoveryOtpFlow(context, email, recoveryEmail, resetToken, recoveryMessage, currentScreen, isLoading) }
                    },
                    isLoading = isLoading.value,
                    message = recoveryMessage.value,
                )
                "verify" -> VerifyOtpScreen(
                    email = recoveryEmail.value,
                    onBack = { backToLogin(recoveryEmail, resetToken, recoveryMessage, currentScreen) },
                    onVerifyOtp = { otp ->
                        isLoading.value = true
                        scope.launch { submitOtp(context, otp, recoveryEmail, resetToken, recoveryMessage, currentScreen, isLoading) }
                    },
                    onResendOtp = {
                        isLoading.value = true
                        scope.launch { resendOtp(context, recoveryEmail, recoveryMessage, isLoading) }
                    },
                    isLoading = isLoading.value,
                    message = recoveryMessage.value,
                )
                "reset" -> ResetPasswordScreen(
                    onBack = { backToLogin(recoveryEmail, resetToken, recoveryMessage, currentScreen) },
                    onResetPassword = { newPassword, confirmPassword ->
                        isLoading.value = true
                        scope.launch {
                            submitNewPassword(context, newPassword, confirmPassword, resetToken, recoveryEmail, recoveryMessage, currentScreen, isLoading)
                        }
                    },
                    isLoading = isLoading.value,
                    message = recoveryMessage.value,
                )
                "success" -> PasswordResetSuccessScreen(
                    onBackToLogin = { backToLogin(recoveryEmail, resetToken, recoveryMessage, currentScreen) },
                )
                "dashboard" -> DalneVikDashboardScreen(
                    summary = dashboardSummary.value,
                    isLoading = dashboardLoading.value,
                    error = dashboardError.value,
                    staffName = staffName.value,
                    unreadNotifications = unifiedNotificationUnread.intValue,
                    logoutBusy = secureLogoutBusy.value,
                    onRefresh = {
                        accessToken.value?.let { token ->
                            scope.launch { loadDashboardSummary(token, context, dashboardLoading, dashboardError, accessToken, dashboardSummary) }
                        }
                    },
                    onOpenNotifications = { showNotificationCenter.value = true },
                    onLogout = {
                        secureLogoutBusy.value = true
                        scope.launch {
                            // Both tokens are read when the call is made, and endSession runs only
                            // after secureLogout returns. Local session state is therefore cleared
                            // last. The busy flag was already set before the launch.
                            secureLogout(accessToken.value, refreshToken.value, context, scope, secureLogoutBusy)
                            endSession(null)
                        }
                    },
                )
                "inventory" -> {
                    // Inside inventory, an open form wins first, then a selected car's detail,
                    // otherwise the list. Example: EDIT from the detail keeps selectedCarId, so
                    // closing the form lands back on that car's detail rather than the list.
                    val carId = selectedCarId.value
                    when {
                        // + ADD (editingCarId null) and EDIT open the car form; closing returns to the list or detail.
                        isCarFormOpen.value -> DalneVikCarFormScreen(
                            accessToken = accessToken.value.orEmpty(),
                            carId = editingCarId.value,
                            onClose = { isCarFormOpen.value = false; editingCarId.value = null },
                        )
                        // Back clears only the selection. The form flags are untouched, and they
                        // are already false here because the form branch takes priority.
                        carId != null -> CarDetailContent(accessToken.value.orEmpty(), carId, onBackClick = { selectedCarId.value = null },
                            onEditClick = { editingCarId.value = it; isCarFormOpen.value = true })
                        else -> CarsInventoryScreen(accessToken.value, onBack = { currentScreen.value = "dashboard" },
                            onCarClick = { selectedCarId.value = it },
                            onEditCarClick = { editingCarId.value = it; isCarFormOpen.value = true },
                            onAddCarClick = { editingCarId.value = null; isCarFormOpen.value = true })
                    }
                }
                "settings" -> MessageWithActions(null) {
                    // Settings is a plain button list that only changes currentScreen. Profile,
                    // users and reports each return here through their back actions.
                    Button(onClick = { currentScreen.value = "my_profile" }, Modifier.fillMaxWidth(),
                        content = ComposableSingletonsMainActivity.myProfile)
                    Button(onClick = { currentScreen.value = "users" }, Modifier.fillMaxWidth(),
                        content = ComposableSingletonsMainActivity.usersManagement)
                    // The profit reports button appears only while the permission check has set
                    // canViewProfitReports. The page itself also receives the flag.
                    if (canViewProfitReports.value) {
                        Button(onClick = { currentScreen.value = "profit_reports" }, Modifier.fillMaxWidth(),
                            content = ComposableSingletonsMainActivity.profitReports)
                    }
                }
                "test_drives" -> TestDrivesScreen(
                    accessToken = accessToken.value.orEmpty(),
                    onBack = { currentScreen.value = "dashboard" },
                )
                "sell_car" -> SellCarScreen(
                    accessToken = accessToken.value.orEmpty(),
                    onBack = { currentScreen.value = "dashboard" },
                )
                "bookings" -> BookingsScreen(
                    accessToken = accessToken.value.orEmpty(),
                    onBack = { currentScreen.value = "dashboard" },
                    onNavigationLocked = { bookingNavigationLocked.value = it },
                )
                "my_profile" -> MyProfilePage(
                    accessToken.value.orEmpty(),
                    onBack = { currentScreen.value = "settings" },
                    onProfileUpdated = { staffName.value = it.name; staffRole.value = it.role },
                    onSignInAgain = { scope.launch { endSession("Your password has been changed. Please sign in again.") } },
                )
                "users" -> DalneVikUsersScreen(
                    accessToken.value.orEmpty(),
                    onBack = { currentScreen.value = "settings" },
                    onAddUser = { currentScreen.value = "users_add" },
                    onEditUser = { editingUserId.value = it.id; editingUserPhotoUrl.value = it.profileImageUrl; currentScreen.value = "users_edit" },
                )
                "users_add" -> UserAddPage(accessToken.value.orEmpty()) { currentScreen.value = "users" }
                "users_edit" -> UserEditPage(accessToken.value.orEmpty(), editingUserId.value ?: 0L, editingUserPhotoUrl) {
                    // Clearing the edit target and its photo before returning means a later edit
                    // starts from whichever user is tapped next.
                    editingUserId.value = null; editingUserPhotoUrl.value = null; currentScreen.value = "users"
                }
                "profit_reports" -> ProfitReportsPage(accessToken.value.orEmpty(), canViewProfitReports.value) { currentScreen.value = "settings" }
                "brands_models" -> DalneVikBrandsModelsScreen(
                    accessToken = accessToken.value.orEmpty(),
                    onBack = { currentScreen.value = "inventory" },
                )
            }
        }
        // The bottom bar stays visible but is disabled while the session is blocked or the
        // bookings screen has locked navigation.
        if (isStaffSignedIn && currentScreen.value !in signedOutScreens) {
            DalneVikBottomNavigation(
                currentScreen = currentScreen.value,
                enabled = !sessionBlocked.value && !bookingNavigationLocked.value,
                canViewProfitReports = canViewProfitReports.value,
                onNavigate = { currentScreen.value = it },
            )
        }
    }

    // Shown only while signed in, so ending the session hides the dialog even if
    // showNotificationCenter was left true.
    if (isStaffSignedIn && showNotificationCenter.value) {
        DalneVikNotificationsDialog(
            payload = unifiedNotificationData.value,
            isLoading = unifiedNotificationLoading.value,
            isUpdating = unifiedNotificationBusy.value,
            error = unifiedNotificationError.value,
            onDismiss = { showNotificationCenter.value = false },
            onRefresh = {
                accessToken.value?.let { token ->
                    scope.launch {
                        // Refresh reuses the token captured at tap time. Without a token, the tap
                        // is ignored.
                        activity.loadNotificationsForToken(token, context, unifiedNotificationLoading, accessToken,
                            unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationError)
                    }
                }
            },
            onOpen = { item ->
                val kind = item.optString("kind")
                accessToken.value?.let { token ->
                    unifiedNotificationBusy.value = true
                    scope.launch {
                        // The item's kind selects both the acknowledgement and, through
                        // notificationDestination, the screen to open. A missing id reads as 0
                        // because optLong falls back to zero. Busy is set before the launch so the
                        // dialog shows the update at once.
                        acknowledgeUnifiedNotification(context, token, kind, item.optLong("id"), notificationDestination(kind),
                            accessToken, pendingStaffAlert, showNotificationCenter, currentScreen, unifiedNotificationLoading,
                            unifiedNotificationData, unifiedNotificationUnread, unifiedNotificationError, unifiedNotificationBusy)
                    }
                }
            },
        )
    }
    // The lock overlay waits until the startup overlay is gone, so the unlock prompt is never
    // hidden beneath the intro.
    if (isStaffSignedIn && !activity.deviceUnlocked && !showStartup.value) {
        DalneVikDeviceLockOverlay(
            message = activity.unlockMessage.value,
            onUnlock = { activity.requestDeviceUnlock() },
            onOpenDeviceSecurity = { activity.openDeviceSecuritySettings() },
        )
    }
    // Drawn last, so the startup overlay covers everything else. The update prompt shows only
    // after startup and receives resumeCount, so it sees each return to the app.
    if (showStartup.value) {
        if (startupStage.value == "logo") DalneVikIntroLogo()
        else DalneVikLaunchSplash(onFinished = { startupVideoFinished.value = true })
    } else {
        DalneVikAppUpdatePrompt(activity.resumeCount.intValue)
    }
}

/**
 * Clears the recovery email, token and message before returning. Any later forgot-password flow
 * therefore starts empty.
 */
private fun backToLogin(
    recoveryEmail: MutableState<String>,
    resetToken: MutableState<String>,
    recoveryMessage: MutableState<String?>,
    currentScreen: MutableState<String>,
) {
    clearRecovery(recoveryEmail, resetToken, recoveryMessage)
    currentScreen.value = "login"
}

/**
 * Centred column used by the retry and settings screens. A null or blank message shows only the
 * actions, spaced 12dp apart.
 */
@Composable
private fun MessageWithActions(message: String?, actions: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!message.isNullOrBlank()) Text(message, color = Color(0xFF101115))
        actions()
    }
}
