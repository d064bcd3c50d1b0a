package com.dalnevik.admin

import android.app.Activity
import android.app.KeyguardManager
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIn
import java.time.Duration

/**
 * Runs the app in Robolectric against a fresh stand-in server: finds what Compose shows through its
 * semantics, acts on it as a user would, and lets the main looper run while the app works.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var server: StandIn
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val roots = mutableListOf<ViewRootForTest>()

    @OptIn(InternalComposeUiApi::class)
    @Before
    fun startServer() {
        server = StandIn.start()
        server.db.appVersion.put("available", false)
        System.setProperty("dalnevik.server", server.url)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Popups poll their position with an endless frame loop; like ui-test, run no infinite animations.
        val policy = object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = kotlinx.coroutines.awaitCancellation()
        }
        // Compose keeps its main dispatcher's Choreographer across tests, and Robolectric gives each test a new one:
        // drive each test's recomposers from this test's Choreographer.
        val frames = Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance())
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(policy + frames) }
    }

    @OptIn(InternalComposeUiApi::class)
    @After
    fun stopServer() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Robolectric drops what is left on the main looper between tests, which would leave Compose's
        // main dispatcher waiting for it forever: let it finish first.
        idle(500)
        ViewRootForTest.onViewCreatedCallback = null
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer() }
        System.clearProperty("dalnevik.server")
        server.stop()
    }

    fun launch(intent: android.content.Intent? = null): MainActivity {
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.setup()
        idle()
        return activity
    }

    /** Launches and lets the intro logo pass, then ends the clip as the phone's player would. */
    fun launchPastIntro(intent: android.content.Intent? = null): MainActivity {
        launch(intent)
        waitUntil(20_000) {
            val video = findView(activity.window.decorView) { it is VideoView } as VideoView?
            video?.let { shadowOf(it).onCompletionListener }?.onCompletion(null)
            !introShowing()
        }
        return activity
    }

    private fun introShowing() = findView(activity.window.decorView) {
        it is VideoView || it.contentDescription == "Example Motors Admin logo"
    } != null

    fun findView(view: View, test: (View) -> Boolean): View? {
        if (view.isShown && test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Lets the main looper run for ms of simulated time in small steps, with real time for the IO threads. */
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
            left -= 20
        }
    }

    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows: ${texts()}" }
            idle(40)
        }
    }

    fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.unmergedRootSemanticsNode.withDescendants() }

    private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun waitFor(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) { shows(text) }

    private fun node(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.labels().any { it == text } } ?: error("No \"$text\" on screen: ${texts()}")

    /** Clicks the node showing text, or the nearest clickable node holding it. */
    fun click(text: String) {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types value into the text field labelled label. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = node(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        checkNotNull(n) { "\"$label\" is not a text field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Gives the phone a screen lock and confirms it on the phone's credential screen, as a user would. */
    fun unlock() {
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        waitFor("UNLOCK SHREE CARS")
        click("UNLOCK SHREE CARS")
        val confirm = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        waitUntil { !shows("UNLOCK SHREE CARS") }
    }

    fun signIn(username: String = "admin", password: String = "Admin@123") {
        waitFor("SIGN IN")
        type("Enter your email or username", username)
        type("Enter your password", password)
        click("SIGN IN")
    }
}
