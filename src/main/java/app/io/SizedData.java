package app.io;

/**
 * An interface implemented by classes that can have a size associated to them.
 */
public interface SizedData {

  /**
   * Returns the length of this object.
   */
  public int length();
  
}
