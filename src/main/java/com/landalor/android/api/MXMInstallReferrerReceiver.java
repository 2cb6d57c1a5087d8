/*
 * Receives the install referrer broadcast and passes the same context and intent, in order, to a
 * referrer saver and then to two further receivers.
 */
package com.landalor.android.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.InstallReceiverTwo;
import app.ui.ReferrerHelper;
import app.ui.ScrobbleLogger;
import app.ui.InstallReceiverOne;

public class MXMInstallReferrerReceiver extends BroadcastReceiver
{
    public void onReceive(Context rContext, Intent rIntent)
    {
        // Each call sits in its own try block, so a failure in one does not stop the later ones.
        try
        {
            ReferrerHelper.saveReferrer(rContext, rIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Exceptions are printed, reported through ScrobbleLogger and then swallowed, so the
            // broadcast finishes normally.
            ScrobbleLogger.logException(e);
        }

        try
        {
            new InstallReceiverOne().onReceive(rContext, rIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }

        try
        {
            new InstallReceiverTwo().onReceive(rContext, rIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }
    }
}
