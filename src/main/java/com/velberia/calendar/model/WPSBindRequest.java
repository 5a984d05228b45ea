package com.velberia.calendar.model;

/**
 * Binds the WeChat user of the ticket to the account the passport signs in to.
 */
public class WPSBindRequest {
    /**
     * Nothing in the class reads these fields. They are only set, so any reader goes by field
     * name.
     */
    private String ticket;
    private Passport passport;

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setPassport(Passport passport) {
        this.passport = passport;
    }

    public static class Passport {
        private String username;
        private String password;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
