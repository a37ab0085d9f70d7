package com.brarotro.data;

/**
 * Process-wide logon details of the current user, created on the first getInstance() call and
 * dropped by destroy().
 */
public class LogonInfo {
    /**
     * Held statically; after destroy() the next getInstance starts with every field at its
     * default.
     */
    private static LogonInfo mLogonInfo = null;

    private String mUserName;
    private String mUserPassword;
    // null until a logon or the saved settings set it
    private String mServerIp;
    private int mServerPort;
    // -1 until the server reports the level
    private int mUserLevel = -1;
    // 200 marks a trial version
    private int mTypeCode;
    // for a trial version, the days left
    private int mTermMaxCount;
    // the type every logon command sends
    private int mUserType = 0;

    public static LogonInfo getInstance() {
        if (mLogonInfo == null)
            mLogonInfo = new LogonInfo();
        return mLogonInfo;
    }

    /**
     * Code that kept a reference still sees the old object.
     */
    public static void destroy() {
        mLogonInfo = null;
    }

    /**
     * Package-private, so code outside this package goes through getInstance.
     */
    LogonInfo() {
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserPassword() {
        return mUserPassword;
    }

    public void setUserPassword(String userPassword) {
        mUserPassword = userPassword;
    }

    public String getServerIp() {
        return mServerIp;
    }

    public void setServerIp(String serverIp) {
        mServerIp = serverIp;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public void setServerPort(int serverPort) {
        mServerPort = serverPort;
    }

    public int getUserLevel() {
        return mUserLevel;
    }

    public void setUserLevel(int userLevel) {
        mUserLevel = userLevel;
    }

    public int getTypeCode() {
        return mTypeCode;
    }

    public void setTypeCode(int typeCode) {
        mTypeCode = typeCode;
    }

    public int getTermMaxCount() {
        return mTermMaxCount;
    }

    public void setTermMaxCount(int termMaxCount) {
        mTermMaxCount = termMaxCount;
    }

    /**
     * No setter is shown, so this is always 0 here.
     */
    public int getUserType() {
        return mUserType;
    }

    /**
     * Levels 0 and 10 are administrators, as the logon screen labels them.
     */
    public boolean IsManager() {
        // Before the server reports a level (-1) the user is not a manager.
        return mUserLevel == 0 || mUserLevel == 10;
    }
}
