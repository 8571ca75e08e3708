/*
 * Shows the finished exam's result from the activity's DataController: the language flag and name,
 * the count of correct answers, a whole-number percentage and a progress bar. While it builds the
 * view, it stores non-daily results through the DataController and marks the exam complete. It
 * also writes the percentage string to default preferences under a key per language code. The
 * close button only goes back, and the share button only shows a toast.
 */
package com.galnelix.learncyrillic.exam

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.button.MaterialButton
import com.galnelix.learncyrillic.Constants
import com.galnelix.learncyrillic.R
import com.galnelix.learncyrillic.data.DataController
import com.galnelix.learncyrillic.data.countries.LanguageConfiguration
import java.text.MessageFormat

class ExamResultFragment : Fragment() {

    companion object {
        /**
         * The arguments bundle stays empty, because the fragment reads everything from the shared
         * DataController.
         */
        fun newInstance(): ExamResultFragment {
            val fragment = ExamResultFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    private val dataController: DataController by lazy {
        ViewModelProviders.of(activity!!).get(DataController::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.close_button).setOnClickListener {
            activity?.onBackPressed()
        }

        /*
            Country flag & language
         */
        val languageFlag = requireView().findViewById<ImageView>(R.id.language_flag)
        // Throws if no current exam is set, and the exam's language code must be a key of
        // CODE_TO_LANGUAGE_MAP, or the !! lookups below throw.
        val exam = dataController.currentExam!!
        languageFlag.setImageResource(LanguageConfiguration.getCODE_TO_LANGUAGE_MAP()[exam.languageCode]!!.flagResource)

        val languageName = requireView().findViewById<TextView>(R.id.language_name)
        languageName.text = LanguageConfiguration.getCODE_TO_LANGUAGE_MAP()[exam.languageCode]!!.languageName

        // Store result unless it's a daily exam
        if (!exam.isDailyExam) {
            // This runs on every view creation, so a recreated view stores the result and calls
            // setComplete again.
            dataController.storeExamResult(exam)
        }

        // Set exam completed
        exam.setComplete()

        // Fill text and progress bar
        val resultTextView = requireView().findViewById<TextView>(R.id.result_text)
        resultTextView.text = "You've got ${exam.correctAnswers} of ${exam.answers} correct answers"

        val examPercentage: Float = exam.examPercentage

        // The #% pattern multiplies by 100 and rounds to a whole number with a percent sign, so a
        // fraction of 0.75 shows as 75%.
        val pattern = "{0,number,#%}"
        val fmt = MessageFormat(pattern)
        val result = fmt.format(arrayOf(examPercentage))

        requireView().findViewById<TextView>(R.id.result_percentage_text).text = result
        // The language list shows this string as the language's latest test score.
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            putString(Constants.LANGUAGE_KNOW_LEVEL_KEY + exam.languageCode, result)
        }

        // The maximum is the number of answers given, not the symbol count, so the bar shows
        // correct out of given, for example 6 of 8.
        requireView().findViewById<ProgressBar>(R.id.progressBarComplete).max = exam.answers
        requireView().findViewById<ProgressBar>(R.id.progressBarComplete).progress = exam.correctAnswers

        requireView().findViewById<MaterialButton>(R.id.share_button).setOnClickListener {
            Toast.makeText(context, "Share function coming soon", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exam_result, container, false)
    }
}
