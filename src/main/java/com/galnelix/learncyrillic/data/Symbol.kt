/*
 * Holds one letter with its upper and lower case forms, transliteration, name, pronunciation and
 * example words, plus a short rolling record of exam answers from which the try count, correct
 * count and confidence ratio are computed on each read.
 */
package com.galnelix.learncyrillic.data

import com.galnelix.learncyrillic.Constants
import java.io.Serializable
import java.util.LinkedList

class Symbol : Serializable {

    var id: Long = 0
    var cyrillic_caps: String? = null
    var cyrillic_normal: String? = null
    var transliteration: String? = null
    var name: String? = null
    var pronunciation: String? = null
    var pronunciation_in_english_word: String? = null
    var examples: LinkedList<Example> = LinkedList()
    var isUsedInExam = true

    /**
     * Newest answer first; addNewExamTry keeps it at most EXAM_HISTORY_STORED long.
     */
    val lastExamResults = LinkedList<Boolean>()

    var confidenceLevel = Constants.CONFIDENCE_LEVEL_MAYBE

    var difficulty: Int = 0

    val examTries: Int
        get() = lastExamResults.size

    /**
     * Correct answers divided by tries, e.g. results true, false, true give 2 / 3 = 0.67; with no
     * tries it returns 0 rather than dividing by zero.
     */
    val examConfidence: Float
        get() = if (examTries == 0) 0f else examTriesCorrect.toFloat() / examTries.toFloat()

    val examTriesCorrect: Int
        get() {
            var count = 0
            for (correct in lastExamResults) {
                if (correct)
                    count++
            }
            return count
        }

    /**
     * With the limit of 3, a fourth answer pushes the oldest one off the end.
     */
    fun addNewExamTry(correct: Boolean) {
        lastExamResults.addFirst(correct)
        if (lastExamResults.size > EXAM_HISTORY_STORED) {
            lastExamResults.removeLast()
        }
    }

    fun resetExamScore() {
        lastExamResults.clear()
    }

    class Example : Serializable {
        var cyrillic: String? = null
        var english_translation: String? = null
    }

    /**
     * Two symbols are equal only by their lower case form, so two symbols with a null form also
     * count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Symbol) {
            return false
        }
        return other.cyrillic_normal == this.cyrillic_normal
    }

    companion object {

        var EXAM_HISTORY_STORED = 3
            private set
    }
}
