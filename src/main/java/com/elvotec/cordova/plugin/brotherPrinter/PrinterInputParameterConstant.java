/*
 * Holds the key names for the printer's input parameters: orientation, model, paper size, battery
 * status, IP address, port and MAC address. The private constructor leaves the static constants as
 * the only way to use it.
 */
package com.elvotec.cordova.plugin.brotherPrinter;

/**
 * Constant class for printer input parameter.
 *
 */
public class PrinterInputParameterConstant {

    public static final String ORIENTATION = "orientation";
    public static final String PRINTER_MODEL = "printerModel";
    public static final String PAPER_SIZE = "paperSize";
    public static final String INCLUDE_BATTERY_STATUS = "includeBatteryStatus";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String PORT = "port";
    public static final String MAC_ADDRESS = "macAddress";

    private PrinterInputParameterConstant(){}
}
