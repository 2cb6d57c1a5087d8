/*
 * Answers every binder transaction the same way, whatever its code: it echoes back the first int
 * from the request, then writes the "openudid" string saved in the "openudid_prefs" preferences,
 * or null if none is saved.
 */
package com.landalor.android.core.utils.openuid;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import app.ui.PrefsMode;

public class OpenUDID_service extends Service
{
  @Override
  public IBinder onBind(final Intent intent)
  {
    return new Binder()
    {
      @Override
      public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
      {
    	final SharedPreferences preferences = getSharedPreferences("openudid_prefs", PrefsMode.getMode());
        // The reply order (int, then string) is what a caller must read back.
        reply.writeInt(data.readInt());
        reply.writeString(preferences.getString("openudid", null));
        return true;
      }
    };
  }
}
