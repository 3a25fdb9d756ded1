package com.adventnet.servicedesk.utils;

/**
 * Hands out the program's service-provider (MSP) helpers.
 */
public class MSPFactory {

    private MSPFactory() {
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSPDeskUtil.getInstance();
    }
}
