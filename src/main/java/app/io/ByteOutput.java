package app.io;

import buffer.ByteChunk;

import java.io.IOException;

/**
 * Write-only byte output.
 */
public interface ByteOutput {
  
  /**
   * Returns the stream handle associated with this output.
   */
  public StreamHandle getStream();
    
  /**
   * Writes the given value.
   */
  public void write(int b) throws IOException;
  
  /**
   * Writes the given bytes.
   */
  public void write(byte[] buffer, int offset, int length) throws IOException;
  
  /**
   * Writes the contents of the given chunk.
   */
  public void writeFrom(ByteChunk bufferedMessage) throws IOException;
  
  /**
   * Writes the given text.
   */
  public void writeText(String data) throws IOException;
  
  /**
   * Flushes any buffered data.
   */
  public void flush() throws IOException;
  
}
