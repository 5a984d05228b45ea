/*
 * Maps the five-digit domain codes found in a parse result's title_num to the small set of domain
 * ids that SMSBroadcastReceiver switches on. The table is filled once in a static block and only
 * read after that. Several codes can share one domain, and a code missing from the table gives -1.
 */
package com.android.calendar.sms;

import java.util.HashMap;
import java.util.Map;

public class SmsDomainMap {

    /**
     * Keys are exact code strings; the lookup does no trimming or padding, so "1003" and "01003"
     * are different keys.
     */
    private static Map<String, Integer> domainByCode = new HashMap<String, Integer>();
    
    // domain ids returned by getDomain(); unknown codes give -1
    public static final int DOMAIN_BANK_RECEIVE_PAY                = 0;
    public static final int DOMAIN_FLIGHT_CONFIRM                  = 1;
    public static final int DOMAIN_TRAIN_CHANGELINE                = 2;
    public static final int DOMAIN_HOTEL_ORDER                     = 3;
    public static final int DOMAIN_BANK_BILL                       = 4;
    public static final int DOMAIN_MOVIE_CINEMA_VERSION            = 5;
    public static final int DOMAIN_TAXI_MAN_GONE                   = 6;
    public static final int DOMAIN_HUAFEI                          = 7;
    public static final int DOMAIN_REPARE                          = 8;
    public static final int DOMAIN_TAXI_CALL                       = 9;
    public static final int DOMAIN_PROPERTY_NOTIFICATION           = 10;
    public static final int DOMAIN_TRAIN_SECTION                   = 11;
    
    static {
        // These eight codes all lead to the bank repayment parser.
        domainByCode.put("01003", DOMAIN_BANK_RECEIVE_PAY);
        domainByCode.put("01004", DOMAIN_BANK_RECEIVE_PAY);
        domainByCode.put("01009", DOMAIN_BANK_RECEIVE_PAY);
        domainByCode.put("01011", DOMAIN_BANK_RECEIVE_PAY);
        domainByCode.put("01014", DOMAIN_BANK_RECEIVE_PAY);
        domainByCode.put("01027", DOMAIN_BANK_RECEIVE_PAY);
        domainByCode.put("01029", DOMAIN_BANK_RECEIVE_PAY);
        domainByCode.put("01030", DOMAIN_BANK_RECEIVE_PAY);
        
        // These four codes lead to FlightMessageParser.
        domainByCode.put("05001", DOMAIN_FLIGHT_CONFIRM);
        domainByCode.put("05003", DOMAIN_FLIGHT_CONFIRM);
        domainByCode.put("05042", DOMAIN_FLIGHT_CONFIRM);
        domainByCode.put("05043", DOMAIN_FLIGHT_CONFIRM);
        
        // The train codes split into two domains: these five reach TrainSmsParser, and the single
        // code below reaches TrainMessageParser.
        domainByCode.put("05008", DOMAIN_TRAIN_CHANGELINE);
        domainByCode.put("05009", DOMAIN_TRAIN_CHANGELINE);
        domainByCode.put("05014", DOMAIN_TRAIN_CHANGELINE);
        domainByCode.put("05037", DOMAIN_TRAIN_CHANGELINE);
        domainByCode.put("05010", DOMAIN_TRAIN_CHANGELINE);
        
        domainByCode.put("05033", DOMAIN_TRAIN_SECTION);
        
        domainByCode.put("05015", DOMAIN_HOTEL_ORDER);
        
        // Codes mapped to domains that have no parser in the receiver still resolve to an id here;
        // the receiver then saves nothing for them.
        domainByCode.put("06105", DOMAIN_BANK_BILL);
        domainByCode.put("06206", DOMAIN_BANK_BILL);
        
        domainByCode.put("14010", DOMAIN_MOVIE_CINEMA_VERSION);
        domainByCode.put("15002", DOMAIN_MOVIE_CINEMA_VERSION);
        domainByCode.put("15004", DOMAIN_MOVIE_CINEMA_VERSION);

        domainByCode.put("16001", DOMAIN_TAXI_MAN_GONE);
        domainByCode.put("16003", DOMAIN_TAXI_MAN_GONE);
        
        domainByCode.put("08000", DOMAIN_HUAFEI);
        domainByCode.put("08101", DOMAIN_HUAFEI);
        domainByCode.put("08102", DOMAIN_HUAFEI);
        
        domainByCode.put("13006", DOMAIN_REPARE);
        
        domainByCode.put("17002", DOMAIN_TAXI_CALL);
        domainByCode.put("17004", DOMAIN_TAXI_CALL);
        
        domainByCode.put("21002", DOMAIN_PROPERTY_NOTIFICATION); 
    }
    
    public static int getDomain(String domainCode) {
        // Checking containsKey first avoids unboxing a null Integer for an unknown code, which
        // would throw a NullPointerException; a null code also gives -1.
        return domainByCode.containsKey(domainCode) ? domainByCode.get(domainCode) : -1;
    }
}
