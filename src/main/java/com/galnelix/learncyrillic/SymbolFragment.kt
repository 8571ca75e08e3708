/*
 * Shows one Cyrillic symbol, chosen by an id passed in the fragment arguments. newInstance stores
 * the id and onCreate reads it back. Once the view exists, the fragment observes the symbol list
 * shared through the activity's DataController. Whenever that list is non-null, it looks up the
 * symbol and redraws the letters, transliteration, pronunciation and example rows.
 */
package com.galnelix.learncyrillic

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galnelix.learncyrillic.data.DataController
import com.galnelix.learncyrillic.data.Symbol
import com.galnelix.learncyrillic.events.BusProvider
import kotlinx.android.synthetic.main.fragment_symbol.*

class SymbolFragment : Fragment() {

    companion object {
        private const val ARG_SYMBOL_ID = "symbol_id"

        /**
         * The id travels in the arguments Bundle, so onCreate can read it again when the system
         * recreates the fragment.
         */
        fun newInstance(symbolId: Long) =
                SymbolFragment().apply {
                    arguments = Bundle().apply {
                        putLong(ARG_SYMBOL_ID, symbolId)
                    }
                }
    }

    // This is scoped to the activity, so all fragments of that activity share one DataController.
    // First use must come while attached, or activity!! throws.
    private val dataController by lazy { ViewModelProviders.of(activity!!).get<DataController>(DataController::class.java) }

    // This stays 0 when no arguments were set.
    private var symbolId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            symbolId = it.getLong(ARG_SYMBOL_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_symbol, container, false)
    }

    private fun drawSymbolData(symbol: Symbol) {
        cyrillic.text = " ${symbol.cyrillic_normal} "
        cyrillic_caps.text = " ${symbol.cyrillic_caps} "
        transliteration.text = symbol.transliteration
        pronunciation.text = Html.fromHtml(symbol.pronunciation_in_english_word)
        // The bracketed line shows only for a non-null, non-empty value, so "x" appears as "(x)".
        // Both null and "" hide it with GONE.
        symbol.pronunciation?.let {
            if (it.isNotEmpty()) {
                pronunciation_symbol.visibility = VISIBLE
                pronunciation_symbol.text = "(${symbol.pronunciation})"
            } else {
                pronunciation_symbol.visibility = GONE
            }
        } ?: run {
            pronunciation_symbol.visibility = GONE
        }


        // The observer can redraw many times, so earlier rows are removed first.
        examples_container.removeAllViews()
        for (example in symbol.examples) {
            // The capital form is wrapped before the lowercase one, so for Д/д the word "Дд"
            // becomes "<b>Д</b><b>д</b>".
            val v = LayoutInflater.from(context).inflate(
                R.layout.one_example,
                examples_container,
                false
            )
            // Highlight the symbol in both letter cases inside the example word
            v.findViewById<TextView>(R.id.cyrillic).text = Html.fromHtml(example.cyrillic?.replace(
                    symbol.cyrillic_caps!!.toRegex(),
                    "<b>${symbol.cyrillic_caps}</b>"
                )
                ?.replace(
                    symbol.cyrillic_normal!!.toRegex(),
                    "<b>${symbol.cyrillic_normal}</b>"
                ))
            v.findViewById<TextView>(R.id.english).text = Html.fromHtml(example.english_translation)
            examples_container.addView(v)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // This pairs with the unregister in onDetach.
        BusProvider.instance.register(this)
    }

    override fun onDetach() {
        super.onDetach()
        BusProvider.instance.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is bound to the view's lifecycle, so it stops once the views are gone. An
        // unknown id draws nothing.
        dataController.symbolsLiveData.observe(viewLifecycleOwner, Observer<List<Symbol>> {
            it?.let {
                dataController.getSymbolWithId(symbolId)?.let { symbol ->
                    drawSymbolData(symbol)
                }
            }

        })

    }

}
