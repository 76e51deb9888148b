package com.taltenia.GongMing.UI.base

import org.jetbrains.anko.withAlpha

/**
 * @brief: 用于设置MaskView颜色
 */
val MASK_VIEW_COLOR = 0.withAlpha(15)
