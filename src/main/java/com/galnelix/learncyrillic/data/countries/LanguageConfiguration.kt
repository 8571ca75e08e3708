/*
 * Builds a fixed set of four languages once, when the object is first used, and keeps each both in
 * a map by code and in a list in the order added. Purchases are stored as booleans in the app's
 * default shared preferences, apart from each Language's own isBought field.
 */
package com.galnelix.learncyrillic.data.countries

import android.preference.PreferenceManager
import com.galnelix.learncyrillic.LearnApplication
import com.galnelix.learncyrillic.R

object LanguageConfiguration {

    private val CODE_TO_LANGUAGE_MAP = HashMap<String, Language>()

    private val LANGUAGES: ArrayList<Language> = arrayListOf()

    /**
     * Ukrainian, Macedonian and Russian start free and bought; Belarusian starts as a teaser,
     * neither bought nor free.
     */
    init {
        val ukrainian = Language("ukr", R.drawable.flag_ukraine, "Ukrainian", false, true, true, "ukr.json")
        CODE_TO_LANGUAGE_MAP.put("ukr", ukrainian
        )
        LANGUAGES.add(ukrainian)

        val macedonian = Language("mkd", R.drawable.flag_macedonia, "Macedonian", false, true, true, "mkd.json")
        CODE_TO_LANGUAGE_MAP.put("mkd", macedonian)
        LANGUAGES.add(macedonian)

        val russian = Language("rus", R.drawable.flag_russia, "Russian", false, true, true, "rus.json")
        CODE_TO_LANGUAGE_MAP.put("rus", russian)
        LANGUAGES.add(russian)

        val belarusian = Language("bel", R.drawable.flag_belarus, "Belarusian", true, false, false, "bel.json")
        CODE_TO_LANGUAGE_MAP.put("bel", belarusian)
        LANGUAGES.add(belarusian)

    }

    /**
     * Returns the map held here itself, so any change a caller makes is seen by every later
     * caller.
     */
    fun getCODE_TO_LANGUAGE_MAP(): HashMap<String, Language> {
        return CODE_TO_LANGUAGE_MAP
    }

    fun getLANGUAGES() : ArrayList<Language>{
        return LANGUAGES
    }

    /**
     * The key is "STATUS_" plus the code, e.g. "bel" becomes STATUS_bel; apply saves in the
     * background without waiting.
     */
    fun writeLanguageAsPurchased(languagecode : String){
        val prefs = PreferenceManager.getDefaultSharedPreferences(LearnApplication.context)
        val editor = prefs.edit()
        editor.putBoolean("STATUS_"+languagecode, true)
        editor.apply()
    }

    /**
     * Reads false when the key was never written, so unknown codes and unbought ones look the
     * same.
     */
    fun isLanguagePurchased(languagecode: String) : Boolean{
        val prefs = PreferenceManager.getDefaultSharedPreferences(LearnApplication.context)
        val languageStatus = prefs.getBoolean("STATUS_"+languagecode, false)
        return languageStatus
    }
}
