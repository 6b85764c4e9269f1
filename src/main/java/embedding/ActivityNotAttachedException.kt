package embedding

/** Thrown by calls that need an Activity when none is attached. */
class ActivityNotAttachedException(message: String) : RuntimeException(message)
