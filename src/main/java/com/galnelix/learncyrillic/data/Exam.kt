/*
 * A serializable record of one exam run: the weighted symbol queue, a cursor into it and the
 * answer counts. currentSymbol and isAtEnd index the queue with currentIndex, which only
 * advanceCurrentIndex moves, and both need symbols to be set first.
 */
package com.galnelix.learncyrillic.data

import java.io.Serializable
import java.util.LinkedList

class Exam: Serializable {
    var isDailyExam : Boolean = false
    var languageCode : String = "ukr"
    var symbols : LinkedList<Symbol>? = null
    var answers = 0
    var correctAnswers = 0
    var currentIndex = 0
    var isComplete: Boolean = false
        private set
    private val symbolAnswers = LinkedList<String>()

    /**
     * The fraction of correct answers. For example, 3 of 4 gives 0.75, the value
     * DataController.storeExamResult saves.
     */
    val examPercentage : Float
        get() = correctAnswers.toFloat() / answers


    val isAtEnd : Boolean
        get() = currentIndex >= symbols!!.size

    val currentSymbol : Symbol
        get() = symbols!!.get(currentIndex)

    fun addAnswer(correct: Boolean, answer: String) {
        if (correct) {
            correctAnswers++
        }
        answers++
        symbolAnswers.add(answer)
    }

    fun setComplete() {
        isComplete = true
    }

    fun advanceCurrentIndex() {
        currentIndex++
    }

}
