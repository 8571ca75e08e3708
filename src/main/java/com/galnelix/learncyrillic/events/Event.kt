/*
 * Groups the event classes sent over the shared bus, where subscribers are matched by parameter
 * type.
 */
package com.galnelix.learncyrillic.events

import com.galnelix.learncyrillic.data.Symbol

object Event {
    class ExamAnswerGivenEvent(
            var symbol: Symbol,
            var answer: String
    )

    class ExamSaveCompletedEvent

    class ExamResultContinueEvent
}
