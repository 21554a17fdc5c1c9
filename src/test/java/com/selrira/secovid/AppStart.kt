package com.selrira.secovid

import org.junit.Test

/**
 * The app's start on this machine (README): launches the app as Android does and prints the
 * screen it reaches. The plain test run leaves it out.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val screen = launch()
        println("== ${screen.javaClass.simpleName} ==")
        screen.texts().forEach { println("  $it") }
    }
}
