/*
 * Scores how much a symbol still needs practice: its base difficulty is shifted by the self-rated
 * confidence and by its exam success rate. getSymbolPriority clamps that score to 1..3, and
 * DataController uses it as the repeat count when building an exam.
 */
package com.galnelix.learncyrillic.data

import com.galnelix.learncyrillic.Constants

object ExamGeneratorHelper {
    fun getSymbolDifficulty(symbol: Symbol): Int {
        var result = symbol.difficulty
        result = when (symbol.confidenceLevel) {
            Constants.CONFIDENCE_LEVEL_YES -> result - 1
            Constants.CONFIDENCE_LEVEL_MAYBE -> result
            Constants.CONFIDENCE_LEVEL_NO -> result + 1
            else -> {
                result
            }
        }

        val examConfidence = symbol.examConfidence

        // Example: difficulty 2 with confidence YES gives 1, and an exam confidence of 0.8
        // subtracts 2, giving -1, which getSymbolPriority raises to 1. An unrecognised confidence
        // level leaves the difficulty unchanged.
        when {
            examConfidence < 0.25 -> result++
            examConfidence < 0.50 -> {}
            examConfidence < 0.75 -> result--
            else -> result -= 2
        }

        return result
    }

    fun getSymbolPriority(symbol: Symbol) : Int {
        var result = getSymbolDifficulty(symbol)

        if (result < 1) { result = 1 }
        if (result > 3) { result = 3 }

        return result
    }
}
