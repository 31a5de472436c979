package transition

// info completes the holder's effect once the view transition has ended.
class Holder(@JvmField val info: Runnable)
