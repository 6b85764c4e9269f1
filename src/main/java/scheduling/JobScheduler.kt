package scheduling

import android.content.Context
import eventstore.EventStore

/** How jobs are scheduled. */
class SchedulerConfig

/** Schedules jobs in [context], keeping their events in [eventStore]. */
class JobScheduler(val context: Context?, val eventStore: EventStore?, val config: SchedulerConfig?)
