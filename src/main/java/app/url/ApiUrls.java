/*
 * Builds the app's service base URLs from the stored environment and host, and shares them through
 * one instance created when the class loads. initUrls picks subdomain prefixes by environment and
 * joins them with the current scheme and domains. setEnvironment and resetScheme change settings
 * or fields and then rebuild every URL, so the getters reflect the last rebuild.
 */
package app.url;

import app.config.AppConfig;
import settings.AppSettings;

public class ApiUrls {
    public String apiUrl;
    public String gatewayUrl;
    public String imageUrl;
    public String clickUrl;
    public String userUrl;
    public String gameUrl;
    public String clickDomain = "clicks.example";
    public String scheme = "https";
    public String baseDomain = AppConfig.DOMAIN;
    public String gameDomain = "games.example";
    /**
     * Created eagerly, so AppSettings must be usable when this class first loads, because the
     * constructor reads it.
     */
    public static ApiUrls instance = new ApiUrls();

    // Constant names are persisted and compared by name
    public enum Environment {a, c}

    public ApiUrls() {
        initUrls();
    }

    public static ApiUrls getInstance() {
        return instance;
    }

    public boolean isAaEnv() {
        String env = AppSettings.getInstance().getEnvironment();
        return Environment.a.name().equalsIgnoreCase(env);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public String getGameUrl() {
        return gameUrl == null ? "" : gameUrl;
    }

    public boolean isDefaultHost() {
        String host = AppSettings.getInstance().getHost();
        return host.equalsIgnoreCase(AppConfig.DOMAIN);
    }

    public boolean isCcEnv() {
        String env = AppSettings.getInstance().getEnvironment();
        return Environment.c.name().equalsIgnoreCase(env);
    }

    public final void initUrls() {
        String env = AppSettings.getInstance().getEnvironment();
        String apiSub;
        String uSub;
        String gameSub;
        String clickSub;
        if (Environment.a.name().equalsIgnoreCase(env)) {
            apiSub = "aaapi";
            uSub = "aau";
            gameSub = "aagame";
            clickSub = "aaclick";
        } else if (Environment.c.name().equalsIgnoreCase(env)) {
            apiSub = "ccapi";
            uSub = "ccu";
            gameSub = "ccgame";
            clickSub = "ccclick";
        } else {
            apiSub = AppConfig.BRAND;
            uSub = "u";
            gameSub = "game";
            clickSub = "click";
        }
        apiUrl = scheme + "://" + apiSub + "." + baseDomain + "/";
        userUrl = scheme + "://" + uSub + "." + baseDomain + "/";
        gameUrl = scheme + "://" + gameSub + "." + gameDomain + "/";
        gatewayUrl = scheme + "://" + AppConfig.BRAND + "." + baseDomain + "/";
        imageUrl = scheme + "://image." + baseDomain + "/";
        clickUrl = "https://" + clickSub + "." + clickDomain + "/";
    }

    public void setEnvironment(Environment env) {
        // Null is stored as an empty string, which matches neither constant, so initUrls falls
        // back to the default subdomains.
        AppSettings.getInstance().setEnvironment(env == null ? "" : env.name());
        initUrls();
    }

    /**
     * A non-default host switches to plain http and uses that host as the base domain; gameUrl and
     * clickUrl keep their own domains.
     */
    public void resetScheme() {
        if (isDefaultHost()) {
            scheme = "https";
            baseDomain = AppConfig.DOMAIN;
        } else {
            scheme = "http";
            baseDomain = AppSettings.getInstance().getHost();
        }
        initUrls();
    }
}
