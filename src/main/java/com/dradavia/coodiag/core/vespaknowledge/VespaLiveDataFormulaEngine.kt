/*
 * Converts a raw integer reading into a displayable Result by interpreting a formula string.
 * evaluate looks up a formula row by id and refuses rows not flagged YES. evaluateFormula then
 * tries, in order, the TXT/ text form, the VALUE/ enum form and finally arithmetic. For
 * arithmetic, a trailing "(n)" precision marker is stripped first, ExpressionParser computes the
 * value, and formatNumber renders it. Parser failures are raised as IllegalArgumentException and
 * returned as Unsupported instead of propagating.
 */
package com.dradavia.coodiag.core.vespaknowledge

import android.content.Context
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import org.json.JSONException

object VespaLiveDataFormulaEngine {
    /**
     * Numeric keeps both the computed double and its rendered string, so callers need not format
     * again; Unsupported carries a human-readable reason instead of an exception.
     */
    sealed interface Result {
        data class Numeric(
            val value: Double,
            val formatted: String,
            val precision: Int?,
        ) : Result
        data class Text(val value: String) : Result
        data class Unsupported(val reason: String) : Result
    }

    @Throws(IOException::class, JSONException::class)
    fun evaluate(
        context: Context,
        formulaId: String,
        rawValue: Long,
    ): Result {
        val row = VespaPiaggioKnowledgeRepository.findFormula(context, formulaId)
            ?: return Result.Unsupported("Unknown formula id: $formulaId")
        // The flag check ignores case, and any other value, including blank, stops evaluation
        // before the formula is parsed.
        if (!row.safeToImportEngine.equals("YES", ignoreCase = true)) {
            return Result.Unsupported("Formula is not marked safe for decoder import")
        }
        return evaluateFormula(row.formula, rawValue)
    }

    fun evaluateFormula(
        formulaRaw: String,
        rawValue: Long,
    ): Result {
        val formula = formulaRaw.trim()
        if (formula.isBlank()) {
            return Result.Unsupported("Blank formula")
        }

        // Order matters: the text and enum checks see the formula before the precision split.
        // "VALUE/2" has no textual label, so the enum check returns null and it is evaluated as
        // raw divided by 2.
        parseTextFormula(formula, rawValue)?.let { return it }
        parseEnumFormula(formula, rawValue)?.let { return it }

        val (expression, precision) = splitPrecisionMarker(formula)
        return try {
            val numeric = ExpressionParser(expression, rawValue.toDouble()).parse()
            Result.Numeric(
                value = numeric,
                formatted = formatNumber(numeric, precision),
                precision = precision,
            )
        } catch (t: IllegalArgumentException) {
            // require failures and NumberFormatException are both IllegalArgumentException, so
            // every parser error lands here.
            Result.Unsupported(t.message ?: "Unsupported formula")
        }
    }

    private fun parseTextFormula(formula: String, rawValue: Long): Result? {
        if (!formula.startsWith("TXT/", ignoreCase = true)) return null
        // substringAfter drops only the first slash-separated prefix; the rest is split into
        // labels below.
        val body = formula.substringAfter('/')
        // A nonzero raw value yields the text "DATA"; zero yields an empty Text result.
        if (body.equals("DATA!=0", ignoreCase = true)) {
            return Result.Text(if (rawValue != 0L) "DATA" else "")
        }
        // Empty segments are dropped before indexing, so "TXT/OFF//ON" becomes [OFF, ON] and raw 1
        // gives "ON".
        val labels = body.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        return Result.Text(enumLabel(labels, rawValue))
    }

    private fun parseEnumFormula(formula: String, rawValue: Long): Result? {
        if (!formula.startsWith("VALUE/", ignoreCase = true)) return null
        val labels = formula.substringAfter('/').split('/').map { it.trim() }.filter { it.isNotEmpty() }
        // A VALUE/ prefix with no labels falls through to arithmetic parsing.
        if (labels.isEmpty()) return null
        // Only treat it as an enum when some label looks textual; otherwise it is an arithmetic formula.
        if (!labels.any { it.any(Char::isLetter) || it.contains('_') || it.contains("!=") }) return null
        return Result.Text(enumLabel(labels, rawValue))
    }

    private fun enumLabel(labels: List<String>, rawValue: Long): String {
        // The raw value indexes the label list. An index outside the list falls back to the
        // decimal number, e.g. labels [OFF, ON] with raw 5 give "5".
        return labels.getOrNull(rawValue.toInt()) ?: rawValue.toString()
    }

    // A trailing "(n)" sets the number of decimals, clamped to 0..8.
    private fun splitPrecisionMarker(formula: String): Pair<String, Int?> {
        // The greedy regex takes the last parenthesised number, so "VALUE*0.1(2)" splits into
        // "VALUE*0.1" and 2, and "(12)" is clamped to 8.
        val match = Regex("""^(.*)\((\d+)\)$""").matchEntire(formula) ?: return formula to null
        return match.groupValues[1] to match.groupValues[2].toIntOrNull()?.coerceIn(0, 8)
    }

