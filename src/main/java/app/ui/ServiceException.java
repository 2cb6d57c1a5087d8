package app.ui;

/**
 * Alternative exceptions for error handling.
 */
public class ServiceException extends Exception {
  /**
   * Carries the billing response code and message. Its message also becomes the exception message.
   */
  BillingResult error;

  /**
   * @param error The {@link BillingResult} to include within the
   *              {@link ServiceException}.
   */
  public ServiceException(BillingResult error) {
    // No underlying cause, so getCause() returns null.
    this(error, null);
  }

  /**
   * Creates a new ServiceException
   *
   * @param responseCode the response code for the error
   * @param message      the error description
   */
  public ServiceException(int responseCode, String message) {
    this(new BillingResult(responseCode, message));
  }

  /**
   * @param error The {@link BillingResult} to include within the
   *              {@link ServiceException}.
   */
  public ServiceException(BillingResult error, Exception e) {
    // A null error throws NullPointerException here, because its message is read before the field
    // is set.
    super(error.getMessage(), e);
    this.error = error;
  }

  /**
   * Creates a new ServiceException
   *
   * @param responseCode the response code for the error
   * @param message      the error description
   * @param e            Underlying exception (or null)
   */
  public ServiceException(int responseCode, String message, Exception e) {
    this(new BillingResult(responseCode, message), e);
  }

  /**
   * @return The {@link BillingResult} that this exception represents.
   */
  public BillingResult getError() {
    return this.error;
  }
}
