/*
 * send wraps the method name and arguments in a MethodCall and calls the one handler at once, on
 * the caller's thread, so the reply is already in the ResultHolder's fields when send returns.
 */
package channel

/** A call that crosses the channel: the method's name and its arguments. */
class MethodCall(val method: String?, val arguments: Any?)

/** The reply to a [MethodCall]; the handler answers through a [ResultHolder]. */
interface Result

/** Holds the reply the handler gave, so that the caller can read it. */
class ResultHolder : Result {
    /**
     * Fields keep their defaults until the matching method runs, so success(null) looks like no
     * reply; nothing clears them between calls.
     */
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var errorDetails: Any? = null
    var isNotImplemented = false

    fun success(value: Any?) {
        this.value = value
    }

    fun error(code: String?, message: String?, details: Any?) {
        errorCode = code
        errorMessage = message
        errorDetails = details
    }

    fun notImplemented() {
        isNotImplemented = true
    }
}

/** The receiving end of a channel. */
fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
}

/** Delivers each call sent through it to the handler at its other end. */
class Channel(private val handler: MethodCallHandler) {

    /** A null [result] means the sender wants no reply, so a fresh holder takes it. */
    fun send(method: String?, arguments: Any?, result: Result?) {
        handler.onMethodCall(MethodCall(method, arguments), result ?: ResultHolder())
    }
}
