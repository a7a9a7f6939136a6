/*
 * Maps each icon name to a drawable resource id from the module's generated R class, so callers
 * choose icons by enum constant rather than passing raw Int ids around.
 */
package com.soltazo.design

import androidx.annotation.DrawableRes

enum class SoltazoIconName(@param:DrawableRes val resource: Int) {
    Home(R.drawable.lm_home),
    Search(R.drawable.lm_search),
    Plus(R.drawable.lm_plus),
    Bell(R.drawable.lm_bell),
    Heart(R.drawable.lm_heart),
    User(R.drawable.lm_user),
    Message(R.drawable.lm_message),
    Discord(R.drawable.lm_discord),
    WhatsApp(R.drawable.lm_whatsapp),
    LinkedIn(R.drawable.lm_linkedin),
    Folder(R.drawable.lm_folder),
    Calendar(R.drawable.lm_calendar),
    Settings(R.drawable.lm_settings),
    Trending(R.drawable.lm_trending),
    Star(R.drawable.lm_star),
    Pin(R.drawable.lm_pin),
    Play(R.drawable.lm_play),
    Ruler(R.drawable.lm_ruler),
    Angle(R.drawable.lm_angle),
    CircleDot(R.drawable.lm_circle_dot),
    Box(R.drawable.lm_box),
    Circle(R.drawable.lm_circle),
    Sparkles(R.drawable.lm_sparkles),
    Layers(R.drawable.lm_layers),
    File(R.drawable.lm_file),
    Image(R.drawable.lm_image),
    Zap(R.drawable.lm_zap),
    Gift(R.drawable.lm_gift),
    Check(R.drawable.lm_check),
    Close(R.drawable.lm_close),
    ArrowRight(R.drawable.lm_arrow_right),
    ArrowUpRight(R.drawable.lm_arrow_up_right),
    ChevronRight(R.drawable.lm_chevron_right),
    ChevronDown(R.drawable.lm_chevron_down),
    Alert(R.drawable.lm_alert),
    Success(R.drawable.lm_success),
    Info(R.drawable.lm_info),
    /**
     * A new entry needs a matching drawable file, because R.drawable fields exist only for
     * resources that are present.
     */
    Eye(R.drawable.lm_eye),
}
