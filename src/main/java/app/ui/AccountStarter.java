/*
 * Clears the stored account data for the MXM account type, using the given context.
 */
package app.ui;

import android.content.Context;

public class AccountStarter {

    public static void start(final Context context) {

        UserAccountManager.clearAccountData(context, AccountType.MXM);

    }
}
