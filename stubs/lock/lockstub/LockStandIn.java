package lockstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the Bluetooth door lock, on Robolectric's Bluetooth shadows (tests and the start
 * command only: the real lock is a device and is not rebuilt here).
 *
 * It appears in discovery ({@link #nearby()}), can be bonded ({@link #bond()}, or the app's own
 * device.createBond()), and serves the RFCOMM socket the app connects to, again after each
 * disconnect. It answers every command of the lock protocol (app.lock.parser.LockCommands) from
 * its own state: master code, name, settings, clock, users and access log. It checks the master
 * code on every guarded command (ER;NN;10) and, on open (20), close (21) and login check (04), the
 * user (15), password (16), disabled flag (23), smartphone flag (12) and hour (11); it logs each
 * open and close. It writes one record per write and waits until the app has read it, because
 * the app handles each read chunk as one reply.
 *
 * Robolectric hands out one RFCOMM socket per run for all devices, so one stand-in per run.
 * close() ends its thread.
 */
public class LockStandIn implements Closeable {

    /** User flags. */
    public static final int SMARTPHONE = 0x02, TRANSPONDER = 0x04, KEYPAD = 0x08, REMOTE = 0x10, DISABLED = 0x20;
    /** A day mask with every half hour set: bit 47 is 00:00-00:30, bit 0 is 23:30-24:00. */
    public static final long ALL_HOURS = (1L << 48) - 1;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final List<String> UNGUARDED = Arrays.asList("93", "20", "21", "04", "72");

    /** A user of the lock. */
    public static class User {
        public final int id;
        public final String name;
        public String password;
        public String pin = "";
        public int flags, openings, lastResult;
        public Calendar lastAccess;
        /** Week-hour masks, Sunday first. */
        public final long[] hours = {ALL_HOURS, ALL_HOURS, ALL_HOURS, ALL_HOURS, ALL_HOURS, ALL_HOURS, ALL_HOURS};

        User(int id, String name, String password, int flags) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.flags = flags;
        }
    }

    /** An access log entry: type 1 = opened, 2 = closed by smartphone; result 1 = ok, 2 = refused. */
    public static class Entry {
        public final String user;
        public final int type, result;
        public final Calendar time;

        public Entry(String user, int type, int result, Calendar time) {
            this.user = user;
            this.type = type;
            this.result = result;
            this.time = time;
        }
    }

    // Settings, as the GET commands report them (see LockCommands for the codes).
    public String name, masterCode, shutdownCode;
    /** The cryptographic key last installed (72). */
    public String key;
    /** direction 1 right / 2 left; closingType 1 manual, 2 semi-automatic, 3 automatic; sensorType 1 magnetic, 2 wire;
     *  latchType 1 complete, 2 partial; powerSupply 1 external, 0 battery; motorForce 0..31; doorState 1 open, 2 closed;
     *  firmware the release that INFO (93) reports. */
    public int direction, closingType, sensorType, latchType, powerSupply, motorForce, battery, firmware, magX, magY, magZ, doorState;
    /** Each user record (02) goes out in two writes, split before its last field, as a slow link hands it over in two reads. */
    public boolean splitRecords;
    /** Its own user "serratura" is always first. */
    public final List<User> users = new ArrayList<>();
    public final List<Entry> log = new ArrayList<>();

    private final Context context;
    private final BluetoothDevice device;
    private final String factoryName, factoryMasterCode;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Thread thread = new Thread(this::run, "LockStandIn");
    private volatile boolean running = true;
    private long clockOffset;
    private int nextId;

    public LockStandIn(Context context, String mac, String name, String masterCode) {
        this.context = context;
        this.factoryName = name;
        this.factoryMasterCode = masterCode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice caches one instance per address, so the app sees this name and bond state
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setCreatedBond(true);
        if (adapter.getBondedDevices() == null) shadowOf(adapter).setBondedDevices(new HashSet<>());
        factoryReset();
        thread.setDaemon(true);
        thread.start();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** A discovery finds the lock: ACTION_FOUND with the device. */
    public void nearby() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_NAME, name);
        context.sendBroadcast(found);
    }

    /** Paired: bond state BONDED, listed by getBondedDevices(), ACTION_BOND_STATE_CHANGED sent on the main looper. */
    public void bond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        changed.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        changed.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        changed.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
        main.post(() -> context.sendBroadcast(changed));
    }

    public synchronized User addUser(String name, String password, int flags) {
        User user = new User(nextId++, name, password, flags);
        users.add(user);
        return user;
    }

    public synchronized User user(String name) {
        for (User user : users) if (user.name.equals(name)) return user;
        return null;
    }

    /** The lock's clock: the device time until set (by 92 or here). */
    public synchronized Calendar clock() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(now.getTimeInMillis() + clockOffset);
        return now;
    }

    public synchronized void setClock(Calendar time) {
        clockOffset = time.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

    /** The factory state (also command 98): given name and master code, default settings, only "serratura", no log. */
    public synchronized void factoryReset() {
        name = factoryName;
        masterCode = factoryMasterCode;
        shutdownCode = "0000";
        direction = closingType = sensorType = latchType = 1;
        powerSupply = 0;
        motorForce = 16;
        battery = 80;
        firmware = 140;
        magX = 120;
        magY = -40;
        magZ = 310;
        doorState = 2;
        shadowOf(device).setName(name);
        users.clear();
        log.clear();
        nextId = 1;
        addUser("serratura", "", 0);
    }

    @Override
    public void close() {
        running = false;
        thread.interrupt();
    }

    private void run() {
        BluetoothSocket socket = null;
        boolean wasConnected = false;
        StringBuilder pending = new StringBuilder();
        while (running) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (device.getBondState() == BluetoothDevice.BOND_BONDED && !adapter.getBondedDevices().contains(device)) {
                    bond(); // the app's device.createBond() went through
                }
                BluetoothSocket current = device.createRfcommSocketToServiceRecord(SPP_UUID);
                if (current != socket) {
                    socket = current;
                    wasConnected = false;
                    pending.setLength(0);
                }
                if (socket.isConnected()) {
                    wasConnected = true;
                    serve(socket, pending);
                } else if (wasConnected) {
                    // the app closed it, and a closed socket refuses connect(): hand out a fresh one next
                    ShadowBluetoothDevice.reset();
                }
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                Log.w("LockStandIn", e);
            }
        }
    }

    /** Reads what the app wrote and answers each complete request (they end in "\r"). */
    private void serve(BluetoothSocket socket, StringBuilder pending) throws IOException, InterruptedException {
        PipedInputStream requests = shadowOf(socket).getOutputStreamSink();
        int available = requests.available();
        if (available == 0) return;
        byte[] bytes = new byte[available];
        pending.append(new String(bytes, 0, requests.read(bytes), StandardCharsets.UTF_8));
        for (int end = pending.indexOf("\r"); end >= 0; end = pending.indexOf("\r")) {
            String request = pending.substring(0, end);
            pending.delete(0, end + 1);
            // BluetoothConnection writes CONNECT_COMMAND "90;" without "\r", so it arrives glued to the next request
            while (request.startsWith("90;")) request = request.substring(3);
            if (request.isEmpty()) continue;
            for (String record : answer(request.split(";", -1))) {
                PipedOutputStream out = shadowOf(socket).getInputStreamFeeder();
                out.write(record.getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream appSide = socket.getInputStream();
                for (int i = 0; i < 400 && appSide.available() > 0; i++) Thread.sleep(5);
            }
        }
    }

    private synchronized List<String> answer(String[] f) {
        String code = f[0];
        List<String> out = new ArrayList<>();
        if (!UNGUARDED.contains(code) && !masterCode.equals(f[1])) {
            out.add("ER;" + code + ";10\r");
            return out;
        }
        String ok = code + ";01\r";
        User user = f.length > 2 ? user(f[2]) : null;
        switch (code) {
            case "93":
                Calendar now = clock();
                out.add("93;" + firmware + ";001;" + format("HH;mm;ss;yy;MM;dd", now) + ";0" + (now.get(Calendar.DAY_OF_WEEK) - 1)
                        + ";" + battery + ";" + (powerSupply == 1 ? 1 : 2) + "\r");
                return out;
            case "20": // 20;password;user;HH;mm;yy;MM;dd;WD
            case "21": // 21;password;user
                out.add(access(code, user, f[1], f.length > 8 ? time(String.join(";", Arrays.copyOfRange(f, 3, 8))) : clock()));
                return out;
            case "04": // 04;user;password
                out.add(access(code, user(f[1]), f[2], clock()));
                return out;
            case "92": setClock(time(String.join(";", Arrays.copyOfRange(f, 2, 7)))); break;
            case "01": name = f[2]; shadowOf(device).setName(name); break;
            case "70": case "31": case "32": break;
            case "72": key = f[1]; break;
            case "71": masterCode = f[2]; break;
            case "38": out.add("38;" + shutdownCode + "\r"); return out;
            case "10": shutdownCode = f[2]; break;
            case "12": out.add("12;" + direction + "\r"); return out;
            case "11": direction = Integer.parseInt(f[2]); break;
            case "42": out.add("42;" + closingType + "\r"); return out;
            case "41": closingType = Integer.parseInt(f[2]); break;
            case "44": out.add("44;" + sensorType + "\r"); return out;
            case "43": sensorType = Integer.parseInt(f[2]); break;
            case "27": out.add("27;" + latchType + "\r"); return out;
            case "26": latchType = Integer.parseInt(f[2]); break;
            case "35": out.add("35;" + powerSupply + "\r"); return out;
            case "34": powerSupply = Integer.parseInt(f[2]); break;
            case "60": out.add("60;" + motorForce + "\r"); return out;
            case "40": motorForce = Integer.parseInt(f[2]); break;
            case "30": out.add("30;" + magX + ";" + magY + ";" + magZ + ";" + doorState + "\r"); return out;
            case "98": factoryReset(); break;
            case "13": case "37":
                for (User u : users.subList(1, users.size())) u.flags = code.equals("37") ? u.flags | DISABLED : u.flags & ~DISABLED;
                break;
            case "02":
                for (User u : users) {
                    StringBuilder record = new StringBuilder("02;" + u.id + ";" + u.name + ";" + u.openings + ";" + u.flags);
                    for (long mask : u.hours) record.append(';').append(mask);
                    record.append(";0;").append(u.lastResult).append(';')
                            .append(u.lastAccess == null ? "0;0;0;0;0" : format("yy;MM;dd;HH;mm", u.lastAccess)).append('\r');
                    int split = splitRecords ? record.lastIndexOf(";") : 0;
                    if (split > 0) out.add(record.substring(0, split));
                    out.add(record.substring(split));
                }
                out.add("00;\r");
                return out;
            case "64": case "81": // 64;mc / 81;mc;user
                for (Entry e : log) {
                    if (code.equals("64") || e.user.equals(f[2])) {
                        out.add(code + ";" + e.user + ";" + e.type + ";" + e.result + ";" + format("yy;MM;dd;HH;mm", e.time) + "\r");
                    }
                }
                out.add("00;\r");
                return out;
            case "25": log.removeIf(e -> e.user.equals(f[2])); break;
            case "22": if (user == null) addUser(f[2], f[3], 0); else user.password = f[3]; break;
            default: // commands on one user: 03;mc;name;password, 24;mc;name;pin, 09;mc;name;sun;...;sat, 05..08, 33..73
                if (user == null) {
                    out.add("ER;" + code + ";15\r");
                    return out;
                }
                switch (code) {
                    case "03": user.password = f[3]; break;
                    case "24": user.pin = f[3]; user.flags |= KEYPAD; break;
                    case "73": user.pin = ""; user.flags &= ~KEYPAD; break;
                    case "05": if (user != users.get(0)) users.remove(user); break;
                    case "06": user.flags &= ~DISABLED; break;
                    case "07": user.flags |= DISABLED; break;
                    case "33": user.flags |= SMARTPHONE; break;
                    case "36": user.flags &= ~SMARTPHONE; break;
                    case "62": user.flags |= TRANSPONDER; break;
                    case "63": user.flags &= ~TRANSPONDER; break;
                    case "50": user.flags |= REMOTE; break; // as if a remote control was pressed while it listened
                    case "08": out.add("08;" + user.name + ";" + user.password + ";" + user.pin + "\r"); return out;
                    case "09": for (int d = 0; d < 7; d++) user.hours[d] = Long.parseLong(f[3 + d]); break;
                    default: return out; // not a lock command: no answer
                }
        }
        out.add(ok);
        return out;
    }

    /** Open (20), close (21) or login check (04): the lock's checks; opening and closing are logged. */
    private String access(String code, User user, String password, Calendar when) {
        if (user == null) return "ER;" + code + ";15\r";
        int slot = when.get(Calendar.HOUR_OF_DAY) * 2 + when.get(Calendar.MINUTE) / 30;
        boolean hourEnabled = (user.hours[when.get(Calendar.DAY_OF_WEEK) - 1] >> (47 - slot) & 1) != 0;
        int error = !user.password.equals(password) ? 16 : (user.flags & DISABLED) != 0 ? 23
                : (user.flags & SMARTPHONE) == 0 ? 12 : !hourEnabled ? 11 : 0;
        if (!code.equals("04")) {
            user.lastResult = error == 0 ? 1 : 2;
            user.lastAccess = when;
            if (error == 0) {
                doorState = code.equals("20") ? 1 : 2;
                if (code.equals("20")) user.openings++;
            }
            log.add(new Entry(user.name, code.equals("20") ? 1 : 2, user.lastResult, when));
        }
        return error == 0 ? code + ";01\r" : "ER;" + code + ";" + error + "\r";
    }

    private static String format(String pattern, Calendar time) {
        return new SimpleDateFormat(pattern).format(time.getTime());
    }

    /** "HH;mm;yy;MM;dd" as the app writes it (LockCommands.formatTimestampRecord92, the INFO fields in UNLOCK). */
    private Calendar time(String fields) {
        try {
            Calendar time = Calendar.getInstance();
            time.setTime(new SimpleDateFormat("HH;mm;yy;MM;dd").parse(fields));
            return time;
        } catch (ParseException e) {
            return clock();
        }
    }
}
