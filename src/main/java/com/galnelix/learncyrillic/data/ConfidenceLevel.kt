/*
 * Holds a percentage, a score and a maximum score, all starting at zero.
 */
package com.galnelix.learncyrillic.data

class ConfidenceLevel {
    private var percentage: Float = 0f
    private var score = 0
    private var maxScore = 0
}
