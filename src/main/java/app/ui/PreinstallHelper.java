/*
 * Starts PreinstallService according to static flags that other code sets beforehand. It can also
 * clear a "checked" boolean in the SharedPreferences file named "PreinstallService".
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PreinstallHelper
{    
    /**
     * Read only by runPreinstallCheck; together with a non-null preinstallInfo it selects the
     * preinstall branch.
     */
    public static boolean isPreinstalled = false;
    public static String preinstallInfo = "dummy";
    public static boolean isBetaUser = false;
    
    public static void runPreinstallCheck(Context platformInstance)
    {
        AppLogger.info("PreinstallHelper", "ExecturePreintsllcheck");
        
        // Nothing happens without a Context, or when MxmApplication reports that preinstall is
        // disabled.
        if( platformInstance == null)
        {          
            return;
        }
        
        if(MxmApplication.isPreinstallDisabled())
        {
            return;
        }
        
        // The preinstall branch takes priority, so a user who is both preinstalled and beta gets
        // only the intent carrying the "info" extra.
        if(isPreinstalled && preinstallInfo != null)
        {
            AppLogger.info("PreinstallHelper", "Preinstalled version found! We have infos");
            
            Intent preinstallIntent = new Intent(platformInstance, PreinstallService.class);
            preinstallIntent.putExtra("info", preinstallInfo);
            
            platformInstance.startService(preinstallIntent);
            
        }
        else if(isBetaUser)
        {
            AppLogger.info("PreinstallHelper", "ExecturePreintsllcheck for BETA USERS");
            
            Intent preinstallIntent = new Intent(platformInstance, PreinstallService.class);
            preinstallIntent.putExtra("beta_code", "");
            
            platformInstance.startService(preinstallIntent);
        }

    }
    
    public static void resetPreinstallCheck(Context platformInstance)
    {
        
        if( platformInstance == null)
        {          
            return;
        }
        
        final SharedPreferences uuidPrefs = platformInstance.getSharedPreferences("PreinstallService", ConfigManager.getPrefsMode());
        final SharedPreferences.Editor uuidPrefsEditor = uuidPrefs.edit();
        uuidPrefsEditor.putBoolean("checked", false);
        // commit writes synchronously, so the false flag is stored by the time this method
        // returns.
        uuidPrefsEditor.commit();
        
    }
    
}
