/*
 * Fetches the page of a level's runs after the last loaded uid, appends it without repeated uids,
 * updates the more-pages flag and resolves the new players' names.
 */
package com.soltazo.loomwing.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.soltazo.loomwing.data.SharedLevel
import com.soltazo.loomwing.data.SocialLooms
import com.soltazo.loomwing.data.SocialRun

/** Trae la siguiente página de registros y resuelve los jugadores nuevos. */
internal suspend fun loadMoreRuns(
    level: SharedLevel,
    records: MutableState<List<SocialRun>>,
    moreRecords: MutableState<Boolean>,
    names: MutableState<Map<String, String>>,
    uid: String,
    ctx: Context,
) {
    // El cursor es el uid del último registro ya cargado.
    val cursor = records.value.lastOrNull()?.uid
    // With no records loaded the cursor is null.
    val more = SocialLooms.runs(level.code, cursor)
    // distinctBy keeps the first copy, so loaded runs win: [a, b] plus [b, c] gives [a, b, c].
    records.value = (records.value + more).distinctBy { it.uid }
    // Una página completa indica que puede haber más registros.
    moreRecords.value = more.size == SocialLooms.PAGE_SIZE
    // Resolver los nombres de los jugadores recién cargados.
    resolveNames(names, uid, ctx, more.map { it.uid })
}
