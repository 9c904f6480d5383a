/*
 * Builds the text records sent as lock commands: each builder joins a two-character code, its
 * fields separated by ';', and a closing '\r', so buildGetUserList("M1") gives "02;M1\r". The
 * static String fields name the codes, but every builder writes its code as a literal, so changing
 * a field does not change any builder's output. Each method is plain string concatenation with no
 * shared state, so calls may come in any order. Fields are joined without escaping, so callers
 * must keep ';' and '\r' out of values; a null String or Long argument is written as the text
 * "null".
 */
package app.lock.parser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides helpers to format API calls
 */
public abstract class LockCommands {
    /**
     * Each constant is a two-character record code with its trailing ';'. Only USER_LIST_END also ends
     * in '\r'.
     */
    public static String CALIBRATE_DOOR_CLOSED = "32;";
    public static String ADD_SMARTPHONE = "33;";
    /**
     * The names of this field and GET_POWER_SUPPLY_PREFIX match the codes written by
     * buildSetCommand and buildGetCommand.
     */
    public static String SET_POWER_SUPPLY_PREFIX = "34;";
    public static String GET_POWER_SUPPLY_PREFIX = "35;";
    public static String REMOVE_SMARTPHONE = "36;";
    public static String DISABLE_ALL_USERS = "37;";
    public static String GET_SHUTDOWN_CODE = "38;";
    public static String SET_MOTOR_FORCE = "40;";
    public static String SET_CLOSING_TYPE = "41;";
    public static String GET_CLOSING_TYPE = "42;";
    public static String SET_SENSOR_CLOSING_TYPE = "43;";
    public static String GET_SENSOR_CLOSING_TYPE = "44;";
    public static String ADD_REMOTE_CONTROL = "50;";
    public static String GET_MOTOR_FORCE = "60;";
    public static String CODE_61 = "61;";
    public static String ADD_TRANSPONDER = "62;";
    public static String REMOVE_TRANSPONDER = "63;";
    public static String LOCK_ACCESS_LOG = "64;";
    public static String CHECK_MASTERCODE = "70;";
    public static String SET_MASTERCODE = "71;";
    public static String CODE_72 = "72;";
    public static String REMOVE_KEYPAD_OK = "73;";
    public static String USER_ACCESS_LOG = "81;";
    public static String CONNECT_COMMAND = "90;";
    public static String CODE_92 = "92;";
    public static String GET_TIME_COMMAND = "93;";
    /**
     * The only code here made of letters rather than two digits.
     */
    public static String ERROR = "ER;";
    public static String RESET_FACTORY_DEFAULT = "98;";
    public static String USER_LIST_END = "00;\r";
    /**
     * Holds no code and no ';', unlike every other field here.
     */
    public static String NONE = "";
    public static String CODE_99 = "99;";
    public static String SET_LOCK_NAME = "01;";
    public static String USER_LIST = "02;";
    public static String CODE_03 = "03;";
    public static String CODE_04 = "04;";
    public static String DELETE_USER = "05;";
    public static String ENABLE_USER = "06;";
    public static String DISABLE_USER = "07;";
    public static String GET_USER_CREDENTIALS = "08;";
    public static String WEEK_HOURS = "09;";
    public static String SET_SHUTDOWN_CODE = "10;";
    public static String SET_MOTOR_DIRECTION = "11;";
    public static String GET_MOTOR_DIRECTION = "12;";
    public static String ENABLE_ALL_USERS = "13;";
    public static String CODE_14 = "14;";
    public static String CODE_15 = "15;";
    public static String UNLOCK = "20;";
    public static String LOCK = "21;";
    public static String ADD_USER = "22;";
    public static String ADD_KEYPAD = "24;";
    public static String DELETE_USER_ACCESS_LOG = "25;";
    public static String SET_OPENING_TYPE_LATCH = "26;";
    public static String GET_OPENING_TYPE_LATCH = "27;";
    public static String MAGNETOMETER_DATA = "30;";
    public static String CALIBRATE_DOOR_OPEN = "31;";

    public static String buildEnableAllUsers(String masterCode) {
        // Single-field records put masterCode straight after the code: "M1" gives "13;M1\r".
        return "13;" + masterCode + "\r";
    }

    public static String buildRemoveTransponder(String masterCode, String userName) {
        // Two-field records write masterCode and then userName, in parameter order: ("M1", "ann")
        // gives "63;M1;ann\r".
        return "63;" + masterCode + ';' + userName + "\r";
    }

    public static String buildRemoveSmartphone(String masterCode, String userName) {
        return "36;" + masterCode + ';' + userName + "\r";
    }

    public static String buildGetLockAccessLog(String masterCode) {
        return "64;" + masterCode + "\r";
    }

    public static String buildGetUserList(String masterCode) {
        return "02;" + masterCode + "\r";
    }

