/*
 * Holds configuration objects for external SDK integrations, one public field per integration.
 * Each nested params class is created through its static init, which checks the required arguments
 * with Preconditions. Optional settings are then changed through setters. copy() goes through a
 * copy constructor that duplicates every field, and toString lists the fields. The outer
 * constructor is private, so instances come only from code inside this class.
 */
package games.my.mrgs;

import games.my.mrgs.internal.utils.Preconditions;

@SuppressWarnings("unused")
public final class MRGSExternalSDKParams
{
    /**
     * The fields are public and mutable and have no initializers, so each one is null until it is
     * assigned.
     */
    public AmazonAuthParams amazonAuthParams;

    public GooglePlayGamesParams googlePlayGamesParams;

    public MyGamesAuthParams myGamesAuthParams;

    public FacebookParams facebookParams;

    public SamsungBillingParams samsungBillingParams;

    public AppsFlyerParams appsFlyerParams;
    
    public GameCenterParams gameCenterParams;

    private MRGSExternalSDKParams()
    {
    }
    
    /**
     * Needs no required argument. Test mode starts as false and can be changed through
     * setTestMode.
     */
    public final static class GameCenterParams implements MRGSModuleParams
    {
        private boolean isTestMode = false;
        
        GameCenterParams()
        {
        
        }
        
        /**
         * Copy constructor used by copy(). It duplicates the one boolean, so later changes to
         * either object do not affect the other.
         */
        GameCenterParams(GameCenterParams p)
        {
            this.isTestMode = p.isTestMode;
        }
        
        public static GameCenterParams init()
        {
            return new GameCenterParams();
        }
        
        public boolean isTestMode()
        {
            return isTestMode;
        }
        
        public void setTestMode(boolean testMode)
        {
            isTestMode = testMode;
        }
        
        public GameCenterParams copy()
        {
            return new GameCenterParams(this);
        }
    
        @Override
        public String toString()
        {
            return "GameCenterParams{" +
                    "isTestMode=" + isTestMode +
                    "}";
        }
    }

    /**
     * clientId is required and fixed after construction. host has package access, so code in this
     * package can set it directly as well as through setHost. It stays null until set.
     */
    public final static class MyGamesAuthParams implements MRGSModuleParams
    {
        private final String clientId;

        String host;

        private boolean isDevEnvironment;

        /**
         * This constructor does not check its argument. Only init validates clientId, so code in
         * this package that calls the constructor directly can create an instance with a null or
         * empty id.
         */
        MyGamesAuthParams(String clientId)
        {
            this.clientId = clientId;
        }

        /**
         * Every field is a String or a boolean. Strings are immutable, so the copy shares no
         * mutable state with the source.
         */
        MyGamesAuthParams(MyGamesAuthParams p)
        {
            this.clientId = p.clientId;
            this.host = p.host;
            this.isDevEnvironment = p.isDevEnvironment;
        }

        public static MyGamesAuthParams init(String clientId)
        {
            Preconditions.checkStringNotEmpty(clientId,
                    "MyGames clientId cannot be null or empty.");
            return new MyGamesAuthParams(clientId);
        }

        public String getClientId()
        {
            return clientId;
        }

        public String getHost()
        {
            return host;
        }

        public boolean isDevEnvironment()
        {
            return isDevEnvironment;
        }

        public void setDevEnvironment(boolean devEnvironment)
        {
            isDevEnvironment = devEnvironment;
        }

        public void setHost(String host)
        {
            this.host = host;
        }

        public MyGamesAuthParams copy()
        {
            return new MyGamesAuthParams(this);
        }

        @Override
        public String toString()
        {
            return "MyGamesAuthParams{" +
                    "clientId='" + clientId + '\'' +
                    ", host=" + host +
                    ", isDevEnvironment=" + isDevEnvironment +
                    '}';
        }
    }

    /**
     * clientId is required. loginType starts as TOKEN and signInOptions as GAMES_SIGN_IN.
     */
    public final static class GooglePlayGamesParams implements MRGSModuleParams
    {
        public enum LoginType
        {
            TOKEN,
            SERVER_AUTH_CODE
        }

