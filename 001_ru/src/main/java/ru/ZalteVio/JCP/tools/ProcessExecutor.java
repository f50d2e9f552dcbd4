package ru.ZalteVio.JCP.tools;

import java.io.ByteArrayOutputStream;

/** Вспомогательный класс, выполняющий порожденный процесс 
 * и извлекающий консольный вывод данного процесса. */

public class ProcessExecutor 
  implements Runnable
{

/** Интервал запроса состояния работы порожденного процесса, 
 * миллисекунд / Polling interval in milliseconds. */

public static final int       POLL_INTERVAL_MS = 20;

/** Значение предельного времени ожидания по умолчанию в миллисекундах. */	

public static final int      DEFAULT_TIMEOUT_MS = 1000;

/** Команда выполнения / Execution command. */


public final String                    command;

/** Флаг завершения работы команды / The command completion flag */

private volatile boolean done = false;

/** Порожденный процесс / The spawned process. */

private volatile Process process = null;

/** Поток вывода команды / Console output stream. */

private ByteArrayOutputStream output = new ByteArrayOutputStream();

/** Канал потока вывода обычных сообщений / The stream channel of usual massages */

private StreamPump stdoutPump = null;

/** Канал потока вывода критических сообщений / The stream channel of error massages */

private StreamPump stderrPump = null;

/** Возникшая ошибка / Error has occurred. */ 
	
private Exception error = null;

/** Служебный метод, инициирующий выполнение задачи и формирование 
* канальных соединений / Service method that launches the execution 
* of the task and forms stream pumps */
	
public static byte[] executeWithTimeout ( String command, 
                                        int timeout_ms ) 
      throws Exception

{

/** Конструируем исполнитель / Creating executor */  
   
ProcessExecutor executor = 
                     new ProcessExecutor( command );
    
/** Создаём новый поток для работы исполнителя */
		
Thread exec_thread = new Thread( executor );
    
// Daemon, so a command that hangs past the timeout does not keep the JVM alive.
exec_thread.setDaemon( true ); 
    
/** Вычисляем значение времени, после которого процесс 
 * необходимо будет принудительно завершить, если он 
 * не успеет сам завершиться за указанное время */
	    
long deadline = System.currentTimeMillis( ) + timeout_ms;
    
/** Стартуем поток-исполнитель / Start executor's thread */
    
exec_thread.start( ); 
    
/** Ополллинг(проверка статуса работы). 
 * Приостанавливем вызвавший нить метод
 * на POLL_INTERVAL_MS миллисекунд каждый раз,
 * когда порожденный процесс еще не завершился 
 * и не истекло значение предельного времени ожидания. 
 * Ждём либо завершения функции исполнения 
 * задачи исполнителем, либо окончания таймаута /
 * Polling. Suspend calling method for POLL_INTERVAL_MS milliseconds
 * wheh the generated process is still working and its wait time is not finished. 
 * We are waiting first completion of the executor, or till timeout has been finished */
    
do
{
  // Interrupts are ignored; only completion or the deadline ends the wait, so the wait can run up
  // to one POLL_INTERVAL_MS past the deadline.
  try {
    Thread.sleep( POLL_INTERVAL_MS );
	  } catch ( InterruptedException intex ) { }          
} while ( ( !executor.isDone( ) ) && ( deadline > 
                   System.currentTimeMillis( ) ) );
    
/** Завершаем работу исполнителя и проверяем,
 * не истекло ли значение времени работы /
 * Complete processing of the executor, and check whether 
 * the time interval is expired*/
 
executor.finish( ); 

/** Если задача не завершена, 
 * извещаем об этом методом исключительной ситуации /
 * If the task is not completed*/
    
if ( !executor.isDone( ) ) 
{
  Process p = executor.process;
  if ( p != null )
    p.destroy( );
  throw new 
       InterruptedException( "Timeout exhausted" ); 
}

// Holds stdout and stderr mixed together in one buffer, in whatever order the two pumps wrote
// them.
return executor.getOutput( ); // Возвращаем вывод команды 
                              // помещаем данные, полученные из потока вывода /
                              // Data from output stream
}



/** При отсутствии параметра задающего значение предельного 
 * времени ожидания, используется значение таймаута 
 * по умолчанию /
 * In case when there are 
 * no parameters that pointing expiry time, the default 
 * timeout interval is used.*/
	
public static byte[] execute ( String command ) 
       throws Exception
{
// With the default, a command gets 1000 ms, polled every 20 ms, that is about 50 checks.
return executeWithTimeout ( command, DEFAULT_TIMEOUT_MS);
}

/** Конструктор. Создаёт рабочий экземпляр исполнителя. */

public ProcessExecutor ( String command ) { this.command= command; }

/** Проверяет, полностью ли завершилось выполнение данного потока. 
* Check completion of this thread */

public boolean isDone ( ) { return done; }

/** Завершает работу данного исполнителя /
 * Complete the current thread */
    
public void finish ( ) throws Exception

{

// An exception from exec or waitFor in the worker thread is rethrown here in the caller's thread.
if ( error != null )
  throw error;     

// If exec failed the pumps were never created; this point is reached only after the error check
// above has thrown.
stdoutPump.finish( ); // Out канал
    
stderrPump.finish( ); //Err канал
}

/** Возвращает результаты задачи */
  
public byte[] getOutput ( ) {
return output.toByteArray( );
}

/** Тело задачи. */

public void run ( ) 
{
try {
  Process p = Runtime.getRuntime().exec ( command );
  this.process = p;
  // Pumps start before waitFor so the child cannot block on a full output pipe.
  this.startPumps( p ); // Заполняем поток выводы
  p.waitFor( );
}
catch( Exception ex ) { this.error= ex; }
// Set even after a failure, so the poller stops and finish reports the stored error.
done = true; // Завершаем
}

/** Стартует канальные потоки для заданного процесса. 
* В результате работы данного метода 
* порожденный процесс и экземпляр 
* текущего класса соединяются каналами 
* ввода-вывода */

private void startPumps ( Process process ) 
{
	
/** Конструирум канальные потоки / Creating stream channels */
	
this.stdoutPump = new StreamPump( process.getInputStream ( ), 
                                                  this.output );
	
// Both pumps write into the same output stream.
this.stderrPump = new StreamPump( process.getErrorStream ( ), 
                                                  this.output );

/** Выделяем и запускаем по отдельному потоку для каждого канала */

Thread stdout_thread = new Thread ( this.stdoutPump );

// Daemon so pump threads do not keep the JVM alive after a timeout.
stdout_thread.setDaemon( true ); 
    
Thread stderr_thread = new Thread ( this.stderrPump );

stderr_thread.setDaemon( true );
    
stdout_thread.start( );

stderr_thread.start( );
}
}
