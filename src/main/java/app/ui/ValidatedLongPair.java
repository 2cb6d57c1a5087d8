package app.ui;

/**
 * Each field is either null or a validated value. first must pass LongValues.isValid and second
 * must be >= 0; rejected inputs become null.
 */
public class ValidatedLongPair {

  private Long first = null;
  private Long second = null;

  /**
   * Use this constructor to initialize this object, the pair values passed as input will be validated.
   */
  public ValidatedLongPair(Long first, Long second) {
    this.first = null;
    this.second = null;

    if (first != null && LongValues.isValid(first)) {
      this.first = first;
    }

    if (second != null && second >= 0) {
      this.second = second;
    }
  }

  /**
   * Getter for first: a valid Long value or null are the only possible values.
   */
  public Long getFirst() {
    return first;
  }

  /**
   * Getter for second: a valid Long value or null are the only possible values.
   */
  public Long getSecond() {
    return second;
  }

  /**
   * Compares this object with another instance of this same type. If at least one of the two objects has first and/or second not
   * null and equal, true will be returned, false otherwise.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ValidatedLongPair)) {
      return false;
    }
    ValidatedLongPair other = (ValidatedLongPair) o;

    // A pair whose fields are both null equals nothing, itself included.
    return (other.getFirst() != null && this.first != null && other.getFirst().equals(this.first))
        || (other.getSecond() != null && this.second != null && other.getSecond().equals(this.second));
  }

}
