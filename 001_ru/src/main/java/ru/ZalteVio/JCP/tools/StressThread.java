/*
 * Worker used by PerformanceTester.timeThreads. start spawns a named thread that calls runTask the
 * given number of times and then sets finished, which the tester polls.
 */
package ru.ZalteVio.JCP.tools;

/** Класс для многопоточного выполнения {@link PerformanceTester#runTask()}. */
public class StressThread
  implements Runnable
{
  final PerformanceTester     tester;

  public final int            index;
  public final int            iterations;
  public boolean              finished;
  public Thread               thread;
  
  public StressThread(PerformanceTester tester, int index, 
                                                       int iterations) {
    this.tester = tester;
    this.finished = false;
    this.thread = null;
    this.index = index;
    this.iterations = iterations;
  }

  public void start() {
    thread = new Thread(this);
    // The name is the class name plus the index. For example, index 3 gives
    // ru.ZalteVio.JCP.tools.StressThread3.
    thread.setName(StressThread.class.getName() + index);
    thread.start();
  }
  
  @Override
  public void run() {
    for (int i = 0; i < iterations; i++) {
      tester.runTask();
    }
    // Set only after every iteration has returned.
    finished = true;
  }

}
