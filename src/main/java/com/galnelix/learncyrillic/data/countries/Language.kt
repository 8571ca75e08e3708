/*
 * Describes one selectable language: its code, flag, name, teaser and purchase flags, and data
 * file name.
 */
package com.galnelix.learncyrillic.data.countries

class Language(val languageCode: String, val flagResource: Int, val languageName: String, val isTeaser : Boolean, var isBought : Boolean, val isFree : Boolean, val filename : String) {

    var playIAPCode: String? = null
    var pricingText: String? = null
}
