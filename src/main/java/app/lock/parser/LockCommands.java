package app.lock.parser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides helpers to format API calls
 */
public abstract class LockCommands {
    /**
     * Each constant is a two-character record code with its trailing ';'. Only END_CODE also ends
     * in '\r'.
     */
    public static String CODE_32 = "32;";
    public static String CODE_33 = "33;";
    public static String CODE_34 = "34;";
    public static String CODE_35 = "35;";
    public static String CODE_36 = "36;";
    public static String CODE_37 = "37;";
    public static String CODE_38 = "38;";
    public static String CODE_40 = "40;";
    public static String CODE_41 = "41;";
    public static String CODE_42 = "42;";
    public static String CODE_43 = "43;";
    public static String CODE_44 = "44;";
    public static String CODE_50 = "50;";
    public static String CODE_60 = "60;";
    public static String CODE_61 = "61;";
    public static String CODE_62 = "62;";
    public static String CODE_63 = "63;";
    public static String CODE_64 = "64;";
    public static String CODE_70 = "70;";
    public static String CODE_71 = "71;";
    public static String CODE_72 = "72;";
    public static String CODE_73 = "73;";
    public static String CODE_81 = "81;";
    public static String CODE_90 = "90;";
    public static String CODE_92 = "92;";
    public static String CODE_93 = "93;";
    public static String ERROR_CODE = "ER;";
    public static String CODE_98 = "98;";
    public static String END_CODE = "00;\r";
    public static String CODE_99 = "99;";
    public static String CODE_01 = "01;";
    public static String CODE_02 = "02;";
    public static String CODE_03 = "03;";
    public static String CODE_04 = "04;";
    public static String CODE_05 = "05;";
    public static String CODE_06 = "06;";
    public static String CODE_07 = "07;";
    public static String CODE_08 = "08;";
    public static String CODE_09 = "09;";
    public static String CODE_10 = "10;";
    public static String CODE_11 = "11;";
    public static String CODE_12 = "12;";
    public static String CODE_13 = "13;";
    public static String CODE_14 = "14;";
    public static String CODE_15 = "15;";
    public static String CODE_20 = "20;";
    public static String CODE_21 = "21;";
    public static String CODE_22 = "22;";
    public static String CODE_24 = "24;";
    public static String CODE_25 = "25;";
    public static String CODE_26 = "26;";
    public static String CODE_27 = "27;";
    public static String CODE_30 = "30;";
    public static String CODE_31 = "31;";

    /**
     * Every record is the code, fields joined by ';', then '\r'. Values go in verbatim, so a field
     * must not itself contain ';' or '\r'; a null field is written as "null". For example, "A1"
     * gives "13;A1\r".
     */
    public static String formatRecord13(String hwVersion) {
        return "13;" + hwVersion + "\r";
    }

    public static String formatRecord63(String digitIdx, String value) {
        return "63;" + digitIdx + ';' + value + "\r";
    }

    public static String formatRecord36(String v1, String v2) {
        return "36;" + v1 + ';' + v2 + "\r";
    }

    public static String formatRecord64(String v1) {
        return "64;" + v1 + "\r";
    }

    public static String formatRecord02(String currentTime) {
        return "02;" + currentTime + "\r";
    }

    public static String formatRecord40(String s, int i) {
        return "40;" + s + ';' + i + "\r";
    }

    /**
     * Field order differs from parameter order: onOff is written before endDate.
     */
    public static String formatRecord21(String endDate, String onOff) {
        return "21;" + onOff + ';' + endDate + "\r";
    }

    public static String formatRecord25(String ledPermissions, String status) {
        return "25;" + ledPermissions + ';' + status + "\r";
    }

    public static String formatRecord08(String openTime, String closeTime) {
        return "08;" + openTime + ';' + closeTime + "\r";
    }

    public static String formatRecord06(String openLimit, String closeLimit) {
        return "06;" + openLimit + ';' + closeLimit + "\r";
    }

    public static String formatRecord98(String serialNumberMask) {
        return "98;" + serialNumberMask + "\r";
    }

    public static String formatRecord33(String newCode, String updatedUserIndex) {
        return "33;" + newCode + ';' + updatedUserIndex + "\r";
    }

    public static String formatRecord81(String daysInputs, String year) {
        return "81;" + daysInputs + ';' + year + "\r";
    }

    /**
     * ticks is written in decimal.
     */
    public static String formatRecord26(String reclock, int ticks) {
        return "26;" + reclock + ';' + ticks + "\r";
    }

