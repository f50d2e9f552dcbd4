package ru.ZalteVio.JCP.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * Класс для тестирования производительности различных тестируемых
 * трансляций, методов и т.д.
 * */
@SuppressWarnings("all")
public class PerformanceTester {

  // Кодировка записи на печатающее устройство
  private final static String CHARSET = "UTF-8";
  // Завершающий символ строки для вывода
  private final static String NEWLINE = "\n";
  //
  /** 
   * Признак вывода сообщений пользователю. <strong>true</strong> --- все
   * сообщения, полученные во время работы, будут выведены на экран.
   * <strong>false</strong> --- сообщения на экран выводится не будут (в
   * том числе сообщения об исключительных ситуациях).<br>
   * По умолчанию: <strong>true</strong>.
   */
  public boolean echoToConsole = true;

  public ByteArrayOutputStream capture = null;
  public PrintStream           printer = null;
  
  // Тестируемый объект
  private final Runnable task;

  public PerformanceTester(Runnable task) {
    this.task = task;
  }
  /**
   * If the class or method is not found, the error is only logged and task stays null, so runTask
   * will later log a NullPointerException.
   */
  public PerformanceTester(String className, String methodName) {
    Class  clazz = null;
    Method method = null;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      logException(e);
    }
    if (clazz != null) {
      try {
        // Only a declared method with no parameters can be used.
        method = clazz.getDeclaredMethod(methodName, (Class[])null);
      } catch (NoSuchMethodException e) {
        logException(e);
      }
    }
    if (method != null) {
      task = new MethodRunnable(this, method);
    } else {
      task = null;
    }
  }
  
  public void startCapture() {
    // Each call drops any output captured before it.
    capture = new ByteArrayOutputStream();
    printer = new PrintStream(capture);
  }
  
  public byte[] getCapturedOutput() {
    return capture == null ? null : capture.toByteArray();
  }

  /**
   * Метод для однократного выполнения {@link #runTask()}.
   */
  public void runOnce() {
    runTask();
  }

  /**
   * Метод для многократного исполнения {@link #runTask()}.
   * 
   * @param count
   *          количество запусков.
   */
  public void timeRuns(int count) {
    long start = System.currentTimeMillis();
    for (int i = 0; i < count; i++) {
      runTask();
    }
    long end = System.currentTimeMillis();
    // Wall-clock milliseconds for all runs, including logging done inside failing tasks.
    log("Time:" + (end - start));
  }

  /**
   * Метод для многопоточного выполнения {@link #runTask()}.
   * 
   * @param threadCount
   *          количество запускаемых нитей.
   * @param count
   *          количество запусков для каждой нити.
   */
  public void timeThreads(int threadCount, int count) {
    // The time includes creating and starting the threads and up to 100 ms of polling delay.
    long start = System.currentTimeMillis();
    StressThread[] threads = new StressThread[threadCount];
    for (int i = 0; i < threadCount; i++) {
      threads[i] = new StressThread(this, i, count);
    }
    for (int i = 0; i < threadCount; i++) {
      threads[i].start();
    }
    for (;;) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
      int i = 0;
      for (; i < threadCount; i++) {
        // Stops at the first unfinished thread; the outer loop sleeps and checks again.
        if (!threads[i].finished)
          break;
      }
      if (i == threadCount) {
        break;
      }
    }
    long end = System.currentTimeMillis();
    log("Time:" + (end - start));
  }
  
  public void warmUp(int count) {
    for (int i = 0; i <count; i++) {
      
    }
  }

  /**
   * Выполняет тестируемое задание.
   */
  public void runTask() {
    try {
      // Exceptions are logged so that one failing run does not stop the timing loops; Errors still
      // propagate.
      task.run();
    } catch (Exception e) {
      log(e.toString());
    }
  }
  
 /**
   * Вывод текстового сообщения пользователю. В зависимости от значения
   * {@link #echoToConsole} выводится или нет на экран.
   * 
   * @param str
   *          текст выводимого сообщения.
   */
  public void log (String str) {
    if (echoToConsole) System.out.println(str);
    // Captured output is written regardless of echoToConsole.
    if (printer != null) printer.println(str);
  }
  
  /**
   * Вывод сообщения об исключении. В зависимости от значения
   * {@link #echoToConsole} выводится или нет на экран.
   * 
   * @param e
   *          исключение, информацию о котором следует вывести.
   */
  public void logException(Exception e) {
    log(e.toString());
    if (echoToConsole) e.printStackTrace();
    if (printer != null) e.printStackTrace(printer);
  }


}
