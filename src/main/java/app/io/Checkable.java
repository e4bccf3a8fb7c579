package app.io;

/**
 * Something that can report whether it is enabled.
 */ 
public interface Checkable {

  /**
   * Returns true when enabled.
   */
  public boolean isEnabled();

}
