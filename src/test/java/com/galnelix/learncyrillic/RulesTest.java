/*
 * Checks ExamGeneratorHelper, Symbol and Exam directly, without an activity. symbol() builds a
 * letter from a base difficulty and a card rating, and feeds answers oldest first through
 * addNewExamTry. From that the tests read the derived difficulty, the priority, the answer history
 * and the end of an Exam.
 */
package com.galnelix.learncyrillic;

import static org.junit.Assert.*;

import com.galnelix.learncyrillic.data.Exam;
import com.galnelix.learncyrillic.data.ExamGeneratorHelper;
import com.galnelix.learncyrillic.data.Symbol;
import java.util.Arrays;
import java.util.LinkedList;
import org.junit.Test;

/** The rules that tests of the alphabet rest on: difficulty, priority, history and results. */
public class RulesTest {
    private static final ExamGeneratorHelper HELPER = ExamGeneratorHelper.INSTANCE;

    private static Symbol symbol(String letter, int difficulty, int confidence, boolean... answers) {
        Symbol symbol = new Symbol();
        symbol.setCyrillic_normal(letter);
        symbol.setDifficulty(difficulty);
        symbol.setConfidenceLevel(confidence);
        for (boolean answer : answers) symbol.addNewExamTry(answer);
        return symbol;
    }

    @Test
    public void difficultyMovesWithTheCardRatingAndTheLastAnswers() {
        int yes = Constants.INSTANCE.getCONFIDENCE_LEVEL_YES();
        int maybe = Constants.INSTANCE.getCONFIDENCE_LEVEL_MAYBE();
        int no = Constants.INSTANCE.getCONFIDENCE_LEVEL_NO();
        // With base 2, MAYBE and no answers gives 3, YES gives 2 and NO gives 4.
        assertEquals("no answers count as none right", 3, HELPER.getSymbolDifficulty(symbol("а", 2, maybe)));
        assertEquals(2, HELPER.getSymbolDifficulty(symbol("а", 2, yes)));
        assertEquals(4, HELPER.getSymbolDifficulty(symbol("а", 2, no)));
        // With base 2 and NO, each right answer among the last three lowers the result by one: one
        // right gives 3, two give 2 and three give 1.
        assertEquals("one of three right", 3, HELPER.getSymbolDifficulty(symbol("а", 2, no, true, false, false)));
        assertEquals("two of three right", 2, HELPER.getSymbolDifficulty(symbol("а", 2, no, true, true, false)));
        assertEquals("all right", 1, HELPER.getSymbolDifficulty(symbol("а", 2, no, true, true, true)));
    }

    @Test
    public void priorityStaysBetweenOneAndThree() {
        // These three cases show the priority at 1 for an easy, well-known letter, 2 for base 2
        // with YES, and 3 for base 3 with NO.
        assertEquals(1, HELPER.getSymbolPriority(symbol("а", 0, Constants.INSTANCE.getCONFIDENCE_LEVEL_YES(), true, true, true)));
        assertEquals(2, HELPER.getSymbolPriority(symbol("а", 2, Constants.INSTANCE.getCONFIDENCE_LEVEL_YES())));
        assertEquals(3, HELPER.getSymbolPriority(symbol("а", 3, Constants.INSTANCE.getCONFIDENCE_LEVEL_NO())));
    }

    @Test
    public void aLetterKeepsItsLastThreeAnswersNewestFirst() {
        // Four answers are fed, oldest first: false, true, true, false. Only the newest three are
        // kept, newest first, so the oldest false drops out. Two trues of three give a confidence
        // of 2/3.
        Symbol symbol = symbol("а", 1, Constants.INSTANCE.getCONFIDENCE_LEVEL_MAYBE(), false, true, true, false);
        assertEquals(Arrays.asList(false, true, true), symbol.getLastExamResults());
        assertEquals(2f / 3f, symbol.getExamConfidence(), 0.001f);
    }

    @Test
    public void anExamEndsAfterItsLastLetterAndGivesTheShareOfRightAnswers() {
        Exam exam = new Exam();
        exam.setSymbols(new LinkedList<>(Arrays.asList(symbol("а", 0, 1), symbol("б", 0, 1))));
        assertEquals("а", exam.getCurrentSymbol().getCyrillic_normal());
        // Answering and advancing past the second and last symbol puts the exam at its end. One
        // right answer of two gives 0.5.
        exam.addAnswer(true, "a");
        exam.advanceCurrentIndex();
        assertFalse(exam.isAtEnd());
        assertEquals("б", exam.getCurrentSymbol().getCyrillic_normal());
        exam.addAnswer(false, "v");
        exam.advanceCurrentIndex();
        assertTrue(exam.isAtEnd());
        assertEquals(0.5f, exam.getExamPercentage(), 0.001f);
    }
}
