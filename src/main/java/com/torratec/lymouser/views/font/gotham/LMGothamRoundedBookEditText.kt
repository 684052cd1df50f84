package com.torratec.lymouser.views.font.gotham

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.torratec.lymouser.views.font.LMGothamFont

/**
 * An edit text in Gotham Rounded Book, loaded from assets and shared through the font cache.
 */
open class LMGothamRoundedBookEditText : AppCompatEditText {

    constructor(context: Context) : super(context) {
        LMGothamFont.apply(this, LMGothamFont.BOOK)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LMGothamFont.apply(this, LMGothamFont.BOOK)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LMGothamFont.apply(this, LMGothamFont.BOOK)
    }
}
