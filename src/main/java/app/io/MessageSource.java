package app.io;

import message.Message2;
import message.ProtocolException;

import java.io.IOException;

/**
 * A source of messages.
 */
public interface MessageSource {

  /**
   * Opens a message.
   */  
  public Message2 open() throws IOException, ProtocolException;
    
}