        public enum SignInOptions
        {
            SIGN_IN, GAMES_SIGN_IN
        }

        private final String clientId;

        private LoginType loginType = LoginType.TOKEN;

        private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

        GooglePlayGamesParams(String clientId)
        {
            this.clientId = clientId;
        }

        GooglePlayGamesParams(GooglePlayGamesParams p)
        {
            this.clientId = p.clientId;
            this.loginType = p.loginType;
            this.signInOptions = p.signInOptions;
        }

        public static GooglePlayGamesParams init(String clientId)
        {
            Preconditions.checkStringNotEmpty(clientId,
                    "GooglePlayGames clientId cannot be null or empty");
            return new GooglePlayGamesParams(clientId);
        }

        public String getClientId()
        {
            return clientId;
        }

        public LoginType getLoginType()
        {
            return loginType;
        }

        /**
         * Both defaults are non-null and both setters guard their value with checkNotNull. Because
         * of this, the getters keep returning an enum value as long as that check rejects null.
         */
        public void setLoginType(LoginType loginType)
        {
            Preconditions.checkNotNull(loginType,
                    "LoginType cannot be null");
            this.loginType = loginType;
        }

        public SignInOptions getSignInOptions()
        {
            return signInOptions;
        }

        public void setSignInOptions(SignInOptions signInOptions)
        {
            Preconditions.checkNotNull(signInOptions,
                    "SignInOptions cannot be null");
            this.signInOptions = signInOptions;
        }

        public GooglePlayGamesParams copy()
        {
            return new GooglePlayGamesParams(this);
        }

        @Override
        public String toString()
        {
            return "GooglePlayGamesParams{" +
                    "clientId='" + clientId + '\'' +
                    ", loginType=" + loginType +
                    ", signInOptions=" + signInOptions +
                    '}';
        }
    }

    /**
     * appId is its only state. It is required by init and has no setter, so it never changes after
     * creation and copy() only duplicates it.
     */
    public final static class FacebookParams implements MRGSModuleParams
    {
        private final String appId;

        FacebookParams(String appId)
        {
            this.appId = appId;
        }

        FacebookParams(FacebookParams p)
        {
            this.appId = p.appId;
        }

        public static FacebookParams init(String appId)
        {
            Preconditions.checkStringNotEmpty(appId,
                    "Facebook appId cannot be null or empty.");
            return new FacebookParams(appId);
        }

        public String getAppId()
        {
            return appId;
        }

        public FacebookParams copy()
        {
            return new FacebookParams(this);
        }

        @Override
        public String toString()
        {
            return "FacebookParams{" +
                    "appId='" + appId + '\'' +

                    '}';
        }
    }

    /**
     * operationMode is required, final and has no setter, so the mode chosen in init is fixed for
     * the life of the object and for its copies.
     */
    public final static class SamsungBillingParams implements MRGSModuleParams
    {
        public static SamsungBillingParams init(OperationMode operationMode)
        {
            Preconditions.checkNotNull(operationMode,
                    "Samsung operationMode cannot be null");
            return new SamsungBillingParams(operationMode);
        }

        private final OperationMode operationMode;

        /**
         * Each constant carries a lowercase modeName, for example TEST has "test" and TEST_FAILURE
         * has "testFailure". The outer toString prints the constant name, such as TEST, not
         * modeName.
         */
        public enum OperationMode
        {
            TEST_FAILURE("testFailure"),
            PRODUCTION("production"),
            TEST("test");

            public final String modeName;

            OperationMode(String modeName)
            {
                this.modeName = modeName;
            }
        }

        SamsungBillingParams(OperationMode operationMode)
        {
            this.operationMode = operationMode;
        }

        SamsungBillingParams(SamsungBillingParams p)
        {
            this.operationMode = p.operationMode;
        }

        public OperationMode getOperationMode()
        {
            return operationMode;
        }

        public SamsungBillingParams copy()
        {
            return new SamsungBillingParams(this);
        }

        @Override
        public String toString()
        {
            return "SamsungBillingParams{" +
                    "operationMode=" + operationMode +
                    '}';
        }
    }

