/*
 * Holds the icon set's static drawing data as two read-only lookup tables keyed by
 * SoltazoIconName. iconGeometry gives each listed icon an ordered list of IconPath strokes written
 * in SVG path-data syntax. iconMotion gives a smaller set of icons one IconMotion keyframe
 * animation each. The two tables are linked by the part tag. A motion names a part that matches
 * the tag on some of that icon's paths, as Success names "check" and Sparkles names "rays". Both
 * maps are built once at top level. Map.get on a name absent from either one yields null rather
 * than throwing.
 */
package com.soltazo.design

/**
 * Every coordinate lies between 0 and 24, with the Bell clapper curve reaching y=23, which matches
 * IconMotion's default pivot of (12, 12). Rounded corners are Q curves whose control point sits on
 * the sharp corner: ArrowRight's head runs L19 11, then Q20 12 19 13 around the tip at (20, 12).
 * Circle, Alert, Success and Info share one closed outline through (21,12), (12,21), (3,12) and
 * (12,3). Segments 0.2 units long, like Alert's M12 16V16.2, mark dots. Ruler puts four ticks in
 * one string using repeated M moves. Every path except Success's check and Sparkles' three rays is
 * tagged "body".
 */
val iconGeometry: Map<SoltazoIconName, List<IconPath>> = mapOf(
    SoltazoIconName.ArrowRight to listOf(
        IconPath("M4 12H19", "body"),
        IconPath("M13 6Q14 6 15 7L19 11Q20 12 19 13L15 17Q14 18 13 18", "body")
    ),
    SoltazoIconName.ArrowUpRight to listOf(
        IconPath("M5 19L18 6", "body"),
        IconPath("M10 5H17Q19 5 19 7V14", "body")
    ),
    SoltazoIconName.Bell to listOf(
        IconPath("M6 10C6 6 8 4 12 4C16 4 18 6 18 10V13Q18 15 20 17Q20 18 18 18H6Q4 18 4 17Q6 15 6 13Z", "body"),
        IconPath("M9 21Q12 23 15 21", "body"),
        IconPath("M12 2V4", "body")
    ),
    SoltazoIconName.Check to listOf(IconPath("M5 12L9 16Q10 17 11 16L19 7", "body")),
    SoltazoIconName.ChevronDown to listOf(IconPath("M6 9L11 14Q12 15 13 14L18 9", "body")),
    SoltazoIconName.ChevronRight to listOf(IconPath("M9 6L14 11Q15 12 14 13L9 18", "body")),
    SoltazoIconName.Circle to listOf(
        IconPath("M21 12C21 17 17 21 12 21C7 21 3 17 3 12C3 7 7 3 12 3C17 3 21 7 21 12Z", "body")
    ),
    SoltazoIconName.Alert to listOf(
        IconPath("M21 12C21 17 17 21 12 21C7 21 3 17 3 12C3 7 7 3 12 3C17 3 21 7 21 12Z", "body"),
        IconPath("M12 7V12", "body"),
        IconPath("M12 16V16.2", "body")
    ),
    SoltazoIconName.Success to listOf(
        IconPath("M21 12C21 17 17 21 12 21C7 21 3 17 3 12C3 7 7 3 12 3C17 3 21 7 21 12Z", "body"),
        IconPath("M7 12L10 15Q10.5 15.5 11 15L17 9", "check")
    ),
    SoltazoIconName.Folder to listOf(
        IconPath("M3 8V17Q3 21 7 21H17Q21 21 21 17V10Q21 7 18 7H12L10 4H6Q3 4 3 8Z", "body"),
        IconPath("M4 11H20", "body")
    ),
    SoltazoIconName.Gift to listOf(
        IconPath("M4 11H20V18Q20 21 17 21H7Q4 21 4 18Z", "body"),
        IconPath("M3 8Q3 7 4 7H20Q21 7 21 8V10Q21 11 20 11H4Q3 11 3 10Z", "body"),
        IconPath("M12 7V21", "body"),
        IconPath("M12 7C6 8 5 5 7 3C9 1 12 4 12 7C18 8 19 5 17 3C15 1 12 4 12 7Z", "body")
    ),
    SoltazoIconName.Heart to listOf(
        IconPath("M12 20C10 20 3 14 3 9C3 3 9 2 12 7C15 2 21 3 21 9C21 14 14 20 12 20Z", "body")
    ),
    SoltazoIconName.Home to listOf(
        IconPath("M4 10L9 5Q12 2 15 5L20 10Q22 12 20 13V18Q20 21 17 21H15V16Q15 13 12 13Q9 13 9 16V21H7Q4 21 4 18V13Q2 12 4 10Z", "body")
    ),
    SoltazoIconName.Image to listOf(
        IconPath("M7 3H17Q21 3 21 7V17Q21 21 17 21H7Q3 21 3 17V7Q3 3 7 3Z", "body"),
        IconPath("M4 17L8 13Q9 12 10 13L13 16L16 12Q17 11 18 12L21 15", "body"),
        IconPath("M8 7H8.2", "body")
    ),
    SoltazoIconName.Info to listOf(
        IconPath("M21 12C21 17 17 21 12 21C7 21 3 17 3 12C3 7 7 3 12 3C17 3 21 7 21 12Z", "body"),
        IconPath("M11 11H12V17H14", "body"),
        IconPath("M12 7V7.2", "body")
    ),
    SoltazoIconName.Layers to listOf(
        IconPath("M4 7L10 4Q12 3 14 4L20 7Q22 8 20 9L14 12Q12 13 10 12L4 9Q2 8 4 7Z", "body"),
        IconPath("M3 13L10 16Q12 17 14 16L21 13", "body"),
        IconPath("M3 18L10 21Q12 22 14 21L21 18", "body")
    ),
    SoltazoIconName.Pin to listOf(
        IconPath("M19 10C19 15 14 21 12 21C10 21 5 15 5 10C5 6 8 3 12 3C16 3 19 6 19 10Z", "body"),
        IconPath("M15 10C15 14 9 14 9 10C9 6 15 6 15 10Z", "body")
    ),
    SoltazoIconName.Message to listOf(
        IconPath("M12 3C18 3 21 6 21 11C21 16 18 19 12 19H9L4 21L5 16Q3 14 3 11C3 6 6 3 12 3Z", "body"),
        IconPath("M8 10H16", "body"),
        IconPath("M8 14H12", "body")
    ),
    SoltazoIconName.Plus to listOf(IconPath("M5 12H19", "body"), IconPath("M12 5V19", "body")),
    SoltazoIconName.Search to listOf(IconPath("M17 10C17 14 14 17 10 17C6 17 3 14 3 10C3 6 6 3 10 3C14 3 17 6 17 10Z", "body"), IconPath("M15 15L20 20", "body")),
    SoltazoIconName.Settings to listOf(
        IconPath("M10 3Q12 2 14 3L15 6L18 6Q20 7 21 10L19 12L21 14Q20 17 18 18H15L14 21Q12 22 10 21L9 18H6Q4 17 3 14L5 12L3 10Q4 7 6 6H9Z", "body"),
        IconPath("M15 12C15 16 9 16 9 12C9 8 15 8 15 12Z", "body")
    ),
    SoltazoIconName.Sparkles to listOf(
        IconPath("M10 4Q11 3 12 4L14 9L19 11Q20 12 19 13L14 15L12 20Q11 21 10 20L8 15L3 13Q2 12 3 11L8 9Z", "body"),
        IconPath("M19 3V6", "rays"), IconPath("M18 4H21", "rays"), IconPath("M20 19L21 21", "rays")
    ),
    SoltazoIconName.Star to listOf(IconPath("M12 3Q13 3 14 7L15 8L20 9Q22 9 20 12L17 15L18 19Q18 22 15 20L12 18L9 20Q6 22 6 19L7 15L4 12Q2 9 4 9L9 8L10 7Q11 3 12 3Z", "body")),
    SoltazoIconName.Trending to listOf(IconPath("M3 18L8 13Q9 12 10 13L12 15Q13 16 14 15L21 6", "body"), IconPath("M15 6H20Q21 6 21 7V12", "body")),
    SoltazoIconName.User to listOf(IconPath("M16 7C16 13 8 13 8 7C8 1 16 1 16 7Z", "body"), IconPath("M4 21V19C4 11 20 11 20 19V21", "body")),
    SoltazoIconName.Close to listOf(IconPath("M6 6L18 18", "body"), IconPath("M18 6L6 18", "body")),
    SoltazoIconName.Zap to listOf(IconPath("M13 3L5 12Q4 14 6 14H10L9 21L19 11Q20 9 18 9H14L15 3Z", "body")),
    SoltazoIconName.Eye to listOf(IconPath("M3 12C7 3 17 3 21 12C17 21 7 21 3 12Z", "body"), IconPath("M15 12C15 16 9 16 9 12C9 8 15 8 15 12Z", "body")),
    SoltazoIconName.Calendar to listOf(
        IconPath("M7 5H17Q21 5 21 9V17Q21 21 17 21H7Q3 21 3 17V9Q3 5 7 5Z", "body"),
        IconPath("M8 3V7", "body"),
        IconPath("M16 3V7", "body"),
        IconPath("M3 10H21", "body"),
        IconPath("M8 15H8.2", "body"),
        IconPath("M12 15H12.2", "body"),
        IconPath("M16 15H16.2", "body")
    ),
    SoltazoIconName.Box to listOf(
        IconPath("M4 7L10 4Q12 3 14 4L20 7V16Q20 18 18 19L14 21Q12 22 10 21L6 19Q4 18 4 16Z", "body"),
        IconPath("M4 8L12 12L20 8", "body"),
        IconPath("M12 12V21", "body"),
        IconPath("M8 5L16 9", "body")
    ),
    SoltazoIconName.File to listOf(
        IconPath("M7 3H13L20 10V18Q20 21 17 21H7Q4 21 4 18V6Q4 3 7 3Z", "body"),
        IconPath("M13 3V8Q13 10 15 10H20", "body"),
        IconPath("M8 14H16", "body"),
        IconPath("M8 17H13", "body")
    ),
    SoltazoIconName.Play to listOf(IconPath("M8 4Q6 3 6 6V18Q6 21 8 20L19 14Q22 12 19 10Z", "body")),
    SoltazoIconName.Ruler to listOf(IconPath("M5 4H19Q21 4 21 6V18Q21 20 19 20H5Q3 20 3 18V6Q3 4 5 4Z", "body"), IconPath("M7 4V9M11 4V7M15 4V9M19 4V7", "body")),
    SoltazoIconName.Angle to listOf(IconPath("M5 5V17Q5 19 7 19H19", "body"), IconPath("M5 13Q11 13 11 19", "body")),
    SoltazoIconName.CircleDot to listOf(
        IconPath("M20 12C20 16.5 16.5 20 12 20C7.5 20 4 16.5 4 12C4 7.5 7.5 4 12 4C16.5 4 20 7.5 20 12Z", "body"),
        IconPath("M13.5 12C13.5 13 13 13.5 12 13.5C11 13.5 10.5 13 10.5 12C10.5 11 11 10.5 12 10.5C13 10.5 13.5 11 13.5 12Z", "body")
    )
)

