package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * The service-provider (MSP) helpers: one-time passwords (OTP) for logins. An OTP is issued for
 * the name the user logs in with (table LoginOTP: the user it logs in, the OTP and its expiry).
 */
public class MSPDeskUtil {

    private static MSPDeskUtil mspDeskUtil;

    private MSPDeskUtil() {
    }

    public static synchronized MSPDeskUtil getInstance() {
        if (mspDeskUtil == null) {
            mspDeskUtil = new MSPDeskUtil();
        }
        return mspDeskUtil;
    }

    private Criteria otpOf(String loginName) {
        return new Criteria(Column.getColumn("LoginOTP", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
    }

    private Row getOTPRow(String loginName) throws DataAccessException {
        return DBUtilities.getInstance().getTheFirstRow("LoginOTP", otpOf(loginName));
    }

    /** The user an OTP login with this name logs in, or null. */
    public Long getUserIdForOTPLogin(String loginName) throws DataAccessException {
        Row otp = getOTPRow(loginName);
        return otp == null ? null : otp.getLong("USER_ID");
    }

    /** The domain of that user's login ("-" for none), or null. */
    public String getDomainNameforLogin(String loginName) throws DataAccessException {
        Long userId = getUserIdForOTPLogin(loginName);
        Row login = userId == null ? null : DBUtilities.getInstance()
                .getTheFirstRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        return login == null ? null : login.getString("DOMAINNAME");
    }

    public String getOTPforLogin(String loginName) throws DataAccessException {
        Row otp = getOTPRow(loginName);
        return otp == null ? null : otp.getString("OTP");
    }

    /** When the OTP stops being valid (ms); 0 when there is none. */
    public long getOTPExpiryTime(String loginName) throws DataAccessException {
        Row otp = getOTPRow(loginName);
        return otp == null ? 0L : otp.getLong("EXPIRY_TIME");
    }

    /** The OTP has been used. */
    public void removeOTPforLogin(String loginName) throws DataAccessException {
        DataAccessUtil.getInstance().delete(otpOf(loginName));
    }

    /** Puts the account and site (ids, or "null" for none) that the API report's rows are of into its definition. */
    public void updateAccountSiteInAPIReportConfig(com.calvodex.servicedesk.reports.apifw.config.APIReportConfig rc, String siteId, String accountId) {
        rc.getConfig().put("account_id", "null".equals(accountId) ? org.json.JSONObject.NULL : accountId);
        rc.getConfig().put("site_id", "null".equals(siteId) ? org.json.JSONObject.NULL : siteId);
    }
}
