/*
 * Enumerates three size levels, declared in the order Sm, Md, Lg.
 */
package com.soltazo.design

enum class SoltazoSize { Sm, Md, Lg }
