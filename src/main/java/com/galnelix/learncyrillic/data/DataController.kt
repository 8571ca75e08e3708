/*
 * Loads the symbol list for the selected language from a JSON asset on a background thread, merges
 * each symbol's stored confidence and exam history from the default SharedPreferences, and
 * publishes the result through LiveData. Every stored key joins a prefix, the current language
 * code and, for per-symbol data, the symbol's cyrillic_normal, so each language keeps separate
 * progress. Changing the language saves it, clears resourcesLoaded and reloads through loadData.
 * Exams, wrong-answer picks and lookups by id all read the last published list, so they see
 * nothing until the background parse has posted it.
 */
package com.galnelix.learncyrillic.data

import android.app.Application
import android.content.res.AssetManager
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galnelix.learncyrillic.Constants
import com.galnelix.learncyrillic.data.countries.LanguageConfiguration
import org.json.JSONObject
import java.io.IOException
import java.util.Collections
import java.util.LinkedList
import java.util.StringTokenizer

class DataController(application: Application) : AndroidViewModel(application) {
    private val symbolsLiveDataInternal = MutableLiveData<List<Symbol>>()
    val symbolsLiveData: LiveData<List<Symbol>>
        get() =  symbolsLiveDataInternal

    // Synchronized, since readSources refills it on its own thread while the main thread reads it.
    val symbolKnownLiveDatas: MutableMap<Symbol, LiveData<Int>> = Collections.synchronizedMap(mutableMapOf())

    private val currentLanguageLiveDataInternal = MutableLiveData<String>()
    private var currentLanguageInternal : String?
        get() =  currentLanguageLiveDataInternal.value
        set(value) {
            // Setting the same code again does nothing: no preference write and no reload.
            if (value != currentLanguageLiveDataInternal.value) {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
                sharedPreferences.edit {
                    putString(CURRENT_LANGUAGE_KEY, value)
                }
                // This uses setValue, so it must run on the main thread. It comes before
                // reInitialise because loadJSONFromAsset and every preference key read the
                // language back from this LiveData.
                currentLanguageLiveDataInternal.value = value
                reInitialise()
            }
        }

    fun setCurrentLanguage(language: String) {
        currentLanguageInternal = language
    }

    val currentLanguageLiveData: LiveData<String>
        get() =  currentLanguageLiveDataInternal

    private val isSymbolOrderAlphabeticalInternal = MutableLiveData<Boolean>()
    val isSymbolOrderAlphabetical: LiveData<Boolean>
        get() =  isSymbolOrderAlphabeticalInternal

    /**
     * Adds each exam symbol priority + 1 times, then shuffles. Priority is clamped to 1..3, so a
     * symbol appears 2 to 4 times. For example, difficulty 2 with confidence NO gives 3, and an
     * exam confidence of 0.1 raises it to 4, which is clamped to 3, giving 4 copies.
     */
    private fun getSymbolsForExam() : LinkedList<Symbol> {
        val list = LinkedList<Symbol>()
        symbolsLiveDataInternal.value?.forEach { symbol ->
            if (symbol.isUsedInExam) {
                var priority = ExamGeneratorHelper.getSymbolPriority(symbol)
                while (priority >= 0) {
                    list.add(symbol)
                    priority--
                }
            }
        }
        list.shuffle()
        return list
    }

