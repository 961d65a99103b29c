package com.fennevel.metin2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mefa2.game";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mefa2";
    public static final int VERSION_CODE = 104;
    public static final String VERSION_NAME = "4.0.20";
    public static final String MOBILE_DATA_URL = "https://mobile.game.example/";
    public static final String MOBILE_PUBLIC_KEY = "UlNBMQAMAAADAAAAgAEAAAAAAAAAAAAAAQABw8KyFDK3NF46RoZW+hKNlvaDJCXc4D4l20kjet06cSV3dRzVn9nuAwSa8YIVJ47Y9u/I2nAZsJvEwuUw4w9yDDoZuvieI+jj0pc0Z0ipw9lOD5b4g6H497ecZlDQYWWVV+TuCEdDmRv1CFYC8QUo5YkPom8DjSUus/FWIXZgQJqti7RbN0lduBXPCGy6sm1ZbIIKJVsOvugR8Ms/P5l+lLslm8lDg+wXrZ1C1NdQa/bx8ySdXbR8pTI738lFj8hJ0zoZ4w2qME1JSY2oBxuFodIxPbzf9X5s9CcG7HY7RwBoGl25Nb0aZ6OsDKO+aoYwcOBeNEJYl9b5QsOEvmRDqAdPSUUOq2KeSWkoN97ONsR4pGJYuOp1B3EgtKCNqJ8zJXV+HUrDhfv4F4kiHt/iEVzW4j/XbLHqNuwCjSQo/K1jHM+78x1+75PI5s7LzzwylsSYhRLAZDgDuA2kQxl5gdzGTkbhP4iVR65HzNip6MqeLR4g7YXGB9ippCZC9WPX";
    public static final boolean MOBILE_OFFLINE_INSTALL = false;
    public static final String EMULATOR_POLICY = "report";
    public static final boolean GUARD_ENABLED = false;
    public static final String GUARD_BUILD_ID = "";
    public static final String GUARD_SERVICE_HOST = "";
    public static final int GUARD_SERVICE_PORT = 8443;
    public static final String GUARD_OPERATOR_CA_BASE64 = "";
    public static final String GUARD_ENROLLMENT_CA_BASE64 = "";
    public static final boolean RALNOVAN_GUARD_ENABLED = true;
}
