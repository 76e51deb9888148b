/*
 * Holds a text card's layout as five fields and converts them to and from an underscore-joined
 * string. The constructor parses the given string, and a null or too-short string leaves the
 * defaults in place. The companion builds the two preset layouts. The switch methods toggle or
 * cycle one field in place and return the label to show for the new value.
 */
package com.taltenia.GongMing.Beans

class TextCardLayoutType(layoutString: String?) {

    companion object DefaultLayouts {
        fun yyvTextCardLayoutType():TextCardLayoutType{
            val t = TextCardLayoutType(null)
            t.mName = TextCardLayoutTypeName_YYV
            t.mTextOrientation = TextOrientationType_Vertical
            t.mFontType = 0
            t.mTopImageType = TopImageType_ROUND
            t.mTextAlign = TextAlignType_CENTER
            return t
        }

        fun yyhTextCardLayoutType():TextCardLayoutType{
            val t = TextCardLayoutType(null)
            t.mName = TextCardLayoutTypeName_YYH
            t.mTextOrientation = TextOrientationType_Horizontal
            t.mFontType = 0
            t.mTopImageType = TopImageType_ROUND
            t.mTextAlign = TextAlignType_LEFT
            return t
        }
    }

    var mLayoutString:String? = layoutString
    //布局参数：名称、图片格式、竖版横版、字体、对齐方式
    var mName:String = TextCardLayoutTypeName_YYH
    var mTopImageType:Int = TopImageType_ROUND
    //文字方向
    var mTextOrientation : Int = TextOrientationType_Horizontal
    //字体序号
    var mFontType :Int = 0
    var mTextAlign:Int = TextAlignType_LEFT

    init {
        parseLayoutString(mLayoutString)
    }

    public fun parseLayoutString(layoutString: String?){
        if(layoutString == null)return
        // Expects name_topImage_orientation_font_align: for example, "yyv_0_0_2_0" gives name yyv,
        // round image, vertical text, font 2 and centered text; parts past the fifth are ignored.
        var parts = layoutString.split("_")
        if(parts.size < 5){
            return
        }
        mName = parts[0]
        // A non-numeric part throws NumberFormatException after mName has already been changed.
        mTopImageType = Integer.valueOf(parts[1])
        mTextOrientation = Integer.valueOf(parts[2])
        mFontType = Integer.valueOf(parts[3])
        mTextAlign = Integer.valueOf(parts[4])
    }

    override fun toString(): String {
        // Produces the same five-part format that parseLayoutString reads.
        return "${mName}_${mTopImageType}_${mTextOrientation}_${mFontType}_${mTextAlign}"
    }

    fun getWebFontName():String{
        // Looks up mFontType in mFontList, so it depends on the index staying within 0 to 4.
        return mFontList[this.mFontType].toString()
    }

    fun switchTopImageType(): String {
        if(mTopImageType == TopImageType_ROUND){
            mTopImageType = TopImageType_RECT
            return "方图"
        }else{
            mTopImageType = TopImageType_ROUND
            return "圆图"
        }
    }

    fun switchFont():String{
        // Cycles through font indexes 0 to 4, so 4 wraps to 0.
        mFontType+=1
        if(mFontType > 4){
            mFontType = 0
        }
        return mFontShowNameMap[mFontType] ?: "字体一"
    }

    fun switchAlignment():String{
        if(mTextAlign == TextAlignType_CENTER){
            mTextAlign = TextAlignType_LEFT
            return "居左"
        }else{
            mTextAlign = TextAlignType_CENTER
            return "居中"
        }
    }


}
