/*
 * Defines a single tracking context, ALL, holding the string "all".
 */
package app.ui;

public enum TrackingContext {
  
  ALL("all")
  ;
  
  private String trackingContext;

  TrackingContext(String context) {
    this.trackingContext = context;
  }
}
