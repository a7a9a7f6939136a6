package com.soltazo.loomwing.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** 解析给定条目的展示名。 */
internal suspend fun resolveName(
    item: String,
    uid: String?,
    ctx: Context,
    names: MutableState<Map<String, String>>
) = nameOf(uid, ctx, names, item)
