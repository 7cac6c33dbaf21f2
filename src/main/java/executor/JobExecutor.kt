package executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The background threads that repositories run their requests on. */
class JobExecutor private constructor() : Executor {
    private val pool = Executors.newFixedThreadPool(3)

    override fun execute(command: Runnable) = pool.execute(command)

    companion object {
        private val shared by lazy { JobExecutor() }

        fun getInstance() = shared
    }
}
