/*
 * Holds one entry of a reader choice list: a connected card terminal, a stored reader key for a
 * terminal that is not connected, or neither, which means the default choice.
 */
package ru.ZalteVio.JCP.KeyStore.OCF;

import java.text.MessageFormat;

import opencard.core.terminal.CardTerminal;

class ReaderChoice
{
  private final CardTerminal terminal;
  private final String readerKey;
  
  /**
   * not present choice
   */
  ReaderChoice()
  {
	this.terminal = null;
	this.readerKey = null;
  }
  /**
   * get choice for card terminal
   * @param terminal
   */
  private ReaderChoice(CardTerminal terminal)
  {
	this.terminal = terminal;
	this.readerKey = null;
  }
  
  /**
   * get terminal choice for didn't connected terminals
   * @param readerKey
   */
  private ReaderChoice(String readerKey)
  {
    this.terminal = null;
    this.readerKey = readerKey;
  }
  
  public final CardTerminal getTerminal()
  {
	return this.terminal;
  }

  public final String getReaderKey()
  {
    return this.readerKey;
  }
  
  /**
   * @return presentation value.
   */
  public String toString()
  {
	String result = null;
	
    // The default shows the panel.reader.def text; a key alone shows the panel.reader.error text
    // filled with the reader part of the key; a terminal shows its own name.
    if (this.terminal == null)
    {
      if (this.readerKey == null)
        result = PageOCF.i.getString("panel.reader.def");
      else
      {
        String[] parts = ReaderConfig.splitKey(readerKey);
        String readerName = parts[1];
        result = MessageFormat.format(PageOCF.i.getString("panel.reader.error"),
                                      new Object[]
        { readerName});
      }
    }
    else
      result = terminal.getName();
    
	return result;
  }
}
