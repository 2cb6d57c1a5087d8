/*
 * Token and captcha state that CoreApiClient checks before and after each request, and asks to
 * renew, invalidate or persist.
 */
package app.ui;

import com.landalor.android.core.api.config.StatusCode;

public interface TokenSession {
  boolean isBlocked();

   void requireCaptcha();

   void setAuthRequired(boolean authRequired);

   StatusCode renewToken(boolean isForceRenew);

  void persist();

  void invalidate();
}
