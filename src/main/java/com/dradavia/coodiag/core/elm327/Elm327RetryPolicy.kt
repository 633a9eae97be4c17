package com.dradavia.coodiag.core.elm327

/**
 * A failed attempt is repeated only when another attempt can give another answer: not after the
 * ECU refused the request, nor after the adapter said it does not know the command.
 */
object Elm327RetryPolicy {

    fun shouldRetry(command: String, result: Elm327CommandResult): Boolean =
        suppressionReason(command, result).isEmpty()

    fun suppressionReason(command: String, result: Elm327CommandResult): String {
        val reply = result.cleanResponse.uppercase().replace(" ", "")
        val service = command.replace(" ", "").uppercase().take(2)
        return when {
            reply == "?" -> "adapter rejected command"
            !service.startsWith("AT") && reply.contains("7F$service") && !reply.endsWith("78") ->
                "negative response from ECU"
            else -> ""
        }
    }
}
