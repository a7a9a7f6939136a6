/*
 * Holds three composable lambdas, each showing one string resource in the ink colour. As object
 * fields, each is created once and shared by the social screen.
 */
package com.soltazo.loomwing.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.soltazo.loomwing.R
import com.soltazo.loomwing.ui.theme.Loom

// Shared panel contents used by the social screen.
internal object SocialPanelTexts {
  /**
   * The ColumnScope receiver means this runs only as the content of a column-scoped container.
   */
  val clearFirstText: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(R.string.social_clear_first), color = Loom.ink)
  }

  val noLevelsText: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(R.string.social_no_levels), color = Loom.ink)
  }

  val noInvitesText: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(R.string.social_no_invites), color = Loom.ink)
  }
}
