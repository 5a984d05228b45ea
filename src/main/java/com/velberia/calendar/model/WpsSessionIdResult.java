package com.velberia.calendar.model;

/**
 * The account service's answer to a signed login; the login page reads its fields.
 */
public class WpsSessionIdResult {
    /**
     * Public, with no accessors. The names follow the answer's keys rather than Java style.
     */
    public String result;
    public String token;
    public String userid;
    public String accessid;
    public String secretkey;
    public String loginmode;
    public boolean firstlogin;
    public String wps_sid;
}
