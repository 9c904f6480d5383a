/*
 * Builds the app's dialogs and maps day times to a 48-bit mask of half-hour cells. The master code
 * dialog stores the typed code on the MyAppSubclass object and then calls back the activity. The
 * alert and waiting dialogs are returned so callers can dismiss them. In the mask, bit 47 is
 * 00:00–00:30 and bit 0 is 23:30–24:00. computeRowIndex and buildBitRange build masks,
 * getBitRanges turns a mask into run bounds, and buildTimeSlots turns those bounds into minutes.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.lock.parser.TimeSlot;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Formatter;

// Utility methods for dialogs and time slot bit masks
public abstract class DialogUtils {

    //dialog prompting user to insert belonging Mastercode
    public static void showMasterCodeDialog(MyAppSubclass app, final Activity activity) {

        Context applicationContext = activity.getApplicationContext();
        final Resources appResources = applicationContext.getResources();

        LayoutInflater inflater = LayoutInflater.from(applicationContext);
        View dialogView = inflater.inflate(R.layout.dialog_insert_mastercode, null);

        final AlertDialog.Builder mastercodeDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogWhiteBG));

        mastercodeDialog.setView(dialogView);
        final EditText editText = (EditText) dialogView.findViewById(R.id.mastercodeDialogET);

        final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open before the dialog shows, and both buttons hide it again, so
        // any new exit path must hide it too.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // The activity passed in must implement ConnectionListener, because the positive button
        // casts it to report the saved code.
        mastercodeDialog.setCancelable(true)
                .setPositiveButton(appResources.getString(R.string.mastercode_dialog_okBT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String mastercode = editText.getText().toString();

                        // Empty input saves nothing and skips the callback, but the dialog still
                        // closes.
                        if (mastercode.length() > 0) {//se ho immesso qualcosa nell'edittext

                            long timestamp = System.currentTimeMillis();

                            //salvo in memoria la mastercode
                            app.setMasterCode(mastercode);
                            app.setLastAccessTime(timestamp);
                            // The lock's MAC address and the time are saved alongside the code,
                            // tying the code to the current lock.
                            app.setBoundMacAddress(app.getDeviceAddress());

                            ((ConnectionListener) activity).onMasterCodeSaved();
                        }
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(appResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.cancel();
                    }
                });


        AlertDialog dialog = mastercodeDialog.create();
        dialog.show();
    }


    public static String randomHexString() {

        // Two uppercase hex characters per byte give 48 in all; %02X prints a negative byte
        // unsigned, so -1 becomes FF.
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[24];
        random.nextBytes(bytes);
        Formatter formatter = new Formatter();

        for (byte b: bytes) {
            formatter.format("%02X", b);
        }

        return formatter.toString();
    }

    /**
     * Each half hour moves one bit lower, so 23:30 maps to row 0; minutes under 30 stay on the
     * hour's row.
     */
    public static int computeRowIndex(int hour, int minutes) {
        // Example: hour 3 with minutes 60 gives 47 - 6 - 2 = 39.
        return 47 - (2*hour) - (minutes/30);
    }

    /**
     * Sets bits stop through start inclusive, so start is the higher row: buildBitRange(3, 1) is 2
     * + 4 + 8 = 14. If start is below stop, 0 is returned.
     */
    public static long buildBitRange(int start, int stop) {

        long bitRange = (long) 0;
        for(int i = stop; i <= start; i++) {
            bitRange += 1L << i;
        }

        return bitRange;
    }


    /**
     * Records each run of set bits as a pair, lowest index then highest, and a run reaching bit 47
     * closes at 47. For example, 14 (bits 1–3) gives [1, 3].
     */
    public static ArrayList getBitRanges(Long bits) {
        // active starts true only when bit 0 is clear, so the first pass just resets it, while a
        // set bit 0 opens a run at 0.
        boolean active = ((bits & (1L)) == 0L);
        ArrayList<Integer> timeslots = new ArrayList<>();

        for (int i=0; i<=47; i++) {
            if ((bits & 1L << i) == 0L) {
                if (active == true) {
                    if ((i-1) >= 0) {
                        timeslots.add(i - 1);
                    }
                    active = false;
                }
            } else {
                if (active == false) {
                    active = true;
                    timeslots.add(i);
                }
                if (i == 47) {
                    timeslots.add(i);
                }
            }
        }
        return timeslots;
    }

    /**
     * Reads cells as the pairs from getBitRanges and makes one TimeSlot per pair, numbered from 1;
     * an odd trailing index is ignored and an empty list gives no slots.
     */
    public static ArrayList buildTimeSlots(ArrayList<Integer> cells) {

        ArrayList<TimeSlot> timeSlots = new ArrayList<>();
        if (cells.size() > 0) {
            int position = 1;
            for (int i=0; i<cells.size()-1; i++) {
                if ((i%2) == 0) {
                    // The high bit is the earliest cell: the pair [1, 3] gives start 47 − 3 = 44
                    // and end 48 − 1 = 47, which is 1320 to 1410 minutes (22:00–23:30).
                    int start = 47 - cells.get(i+1);
                    int stop = cells.get(i);
                    int end = 48 - stop;

                    TimeSlot ts = new TimeSlot();
                    ts.setStart(start*30);
                    ts.setEnd(end*30);
                    ts.setPosition(position);
                    timeSlots.add(ts);
                    position += 1;
                }
            }

        }

        return timeSlots;
    }


    public static boolean isValidPassword(String password) {
        // The regex needs a digit, an ASCII letter and at least six characters, all letters or
        // digits, and the length check caps it at 10. So abc123 passes and abcdef fails.
        String pattern = "(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z]|[0-9]){6}([a-zA-Z]|[0-9])*";

        return password.matches(pattern) && password.length() <= 10;
    }


    /**
     * Back and outside touches are ignored, so only OK or the caller, through the returned dialog,
     * closes it.
     */
    public static AlertDialog showAlertDialog(Activity activity, String title, String message) {

        Context applicationContext = activity.getApplicationContext();
        final Resources appResources = applicationContext.getResources();

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogWhiteBG));

        errorDialog.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(appResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });


        AlertDialog dialog = errorDialog.create();
        dialog.show();
        return dialog;
    }

    /**
     * The caller dismisses the returned dialog once the wait ends.
     */
    public static AlertDialog showWaitingDialog(Context context){
        final Resources appResources = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_waiting, null);

        AlertDialog.Builder waitingDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogWhiteBG));

        waitingDialog.setView(dialogView);
        waitingDialog.setCancelable(true);


        AlertDialog dialog = waitingDialog.create();
        dialog.show();
        return dialog;
    }



}
