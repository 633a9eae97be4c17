package com.dradavia.coodiag.ui.theme

// The colours under the names the report screen imports.
val vespaBlue get() = VespaBlue
val textBlack get() = TextBlack
val textGrey get() = TextGrey
val successGreen get() = SuccessGreen
val errorRed get() = ErrorRed
