/*
 * Counts busy-loop iterations while the random source is collecting. It first polls collecting
 * every millisecond until it turns true. It then increments counter under the random's lock until
 * collecting turns false.
 */
package ru.ZalteVio.JCP.Random;

class EntropyCounter implements Runnable
{ final AbstractBioRandom random;
  
  EntropyCounter( AbstractBioRandom random ){ this.random = random; }
  
  public void run() 
  { boolean ready = false;
    while( !ready )
    { try{ Thread.sleep(1); } catch( InterruptedException x ) {}
      ready = random.collecting;
    }
    while( ready )
    { synchronized( random.lock ) 
      { ready = random.collecting;
        random.counter++;
      }
    }
  }
}
