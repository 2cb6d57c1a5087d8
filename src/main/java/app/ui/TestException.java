/*
 * An exception carrying optional ErrorDetails, which are null unless the details constructor is
 * used. It also holds a duration that only code in the package can set.
 */
package app.ui;

public class TestException extends Exception {

  public final ErrorDetails details;
  private long duration;

  public TestException() {
    this.details = null;
  }

  public TestException(Throwable cause) {
    super(cause);
    this.details = null;
  }

  public TestException(ErrorDetails details) {
    this.details = details;
  }

  void setDuration(long duration) {
    this.duration = duration;
  }
}
