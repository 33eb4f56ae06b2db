/*
 * Captures the sixteen values a save needs and exposes them as a no-argument function. That
 * function forwards them to saveServerAction in constructor order and returns its result.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import kotlinx.coroutines.CoroutineScope

internal class ServersScreenLambda2(
    private val repository: Repository, // p0
    private val onSaved: () -> Unit, // p1
    private val scope: CoroutineScope, // p2
    private val editing: ServerEntry, // p3
    private val pinText: MutableState<String>, // p4
    private val pinMessage: MutableState<String>, // p5
    private val pinOk: MutableState<Boolean>, // p6
    private val testing: MutableState<Boolean>, // p7
    private val testOk: MutableState<Boolean>, // p8
    private val testMessage: MutableState<String>, // p9
    private val pinInput: MutableState<String>, // p10
    private val adding: MutableState<Boolean>, // p11
    private val reloading: MutableState<Boolean>, // p12
    private val nameInput: MutableState<String>, // p13
    private val urlInput: MutableState<String>, // p14
    private val macInput: MutableState<String>, // p15
) : Function0<Any?> {
    /**
     * Only macInput is passed here and not to the test action, while all other inputs are shared
     * with it.
     */
    override fun invoke(): Any? = saveServerAction(
        repository, onSaved, scope, editing, pinText, pinMessage, pinOk, testing, testOk, testMessage, pinInput, adding,
        reloading, nameInput, urlInput, macInput
    )
}
