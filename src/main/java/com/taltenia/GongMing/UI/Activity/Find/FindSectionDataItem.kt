/*
 * Holds one Find-screen section, which Gson fills from the section-layout JSON.
 */
package com.taltenia.GongMing.UI.Activity.Find

import com.taltenia.GongMing.Beans.YanTag

class FindSectionDataItem {
    var secid: String? = null
    var title: String = ""
    var tagitems: ArrayList<YanTag>? = null
    var linecnt: Int = 0
}
