/*
 * Runs the app's tool classes in Robolectric against a small local HTTP server that serves a
 * temporary folder. Each test gets a fresh temporary root and a server started before it and
 * stopped after it, so files never carry over between tests. Results are read back from disk, and
 * held() checks the process's open descriptors to catch streams left open. NTP settings go through
 * system properties that are cleared in a finally block.
 */
package com.prisavo.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.prisavo.tools.net.DownloadeUtil.*;

import android.content.*;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;

import com.prisavo.db.domain.DeviceInfo;
import com.prisavo.domain.NtpMessage;
import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.tools.data.DeviceInfoContentProviderUtil;
import com.prisavo.tools.file.*;
import com.prisavo.tools.net.*;
import com.talmefen.smarttv.ktv.KtvHost;
import com.talmefen.standin.FolderHttpServer;
import com.talmefen.tools.MyToast;
import com.talmefen.utils.NetTool;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

/** Tool calls as their callers make them, in the app Robolectric starts (TvaApp). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context app;
    FolderHttpServer server;
    String base, root;

    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = tmp.getRoot().getPath();
        File web = tmp.newFolder("web");
        FileUtils.write(new File(web, "t.txt"), "hello", "UTF-8");
        javax.imageio.ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", new File(web, "i.png"));
        server = new FolderHttpServer(web);
        // Port 0 lets the server pick a free port, which start returns and base embeds.
        base = "http://127.0.0.1:" + server.start(0) + "/";
    }

    @After
    public void stop() { server.stop(); }

    String read(String name) throws IOException { return FileUtils.readFileToString(new File(root, name), "UTF-8"); }

    /** Whether this process still holds the file {@code name} open. */
    boolean held(String name) throws IOException {
        // Compares the canonical paths of the process's open descriptors with the file, so it only
        // works where /proc/self/fd exists, as on Linux.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (new File(root, name).getCanonicalPath().equals(fd.getCanonicalPath())) return true;
        return false;
    }

    @Test
    public void zipUnpacksOnlyInsideTheFolderAndChilkatIsRefusedByItsTrialUnlock() throws Exception {
        // Each non-directory entry's bytes are its own name, so the file from d/a.txt reads
        // "d/a.txt"; the third entry climbs out of the target folder.
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String n : new String[]{"d/", "d/a.txt", "../out-x/slip.txt"}) {
                z.putNextEntry(new ZipEntry(n));
                z.write(n.endsWith("/") ? new byte[0] : n.getBytes());
            }
        }
        // A file already at the target is overwritten by the archive's entry, as the next
        // assertion shows.
        FileUtils.write(new File(root, "out/d/a.txt"), "old", "UTF-8");
        assertTrue(ZipUtil.unzip(zip, new File(root, "out")));
        assertEquals("d/a.txt", read("out/d/a.txt"));
        // The ../ entry must not be written beside out, while unzip still reports success.
        assertFalse(new File(root, "out-x").exists());
        assertTrue(ZipUtil.unzip(zip.getPath(), root + "/o2"));
        assertTrue(new File(root, "o2/d/a.txt").isFile());
        assertFalse(ZipUtil.unzip(root + "/none.zip", root + "/o3"));
        // The second zip tool is expected to report failure without creating its target folder.
        assertFalse(ZipChilkatsoftUtil.unzip(zip, new File(root, "ck")));
        assertFalse(new File(root, "ck").exists());
    }

    @Test
    public void httpCallsGiveTheBodyOnlyOn200() {
        assertEquals("hello", HttpUtil.get(base + "t.txt"));
        // A missing path on the local server gets a 404, for which the string call returns null
        // and so does the stream call below.
        assertNull(HttpUtil.get(base + "none"));
        assertEquals("hello", NetTool.getStringFromUrl(base + "t.txt"));
        assertNull(NetTool.getStreamFromUrl(base + "none"));
        assertEquals(3, NetTool.getBitmapFromWeb(base + "i.png").getHeight());
    }

    @Test
    public void downloadReadsAssetFileAndHttpSourcesAndKeepsFilesUnlessOverwriteIsSet() throws Exception {
        assertTrue(download(app, "file:///android_asset/config.xml", root, "a", true));
        assertEquals(IOUtils.toString(app.getAssets().open("config.xml"), "UTF-8"), read("a"));
        assertTrue(download(app, "file://" + root + "/web/t.txt", root, "f", true));
        assertTrue(download_simple(base + "t.txt", root + "/s", "s"));
        assertEquals("hellohello", read("f") + read("s/s"));
        assertFalse(download(app, base + "none", root, "x", true));
        assertFalse(download_simple(base + "none", root, "x"));
        // With overwrite false an existing target makes both overloads return false and leaves its
        // content, the config.xml copy, untouched.
        assertFalse(download(app, base + "t.txt", root, "a", false));
        assertFalse(download(app, base + "t.txt", root, "a", false, new DownloadListener()));
        assertNotEquals("hello", read("a"));
        assertTrue(download(app, base + "t.txt", root, "a", true));
        assertEquals("hello", read("a"));
        // Every stream the downloads opened must be closed by now.
        assertFalse(held("a") || held("s/s"));
    }

    @Test
    public void downloadReportsProgressAndTheInstanceFormsFetch() throws Exception {
        List<Float> rates = new ArrayList<>();
        DownloadListener l = new DownloadListener() {
            public void onDownload(float rate, long current, long total) { rates.add(rate); }
        };
        // Chunks of 2 bytes split the 5-byte body into 2, 2 and 1, hence at least three progress
        // calls, the last at 100.
        l.block_size = 2;
        assertTrue(download(app, base + "t.txt", root, "p", true, l));
        assertEquals("hello", read("p"));
        assertFalse(held("p"));
        assertTrue(rates.size() >= 3 && rates.get(rates.size() - 1) == 100f);
        DownloadeUtil d = new DownloadeUtil(base + "t.txt", root + "/x");
        d.setKey(new byte[]{1});
        assertTrue(d.start());
        // The expected text is "hello" with each byte XORed with the key byte 1: 0x68 0x65 0x6C
        // 0x6C 0x6F become 0x69 0x64 0x6D 0x6D 0x6E.
        assertEquals("idmmn", read("x"));
        assertEquals(1.0, d.getDownloadRate(), 0);
        // Without a key the bytes arrive as served; start and start1 both end at rate 1.0.
        d = new DownloadeUtil(base + "t.txt", root + "/w");
        assertTrue(d.start());
        assertEquals(1.0, d.getDownloadRate(), 0);
        d = new DownloadeUtil(base + "t.txt", root + "/y");
        assertTrue(d.start1());
        assertEquals(1.0, d.getDownloadRate(), 0);
        assertFalse(new DownloadeUtil(base + "none", root + "/z").start());
    }

    @Test
    public void macGetterRunsTheGetmacAssetFromTheNativeFolder() throws Exception {
        // The first call is expected to install getmac as an executable in the native folder, and
        // its result must equal the script's own output.
        String out = MacGetterUtil.getMacInSocket(app);
        File getmac = new File(FileOperateUtil.getFileOperateUtil(app).getRootNativePath(), "getmac");
        assertTrue(getmac.canExecute());
        assertEquals(IOUtils.toString(Runtime.getRuntime().exec(getmac.getPath()).getInputStream(), "UTF-8"), out);
    }

    @Test
    public void deviceIdIsTagAndLowerCaseHexFromTheSourcesInTheStaticOrder() throws Exception {
        File getmac = new File(FileOperateUtil.getFileOperateUtil(app).getRootNativePath(), "getmac");
        // Replaces getmac with a script printing a fixed MAC, so the lan source is predictable.
        FileUtils.write(getmac, "#!/bin/sh\necho 00:11:22:AA:BB:CC\n", "UTF-8");
        getmac.setExecutable(true);
        KtvHost.wifiMac("AA-BB-CC-00-11-22");
        // The source order set through one instance is seen by fresh instances, so it is kept
        // outside the object.
        new DeviceIDUtil(app).setDeivceIDType("wlan,lan");
        // W plus the wifi MAC in lower case without separators: AA-BB-CC-00-11-22 gives
        // Waabbcc001122; with lan first, L plus the getmac output gives L001122aabbcc.
        assertEquals("Waabbcc001122", new DeviceIDUtil(app).getDeviceID());
        new DeviceIDUtil(app).setDeivceIDType("lan,wlan");
        assertEquals("L001122aabbcc", new DeviceIDUtil(app).getDeviceID());
        FileUtils.write(getmac, "#!/bin/sh\n", "UTF-8");
        KtvHost.wifiMac("02:00:00:00:00:00"); // what Android 6+ reports for every device
        // With getmac printing nothing and that wifi MAC, no source yields an ID and the result is
        // just N.
        assertEquals("N", new DeviceIDUtil(app).getDeviceID());
        DeviceInfoContentProviderUtil store = DeviceInfoContentProviderUtil.getDeviceInfoContentProviderUtil(app);
        store.setDeviceID("Lfeedfeedfeed");
        store.close();
        // Loads the stored ID into the cache, so the cache source, now listed first, returns it
        // ahead of lan and wlan.
        DataCacher.getDataCacher(app).initCacheData(); // as at app start
        new DeviceIDUtil(app).setDeivceIDType("cache,lan,wlan");
        assertEquals("Lfeedfeedfeed", new DeviceIDUtil(app).getDeviceID());
    }

    /**
     * Writes the low 32 bits of v big-endian into b[at..at+3] and returns b, so calls can be
     * nested.
     */
    static byte[] put(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (24 - 8 * i));
        return b;
    }

    @Test
    public void ntpAsksTheConfiguredLoopbackServerAndParsesItsReply() throws Exception {
        final long t = 1700000000250L;
        // A loopback UDP socket answers exactly two requests, one for each NtpUtil call below,
        // then its thread ends.
        final DatagramSocket sntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                for (int i = 0; i < 2; i++) {
                    DatagramPacket p = new DatagramPacket(new byte[48], 48);
                    sntp.receive(p);
                    // Fills the reply's transmit timestamp in place: whole seconds at byte 40
                    // (1700000000 + 2208988800 = 3908988800, still below 2^32) and the fraction at
                    // byte 44, where 250 ms gives (250 << 32) / 1000 = 1073741824.
                    byte[] r = put(put(p.getData(), 40, t / 1000 + 2208988800L), 44, ((t % 1000) << 32) / 1000);
                    sntp.send(new DatagramPacket(r, 48, p.getSocketAddress()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        // Points NtpUtil at the loopback server; cleared in finally so later tests see the
        // defaults again.
        System.setProperty("prisavo.ntp.servers", "127.0.0.1");
        System.setProperty("prisavo.ntp.port", "" + sntp.getLocalPort());
        try {
            assertEquals(t, NtpUtil.getNtpTimeOfZone0());
            // Local time is the zone-0 time plus the default zone's offset at that instant.
            assertEquals(t + TimeZone.getDefault().getOffset(t), NtpUtil.getNtpTimeOfCurZone());
        } finally {
            System.clearProperty("prisavo.ntp.servers");
            System.clearProperty("prisavo.ntp.port");
            sntp.close();
        }
        byte[] q = new NtpMessage().toByteArray();
        assertEquals(48, q.length);
        assertEquals(0x1B, q[0]); // version 3, client
    }

    @Test
    public void apkInstallerGoesThroughThePlatformInstallerAndPackageManager() throws Exception {
        ApkInstallerTools t = ApkInstallerTools.getInstance();
        // Resolved against the working directory, so the build must have produced this file first.
        String apk = new File("target/resources.ap_").getAbsolutePath(); // the app's manifest and resources
        assertEquals("com.talmefen.smartv.ktv", ApkInstallerTools.getPackageNamefromFile(app, apk));
        assertTrue(t.IsApkInstalledByPackageName(app, app.getPackageName()));
        assertFalse(t.IsApkInstalledByPackageName(app, "com.example.none"));
        assertTrue(t.InstallApkSilence(app, apk));
        assertFalse(t.InstallApkSilence(app, root + "/none.apk"));
        assertFalse(t.UnInstallApkSilence(app, "com.example.none", 1)); // the installer never answers: timeout
        // Runs on another thread because the call waits for the installer's status, which arrives
        // through the main looper this thread keeps idling.
        Future<Boolean> f = Executors.newSingleThreadExecutor().submit(() -> t.UnInstallApkSilence(app, "com.example.old"));
        // Polls until the uninstall has registered its status receiver, then answers it with
        // success.
        ShadowPackageInstaller pi = shadowOf(app.getPackageManager().getPackageInstaller());
        while (pi.getLastUninstalledStatusReceiver("com.example.old") == null) Thread.sleep(10);
        pi.getLastUninstalledStatusReceiver("com.example.old").sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        while (!f.isDone()) shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.get());
        assertEquals("", t.execCmdSafe("echo hi")); // it runs in /system/bin, which the host lacks
    }

    @Test
    public void storageDeviceInfoStoreAndToasts() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        SystemStorageUtil s = SystemStorageUtil.getSystemStorageUtil(app);
        // Paths are built on the external storage root: TALMEFEN, then a folder named after the
        // package, which the call also creates.
        assertEquals(new File(ext, "TALMEFEN").getPath(), s.getRootPath());
        assertEquals(new File(ext, "TALMEFEN/" + app.getPackageName()).getPath(), s.getAppRootPath());
        assertTrue(new File(s.getAppRootPath()).isDirectory());
        DeviceInfoContentProviderUtil u = DeviceInfoContentProviderUtil.getDeviceInfoContentProviderUtil(app);
        assertNotNull(u.setDeviceID("L1"));
        u.setDeviceID("L2");
        assertEquals("L2", u.getString("TALMEFEN_DEVICE_ID_NAME"));
        assertEquals(2, u.putString(Arrays.asList(new DeviceInfo("a", "1"), new DeviceInfo("b", "2"))));
        assertEquals(1, u.remove("a"));
        // clear removes the two rows left: the device ID and b.
        assertEquals(2, u.clear());
        assertNull(u.getString("b"));
        u.close();
        // Toasts show only while tva_toast.debug exists on external storage; resetting hasInitized
        // makes MyToast check again.
        MyToast.hasInitized = false; // as in a fresh process
        MyToast.makeText(app, "a", 0).show();
        assertNull(ShadowToast.getLatestToast());
        new File(ext, "tva_toast.debug").createNewFile();
        MyToast.hasInitized = false;
        MyToast.makeText(app, "b", 0).show();
        assertEquals("b", ShadowToast.getTextOfLatestToast());
    }
}