/**
 * Each entry has four keyframe values. For every property except trim, the first and last values
 * are the rest value (0 for rotate and translateX, 1 for scale and alpha), so the last frame
 * equals the first. Success's trim instead climbs 0, .4, .8, 1 on its "check" path. Bell overrides
 * pivotY to 6, so its 0, -10, 7, 0 rotation turns about (12, 6) near the top of the bell body.
 * Sparkles takes only its "rays" alpha down to .35 and back to 1. Icons such as Check or Home have
 * no entry here. Durations use the durationFast or durationNormal values from SoltazoTokens.
 */
val iconMotion: Map<SoltazoIconName, IconMotion> = mapOf(
    SoltazoIconName.Bell to IconMotion(SoltazoTokens.durationNormal, "rotate", listOf(0f, -10f, 7f, 0f), pivotY = 6f),
    SoltazoIconName.Heart to IconMotion(SoltazoTokens.durationNormal, "scale", listOf(1f, 1.08f, 1.02f, 1f)),
    SoltazoIconName.Star to IconMotion(SoltazoTokens.durationNormal, "scale", listOf(1f, 1.08f, 1.02f, 1f)),
    SoltazoIconName.Sparkles to IconMotion(SoltazoTokens.durationNormal, "alpha", listOf(1f, .35f, 1f, 1f), "rays"),
    SoltazoIconName.Plus to IconMotion(SoltazoTokens.durationFast, "rotate", listOf(0f, 15f, 5f, 0f)),
    SoltazoIconName.ArrowRight to IconMotion(SoltazoTokens.durationFast, "translateX", listOf(0f, 1.2f, .4f, 0f)),
    SoltazoIconName.Search to IconMotion(SoltazoTokens.durationFast, "translateX", listOf(0f, -.8f, .2f, 0f)),
    SoltazoIconName.Success to IconMotion(SoltazoTokens.durationNormal, "trim", listOf(0f, .4f, .8f, 1f), "check")
)
