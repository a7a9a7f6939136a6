/*
 * Enumerates eight text styles, declared from Display down to Label.
 */
package com.soltazo.design

enum class SoltazoTextStyle { Display, H1, H2, H3, Body, Small, Caption, Label }
