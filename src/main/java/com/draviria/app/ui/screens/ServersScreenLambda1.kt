/*
 * Bundles the fifteen values a connection test needs so they can be run later as a no-argument
 * function. Invoking it forwards them to testServerAction in constructor order and returns
 * whatever that returns. The p-numbered comments mark each field's position.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import kotlinx.coroutines.CoroutineScope

internal class ServersScreenLambda1(
    private val scope: CoroutineScope, // p0
    private val testing: MutableState<Boolean>, // p1
    private val testServer: ServerEntry, // p2
    private val testOk: MutableState<Boolean>, // p3
    private val testMessage: MutableState<String>, // p4
    private val pinText: MutableState<String>, // p5
    private val pinInput: MutableState<String>, // p6
    private val pinMessage: MutableState<String>, // p7
    private val pinOk: MutableState<Boolean>, // p8
    private val editing: MutableState<ServerEntry?>, // p9
    private val adding: MutableState<Boolean>, // p10
    private val reloading: MutableState<Boolean>, // p11
    private val nameInput: MutableState<String>, // p12
    private val urlInput: MutableState<String>, // p13
    private val repository: Repository, // p14
) : Function0<Any?> {
    /**
     * The states are passed as MutableState holders, so any writes testServerAction makes are seen
     * by whoever owns those states.
     */
    override fun invoke(): Any? = testServerAction(
        scope, testing, testServer, testOk, testMessage, pinText, pinInput, pinMessage, pinOk, editing, adding, reloading,
        nameInput, urlInput, repository
    )
}
