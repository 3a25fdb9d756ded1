package com.calvodex.servicedesk.authentication;

/**
 * Failed logins of a login name that has no account: how many, the last one's time, and whether
 * the captcha is required for it.
 */
public class InvalidUserBadLoginDTO {

    private int failedLoginCount;
    private long lastFailedLoginTime;
    private boolean captchaAuthEnabled;

    public InvalidUserBadLoginDTO(int failedLoginCount, long lastFailedLoginTime) {
        this.failedLoginCount = failedLoginCount;
        this.lastFailedLoginTime = lastFailedLoginTime;
    }

    public int getFailedLoginCount() {
        return failedLoginCount;
    }

    public void setFailedLoginCount(int failedLoginCount) {
        this.failedLoginCount = failedLoginCount;
    }

    public long getLastFailedLoginTime() {
        return lastFailedLoginTime;
    }

    public void setFailedLoginTime(long lastFailedLoginTime) {
        this.lastFailedLoginTime = lastFailedLoginTime;
    }

    public boolean isCaptchaAuthEnabled() {
        return captchaAuthEnabled;
    }

    public void setCaptchaAuthEnabled(boolean captchaAuthEnabled) {
        this.captchaAuthEnabled = captchaAuthEnabled;
    }
}
