package eventstore

/** Where the scheduler's events are kept. */
class EventStore
