package ru.ZalteVio.JCP.Random;

/** класс источника произвольных последовательностей, порождающий
 отрезки заданного массива байт. Массив seed
 следует рассматривать как массив заранее отобранных случайных
 значений, пригодных для тестов, но не обеспечивающих выполнение
 всех требуемых свойств генератора случайных последовательностей.
*/
public class Seeder extends SeedableRandom
{
  /**
   * The array is kept without copying here; bytes are handed out in order and never reused, so one
   * instance yields at most seed.length bytes in all.
   */
  private byte[] seed;
  private int randomState;
  private int position;

 /* одноразовый класс
  * @param seed    массив случайных данных
  * @param state   тип результата, важный для тестов
 */
  public Seeder( byte[] seed, int state ) 
  { this.seed = seed;
    randomState = state;
    position = 0;
  }

  public void setRandomSeed( byte[] data )                  // пустая операция
  { }
 
  public void setRandomSeed( RandomInterface another )      // пустая операция
  { }

  public void makeRandom(byte[] message, int offset, int length)
  {
    // The whole request must fit in the remaining seed and in the target, or nothing is copied and
    // position stays unchanged.
    if( length <= seed.length - position && message.length >= offset + length )
    { System.arraycopy( seed, position, message, offset, length );
      position += length;
    }
    else throw new RandomRefuseException();
   }
  
  /**
   * Ready while at least one byte remains; a larger request can still be refused.
   */
  public boolean isReady()                     // готовность плагина
  { return position < seed.length; }   // данных периода хватает

  public int getRandomState()                  // тип результата, важный для тестов
  { return randomState; }
}
