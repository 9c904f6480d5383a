/*
 * Static helpers that turn semicolon-separated response strings into values and into AccessLog and
 * UserRecord objects. The methods share no state, do not call one another, and build any
 * SimpleDateFormat they need on each call. Most of them tokenize with StringTokenizer, which never
 * returns empty tokens, so the field numbers count only non-empty fields: "a;;b" yields field 1
 * "a" and field 2 "b". Several methods drop the input's final character before splitting it. Parse
 * failures are mostly logged or printed and replaced by a default or by null, but a too-short or
 * null input can still throw from substring or the tokenizer.
 */
package app.lock.parser;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import app.model.AccessLog;
import app.model.UserRecord;

public abstract class LockParser {

    /**
     * Returns the fourth non-empty token, or null when there are fewer than four; for "a;b;;c;d"
     * the tokens are a, b, c, d and the result is "d". The last character is not stripped, so a
     * trailing terminator stays on the token if it is the last one.
     */
    public static String extractFourthField(String params) {
        String filtredParams = null;

        // StringTokenizer does not accept a null string, so params must not be null.
        StringTokenizer tokens = new StringTokenizer(params,";");

        int fieldIndex = 0;

        while (tokens.hasMoreTokens()) {
            String field = tokens.nextToken();

            fieldIndex = fieldIndex + 1;

            if (fieldIndex == 4) {
                filtredParams = field;
            }
        }

        return filtredParams;
    }

