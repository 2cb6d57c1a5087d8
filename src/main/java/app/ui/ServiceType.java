/*
 * Maps each service kind to a lowercase string name, which toString also returns, and looks kinds
 * up by that name.
 */
package app.ui;

public enum ServiceType {
  SPOTIFY("spotify"),
  XBOX_MUSIC("xboxmusic"),
  GOOGLE_NOW("googlenow"),
  GRACENOTE("gracenote"),
  AXWAVE("axwave"),
  ACRCLOUD("acrcloud"),
  YOUTUBE("youtube"),
  LOCAL_CACHE("localcache"),
  BUBBLESERVER("bubbleserver"),
  APPADS("appads"),
  MXM_MEDIATION("mxmmediation"),
  PREMIUM_MESSAGES("premiummessages"),
  TRACK_ACTIONS("track_actions"),
  MXM_EVENTS("mxmevents"),
  LOCKSCREEN("lockscreen");

  private String serviceName;

  private ServiceType(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  /**
   * Linear, case-sensitive search over all values; an unknown or null name yields null, so
   * "LocalCache" does not match "localcache".
   */
  public static ServiceType getServiceType(String serviceName) {
    for (ServiceType t : ServiceType.values())
      if (t.getServiceName().equals(serviceName)) return t;
    return null;
  }

  @Override
  public String toString() {
    return serviceName;
  }
}