    /**
     * Has no state, so copy() returns a new empty instance instead of using a copy constructor.
     */
    public final static class AmazonAuthParams implements MRGSModuleParams
    {
        public static AmazonAuthParams init()
        {
            return new AmazonAuthParams();
        }

        AmazonAuthParams()
        {
        }

        public AmazonAuthParams copy()
        {
            return new AmazonAuthParams();
        }

        @Override
        public String toString()
        {
            return "AmazonAuthParams{}";
        }
    }

    /**
     * devKey is required and final. Payment forwarding starts enabled, the other four flags start
     * disabled, and appInviteOneLink is null until set.
     */
    public final static class AppsFlyerParams implements MRGSModuleParams
    {
        public static AppsFlyerParams init(String devKey)
        {
            Preconditions.checkStringNotEmpty(devKey,
                    "AppsFlyer devKey cannot be null or empty.");
            return new AppsFlyerParams(devKey);
        }

        private final String devKey;
        private String appInviteOneLink;
        private boolean isDebuggable = false;
        private boolean isForwardMetricsEnabled = false;
        private boolean isForwardPaymentsEnabled = true;
        private boolean forwardUserIdEnabled = false;
        private boolean waitForCustomerUserIdEnabled = false;

        AppsFlyerParams(String devKey)
        {
            this.devKey = devKey;
        }

        /**
         * All seven fields are copied. A new field must also be added here, or copy() will quietly
         * reset it to its default.
         */
        AppsFlyerParams(AppsFlyerParams p)
        {
            this.devKey = p.devKey;
            this.appInviteOneLink = p.appInviteOneLink;
            this.isDebuggable = p.isDebuggable;
            this.isForwardMetricsEnabled = p.isForwardMetricsEnabled;
            this.isForwardPaymentsEnabled = p.isForwardPaymentsEnabled;
            this.forwardUserIdEnabled = p.forwardUserIdEnabled;
            this.waitForCustomerUserIdEnabled = p.waitForCustomerUserIdEnabled;
        }

        public String getAppInviteOneLink()
        {
            return appInviteOneLink;
        }

        public String getDevKey()
        {
            return devKey;
        }

        public boolean isDebuggable()
        {
            return isDebuggable;
        }

        public boolean isForwardMetricsEnabled()
        {
            return isForwardMetricsEnabled;
        }

        public boolean isForwardPaymentsEnabled()
        {
            return isForwardPaymentsEnabled;
        }

        public void setAppInviteOneLink(String appInviteOneLink)
        {
            this.appInviteOneLink = appInviteOneLink;
        }

        public void setDebuggable(boolean debuggable)
        {
            isDebuggable = debuggable;
        }

        public void setForwardMetricsEnabled(boolean forwardMetricsEnabled)
        {
            isForwardMetricsEnabled = forwardMetricsEnabled;
        }

        public void setForwardPaymentsEnabled(boolean forwardPaymentsEnabled)
        {
            isForwardPaymentsEnabled = forwardPaymentsEnabled;
        }

        /**
         * These two getters use a get prefix, while the earlier boolean getters use an is prefix.
         * Callers must use the names as they stand.
         */
        public boolean getForwardUserIdEnabled()
        {
            return forwardUserIdEnabled;
        }

        public void setForwardUserIdEnabled(boolean forwardUserIdEnabled)
        {
            this.forwardUserIdEnabled = forwardUserIdEnabled;
        }

        public boolean getWaitForCustomerUserIdEnabled()
        {
            return waitForCustomerUserIdEnabled;
        }

        public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserIdEnabled)
        {
            this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
        }

        @Override
        public AppsFlyerParams copy()
        {
            return new AppsFlyerParams(this);
        }

        @Override
        public String toString()
        {
            // Lists all seven fields. Text values are quoted, so an unset link shows as 'null'.
            return "AppsFlyerParams{" +
                    "devKey='" + devKey + '\'' +
                    ", appInviteOneLink='" + appInviteOneLink + '\'' +
                    ", isDebuggable=" + isDebuggable +
                    ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                    ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                    ", forwardUserIdEnabled=" + forwardUserIdEnabled +
                    ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                    '}';
        }
    }
}
