package com.dalnevik.admin

import org.junit.Test
import org.junit.runner.JUnitCore

/**
 * The README's start command (not a test: its name is outside surefire's patterns): starts the
 * stand-in server, launches MainActivity in Robolectric pointed at it, and prints what the screen
 * shows. With arguments USERNAME PASSWORD it also signs in and prints the signed-in screen.
 */
class StartApp : AppHarness() {
    @Test
    fun start() {
        println("Stand-in server: ${server.url}   sign-ins: admin / Admin@123 (every permission), sales / Sales@123 (limited)")
        launchPastIntro()
        waitFor("SIGN IN")
        println("Screen: ${texts().filter(String::isNotBlank)}")
        val login = System.getProperty("start.login")?.split(" ") ?: return
        signIn(login[0], login[1])
        waitUntil { !shows("Enter your password") || texts().any { it.contains("nvalid") } }
        idle(1_000)
        println("Screen: ${texts().filter(String::isNotBlank)}")
    }
}

fun main(args: Array<String>) {
    if (args.size >= 2) System.setProperty("start.login", "${args[0]} ${args[1]}")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
