package unnamed;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.util.*;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs one MIDlet in-process in MicroEmulator's headless host, through MicroEmulator's instrumenting MIDlet
 * class loader. One MIDlet at a time (MicroEmulator keeps its state in statics). Never use MIDlet classes
 * directly from a test: those are the system class loader's copies, not the running ones.
 */
public final class Emulator {
    public static String midletClass = "com.ixtatec.pillowfight.Pillowfight";
    public static List<String> extraArgs = new ArrayList<>();  // e.g. "--appclasspath", dir / "--resizableDevice", "240", "320"
    public static long holdMs = 200, gapMs = 200;              // fixed key timing, used when heldTicks is null
    public static IntSupplier heldTicks;                       // game ticks the current key has been seen held (0 = none)
    private static Common common;
    private static MIDlet midlet;
    private static MIDletAccess access;
    private static ClassLoader loader;                         // kept after stop() to read final state

    /** jad: app properties; rmsDir: null = fresh in-memory record stores, else a folder (start again with it = restart). */
    public static void start(Map<String, String> jad, final File rmsDir) throws Exception {
        stop();
        System.setProperty("java.awt.headless", "true");
        Map<String, String> props = new LinkedHashMap<>();
        props.put("MIDlet-Name", "Test");
        props.put("MIDlet-Vendor", "Test");
        props.put("MIDlet-Version", "1.0");
        // JAD entries are added after the three defaults, so they replace them.
        props.putAll(jad);
        File jadFile = File.createTempFile("emulator", ".jad");        // read as a java.util.jar.Manifest
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jadFile), "UTF-8")) {
            // Each property is written as a single "key: value" line, so keys and values must not
            // contain line breaks.
            for (Map.Entry<String, String> e : props.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, null);                                 // else the 1st host's device (and screen) is reused
        Headless host = new Headless();                         // its Common registers itself in MIDletBridge
        common = (Common) get(host, "emulator");
        common.setRecordStoreManager(rmsDir == null ? new MemoryRecordStoreManager() : new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rmsDir;                                  // instead of ~/.microemulator/suite-<name>
            }
        });
        // extraArgs come before the fixed options; the MIDlet class name must stay the last
        // argument.
        List<String> args = new ArrayList<>(extraArgs);
        args.addAll(Arrays.asList("--logCallLocation", "false", "--propertiesjad", jadFile.getPath(), midletClass));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);                                // loads via MIDletClassLoader, runs startApp() on this thread
        jadFile.delete();
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A null MIDlet or one of another class means the requested class did not start, for
        // example because it failed to load.
        if (m == null || !m.getClass().getName().equals(midletClass)) throw new IllegalStateException("MIDlet did not start (see log)");
        midlet = m;
        access = MIDletBridge.getMIDletAccess(m);
        // getStatic resolves classes through this loader so that it reads the running,
        // instrumented copies.
        loader = m.getClass().getClassLoader();
        waitFor(() -> access.getDisplayAccess() != null && current() != null, 5000);  // setCurrent() is asynchronous
    }

    /** Press and release, as a user would: '0'..'9', '*', '#', soft -6/-7, up -1, down -2, left -3, right -4, fire -5. */
    public static void key(int code) {
        DisplayAccess d = display();                            // once: the key may end the MIDlet (Display gone)
        d.keyPressed(code);                                     // queued for the MIDlet's event thread
        settle(true, holdMs);                                   // held until the game loop has seen it...
        d.keyReleased(code);
        settle(false, gapMs);                                   // ...and released until it has seen that too
    }

    private static void settle(boolean held, long ms) {
        // With heldTicks set, a key that ends the MIDlet would otherwise wait out the full 5 s, so
        // destroyed() also ends the wait.
        if (heldTicks == null) sleep(ms);
        else waitFor(() -> destroyed() || (heldTicks.getAsInt() > 0) == held, 5000);
    }

    /** Presses the key until the condition holds (a screen may ignore keys while it slides in). */
    public static void pressUntil(int code, BooleanSupplier cond) {
        // After at most 40 presses, cond gets 2 s more; if it still fails, an AssertionError is
        // thrown. With the default timing, 40 presses take about 16 s.
        for (int i = 0; i < 40 && !cond.getAsBoolean(); i++) {
            key(code);
        }
        waitFor(cond, 2000);
    }

    public static void press(int... codes) {
        for (int c : codes) key(c);
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** A static field of a MIDlet class, through the MIDlet's loader; a path like "instance.screenState" follows fields. */
    public static Object getStatic(String className, String path) {
        String[] p = path.split("\\.");
        Object v;
        try {
            // Passing true runs the class's static initializer in the MIDlet's loader if it has
            // not run yet.
            v = read(Class.forName(className, true, loader), null, p[0]);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Every segment after the first is an instance field of the previous value; a null value
        // along the path throws.
        for (int i = 1; i < p.length; i++) v = get(v, p[i]);
        return v;
    }

    public static int getInt(String className, String path) {
        return ((Number) getStatic(className, path)).intValue();
    }

    public static Object get(Object obj, String name) {
        return read(obj.getClass(), obj, name);
    }

    private static Object read(Class<?> c, Object obj, String name) {
        // The nearest declaration wins, so a field shadowed further up the hierarchy cannot be
        // reached. Interfaces are not searched.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!f.getName().equals(name)) continue;
                f.setAccessible(true);
                try {
                    return f.get(obj);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    /** Polls every 10 ms; an exception from cond (e.g. instance still null) counts as "not yet". */
    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        // A timeout of zero or less never evaluates cond and fails at once. Because time is read
        // from the wall clock, a clock change can lengthen or shorten the wait.
        long end = System.currentTimeMillis() + timeoutMs;
        RuntimeException last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.getAsBoolean()) return;
            } catch (RuntimeException e) {
                last = e;
            }
            sleep(10);
        }
        // The cause is the latest exception cond threw, even if later checks only returned false;
        // it is null if cond never threw.
        throw new AssertionError("condition not met within " + timeoutMs + " ms", last);
    }

    /** True once the MIDlet has called notifyDestroyed() (or was stopped). */
    public static boolean destroyed() {
        return midlet == null || (Boolean) get(midlet, "destroyed");
    }


    /** Ends the MIDlet and every thread the emulator started for it; safe to call twice. */
    public static void stop() {
        // Clearing midlet first makes a second call return here, and makes destroyed() report true
        // during teardown.
        if (midlet == null) return;
        MIDlet m = midlet;
        midlet = null;
        try {
            m.getClass().getMethod("stopRunning").invoke(m);    // the game's loop ignores destroyApp(); this ends it
        } catch (ReflectiveOperationException ignored) {
        }
        // The first pass only waits; threads are interrupted or stopped only in the second pass,
        // after destroyApp has had its chance.
        joinMidletThreads(2000, false);                         // the loop ends, usually calling notifyDestroyed()
        try {
            if (!(Boolean) get(m, "destroyed")) access.destroyApp(true);
        } catch (Exception ignored) {
        }
        joinMidletThreads(1000, true);
        // The displays are cleaned only after the MIDlet threads have been joined, so no MIDlet
        // code is still painting or handling keys.
        for (MIDletAccess a : new MIDletAccess[] {access, MIDletBridge.getMIDletAccess()}) {  // 2nd: MicroEmulator's Launcher
            if (a != null && a.getDisplayAccess() != null) a.getDisplayAccess().clean();      // ends event thread + timer
        }
        // The context is removed before MIDletBridge.clear(), which would otherwise drop the
        // lookup it needs.
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(m));
        InputMethod im = ((EmulatorContext) get(common, "emulatorContext")).getDeviceInputMethod();
        im.dispose();                                           // ends "InputMethodThread"
        ((Timer) get(im, "keyReleasedDelayTimer")).cancel();    // ends "InputKeyReleasedDelayTimer" (not a daemon)
        MIDletBridge.clear();
        access = null;
    }

    @SuppressWarnings("deprecation")
    private static void joinMidletThreads(long ms, boolean force) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!(t instanceof MIDletThread)) continue;         // MIDlet code's "new Thread" is rewritten to MIDletThread
            try {
                t.join(ms);
                if (force && t.isAlive()) {
                    t.interrupt();
                    t.join(ms);
                    if (t.isAlive()) {
                        System.err.println("Emulator: stopping stuck MIDlet thread " + t.getName());
                        t.stop();                               // still works on Java 17 (throws from Java 20)
                    }
                }
            } catch (InterruptedException | UnsupportedOperationException ignored) {
            }
        }
    }

    private static DisplayAccess display() {
        DisplayAccess d = access == null ? null : access.getDisplayAccess();
        if (d == null) throw new IllegalStateException("MIDlet not started, or it has no Display yet");
        return d;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so later sleeps on this thread return at once.
            Thread.currentThread().interrupt();
        }
    }
}
