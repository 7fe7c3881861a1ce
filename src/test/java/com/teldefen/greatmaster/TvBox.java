/*
 * Sets up the host side of the Robolectric tests. setUp puts the device into a known state, with
 * ethernet up or down and the app's static fields reset. startServers launches one server process
 * for the whole JVM and points the JVM's HTTP and HTTPS proxy properties at it. The ports and the
 * copied data folder are static, so only the first startServers call launches anything and later
 * calls just re-apply the proxy. Because setUp aims the proxy at port 1, tests must call
 * startServers after setUp for requests to be answered. The served list and waitFor let tests
 * assert on which requests were made.
 */
package com.teldefen.greatmaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.teldefen.project_func.CleanFunction;
import com.teldefen.project_func.callback.Cleaner;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.WhiteListManager;
import com.teldefen.update.UpgradeManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Does the host's part of a TV box for the launcher and the tests. */
public class TvBox {
    /**
     * The server process. It stays null until the first startServers call, which is why only that
     * call copies data and launches it.
     */
    private static Process servers;
    /**
     * Plain HTTP proxy port, parsed from the server's first output line and reused by every later
     * startServers call.
     */
    private static String port;
    /**
     * Port that accepts CONNECT. It is used as the HTTPS proxy port, so HTTPS requests are
     * tunnelled to the server's TLS side.
     */
    private static String tunnelPort;
    /**
     * Temporary copy of stubs/data that the server reads and writes, so POSTs made by tests land
     * in the copy and not in stubs/data.
     */
    private static Path data;
    /** What the servers printed, one line a request. */
    public static final List<String> served = new CopyOnWriteArrayList<>();