    /**
     * true is sent as 1, false as 2; ("3", true) gives "11;3;1\r".
     */
    public static String formatRecord11(String bolt, boolean lock) {
        return "11;" + bolt + ';' + (lock ? 1 : 2) + "\r";
    }

    public static String formatRecord10(String v1, String v2) {
        return "10;" + v1 + ';' + v2 + "\r";
    }

    public static String formatRecord43(String updatedUserIndex, int i1) {
        return "43;" + updatedUserIndex + ';' + i1 + "\r";
    }

    public static String formatRecord41(String updatedUserIndex, int i1) {
        return "41;" + updatedUserIndex + ';' + i1 + "\r";
    }

    public static String formatRecord34(String newUserPass, int updateUserIndex) {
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

    public static String formatRecord01(String timeOnOff, String timedCode) {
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
    public static String formatRecord09(String utcNowTimestamp, String confirmTime, Long mondayEnabled, Long tuesdayEnabled, Long wednesdadyEnabled, Long thursdayEnabled
            , Long fridayEnabled, Long saturdayEnabled, Long weekendEnabled) {
        return "09;" + utcNowTimestamp + ';' + confirmTime + ';' + mondayEnabled + ';' + tuesdayEnabled + ';' + wednesdadyEnabled + ';'
                + thursdayEnabled + ';' + fridayEnabled + ';' + saturdayEnabled + ';' + weekendEnabled + "\r";
    }

    /**
     * Longitude is written before latitude, the reverse of parameter order, and tz comes last.
     */
    public static String formatRecord20(String homeLat, String homeLong, String tz) {
        return "20;" + homeLong + ';' + homeLat + ';' + tz + "\r";
    }

    public static String formatRecord22(String longitude, String dayStart, String nightStart) {
        return "22;" + longitude + ';' + dayStart + ';' + nightStart + "\r";
    }

    public static String formatRecord24(String code, String starttime, String endtime) {
        return "24;" + code + ';' + starttime + ';' + endtime + "\r";
    }

    public static String formatRecord50(String code, String ttl) {
        return "50;" + code + ';' + ttl + "\r";
    }

    public static String formatRecord07(String openTime, String closeTime) {
        return "07;" + openTime + ';' + closeTime + "\r";
    }

    public static String formatRecord05(String openTime, String closeTime) {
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

    public static String formatRecord32(String userIndex) {
        return "32;" + userIndex + "\r";
    }

    public static String formatRecord31(String userPrivilege) {
        return "31;" + userPrivilege + "\r";
    }

    public static String formatRecord61(String maxRadius) {
        return "61;" + maxRadius + "\r";
    }

    public static String formatRecord04(String timeOut, String enabler) {
        return "04;" + timeOut + ';' + enabler + "\r";
    }

    public static String formatRecord62(String longitude, String latitude) {
        return "62;" + longitude + ';' + latitude + "\r";
    }

    /**
     * The parameter shadows the static CODE_70, so the argument is what gets written.
     */
    public static String formatRecord70(String CODE_70) {
        return "70;" + CODE_70 + "\r";
    }

    /**
     * The first field is written even though it is named unused.
     */
    public static String formatRecord71(String unused, String enabledCodesMask) {
        return "71;" + unused + ';' + enabledCodesMask + "\r";
    }

    public static String formatRecord72(String CODE_70) {
        return "72;" + CODE_70 + "\r";
    }

    public static String formatRecord73(String newUuid, String unused) {
        return "73;" + newUuid + ';' + unused + "\r";
    }

    public static String formatRecord37(String unused) {
        return "37;" + unused + "\r";
    }

    /**
     * A record with no fields is just the code and '\r'.
     */
    public static String formatRecord90() {
        return "90;\r";
    }

    public static String formatRecord93() {
        return "93;\r";
    }

    public static String formatRecord60(String userIndex) {
        return "60;" + userIndex + "\r";
    }

    public static String formatRecord27(String userIndex) {
        return "27;" + userIndex + "\r";
    }

    public static String formatRecord12(String userIndex) {
        return "12;" + userIndex + "\r";
    }

    public static String formatRecord38(String userIndex) {
        return "38;" + userIndex + "\r";
    }

    public static String formatRecord44(String userIndex) {
        return "44;" + userIndex + "\r";
    }

    public static String formatRecord42(String userIndex) {
        return "42;" + userIndex + "\r";
    }

    public static String formatRecord35(String userIndex) {
        return "35;" + userIndex + "\r";
    }

    public static String formatRecord30(String userIndex) {
        return "30;" + userIndex + "\r";
    }
}
