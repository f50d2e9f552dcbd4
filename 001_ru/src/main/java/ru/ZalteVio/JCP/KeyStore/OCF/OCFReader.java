/*
 * Gives reading access to smart cards through the OpenCard Framework. lock starts OpenCard,
 * narrows the terminal registry to the configured reader, waits for a card, takes exclusive access
 * to it and returns its MediaInterface card service. unlock undoes all of this for a given card.
 * startCard and releaseCard bracket one OpenCard start and shutdown, and any failure inside
 * startCard shuts OpenCard down again. Static helpers check a six-element size array and check an
 * ATR against a mask.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.io.IOException;
import java.util.Enumeration;

import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.util.OpenCardPropertyLoadingException;

import ru.ZalteVio.JCP.KeyStore.MediaInterface;
import ru.ZalteVio.JCP.KeyStore.ReaderInterface;

/**
 * This class implement reading access to OCF cards.
 */
public final class OCFReader
  implements ReaderInterface
{
  public static final int[] SIZE_DEF_DOUBLE = {60, 70, Integer.MAX_VALUE, 60, 70, 62};

  /**
   * Starts from true and every rule must hold. When s[3] is positive, s[3] and s[4] must equal
   * s[0] and s[1]; otherwise s[4] must be 0. s[5] must be 0 or less, or at least 4. s[1] must be
   * at least 36 and s[0] at least 56. s[2] must be 0 or less, or at least 10. SIZE_DEF_DOUBLE
   * passes every rule, and the array needs at least six elements.
   */
  public static boolean validateSizes(int[] s)
  {
    boolean done = true;
    if (s[3] > 0)
    {
      done &= s[3] == s[0];
      done &= s[4] == s[1];
    }
    else
      done &= s[4] == 0;

    if (s[5] > 0)
    {
      if (s[5] < 4)
        done = false;
    }

    if (s[1] < 36)
      done = false;
    if (s[0] < 56)
      done = false;
    if (s[2] > 0 && s[2] < 10)
      done = false;
    return done;
  }

  public static boolean validateATR(byte[] ATR, byte[] mask)
  {
    boolean r = false;
    // True only when both arrays have the same length of at most 32 and the ATR sets no bit that
    // is clear in the mask. For example, ATR byte 0x3B against mask 0x0F fails, since 0x3B & 0xF0
    // is 0x30.
    if (ATR.length == mask.length && ATR.length <= 32)
    {
      r = true;
      for (int i = 0; i < ATR.length; i++)
        if ((ATR[i] & ~mask[i]) != 0)
        {
          r = false;
          break;
        }
    }
    return r;
  }

  public void load()
  {
  }

  public MediaInterface lock() throws IOException
  {
    try
    {
      SmartCard sc = startCard();
      boolean locked = false;
      try
      {
        MediaInterface media = (MediaInterface) sc.getCardService(MediaInterface.class, false);
        locked = true;
        return media;
      }
      finally
      {
        // If getting the card service throws, the card and OpenCard are released here before the
        // exception leaves.
        if (!locked)
          unlock(sc);
      }
    }
    catch (ClassNotFoundException e)
    {
      IOException ioe = new IOException();
      ioe.initCause(e);
      throw ioe;
    }
    catch (InterruptedException e)
    {
      IOException ioe = new IOException();
      ioe.initCause(e);
      throw ioe;
    }
  }

  public static void unlock(SmartCard sc)
  {
    try
    {
      releaseCard(sc);
    }
    catch (CardTerminalException e)
    {
    }
  }

  private static SmartCard startCard() throws CardTerminalException,
    CardServiceException, OpenCardPropertyLoadingException,
    ClassNotFoundException, InterruptedException
  {
    boolean realStarted = true;
    try
    {
      // Start OpenCard.
      SmartCard.start();

      ReaderConfig config = new ReaderConfig();
      CardTerminal terminal = null;

      if(config.getReader() != null)
      {
        // попытаемся найти нужный ридер
        Enumeration te = CardTerminalRegistry.getRegistry().getCardTerminals();
        
        String requierReaderName = config.getReader();
        
        String readerName = null;
        CardTerminal ct = null;
        // Terminals that do not match the configured key are removed from the registry; if several
        // match, the last one seen is used.
        while(te.hasMoreElements())
        {
          ct = (CardTerminal)te.nextElement();
          readerName = ReaderConfig.combineKey(ct.getType(),ct.getName());
          if(readerName.equals(requierReaderName))
            terminal = ct;
          else
            // удалим все лишние считыватели
            CardTerminalRegistry.getRegistry().remove(ct);
        }
        
        // если не нашли, то выходим
        if (terminal == null)
          throw new CardTerminalException("Card terminal not found");
      }      
      // 1: any card
      CardRequest request = new CardRequest(1, terminal, MediaInterface.class);
      request.setTimeout(config.getTimeout());
      
      SmartCard sc = SmartCard.waitForCard(request);
      
      if (sc == null)
        throw new InterruptedException(
          "SmartCard is inserted that doesn't match the CardRequest.");

      /**
       * To grab exclusive access to the card.
       */
      sc.beginMutex();

      realStarted = false;
      return sc;
    }
    finally
    {
      if (realStarted)
      {
        // Shutdown OpenCard
        SmartCard.shutdown();
      }
    }
  }

  private static void releaseCard(SmartCard sc) throws CardTerminalException
  {
    if (sc != null)
    {
      sc.endMutex();
      sc.close();
    }

    SmartCard.shutdown();
  }

  public String toString()
  {
    return Boolean.toString(SmartCard.isStarted());
  }
}
