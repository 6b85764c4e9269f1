package settings

/** The empty thing that default settings are made from. */
class EmptyCallback
