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
    public static String ERROR = "ER;";
    public static String RESET_FACTORY_DEFAULT = "98;";
    public static String USER_LIST_END = "00;\r";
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

    /**
     * Every record is the code, fields joined by ';', then '\r'. Values go in verbatim, so a field
     * must not itself contain ';' or '\r'; a null field is written as "null". For example, "A1"
     * gives "13;A1\r".
     */
    public static String buildEnableAllUsers(String hwVersion) {
        return "13;" + hwVersion + "\r";
    }

    public static String buildRemoveTransponder(String digitIdx, String value) {
        return "63;" + digitIdx + ';' + value + "\r";
    }

    public static String buildRemoveSmartphone(String v1, String v2) {
        return "36;" + v1 + ';' + v2 + "\r";
    }

    public static String buildGetLockAccessLog(String v1) {
        return "64;" + v1 + "\r";
    }

    public static String buildGetUserList(String currentTime) {
        return "02;" + currentTime + "\r";
    }

    public static String buildSetMotorForce(String s, int i) {
        return "40;" + s + ';' + i + "\r";
    }

    /**
     * Field order differs from parameter order: onOff is written before endDate.
     */
    public static String buildLock(String endDate, String onOff) {
        return "21;" + onOff + ';' + endDate + "\r";
    }

    public static String buildDeleteUserAccessLog(String ledPermissions, String status) {
        return "25;" + ledPermissions + ';' + status + "\r";
    }

    public static String buildGetUserCredentials(String openTime, String closeTime) {
        return "08;" + openTime + ';' + closeTime + "\r";
    }

    public static String buildEnableUser(String openLimit, String closeLimit) {
        return "06;" + openLimit + ';' + closeLimit + "\r";
    }

    public static String buildResetFactoryDefault(String serialNumberMask) {
        return "98;" + serialNumberMask + "\r";
    }

    public static String buildAddSmartphone(String newCode, String updatedUserIndex) {
        return "33;" + newCode + ';' + updatedUserIndex + "\r";
    }

    public static String buildGetUserAccessLog(String daysInputs, String year) {
        return "81;" + daysInputs + ';' + year + "\r";
    }

    /**
     * ticks is written in decimal.
     */
    public static String buildSetOpeningTypeLatch(String reclock, int ticks) {
        return "26;" + reclock + ';' + ticks + "\r";
    }

    /**
     * true is sent as 1, false as 2; ("3", true) gives "11;3;1\r".
     */
    public static String buildSetMotorDirection(String bolt, boolean lock) {
        return "11;" + bolt + ';' + (lock ? 1 : 2) + "\r";
    }

    public static String setCodeCommand(String v1, String v2) {
        return "10;" + v1 + ';' + v2 + "\r";
    }

    public static String setSensorClosingTypeCommand(String updatedUserIndex, int i1) {
        return "43;" + updatedUserIndex + ';' + i1 + "\r";
    }

    public static String setClosingTypeCommand(String updatedUserIndex, int i1) {
        return "41;" + updatedUserIndex + ';' + i1 + "\r";
    }

    public static String buildSetCommand(String newUserPass, int updateUserIndex) {
        return "34;" + newUserPass + ';' + updateUserIndex + "\r";
    }

    /**
     * Output is "92;onOff;HH;mm;yy;MM;dd;WD\r", five two-digit date fields plus a two-digit
     * weekday.
     */
    public static String formatTimestampRecord92(String onOff, Calendar cal) {
        // The pattern uses ';' as literal separators, HH is 24-hour and yy a two-digit year. The
        // formatter uses the JVM default time zone, not cal's, while the weekday below comes from
        // cal, so cal should be in the default zone.
        SimpleDateFormat format = new SimpleDateFormat("HH;mm;yy;MM;dd");
        Date date = cal.getTime();
        String dateStr = format.format(date);

        String weekDay;

        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday) and maps to 00 through 06, so
        // Sunday is 00.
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
        return "92;" + onOff + ';' + dateStr + ';' + weekDay + "\r";
    }

    public static String buildSetLockName(String timeOnOff, String timedCode) {
        return "01;" + timeOnOff + ';' + timedCode + "\r";
    }

    /**
     * utcOffset is written in decimal, with a leading '-' when negative.
     */
    public static String formatRecord14(String timeOnOff, int utcOffset) {
        return "14;" + timeOnOff + ';' + utcOffset + "\r";
    }

    /**
     * Writes nine fields after the code: two strings, then the seven Long flags in this order. A
     * null flag is written as "null".
     */
    public static String buildWeekHours(String utcNowTimestamp, String confirmTime, Long mondayEnabled, Long tuesdayEnabled, Long wednesdadyEnabled, Long thursdayEnabled
            , Long fridayEnabled, Long saturdayEnabled, Long weekendEnabled) {
        return "09;" + utcNowTimestamp + ';' + confirmTime + ';' + mondayEnabled + ';' + tuesdayEnabled + ';' + wednesdadyEnabled + ';'
                + thursdayEnabled + ';' + fridayEnabled + ';' + saturdayEnabled + ';' + weekendEnabled + "\r";
    }

    /**
     * Longitude is written before latitude, the reverse of parameter order, and tz comes last.
     */
    public static String buildUnlock(String homeLat, String homeLong, String tz) {
        return "20;" + homeLong + ';' + homeLat + ';' + tz + "\r";
    }

    public static String buildAddUser(String longitude, String dayStart, String nightStart) {
        return "22;" + longitude + ';' + dayStart + ';' + nightStart + "\r";
    }

    public static String buildAddKeypad(String code, String starttime, String endtime) {
        return "24;" + code + ';' + starttime + ';' + endtime + "\r";
    }

    public static String buildAddRemoteControl(String code, String ttl) {
        return "50;" + code + ';' + ttl + "\r";
    }

    public static String buildDisableUser(String openTime, String closeTime) {
        return "07;" + openTime + ';' + closeTime + "\r";
    }

    public static String buildDeleteUser(String openTime, String closeTime) {
        return "05;" + openTime + ';' + closeTime + "\r";
    }

    /**
     * unused1 is still written as the first field, so the record always has three fields.
     */
    public static String formatRecord03(String unused1, String openTime, String closeTime) {
        return "03;" + unused1 + ';' + openTime + ";" + closeTime + "\r";
    }

    public static String formatRecord99(String lockLabel) {
        return "99;" + lockLabel + "\r";
    }

    public static String buildCalibrateDoorClosed(String userIndex) {
        return "32;" + userIndex + "\r";
    }

    public static String buildCalibrateDoorOpen(String userPrivilege) {
        return "31;" + userPrivilege + "\r";
    }

    public static String formatRecord61(String maxRadius) {
        return "61;" + maxRadius + "\r";
    }

    public static String formatRecord04(String timeOut, String enabler) {
        return "04;" + timeOut + ';' + enabler + "\r";
    }

    public static String buildAddTransponder(String longitude, String latitude) {
        return "62;" + longitude + ';' + latitude + "\r";
    }

    /**
     * The parameter is named CODE_70, and the argument is what gets written.
     */
    public static String buildCheckMastercode(String CODE_70) {
        return "70;" + CODE_70 + "\r";
    }

    /**
     * The first field is written even though it is named unused.
     */
    public static String buildSetMastercode(String unused, String enabledCodesMask) {
        return "71;" + unused + ';' + enabledCodesMask + "\r";
    }

    public static String formatRecord72(String CODE_70) {
        return "72;" + CODE_70 + "\r";
    }

    public static String buildRemoveKeypad(String newUuid, String unused) {
        return "73;" + newUuid + ';' + unused + "\r";
    }

    public static String buildDisableAllUsers(String unused) {
        return "37;" + unused + "\r";
    }

    /**
     * A record with no fields is just the code and '\r'.
     */
    public static String formatRecord90() {
        return "90;\r";
    }

    public static String buildGetInfo() {
        return "93;\r";
    }

    public static String buildGetMotorForce(String userIndex) {
        return "60;" + userIndex + "\r";
    }

    public static String buildGetOpeningTypeLatch(String userIndex) {
        return "27;" + userIndex + "\r";
    }

    public static String buildGetMotorDirection(String userIndex) {
        return "12;" + userIndex + "\r";
    }

    public static String getCodeCommand(String userIndex) {
        return "38;" + userIndex + "\r";
    }

    public static String getSensorClosingTypeCommand(String userIndex) {
        return "44;" + userIndex + "\r";
    }

    public static String getClosingTypeCommand(String userIndex) {
        return "42;" + userIndex + "\r";
    }

    public static String buildGetCommand(String userIndex) {
        return "35;" + userIndex + "\r";
    }

    public static String buildGetMagnetometerData(String userIndex) {
        return "30;" + userIndex + "\r";
    }
}
