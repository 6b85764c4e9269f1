package holder

/** Provides the instance it was given. */
class InstanceHolder(val instance: Any?)
