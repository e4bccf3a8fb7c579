package app.io;

import buffer.ByteChunk;

import java.io.IOException;

/**
 * An input handle for reading bytes.
 */
public interface ByteInput {
    
  /**
   * Returns the stream handle associated with this input.
   */
  public StreamHandle getStream();
  
  /**
   * Reads a byte and returns it.
   */
  public int read() throws IOException;
  
  /**
   * Reads some bytes into the given array.
   */
  public int read(byte[] buffer, int offset, int length) throws IOException;
  
  /**
   * Reads into the given chunk.
   */
  public int readInto(ByteChunk bufferedMessage) throws IOException;  
  
  /**
   * Skips the given number of bytes.
   */
  public boolean skip(int howMuch) throws IOException;
  
}