    public static String buildSetMotorForce(String masterCode, int force) {
        // force is written in decimal with no padding, and a negative value keeps its sign: -3
        // gives "40;M1;-3\r".
        return "40;" + masterCode + ';' + force + "\r";
    }

    /**
     * Field order differs from parameter order: password is written before userName.
     */
    public static String buildLock(String userName, String password) {
        return "21;" + password + ';' + userName + "\r";
    }

    public static String buildDeleteUserAccessLog(String masterCode, String userName) {
        return "25;" + masterCode + ';' + userName + "\r";
    }

    public static String buildGetUserCredentials(String masterCode, String userName) {
        return "08;" + masterCode + ';' + userName + "\r";
    }

    public static String buildEnableUser(String masterCode, String userName) {
        return "06;" + masterCode + ';' + userName + "\r";
    }

    public static String buildResetFactoryDefault(String masterCode) {
        return "98;" + masterCode + "\r";
    }

    public static String buildAddSmartphone(String masterCode, String userName) {
        return "33;" + masterCode + ';' + userName + "\r";
    }

    public static String buildGetUserAccessLog(String masterCode, String userName) {
        return "81;" + masterCode + ';' + userName + "\r";
    }

    /**
     * type is written in decimal.
     */
    public static String buildSetOpeningTypeLatch(String masterCode, int type) {
        return "26;" + masterCode + ';' + type + "\r";
    }

    public static String buildSetMotorDirection(String masterCode, boolean right) {
        // right=true writes 1 and false writes 2, so the field is never 0: ("M1", false) gives
        // "11;M1;2\r".
        return "11;" + masterCode + ';' + (right ? 1 : 2) + "\r";
    }

    public static String setCodeCommand(String masterCode, String shutdownCode) {
        // Writes code "10;", the value of SET_SHUTDOWN_CODE, with shutdownCode as the second
        // field.
        return "10;" + masterCode + ';' + shutdownCode + "\r";
    }

    public static String setSensorClosingTypeCommand(String masterCode, int type) {
        // type is written in decimal, so 2 gives "43;M1;2\r".
        return "43;" + masterCode + ';' + type + "\r";
    }

    public static String setClosingTypeCommand(String masterCode, int type) {
        return "41;" + masterCode + ';' + type + "\r";
    }

    public static String buildSetCommand(String masterCode, int powerSupply) {
        // powerSupply is written in decimal under code "34;", the value of
        // SET_POWER_SUPPLY_PREFIX.
        return "34;" + masterCode + ';' + powerSupply + "\r";
    }

    /**
     * Output is "92;masterCode;HH;mm;yy;MM;dd;WD\r", five two-digit date fields plus a two-digit
     * weekday.
     */
    public static String formatTimestampRecord92(String masterCode, Calendar cal) {
        // A new formatter is made on each call, so none is shared between threads. It uses the JVM
        // default time zone rather than cal's, so hour and date fields match the weekday below
        // only when cal is in the default zone.
        SimpleDateFormat format = new SimpleDateFormat("HH;mm;yy;MM;dd");
        Date date = cal.getTime();
        // Each part is two digits, so 14:05 gives "14;05" for HH;mm, followed by two-digit year,
        // month and day.
        String dateStr = format.format(date);

        String weekDay;

        // Calendar numbers days from 1 for SUNDAY to 7 for SATURDAY; this chain shifts them down
        // by one, so Sunday writes "00" and Saturday "06".
        if (cal.get(Calendar.DAY_OF_WEEK) == 1)
            weekDay = "00";
        else if (cal.get(Calendar.DAY_OF_WEEK) == 2)
            weekDay = "01";
        else if (cal.get(Calendar.DAY_OF_WEEK) == 3)
            weekDay = "02";
        else if (cal.get(Calendar.DAY_OF_WEEK) == 4)
            weekDay = "03";
        else if (cal.get(Calendar.DAY_OF_WEEK) == 5)
            weekDay = "04";
        else if (cal.get(Calendar.DAY_OF_WEEK) == 6)
            weekDay = "05";
        else if (cal.get(Calendar.DAY_OF_WEEK) == 7)
            weekDay = "06";
        else
            weekDay = null;
        // For masterCode "M1" at 14:05 on a Monday the record starts "92;M1;14;05;" and ends with
        // ";01\r".
        return "92;" + masterCode + ';' + dateStr + ';' + weekDay + "\r";
    }

    public static String buildSetLockName(String masterCode, String lockName) {
        return "01;" + masterCode + ';' + lockName + "\r";
    }

    public static String formatRecord14(String timeOnOff, int utcOffset) {
        // Unlike most records this one carries no masterCode; utcOffset is written in decimal, so
        // -2 gives "14;<timeOnOff>;-2\r".
        return "14;" + timeOnOff + ';' + utcOffset + "\r";
    }