    /**
     * Parses the comma-joined history written by addExamResultToSymbol. For example, "true,false"
     * replays addNewExamTry(true) and then addNewExamTry(false) in stored order. Any token other
     * than "true" (case-insensitive) counts as false.
     */
    private fun loadExamResults(symbol: Symbol) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        val examResult = sharedPreferences.getString(EXAM_KEY_PREFIX + currentLanguageInternal + symbol.cyrillic_normal, null)
        if (examResult != null) {
            StringTokenizer(examResult, ",").let { examResults ->
                while (examResults.hasMoreTokens()) {
                    examResults.nextToken().toBoolean().let {
                        symbol.addNewExamTry(it)
                    }
                }
            }
        }
    }

    /**
     * A null flag, before the first load posts one, is treated as not alphabetical, so the first
     * swap sorts alphabetically.
     */
    fun swapSymbolOrder() {
        if (isSymbolOrderAlphabeticalInternal.value == true)
            setSymbolOrderToLearning()
        else
            setSymbolOrderToAlphabetical()
    }

    /**
     * Sorts by descending difficulty because t2 is subtracted from t1's rival: difficulties 4 and
     * 1 put the 4 first. postValue is asynchronous, so reading the list right after this still
     * returns the old order.
     */
    private fun setSymbolOrderToLearning() {
        symbolsLiveDataInternal.postValue(
            symbolsLiveDataInternal.value?.sortedWith { t1, t2 ->
                ExamGeneratorHelper.getSymbolDifficulty(t2) - ExamGeneratorHelper.getSymbolDifficulty(t1)
            }
        )
        isSymbolOrderAlphabeticalInternal.postValue(false)
    }
    /**
     * String.compareTo orders by UTF-16 code units, not by locale collation.
     */
    private fun setSymbolOrderToAlphabetical() {
        symbolsLiveDataInternal.postValue(
            symbolsLiveDataInternal.value?.sortedWith { t1, t2 ->
                t1.cyrillic_normal!!.compareTo(t2.cyrillic_normal!!)
            }
        )
        isSymbolOrderAlphabeticalInternal.postValue(true)
    }

    /**
     * Guards loadData so that only one parse starts per language. reInitialise resets it.
     */
    private var resourcesLoaded = false

    var currentExam: Exam? = null

    /**
     * Key prefixes. The language code, and for per-symbol entries the cyrillic_normal with no
     * separator, are appended directly.
     */
    companion object {
        private const val EXAM_KEY_PREFIX = "EXAM_KEY_PREFIX_"
        private const val CONFIDENCE_KEY_PREFIX = "CONFIDENCE_KEY_PREFIX_"
        private const val CURRENT_LANGUAGE_KEY = "CURRENT_LANGUAGE_KEY"
        private const val EXAM_RESULTS_KEY = "EXAM_RESULTS_KEY_PREFIX"
    }


    /**
     * The LiveData starts null, so the setter always fires here. It saves the code, defaulting to
     * "ukr", and calls reInitialise, which starts the parse. The loadData call below then returns
     * at once because resourcesLoaded is already true.
     */
    init {
        currentLanguageInternal = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString(
            CURRENT_LANGUAGE_KEY, "ukr")
        loadData()
    }

    private fun reInitialise() {
        resourcesLoaded = false
        loadData()
    }

    /**
     * Replaces any running exam. The language code uses !!, so it assumes init has set a language.
     */
    fun startNewExam() {
        currentExam = Exam()
        currentExam!!.symbols = getSymbolsForExam()
        currentExam!!.languageCode = currentLanguageInternal!!
    }

    /**
     * Records the try on the symbol, then saves the symbol's whole lastExamResults, not just this
     * answer. For example, [true, false] is stored as "true,false", the format loadExamResults
     * parses.
     */
    fun addExamResultToSymbol(symbol: Symbol, correct: Boolean) {
        symbol.addNewExamTry(correct)
        val examList = StringBuffer()
        symbol.lastExamResults.forEach{
            if (examList.isNotEmpty()) {
                examList.append(",")
            }
            examList.append(it)
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        sharedPreferences.edit {
           putString(EXAM_KEY_PREFIX + currentLanguageInternal!! + symbol.cyrillic_normal, examList.toString())
        }
    }

    /**
     * Returns CONFIDENCE_LEVEL_NO when nothing has been stored for this symbol and language.
     */
    private fun loadLetterConfidence(letter: Symbol) : Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        return sharedPreferences.getInt(CONFIDENCE_KEY_PREFIX + currentLanguageInternal!! + letter.cyrillic_normal, Constants.CONFIDENCE_LEVEL_NO)
    }

    /**
     * Updates the symbol, the stored value and, if present, that symbol's LiveData in
     * symbolKnownLiveDatas. A null letter throws at the !!.
     */
    fun storeLetterConfidence(letter: Symbol?, level: Int) {
        letter!!.confidenceLevel = level
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        sharedPreferences.edit {
            putInt(CONFIDENCE_KEY_PREFIX + currentLanguageInternal!! + letter.cyrillic_normal, level)
        }
        // The map is typed as LiveData, so it is cast back. Entries made by readSources are
        // MutableLiveData. A symbol from an earlier load is not a key, so nothing is posted for
        // it.
        val liveData = symbolKnownLiveDatas[letter] as? MutableLiveData<Int>
        liveData?.postValue(level)
    }

    /**
     * Draws random symbols until one is neither null nor equal to correct or wrong. Math.random()
     * is in [0, 1), so the index stays within 0..size-1. For example, size 10 and 0.37 give index
     * 3. Returns null if no list is loaded.
     */
    fun getWrongSymbol(correct: Symbol?, wrong: Symbol?) : Symbol? {
        var result : Symbol? = null
        symbolsLiveDataInternal.value?.let { symbols ->
            while (result == null || result == correct || result == wrong) {
                result = symbols.get((symbols.size * Math.random()).toInt())
            }
        }
        return result
    }

    /**
     * Gives 0.0 when no exam has been stored for this language.
     */
    fun loadLastExamResult() : Float {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        return sharedPreferences.getFloat(EXAM_RESULTS_KEY + currentLanguageInternal!!, 0.0f)
    }

    fun storeExamResult(exam: Exam) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        sharedPreferences.edit {
            putFloat(EXAM_RESULTS_KEY + currentLanguageInternal!!, exam.examPercentage)
        }
    }

    /**
     * Linear scan that returns the first symbol with a matching id, or null.
     */
    fun getSymbolWithId(id : Long) : Symbol? {
        symbolsLiveDataInternal.value?.let { symbols ->
            symbols.forEach { symbol ->
                if (id == symbol.id) {
                    return symbol
                }
            }
        }
        return null
    }

    @Synchronized fun loadData() {
        if (resourcesLoaded) {
            return
        }
        resourcesLoaded = true
        readSources()
    }


    /**
     * Runs the parse on a new thread, so every result is posted with postValue. Each run creates
     * new Symbol objects.
     */
    private fun readSources() {
        val alphabetThread = Thread(Runnable {
            val results = loadJSONFromAsset()
            try {
                // Expects {"language":{"symbols":[...]}}. A null from loadJSONFromAsset throws at
                // the !!, and that exception is caught below like any JSON error: it is logged and
                // nothing is posted.
                val jsonSymbols = JSONObject(results!!).getJSONObject("language").getJSONArray("symbols")
                Log.i("JSON API", "Number of entries " + jsonSymbols.length())
                val symbols = ArrayList<Symbol>()
                // use loop to extract different attribute in json file
                for (i in 0 until jsonSymbols.length()) {
                    val jsonSymbol = jsonSymbols.getJSONObject(i)
                    val symbol = Symbol()
                    symbol.id = jsonSymbol.getLong("id")

                    symbol.cyrillic_caps = jsonSymbol.getString("cyrillic_caps")
                    symbol.cyrillic_normal = jsonSymbol.getString("cyrillic_normal")
                    symbol.transliteration = jsonSymbol.getString("transliteration")
                    symbol.difficulty = jsonSymbol.getInt("difficulty")
                    symbol.name = jsonSymbol.getString("name")
                    symbol.pronunciation = jsonSymbol.getString("pronunciation")
                    symbol.pronunciation_in_english_word = jsonSymbol.getString("pronunciation_in_english_word")
                    // When include_in_exam is absent, the symbol keeps its default value.
                    if (jsonSymbol.has("include_in_exam"))
                        symbol.isUsedInExam = jsonSymbol.getBoolean("include_in_exam")

                    // The examples array is required. Its absence throws a JSONException and
                    // abandons the whole load.
                    val examples = jsonSymbol.getJSONArray("examples")
                    for (j in 0 until examples.length()) {
                        val example = Symbol.Example()
                        example.cyrillic = examples.getJSONObject(j).getString("cyrillic")
                        example.english_translation = examples.getJSONObject(j).getString("english_translation")
                        symbol.examples.add(example)
                    }

                    // load confidence and exam results
                    symbol.confidenceLevel = loadLetterConfidence(symbol)
                    loadExamResults(symbol)

                    symbols.add(symbol)
                }
                // The map is rebuilt keyed by the new Symbol instances. Entries are filled from
                // this thread, which is why the map is synchronized.
                symbolKnownLiveDatas.clear()
                symbols.forEach { symbol->
                    val data = MutableLiveData<Int>()
                    symbolKnownLiveDatas[symbol] = data
                    data.postValue(loadLetterConfidence(symbol))
                }
                // The alphabetical flag is reset to true on every load.
                symbolsLiveDataInternal.postValue(symbols)
                isSymbolOrderAlphabeticalInternal.postValue(true)
            } catch (e: Exception) {
                Log.e("parsing languages", "something failed", e)
            }

        })
        alphabetThread.start()

    }

    /**
     * Looks up the language configuration for the current code and reads its asset file into a
     * buffer sized by available(), decoding it as UTF-8. Only an IOException is caught here, and
     * it turns into null.
     */
    private fun loadJSONFromAsset(): String? {
        val json: String
        try {
            val assetManager: AssetManager = getApplication<Application>().assets
            val language = LanguageConfiguration.getCODE_TO_LANGUAGE_MAP()[currentLanguageInternal]!!
            val localInputStream = assetManager.open(language.filename)
            val size = localInputStream.available()
            val buffer = ByteArray(size)
            localInputStream.read(buffer)
            localInputStream.close()
            json = String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }
}
