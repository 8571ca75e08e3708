/*
 * Holds app-wide values: three ordered confidence levels, the colour for a correct exam answer as
 * an ARGB int, and the string keys used for SharedPreferences entries.
 */
package com.galnelix.learncyrillic

object Constants {
    val CONFIDENCE_LEVEL_NO = 1
    val CONFIDENCE_LEVEL_MAYBE = 2
    val CONFIDENCE_LEVEL_YES = 3
    val COLOUR_EXAM_CORRECT: Int = 0xFF4CAF50.toInt()
    val PREFERENCES_KEY_ANSWERS = "PREFERENCES_KEY_ANSWERS"
    val PREFERENCES_KEY_CORRECT_ANSWERS = "PREFERENCES_KEY_CORRECT_ANSWERS"
    /**
     * This is a prefix, not a full key: callers append a language code to it, so each language
     * gets its own stored score.
     */
    val LANGUAGE_KNOW_LEVEL_KEY = "LANGUAGE_KNOW_LEVEL_KEY_"
    val ALREADY_RATED_KEY = "ALREADY_RATED_KEY"
    val DAILY_EXAMS_NOTIFICATIONS_ENABLED_KEY = "DAILY_EXAMS_NOTIFICATIONS_ENABLED_KEY"
    val LAST_DAILY_TEST_TIME_KEY = "LAST_DAILY_TEST_TIME_KEY"

    val PLAY_LICENCE_KEY = "YOUR_PLAY_LICENCE_KEY"
}
