package managers

/** Settings of a call service; CallingService only constructs it. */
class CallSettings
