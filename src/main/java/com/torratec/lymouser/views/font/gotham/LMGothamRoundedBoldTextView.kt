package com.torratec.lymouser.views.font.gotham

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.torratec.lymouser.views.font.LMGothamFont

/**
 * A text view in Gotham Rounded Bold, loaded from assets and shared through the font cache.
 */
open class LMGothamRoundedBoldTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        LMGothamFont.apply(this, LMGothamFont.BOLD)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LMGothamFont.apply(this, LMGothamFont.BOLD)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LMGothamFont.apply(this, LMGothamFont.BOLD)
    }
}
