/*
 * Shows a list of languages from LanguageConfiguration and lets the user pick one. Tapping a row
 * sets that language as current in the activity-scoped DataController, then goes back. The inner
 * adapter binds each row's name and flag. Teaser entries get a coming-soon label and overlay.
 * Other entries read the latest score from default SharedPreferences under a per-language key. The
 * fragment must be attached to an activity when the lazy controller is first read, which happens
 * on the first row click.
 */
package com.galnelix.learncyrillic

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnelix.learncyrillic.data.DataController
import com.galnelix.learncyrillic.data.countries.Language
import com.galnelix.learncyrillic.data.countries.LanguageConfiguration

import java.util.ArrayList

class LanguageSelectFragment : Fragment() {

    /**
     * This is scoped to the activity, so the chosen language is shared with other components that
     * use the same activity's DataController. activity!! throws if it is first read while
     * detached.
     */
    private val dataController by lazy { ViewModelProviders.of(activity!!).get(DataController::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_language_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.list).adapter = LanguagesAdapter(LanguageConfiguration.getLANGUAGES())
    }

    /**
     * Holds the language list passed in at creation and never changes it, so getItemCount and
     * every binding index into the same list.
     */
    inner class LanguagesAdapter(val languages: ArrayList<Language>) : RecyclerView.Adapter<LanguagesAdapter.LanguageViewHolder>() {

        inner class LanguageViewHolder(val topLevelView: View, val nameText: TextView, val flagImage: ImageView, val disabledView: View, val extraTextView: TextView) : RecyclerView.ViewHolder(topLevelView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.language_row, parent, false)

            /**
             * language_row must contain these ids with these view types, or the lookups throw.
             */
            return LanguageViewHolder(v, v.findViewById(R.id.name), v.findViewById(R.id.flag), v.findViewById(R.id.disabled_overlay), v.findViewById(R.id.extra_text))
        }

        /**
         * Every visibility and text is set on every bind because holders are recycled. A holder
         * that last showed a teaser must have its overlay cleared and its label replaced.
         */
        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {

            holder.nameText.text = languages[position].languageName
            holder.flagImage.setImageResource(languages[position].flagResource)

            // Teaser rows get a visible overlay and a coming-soon label, but they still get the
            // click listener below.
            if (languages[position].isTeaser) {
                holder.extraTextView.setText(R.string.coming_soon)
                holder.extraTextView.visibility = View.VISIBLE
                holder.disabledView.visibility = View.VISIBLE
            } else {
                holder.extraTextView.visibility = View.VISIBLE
                holder.disabledView.visibility = View.GONE

                // Read from preferences
                val key = Constants.LANGUAGE_KNOW_LEVEL_KEY + languages[position].languageCode
                // Returns null when no score has been saved for this language code yet.
                val level = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)

                // A stored "0%" counts the same as no score and shows the not-yet-tested prompt.
                // Any other stored string, such as "75%", is shown as it stands.
                if(level == null || level == "0%"){
                    holder.extraTextView.text = "You have not yet tested your skills in ${languages[position].languageName}"
                } else {
                    holder.extraTextView.text = "Your latest test score: $level"
                }
            }

            // The listener captures the position from bind time and uses that index on click.
            holder.topLevelView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dataController.setCurrentLanguage(languages[position].languageCode)
                    activity?.onBackPressed()
                }
            })
        }

        override fun getItemCount(): Int {
            return languages.size
        }
    }
}