    /**
     * Returns 0 when the snapshot is null, shorter than 34 characters, or holds non-numeric text
     * at indices 32–33; for "07" there the result is 7. Integer.parseInt also accepts a sign, so
     * "-5" gives -5.
     */
    public static int parseCodeAt32(String snapshot) {
        int code = 0;

        if (snapshot != null && snapshot.length() >= 34) {
            try {
                // two-digit code from index 32 to index 34
                code = Integer.parseInt(snapshot.substring(32, 34));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return code;
    }

    /**
     * The 17 characters at indices 11–27 must match the pattern exactly as 2+1 digit groups
     * (HH;mm;ss;yy;MM;dd); a response shorter than 28 characters throws
     * StringIndexOutOfBoundsException, and unparseable text returns null instead of a calendar.
     */
    public static GregorianCalendar parseDateTime(String response) {
        GregorianCalendar logTime = new GregorianCalendar();

        // Get the date and time values (format: HH;mm;ss;yy;MM;dd)
        String date = response.substring(11, 28);

        // Create a formatter for the date and time values
        DateFormat format = new SimpleDateFormat("HH;mm;ss;yy;MM;dd");

        try {
            // DateFormat.parse reads from the start of the text in the default time zone and is
            // lenient by default, so out-of-range values roll over rather than fail.
            Date d = format.parse(date);
            logTime.setTime(d);
        } catch (ParseException e) {
            e.printStackTrace();

            logTime = null;
        }

        return logTime;
    }

    /**
     * For "MAG;1;0;" the trimmed text is "MAG;1;0" and the text after the last ';' is "0", giving
     * 0. With no ';' the whole trimmed text is parsed. An empty input throws from substring, which
     * sits outside the try block.
     */
    public static Integer parseDoorState(String lockname) {
        Integer doorState = 1; // default door state when parsing fails

        lockname = lockname.substring(0, lockname.length() - 1); // remove the last character
        String filteredLockname = lockname.substring(lockname.lastIndexOf(";") + 1, lockname.length()); // get the last value in the MAG record which is the door state

        try {
            doorState = Integer.parseInt(filteredLockname);
        } catch (Exception e) {
            Log.w("LockParser","getDoorStateFromMagData unable to parse door state " + e);
        }

        return doorState;
    }

    /**
     * Reads indices 3–5 but requires at least 10 characters, so strings of 6 to 9 characters
     * return 0 without parsing. Null or non-numeric input also yields 0.
     */
    public static int parseNumberAt3(String snapshot) {
        int number = 0;

        if (snapshot != null && snapshot.length() >= 10) {
            try {
                // number msg from index 3 to index 6
                number = Integer.parseInt(snapshot.substring(3, 6));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return number;
    }

    /**
     * Same walk as extractFourthField, keeping the third token instead; returns null when fewer
     * than three non-empty tokens exist.
     */
    public static String extractThirdField(String params) {
        String filtredParams = null;

        StringTokenizer tokens = new StringTokenizer(params,";");

        int fieldIndex = 0;

        while (tokens.hasMoreTokens()) {
            String field = tokens.nextToken();

            fieldIndex = fieldIndex + 1;

            if (fieldIndex == 3) {
                filtredParams = field;
            }
        }

        return filtredParams;
    }

    /**
     * Parses the single character at index 37; a non-digit prints a stack trace and yields 0, as
     * does a null or shorter snapshot.
     */
    public static int parseDigitAt37(String snapshot) {
        int number = 0;

        if (snapshot != null && snapshot.length() >= 38) {
            try {
                // single digit at index 37
                number = Integer.parseInt(snapshot.substring(37, 38));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return number;
    }

    /**
     * Keeps fields 4, 5, 7, 8, 9 and 10 joined by ';'. For "T;a;b;12;30;x;24;01;15;08;" the result
     * is "12;30;24;01;15;08". Fewer than ten fields leave a trailing ';', and an empty input
     * throws from substring.
     */
    public static String filterTimeFields(String params) {
        String filtredParams = params;
        filtredParams = filtredParams.substring(0, filtredParams.length() - 1); // remove the last character

        StringTokenizer tokens = new StringTokenizer(filtredParams,";");

        int fieldIndex = 0;
        filtredParams = "";

        while (tokens.hasMoreTokens()) {
            String field = tokens.nextToken();

            fieldIndex = fieldIndex + 1;

            if (fieldIndex == 4) {
                filtredParams = filtredParams + field + ";";
            } else if (fieldIndex == 5) {
                filtredParams = filtredParams + field + ";";
            } else if (fieldIndex == 7) {
                filtredParams = filtredParams + field + ";";
            } else if (fieldIndex == 8) {
                filtredParams = filtredParams + field + ";";
            } else if (fieldIndex == 9) {
                filtredParams = filtredParams + field + ";";
            } else if (fieldIndex == 10) {
                filtredParams = filtredParams + field;
            }
        }

        return filtredParams;
    }

    /**
     * Field 1 is ignored; fields 2–4 give user name, access type and access response, and fields
     * 5–9 are rebuilt into "yy;MM;dd;HH;mm". Returns null when that date fails to parse, which
     * includes the case of fewer than nine fields.
     */
    public static AccessLog parseAccessLog(String logResponse) {
        AccessLog log = new AccessLog();
        GregorianCalendar tempTime = new GregorianCalendar();
        DateFormat format = new SimpleDateFormat("yy;MM;dd;HH;mm");

        // The input must be at least one character long or substring throws.
        logResponse = logResponse.substring(0, logResponse.length() - 1); // remove the last character
        StringTokenizer tokens = new StringTokenizer(logResponse,";");

        int fieldIndex = 0;
        String date = "";

        while (tokens.hasMoreTokens()) {
            String field = tokens.nextToken();

            fieldIndex = fieldIndex + 1;

            if (fieldIndex == 2) {
                log.setUserName(field);
            } else if (fieldIndex == 3) {
                try {
                    // A non-numeric value only logs a warning, so the setter is not called and the
                    // field keeps whatever AccessLog starts with.
                    log.setAccessType(Integer.parseInt(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set accessType for the user " + nfe1);
                }
            } else if (fieldIndex == 4) {
                try {
                    log.setAccessResponse(Integer.parseInt(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set access response for the user " + nfe1);
                }
            } else if (fieldIndex == 5) {
                // Field 5 starts the date afresh; fields 6–9 each append to it, so the date is
                // only complete when all five are present.
                date = field + ";";
            } else if (fieldIndex == 6) {
                date = date + field + ";";
            } else if (fieldIndex == 7) {
                date = date + field + ";";
            } else if (fieldIndex == 8) {
                date = date + field + ";";
            } else if (fieldIndex == 9) {
                date = date + field;
            }
        }

        // Five fields "24;03;15;08;30" parse as yy=24, MM=03, dd=15, HH=08, mm=30; an empty or
        // partial date throws ParseException and ends with a null log.
        try {
            Date d = format.parse(date);
            tempTime.setTime(d);
        } catch (ParseException e) {
            e.printStackTrace();
            tempTime = null;
        }

        if (tempTime != null) {
            log.setLogTime(tempTime);
        } else {
            // mark the log is incorrect
            log = null;
        }

        return log;
    }

    /**
     * Drops the last character, then the first three: "NAMFront;" becomes "NAMFront", then
     * "Front". Any exception, such as null input or input shorter than five characters, yields the
     * empty string.
     */
    public static String parseLockName(String lockname) {
        String filteredLockname = "";

        try {
            lockname = lockname.substring(0, lockname.length() - 1); // remove the last character
            filteredLockname = lockname.substring(3);                // skip the first 3 chars to get the lock name
        } catch (Exception e) {
            Log.w("LockParser","parseLockName unable to parse lock name " + e);
        }

        return filteredLockname;
    }

    /**
     * Fields 2, 3 and 4 are x, y and z; VAL_TOTAL is their sum. For "P;10;-5;3;" the map holds 10,
     * -5, 3 and 8. A field that fails to parse counts as 0.
     */
    public static Map parsePosition(String response) {
        int xGravityValue;
        int yGravityValue;
        int zGravityValue;
        Map<String, Integer> positionData = new HashMap<>(); // create a new structure to keep information about device position

        response = response.substring(0, response.length() - 1); // remove the last character
        StringTokenizer tokens = new StringTokenizer(response,";");

        int fieldIndex = 0;
        String position = "";

        xGravityValue = 0;
        yGravityValue = 0;
        zGravityValue = 0;

        // The four puts run inside the loop after every token, so the map ends with the values as
        // of the last token; an input whose trimmed text has no tokens returns an empty map with
        // no keys.
        while (tokens.hasMoreTokens()) {
            String field = tokens.nextToken();

            fieldIndex = fieldIndex + 1;

            if (fieldIndex == 2) {
                position = position + "x=" + field + ", ";
                try {
                    xGravityValue = Integer.parseInt(field);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            } else if (fieldIndex == 3) {
                position = position + "y=" + field + ", ";
                try {
                    yGravityValue = Integer.parseInt(field);
                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            } else if (fieldIndex == 4) {
                position = position + "z=" + field;
                try {
                    zGravityValue = Integer.parseInt(field);
                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }

            int totalGravityValue = xGravityValue + yGravityValue + zGravityValue;
            positionData.put("VAL_X", xGravityValue);
            positionData.put("VAL_Y", yGravityValue);
            positionData.put("VAL_Z", zGravityValue);
            positionData.put("VAL_TOTAL", totalGravityValue);
        }
        return positionData;
    }

    /**
     * For "FRC45;" the text becomes "FRC45", then "45", giving 45. Inputs shorter than four
     * characters throw from substring outside the try block, while unparseable remaining text
     * gives 0.
     */
    public static Integer parseMotorForce(String params) {
        int lockForce = 0;

        params = params.substring(0, params.length() - 1); // remove the last character
        params = params.substring(3);                      // cut first 3 chars from message
        try {
            lockForce = Integer.parseInt(params);
        } catch (Exception e) {
            Log.w("LockParser","parseMotorForce unable to parse force " + e);
        }

        return lockForce;
    }

    /**
     * Maps field 2 to the id, 3 to the name, 4 to openings, 5 to access flags, 6–12 to Sunday
     * through Saturday hours parsed as long, 14 to the access response and 15–19 to a
     * "yy;MM;dd;HH;mm" date. Field 1 and field 13 are ignored. Returns null when the resulting
     * user name is null or empty.
     */
    public static UserRecord parseUserRecord(String response) {
        UserRecord fullUser = new UserRecord();
        GregorianCalendar tempTime = new GregorianCalendar();
        DateFormat format = new SimpleDateFormat("yy;MM;dd;HH;mm");

        response = response.substring(0, response.length() - 1);  // remove the last character
        StringTokenizer tokens = new StringTokenizer(response, ";");

        int fieldIndex = 0;
        String date = "";

        while (tokens.hasMoreTokens()) {
            String field = tokens.nextToken();

            fieldIndex = fieldIndex + 1;

            // Each numeric field that fails to parse only logs a warning and leaves that setter
            // uncalled, so the record is still returned with the remaining fields set.
            if (fieldIndex == 2) {
                try {
                    fullUser.setUserId(Integer.parseInt(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set userId " + nfe1);
                }
            } else if (fieldIndex == 3) {
                fullUser.setUserName(field);
            } else if (fieldIndex == 4) {
                try {
                    fullUser.setOpeningsNumber(Integer.parseInt(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set openings number for the user " + nfe1);
                }
            } else if (fieldIndex == 5) {
                try {
                    fullUser.setAccessFlags(Integer.parseInt(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set openings permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 6) {
                try {
                    fullUser.setSundayHours(Long.parseLong(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set sunday permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 7) {
                try {
                    fullUser.setMondayHours(Long.parseLong(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set monday permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 8) {
                try {
                    fullUser.setTuesdayHours(Long.parseLong(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set tuesday permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 9) {
                try {
                    fullUser.setWednesdayHours(Long.parseLong(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set wednesday permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 10) {
                try {
                    fullUser.setThursdayHours(Long.parseLong(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set thursday permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 11) {
                try {
                    fullUser.setFridayHours(Long.parseLong(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set friday permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 12) {
                try {
                    fullUser.setSaturdayHours(Long.parseLong(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set saturday permissions for the user " + nfe1);
                }
            } else if (fieldIndex == 13) {
                // field 13 is skipped
            } else if (fieldIndex == 14) {
                try {
                    fullUser.setAccessResponse(Integer.parseInt(field));
                } catch (NumberFormatException nfe1) {
                    Log.w("LockParser","Unable to set access response for the user " + nfe1);
                }
            } else if (fieldIndex == 15) {
                date = field + ";";
            } else if (fieldIndex == 16) {
                date = date + field + ";";
            } else if (fieldIndex == 17) {
                date = date + field + ";";
            } else if (fieldIndex == 18) {
                date = date + field + ";";
            } else if (fieldIndex == 19) {
                date = date + field;
            }
        }

        // A field 15 of exactly "0" means no date and skips parsing; an empty or partial date
        // string instead fails in parse, and both paths set the date to null.
        if (!date.startsWith("0;")) {
            try {
                Date d = format.parse(date);
                tempTime.setTime(d);
            } catch (ParseException e) {
                e.printStackTrace();
                tempTime = null;
            }

            if (tempTime != null) {
                fullUser.setDate(tempTime);
            } else {
                fullUser.setDate(null);
            }
        } else {
            fullUser.setDate(null);
        }

        // check if user name is correct, if not set to null it means it isn't correct
        if (fullUser.getUserName() == null || fullUser.getUserName().length() == 0) {
            // Because tokens are never empty, this happens when getUserName gives null or an empty
            // value, which is possible only if field 3 never reached setUserName.
            fullUser = null;
        }

        return fullUser;
    }
}
