package app.io;

import message.Message2;
import message.ProtocolException;

import java.io.IOException;

/**
 * A receiver of messages.
 */
public interface MessageSink {
    
  /**
   * Sends the given message.
   */
  public void send(Message2 bufferedMessage) throws IOException, ProtocolException;
  
}