    private fun formatNumber(value: Double, precision: Int?): String {
        // NaN and infinities skip DecimalFormat and use Double's own text.
        if (!value.isFinite()) return value.toString()
        if (precision == null) {
            // Without a precision, whole values print with no decimals (12.0 gives "12"), and
            // others use up to 8 decimals, e.g. 0.125 gives "0.125".
            val whole = value.toLong()
            return if (value == whole.toDouble()) whole.toString() else DecimalFormat("0.########").apply {
                roundingMode = RoundingMode.HALF_UP
                decimalFormatSymbols = decimalFormatSymbols.apply { decimalSeparator = '.' }
            }.format(value)
        }
        // Precision 2 builds "0.00", so 3.14159 becomes "3.14" with HALF_UP rounding and '.' as
        // the separator in every locale.
        val pattern = if (precision == 0) "0" else "0.${"0".repeat(precision)}"
        return DecimalFormat(pattern).apply {
            roundingMode = RoundingMode.HALF_UP
            decimalFormatSymbols = decimalFormatSymbols.apply { decimalSeparator = '.' }
        }.format(value)
    }

    // Recursive-descent parser for + - * / with parentheses, VALUE and FFFFFFFF.
    class ExpressionParser(
        private val expression: String,
        private val rawValue: Double,
    ) {
        /**
         * The cursor is shared by all parse methods and is never reset, so each instance parses
         * once.
         */
        private var position = 0

        /**
         * The whole string must be consumed; leftover text such as "VALUE 2" fails here.
         */
        fun parse(): Double {
            val parsed = parseExpression()
            skipWhitespace()
            require(position == expression.length) {
                "Unsupported formula tail at ${expression.substring(position).take(24)}"
            }
            return parsed
        }

        /**
         * Lowest precedence, left-associative: "10-2-3" evaluates as (10-2)-3 = 5.
         */
        private fun parseExpression(): Double {
            var value = parseTerm()
            while (true) {
                skipWhitespace()
                value = when {
                    consume('+') -> value + parseTerm()
                    consume('-') -> value - parseTerm()
                    else -> return value
                }
            }
        }

        private fun parseTerm(): Double {
            var value = parseFactor()
            while (true) {
                skipWhitespace()
                value = when {
                    consume('*') -> value * parseFactor()
                    consume('/') -> {
                        val divisor = parseFactor()
                        // A zero divisor is rejected rather than producing infinity.
                        require(divisor != 0.0) { "Division by zero" }
                        value / divisor
                    }
                    else -> return value
                }
            }
        }

        private fun parseFactor(): Double {
            skipWhitespace()
            // Unary signs recurse, so "--VALUE" returns the raw value.
            if (consume('+')) return parseFactor()
            if (consume('-')) return -parseFactor()
            if (consume('(')) {
                val value = parseExpression()
                skipWhitespace()
                require(consume(')')) { "Missing closing parenthesis" }
                return value
            }
            // Matching ignores case but checks no word boundary, so "VALUEX" consumes VALUE and
            // then fails on the tail.
            if (peekWord("VALUE")) {
                position += "VALUE".length
                return rawValue
            }
            if (peekWord("FFFFFFFF")) {
                position += "FFFFFFFF".length
                // Literal FFFFFFFF stands for 4294967295.0.
                return 0xFFFFFFFFL.toDouble()
            }
            return parseNumber()
        }

        /**
         * Accepts digits with at most one '.', so ".5" and "5." parse, while a lone "." passes the
         * length check and then fails conversion.
         */
        private fun parseNumber(): Double {
            skipWhitespace()
            val start = position
            var hasDecimal = false
            while (position < expression.length) {
                val ch = expression[position]
                if (ch.isDigit()) {
                    position++
                } else if (ch == '.' && !hasDecimal) {
                    hasDecimal = true
                    position++
                } else {
                    break
                }
            }
            require(start != position) {
                "Unsupported formula token near ${expression.substring(position).take(24)}"
            }
            return expression.substring(start, position).toDoubleOrNull()
                ?: throw IllegalArgumentException("Invalid number in formula")
        }

        private fun peekWord(word: String): Boolean {
            // regionMatches returns false when fewer characters remain than the word needs, so no
            // bounds check is needed.
            return expression.regionMatches(position, word, 0, word.length, ignoreCase = true)
        }

        private fun skipWhitespace() {
            while (position < expression.length && expression[position].isWhitespace()) position++
        }

        private fun consume(ch: Char): Boolean {
            if (position < expression.length && expression[position] == ch) {
                position++
                return true
            }
            return false
        }
    }
}