    /**
     * Makes the app servers of stubs/ the JVM's HTTP and HTTPS proxy, so the app's fixed URLs reach
     * them, and trusts their certificate; the first call starts stubs/AppServers.java on a copy of
     * stubs/data. Gives the copy.
     */
    public static Path startServers() throws Exception {
        if (servers == null) {
            // A new uniquely named folder under target, which is created if it is missing. This
            // keeps one run's written files out of the next run's copy.
            data = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "stub-data");
            // Files.walk yields the root first and each folder before its contents, so folders are
            // created before the files inside them are copied.
            try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
                for (Path from : (Iterable<Path>) files::iterator) {
                    // The root walks as an empty relative path that resolves to data itself, which
                    // already exists. REPLACE_EXISTING is what lets that first copy succeed.
                    Files.copy(from, data.resolve(Paths.get("stubs/data").relativize(from).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Runs the server as a source program with the same JVM. Port argument 0 lets it
            // choose a free port, and stderr is merged into the stream that is read below.
            servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppServers.java",
                    "0", data.toString()).redirectErrorStream(true).start();
            // Destroys the server when the test JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
            BufferedReader log = new BufferedReader(new InputStreamReader(servers.getInputStream()));
            // Blocks until the server prints its first line, which names the ports and the
            // certificate file. If the stream ends first, this is null and the replaceAll below
            // throws.
            String first = log.readLine();
            System.out.println(first);
            port = first.replaceAll("listening on .*?:(\\d+),.*", "$1");
            tunnelPort = first.replaceAll(".*CONNECT on .*?:(\\d+),.*", "$1");
            KeyStore certificate = KeyStore.getInstance("PKCS12");
            // The certificate path runs up to the first comma after "certificate in ", so a path
            // containing a comma would be cut short.
            try (InputStream in = Files.newInputStream(Paths.get(first.replaceAll(".*certificate in (.*?),.*", "$1")))) {
                // The password must match the store password the server passes to keytool.
                certificate.load(in, "changeit".toCharArray());
            }
            // The trust store holds only the server's certificate. From here on,
            // HttpsURLConnection's default factory accepts that certificate and not the JDK's
            // default authorities.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(certificate);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // Drains the rest of the server's output so the process never blocks on a full pipe,
            // and records each request line in served.
            Thread printer = new Thread(() -> log.lines().forEach(line -> {
                served.add(line);
                System.out.println("  server: " + line);
            }));
            // A daemon thread, so the reader does not keep the JVM alive after the tests finish.
            printer.setDaemon(true);
            printer.start();
        }
        // Runs on every call, not only the first, because setUp points the proxy at port 1 before
        // each test.
        setProxy(port, tunnelPort);
        return data;
    }

    /**
     * A TV box with its storage mounted, ethernet up or down and no servers, and the app's
     * singletons and static state as a new process has them; CleanFunction's instance is made as
     * Android's main thread would make it.
     */
    public static void setUp(boolean ethernet) throws Exception {
        // Nothing answers the app's requests until startServers()
        setProxy("1", "1");
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo.State state = ethernet ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Registers only an ethernet NetworkInfo, whose detailed state and state both follow the
        // flag. The app sees ethernet connected when the flag is true and disconnected when it is
        // false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(ethernet
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_ETHERNET, 0, true, state));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces the singleton with a fresh CleanFunction built on the test thread, which
        // Robolectric runs as the main thread. No instance carries over from an earlier test.
        setStatic(CleanFunction.class, "instance", new CleanFunction());
        // Clears the WhiteListManager singleton so a test never sees the previous test's instance.
        setStatic(WhiteListManager.class, "instance", null);
        // These static flags and sizes outlive a test within the same JVM, so each is set back to
        // false or null here.
        CleanConfig.isBack = CleanConfig.isGarbageLoadComplete = CleanConfig.isSdcardCleanEnd = false;
        CleanConfig.isProcessCleanEnd = CleanConfig.isCacheCleanEnd = CleanConfig.canceled = false;
        CleanConfig.garbageSize = CleanConfig.residueSize = null;
        UpgradeManager.apkFileName = CleanConfig.cleanUpApkName;
    }

    /**
     * Both proxies go to the loopback address: plain HTTP to httpPort and HTTPS, as CONNECT, to
     * httpsPort. These are JVM-wide system properties, so they apply to every connection opened
     * afterwards.
     */
    private static void setProxy(String httpPort, String httpsPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", httpPort);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", httpsPort);
    }

    /** Does what startClean(isBack) does once the APK check has passed; no clean passes it here. */
    public static void startCleanBehindApkCheck(boolean isBack) throws Exception {
        // Clears the completion flags left by any earlier run, then marks CleanFunction as
        // cleaning. The private cleaner field is read by reflection to load the cache info.
        CleanConfig.isProcessCleanEnd = CleanConfig.isCacheCleanEnd = false;
        CleanConfig.isSdcardCleanEnd = CleanConfig.isGarbageLoadComplete = false;
        CleanFunction.getInstance().isCleaning = true;
        CleanConfig.isBack = isBack;
        ((Cleaner) get(CleanFunction.getInstance(), "cleaner")).loadCacheInfo();
    }

    /** Installs an app with its cache size, a system app or not. */
    public static void install(String packageName, long cacheSize, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // FLAG_INSTALLED is always set, and FLAG_SYSTEM only when system is true. With system
        // false, the flags are just FLAG_INSTALLED.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        // The stats are registered together with the package, so cache size queries to the shadow
        // package manager report cacheSize.
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cacheSize;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addPackage(info, stats);
        // An icon is set as well, so code that loads the app's icon finds one.
        shadowOf(pm).setApplicationIcon(packageName, new ColorDrawable());
    }

    /**
     * Writes size zero bytes to file, creating missing parent folders first. An existing file is
     * truncated and overwritten, and size 0 gives an empty file. The file must have a parent,
     * since getParentFile is used unchecked.
     */
    public static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs the main looper's due work until done holds, for up to 10 s, as other threads go on. */
    public static void waitFor(BooleanSupplier done) throws Exception {
        // 200 rounds of at least 50 ms each bound the wait near 10 s. Each round runs the main
        // looper's due tasks, then sleeps so background threads can progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition met during the last sleep still passes.
        // Otherwise the test fails here.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes a static field by reflection, even a private one. The field must be declared on type
     * itself, since getDeclaredField does not search superclasses.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Reads an instance field from owner's runtime class. A field declared only in a superclass
     * throws NoSuchFieldException.
     */
    public static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
