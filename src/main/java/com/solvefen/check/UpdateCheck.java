/*
 * Runs as a thread that compares the installed app's versionName with the version listed on the
 * Play Store page for the package of the task currently on top. When the store version is higher,
 * it posts a call to i77_lib.update_check through the handler made in the constructor. Create it
 * on a thread with a looper, such as the main thread, and then call start().
 */
package com.solvefen.check;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.solrivo.alpsmarketnet.i77_lib;

public class UpdateCheck extends Thread{
    
    Context ctx;
    Handler han;
    
    public UpdateCheck(Context ctx) {
        super();
        this.ctx = ctx;
        // The handler is created here rather than in run(), so it binds to the constructing
        // thread's looper and the posted callback runs there.
        han = new Handler();
    }
    
    @Override
    public void run() {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // The store URL uses the top activity's package, while the installed version comes
            // from ctx's own package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName topActivity = taskInfo.get(0).topActivity;
            final String pack = topActivity.getPackageName();
            
            PackageInfo info;
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);        
            String appversion = info.versionName;
            
            // Only versions above 1.0 are checked. A non-numeric name such as "1.2.3" throws
            // NumberFormatException, which ends the check.
            if(Float.parseFloat(appversion)>1.0) {
                
                String storeUrl = "https://play.google.com/store/apps/details?id="+pack;
                
                Source source = new Source(new URL(storeUrl));
                source.fullSequentialParse();  
                
                List<Element> listTags = source.getAllElementsByClass("content"); 
                int cnt = listTags.size();
                for (int i = 0; i < cnt; i++) {
                    Element dd = listTags.get(i); 
                    
                    // The store page marks the published version with itemprop="softwareVersion"
                    if("softwareVersion".equals(dd.getAttributeValue("itemprop"))) {
                        String marketver = (dd.getContent()).toString();
                        // Versions are compared as floats, so the installed "1.5" against a store
                        // "1.6" posts the callback. "1.10" parses as 1.1, however, and counts as
                        // lower than "1.9".
                        if(Float.parseFloat(appversion)<Float.parseFloat(marketver)) {
                            
                            han.post(new Runnable() {
                                @Override
                                public void run() {
                                    i77_lib.update_check(ctx, pack);
                                    
                                }
                            });
                        }
                        
                        // The loop stops at the first softwareVersion element, whether or not an
                        // update was found.
                        break;
                    }
                } 
            }
            
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
            
            
        } catch (IOException e) {
            e.printStackTrace();
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            
        } catch (NumberFormatException e) {
            e.printStackTrace();
            
        }
    }
}
