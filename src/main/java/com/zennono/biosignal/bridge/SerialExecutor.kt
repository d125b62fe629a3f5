/*
 * Runs submitted tasks one at a time on the backend executor in FIFO order; each task is wrapped
 * so that when it ends, even by throwing, the next queued task is handed to the backend.
 */
package com.zennono.biosignal.bridge

import java.util.concurrent.Executor

/**
 * 작업을 제출 순서대로 하나씩 실행하는 가벼운 FIFO 래퍼다.
 */
class SerialExecutor(private val backend: Executor) : Executor {
  private val tasks = ArrayDeque<Runnable>()
  private var active: Runnable? = null

  override fun execute(command: Runnable) {
    synchronized(this) {
      tasks.addLast(Runnable {
        try {
          command.run()
        } finally {
          scheduleNext()
        }
      })
      // Starts the chain only when idle; otherwise the running wrapper picks this task up when it
      // finishes.
      if (active == null) scheduleNext()
    }
  }

  @Synchronized
  fun pendingTaskCount(): Int = tasks.size + if (active == null) 0 else 1

  @Synchronized
  private fun scheduleNext() {
    val next = if (tasks.isEmpty()) null else tasks.removeFirst()
    active = next
    if (next != null) backend.execute(next)
  }
}
