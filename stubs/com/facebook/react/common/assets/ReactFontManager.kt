// Stand-in for React Native's ReactFontManager: it keeps custom fonts by family name.
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface
import java.util.concurrent.ConcurrentHashMap

class ReactFontManager private constructor() {
  private val fonts = ConcurrentHashMap<String, Typeface>()

  fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
    fonts[fontFamily] = context.resources.getFont(fontId)
  }

  /**
   * A family that was never added gives null here, while React Native's manager falls back to an
   * asset font or a system typeface.
   */
  fun getTypeface(fontFamily: String): Typeface? = fonts[fontFamily]

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
