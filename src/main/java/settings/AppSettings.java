/*
 * Lazily builds one settings object on the SharedPreferences file "settings" of Utils.getApp() and
 * reads or writes the environment name and the host.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import app.config.AppConfig;

/**
 * Stored settings read by ApiUrls, kept in the SharedPreferences file "settings".
 */
public class AppSettings {
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object.
     */
    public static volatile AppSettings instance;
    public final SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(Utils.getApp());
                }
            }
        }
        return instance;
    }

    public String getEnvironment() {
        // An unset environment gives an empty string, while an unset host falls back to
        // AppConfig.DOMAIN.
        return prefs.getString("environment", "");
    }

    public void setEnvironment(String env) {
        // apply() writes to disk later, but the next read already sees the new value.
        prefs.edit().putString("environment", env).apply();
    }

    public String getHost() {
        return prefs.getString("host", AppConfig.DOMAIN);
    }
}
