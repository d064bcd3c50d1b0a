// Stand-in for the app's Django REST server: starts it for manual checks and prints where it is.
package standin

/** Usage: standin.StandInMainKt [seed.json]. Runs until the process is stopped. */
fun main(args: Array<String>) {
    val standIn = StandIn.start(args.firstOrNull() ?: StandIn.DEFAULT_SEED)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Stand-in server: ${standIn.url}")
    println("API base:        ${standIn.apiBase}")
    println("Sign-ins:")
    for (a in standIn.db.accounts) {
        println("  ${a.username} / ${a.password}  (${a.role}, ${a.email}${if (a.isActive) "" else ", inactive"})")
    }
    Thread.currentThread().join()
}