    /**
     * Writes nine fields after the code: two strings, then the seven Long day masks, Sunday
     * first. A null mask is written as "null".
     */
    public static String buildWeekHours(String masterCode, String userName, Long sundayHours, Long mondayHours, Long tuesdayHours, Long wednesdayHours, Long thursdayHours, Long fridayHours, Long saturdayHours) {
        // Each mask is written in decimal with no padding, so the record's length varies with the
        // values.
        return "09;" + masterCode + ';' + userName + ';' + sundayHours + ';' + mondayHours + ';' + tuesdayHours + ';'
                + wednesdayHours + ';' + thursdayHours + ';' + fridayHours + ';' + saturdayHours + "\r";
    }

    /**
     * password is written before userName, the reverse of parameter order, and time comes last.
     */
    public static String buildUnlock(String userName, String password, String time) {
        return "20;" + password + ';' + userName + ';' + time + "\r";
    }

    public static String buildAddUser(String masterCode, String userName, String password) {
        // Fields follow parameter order here, unlike buildLock and buildUnlock.
        return "22;" + masterCode + ';' + userName + ';' + password + "\r";
    }

    public static String buildAddKeypad(String masterCode, String userName, String pin) {
        // pin is the third field, after masterCode and userName.
        return "24;" + masterCode + ';' + userName + ';' + pin + "\r";
    }

    public static String buildAddRemoteControl(String masterCode, String userName) {
        return "50;" + masterCode + ';' + userName + "\r";
    }

    public static String buildDisableUser(String masterCode, String userName) {
        return "07;" + masterCode + ';' + userName + "\r";
    }

    public static String buildDeleteUser(String masterCode, String userName) {
        return "05;" + masterCode + ';' + userName + "\r";
    }

    public static String formatRecord03(String masterCode, String userName, String password) {
        // Same layout as buildAddUser under code "03;"; the ";" string gives the same output as
        // the ';' char.
        return "03;" + masterCode + ';' + userName + ";" + password + "\r";
    }

    public static String formatRecord99(String lockLabel) {
        // Carries no masterCode: "99;" is followed directly by lockLabel.
        return "99;" + lockLabel + "\r";
    }

    public static String buildCalibrateDoorClosed(String masterCode) {
        return "32;" + masterCode + "\r";
    }

    public static String buildCalibrateDoorOpen(String masterCode) {
        return "31;" + masterCode + "\r";
    }

    public static String formatRecord61(String maxRadius) {
        // maxRadius is a String and is written exactly as given, with no number formatting.
        return "61;" + maxRadius + "\r";
    }

    public static String formatRecord04(String login, String password) {
        // login comes before password, in parameter order, with no masterCode.
        return "04;" + login + ';' + password + "\r";
    }

    public static String buildAddTransponder(String masterCode, String userName) {
        return "62;" + masterCode + ';' + userName + "\r";
    }

    public static String buildCheckMastercode(String masterCode) {
        return "70;" + masterCode + "\r";
    }

    public static String buildSetMastercode(String oldMasterCode, String newMasterCode) {
        // The old code is written first and the new one second: ("M1", "M2") gives "71;M1;M2\r".
        return "71;" + oldMasterCode + ';' + newMasterCode + "\r";
    }

    public static String formatRecord72(String key) {
        return "72;" + key + "\r";
    }

    public static String buildRemoveKeypad(String masterCode, String userName) {
        return "73;" + masterCode + ';' + userName + "\r";
    }

    public static String buildDisableAllUsers(String masterCode) {
        return "37;" + masterCode + "\r";
    }

    public static String formatRecord90() {
        // Takes no fields, so the output is only the code and '\r'.
        return "90;\r";
    }

    public static String buildGetInfo() {
        // Writes "93;", the value of GET_TIME_COMMAND, with no fields.
        return "93;\r";
    }

    public static String buildGetMotorForce(String masterCode) {
        return "60;" + masterCode + "\r";
    }

    public static String buildGetOpeningTypeLatch(String masterCode) {
        return "27;" + masterCode + "\r";
    }

    public static String buildGetMotorDirection(String masterCode) {
        return "12;" + masterCode + "\r";
    }

    public static String getCodeCommand(String masterCode) {
        // Writes "38;", the value of GET_SHUTDOWN_CODE.
        return "38;" + masterCode + "\r";
    }

    public static String getSensorClosingTypeCommand(String masterCode) {
        return "44;" + masterCode + "\r";
    }

    public static String getClosingTypeCommand(String masterCode) {
        return "42;" + masterCode + "\r";
    }

    public static String buildGetCommand(String masterCode) {
        // Writes "35;", the value of GET_POWER_SUPPLY_PREFIX.
        return "35;" + masterCode + "\r";
    }

    public static String buildGetMagnetometerData(String masterCode) {
        // Writes "30;", the value of MAGNETOMETER_DATA, followed by masterCode.
        return "30;" + masterCode + "\r";
    }
}
