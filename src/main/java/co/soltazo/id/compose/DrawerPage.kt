/*
 * Drawer pages, each holding a title string resource id; PROFILE holds 0 instead.
 */
package co.soltazo.id.compose

enum class DrawerPage(val title: Int) { PROFILE(0), FRIENDS(R.string.lid_friends),
    REWARDS(R.string.lid_rewards), CLOUD(R.string.lid_cloud), ACCOUNT(R.string.lid_account),
    GAMES(R.string.lid_games) }
