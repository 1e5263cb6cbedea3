package com.ixbenix.rock95.android;

/**
 * Twitter OAuth settings; the configured values are read once when the class loads, so later
 * configuration changes are not seen.
 */
public class Constants
{
    public final static String CONSUMER_KEY = TAConfigurations.getConfigurations().getString("TwitterConsumerKey");
    public final static String CONSUMER_SECRET = TAConfigurations.getConfigurations().getString("TwitterConsumerSecret");
    public final static String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    public final static String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public final static String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    public final static String OAUTH_CALLBACK_SCHEME = TAConfigurations.getConfigurations().getString("TwitterOAuthFlow");
    public final static String OAUTH_CALLBACK_HOST = "callback";
    public final static String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://"
            + OAUTH_CALLBACK_HOST;
}
