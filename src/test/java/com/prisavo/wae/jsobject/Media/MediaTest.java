/*
 * Tests the Media bridge objects (Camera, MusicPlayer and several video players) by acting as the
 * page. create relaunches the app and makes one object, call sends it JSON-array arguments, and
 * await picks that object's events out of every script the WebView was asked to evaluate, which
 * Recorder keeps. A folder server serves a small MP4 head and an HLS playlist on loopback.
 * ShadowMediaPlayer plays local files described by MediaInfo, and capture answers capture intents
 * as a camera app would. stop resets static state one test can leave behind, FileProvider's root
 * cache and the VideoPlayerNew and VideoPlayerExo statics, so each test's app starts fresh.
 */
package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.talmefen.smarttv.ktv.KtvHost;
import com.talmefen.standin.FolderHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The test is the page: it calls the Media objects through the running app's iwae and reads the events the WebView
 * was asked to run. As the host it answers capture intents; Robolectric's MediaPlayer plays files it wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.Recorder.class)
public class MediaTest {
    /** Keeps every script (Robolectric's WebView keeps the last). */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * Scripts can arrive from more than one thread, so every access takes this list's lock;
         * await reads and removes under the same lock.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    FolderHttpServer server;
    String base;
    Activity activity;
    WaeJsObjectHelper iwae;
    int id;
    ViewGroup root;
    /**
     * Child count of root before the object's view is added, used to check that views are added
     * and later removed.
     */
    int views;

    @Before
    public void serve() throws Exception {
        // An MP4 head whose mvhd box says 3000 ms and an ended HLS playlist of 2.5 s, served on loopback.
        ByteBuffer mp4 = ByteBuffer.allocate(52).putInt(16).put("ftypisom".getBytes()).putInt(0).putInt(36);
        // Box sizes: ftyp 16 and moov 36, which holds mvhd 28 with timescale 1000 and duration
        // 3000, giving 3000 ms; the file is 52 bytes in all.
        mp4.put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(3000);
        Files.write(new File(dir.getRoot(), "a.mp4").toPath(), mp4.array());
        Files.write(new File(dir.getRoot(), "a.m3u8").toPath(), "#EXTM3U\n#EXTINF:2.5,\na.mp4\n#EXT-X-ENDLIST\n".getBytes());
        server = new FolderHttpServer(dir.getRoot());
        // start(0) takes a free port and returns its number.
        base = "http://127.0.0.1:" + server.start(0) + "/";
    }

    @After
    public void stop() throws Exception {
        server.stop();
        Field roots = FileProvider.class.getDeclaredField("sCache"); // each test's app has its own folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Statics a test may change are put back so the next test starts from them.
        VideoPlayerNew.maxCacheSize = VideoPlayerNew.maxFileSize = -1;
        VideoPlayerNew.simpleCache = null;
        VideoPlayerNew.cachePath = null;
        VideoPlayerExo.diable_extra_track = VideoPlayerNew.diable_extra_track = true;
    }

    /** iwae.call; then the UI thread runs, as a live one would. */
    String call(String method, Object... args) throws Exception {
        // idle(0) follows so queued UI work and the events it sends are processed before the
        // result is checked.
        String result = iwae.call(id, method, new JSONArray(args).toString());
        idle(0);
        return result;
    }

    /** A call that waits on the UI thread, made from another thread as the page's bridge does. */
    String callAside(String method) throws Exception {
        String[] result = new String[1];
        // The bridge thread blocks until the UI thread answers, so the test thread keeps draining
        // the main looper until it ends. Calling from the looper's own thread would leave the call
        // waiting on itself.
        Thread bridge = new Thread(() -> result[0] = iwae.call(id, method, "[]"));
        bridge.start();
        while (bridge.isAlive()) shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * The sleeps let player threads queue their work. The main looper's clock then advances by ms
     * so timed callbacks fire, and a final drain runs whatever that produced.
     */
    void idle(long ms) throws InterruptedException {
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for object id's event, takes it and returns its arguments as written. */
    String await(String event) throws InterruptedException {
        // JSONObject.quote puts the event name in quotes; for id 4 and Prepared the head is
        // wae.onMessage(4,"Prepared".
        String head = "wae.onMessage(" + id + "," + JSONObject.quote(event);
        // Scans for up to 5 s of wall time, idling between scans so new scripts can arrive.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; idle(0)) {
            synchronized (Recorder.scripts) {
                for (String s : Recorder.scripts) {
                    int at = s.indexOf(head);
                    if (at < 0) continue;
                    Recorder.scripts.remove(s);
                    // The arguments run from after the head to the ");}catch" that closes the
                    // call. A leading comma is dropped and escaped slashes restored, so URLs
                    // compare plainly. The match is removed first, so a second await for the same
                    // event finds the next one; returning at once keeps the loop from touching the
                    // changed list.
                    return s.substring(at + head.length(), s.indexOf(");}catch", at)).replaceFirst("^,", "").replace("\\/", "/");
                }
            }
        }
        throw new AssertionError("no " + event + " for " + id + " in " + Recorder.scripts);
    }

    void create(String cls) throws Exception {
        // Scripts from earlier apps are cleared so await sees only this object's events.
        Recorder.scripts.clear();
        KtvHost.portalDown();
        activity = KtvHost.launch();
        iwae = KtvHost.webView(activity).jsObjectHelper;
        root = ((WaeActivity) activity).getRootView();
        views = root.getChildCount();
        id = iwae.create("Media." + cls);
    }

    String media(String name, MediaInfo info) throws Exception {
        String url = Uri.fromFile(dir.newFile(name)).toString();
        // With null info the file stays unknown to ShadowMediaPlayer, which the tests use to
        // produce an error.
        if (info != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), info);
        return url;
    }

    void install(String action) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        // Registers one activity that resolves the action, so the object finds an app to start.
        app.activityInfo.packageName = app.activityInfo.name = "camera.app";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
    }

    /** As the camera app: answers the capture the object started; returns where it was to write. */
    Uri capture(boolean ok) {
        // Answers the latest startActivityForResult with RESULT_OK (-1) or RESULT_CANCELED (0) and
        // no data intent.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, ok ? -1 : 0, null);
        return started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    @Test
    public void cameraTakePicture2HasTheAppFileBehindTheFileProviderUri() throws Exception {
        create("Camera");
        install(MediaStore.ACTION_IMAGE_CAPTURE);
        call("takePicture2");
        Cursor c = activity.getContentResolver().query(capture(true), null, null, null, null);
        c.moveToFirst();
        // The first column of the provider row, taken relative to the files folder, is expected to
        // name the photo file.
        File photo = new File(activity.getFilesDir(), c.getString(0));
        assertTrue(photo.isFile());
        assertEquals("true,\"" + photo + "\"", await("TakePictureFinished"));
        call("takePicture2");
        capture(false);
        assertEquals("false", await("TakePictureFinished"));
    }

    @Test
    public void cameraTakeVideoAndTakePictureAnswerWithTheirPathOrCameraErrorWithoutACamera() throws Exception {
        create("Camera");
        // checkActivities(true) makes starting an intent that nothing resolves fail, so takeVideo
        // reports CameraError naming the action.
        shadowOf(activity.getApplication()).checkActivities(true);
        String path = activity.getFilesDir() + "/v.mp4";
        call("takeVideo", path);
        assertTrue(await("CameraError").contains(MediaStore.ACTION_VIDEO_CAPTURE));
        install(MediaStore.ACTION_VIDEO_CAPTURE);
        call("takeVideo", path);
        // The output URI is expected from FileProvider under this authority for the given path.
        // takePicture reuses the same path and so the same URI.
        Uri shared = FileProvider.getUriForFile(activity, "app.video.ktv.m2.fileprovider", new File(path));
        assertEquals(shared, capture(true));
        assertEquals("true,\"" + path + "\"", await("TakeVideoFinished"));
        install(MediaStore.ACTION_IMAGE_CAPTURE);
        call("takePicture", path);
        assertEquals(shared, capture(true));
        assertEquals("true,\"" + path + "\"", await("TakePictureFinished"));
    }

    @Test
    public void musicPlayerPlaysPausesSeeksLoopsAndSendsTheEventsAskedFor() throws Exception {
        create("MusicPlayer");
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the player the object creates, to read its volume and state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        // MediaInfo(3000, 100) is a 3000 ms file with a 100 ms preparation delay.
        call("play", media("a.mp3", new MediaInfo(3000, 100)));
        // Registers each listener the page wants; events are expected only for these.
        for (String l : new String[] {"Prepared", "Completion", "SeekComplete", "Error"}) call("setOn" + l + "Listener");
        idle(100);
        await("Prepared");
        call("start");
        call("setVolume", 0.5, 0.25);
        // setVolume takes left then right, so the right channel reads 0.25.
        assertEquals(0.25f, player[0].getRightVolume(), 0);
        call("setLooping", true);
        assertEquals("true", call("isLooping"));
        call("setLooping", false);
        call("seekTo", 2500);
        await("SeekComplete");
        call("pause");
        idle(1000);
        // The seek to 2500 held through a second of idle while paused.
        assertEquals("2500", call("getCurrentPosition"));
        call("start");
        // 500 ms more reaches the 3000 ms end, so Completion follows.
        idle(500);
        await("Completion");
        call("stop");
        assertEquals(ShadowMediaPlayer.State.STOPPED, player[0].getState());
        MediaInfo broken = new MediaInfo(3000, 0);
        // An error with what 1 and extra -1004 at 500 ms; the page gets it as 1,-1004, then a
        // Completion.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        call("play", media("b.mp3", broken));
        idle(600);
        assertEquals("1,-1004", await("Error"));
        await("Completion");
        call("play", media("none.mp3", null));
        // With no MediaInfo the error event carries no arguments.
        assertEquals("", await("Error"));
    }

    /** Creates cls (its view is added, Created sent once) and plays src until READY; returns Prepared's last args. */
    String open(String cls, String src) throws Exception {
        create(cls);
        await("Created");
        // After await took the one Created, none may remain in the recorded scripts.
        assertFalse(Recorder.scripts.toString().contains("\"Created\""));
        assertEquals(views + 1, root.getChildCount());
        return play(src);
    }

    String play(String src) throws Exception {
        call("setDataSource", src);
        // Buffering events carry the quoted source first, then a percent and a state; play returns
        // Prepared's arguments after the source.
        String q = "\"" + src + "\",";
        assertEquals(q + "0,\"buffering\"", await("BufferingUpdate"));
        String prepared = await("Prepared");
        assertEquals(q + "100,\"ready\"", await("BufferingUpdate"));
        return prepared.substring(q.length());
    }

    /** Plays to the end, reports the file it can't open, and destroy removes the view. */
    void close() throws Exception {
        // 3000 ms of idle runs the 3 s file to its end.
        idle(3000);
        await("Completion");
        String missing = Uri.fromFile(new File(dir.getRoot(), "none.mp4")).toString();
        call("setDataSource", missing);
        String error = await("Error");
        assertTrue(error, error.startsWith("\"" + missing + "\",") && error.contains("FileNotFoundException"));
        Object player = iwae.objectPool.get(id);
        iwae.destroy(id);
        idle(0);
        assertEquals(views, root.getChildCount());
        // calls already on their way when the player was destroyed do nothing
        for (String m : new String[] {"start", "pause", "stop", "isPlaying"}) player.getClass().getMethod(m).invoke(player);
        player.getClass().getMethod("seekTo", int.class).invoke(player, 0);
        idle(0);
    }

    void keepsScreenOn() throws Exception {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // the launcher sets it itself
        call("keepScreenOn");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void eVideoPlayer() throws Exception {
        assertEquals("0.0,0.0", open("EVideoPlayer", base + "a.mp4"));
        // getDuration waits on the UI thread, hence callAside.
        assertEquals("3000.0", callAside("getDuration"));
        call("pause");
        assertEquals("false", callAside("isPlaying"));
        call("seekTo", 1000);
        call("start");
        idle(500);
        // The seek to 1000 plus 500 ms of play gives 1500.
        assertEquals("1500.0", callAside("getCurrentPosition"));
        call("setFullScreen");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getChildAt(views).getLayoutParams().width);
        call("setVolume", 0.5);
        assertEquals("0.46666667", call("getVolume"));
        keepsScreenOn();
        close();
    }

    @Test
    public void videoPlayer3() throws Exception {
        assertEquals("0,0.0", open("VideoPlayer3", base + "a.m3u8"));
        // The first Play event is expected as 2500.0,0.0, matching the playlist's 2.5 s and a
        // start at 0.
        assertEquals("2500.0,0.0", await("Play"));
        call("setPlaySpeed", 2.0);
        idle(500);
        assertEquals("0", call("getCurrentPosition"));
        // The next Play event is expected at 1000.0 after 500 ms of idle at speed 2.0.
        assertEquals("2500.0,1000.0", await("Play"));
        call("setFullScreen");
        // Full screen is expected to be reported as a Move to 0,0,1920,1080.
        assertEquals("0,0,1920,1080", await("Move"));
        close();
    }

    /** One page drives VideoPlayerExo and VideoPlayerNew; checkStatus says Playing only when READY and not paused. */
    void exoOrNew(String cls) throws Exception {
        assertEquals("-1,0", open(cls, base + "a.mp4"));
        // checkStatus first while playing gives Playing; after one pause it gives Stopped. The
        // loop pauses a second time before the seek.
        for (String status : new String[] {"Playing", "Stopped"}) {
            call("checkStatus");
            assertEquals("\"" + status + "\"", await("GetStatus"));
            call("pause");
        }
        call("seekTo", 1250);
        call("start");
        // After seekTo 1250 and start, the position is expected to read 1250 at once.
        assertEquals("1250", call("getCurrentPosition"));
        assertEquals("3000", call("getDuration"));
        call("setLocation", 640, 360, 96, 48);
        assertEquals("16,8,640,360", await("Move"));
        call("setFullScreen");
        assertEquals("true", call("getIsFull"));
        call("setVisible", false);
        // The object's view is the child added after the views counted before creation; hiding it
        // must set GONE.
        assertEquals(View.GONE, root.getChildAt(views).getVisibility());
        keepsScreenOn();
        close();
    }

    @Test
    public void videoPlayerExo() throws Exception {
        exoOrNew("VideoPlayerExo");
    }

    @Test
    public void videoPlayerNew() throws Exception {
        exoOrNew("VideoPlayerNew");
    }

    /** An MP4 head with a soun trak per language (mdhd's packed code, then hdlr); returns its URL. */
    String tracks(String name, String... languages) throws Exception {
        // Each trak is 68 bytes: an 8-byte header plus mdia 60, which holds mdhd 32 and hdlr 20.
        // moov is 8 plus all traks, and the file adds 16 for ftyp.
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 68 * languages.length).putInt(16).put("ftypisom".getBytes()).putInt(0);
        mp4.putInt(8 + 68 * languages.length).put("moov".getBytes());
        for (String l : languages) {
            mp4.putInt(68).put("trak".getBytes()).putInt(60).put("mdia".getBytes()).putInt(32).put("mdhd".getBytes());
            // Three 5-bit letters, each its offset from 96; chi packs as (3 << 10) | (8 << 5) | 9.
            mp4.put(new byte[20]).putShort((short) ((l.charAt(0) - 96) << 10 | (l.charAt(1) - 96) << 5 | l.charAt(2) - 96));
            mp4.putShort((short) 0).putInt(20).put("hdlr".getBytes()).putInt(0).putInt(0).put("soun".getBytes());
        }
        Files.write(new File(dir.getRoot(), name).toPath(), mp4.array());
        return base + name;
    }

    /** The group index the page's player selected on the audio renderer (renderer 1) through its track selector. */
    int selected() throws Exception {
        Object player = iwae.objectPool.get(id);
        DefaultTrackSelector s = (DefaultTrackSelector) player.getClass().getDeclaredField("trackSelector").get(player);
        // Renderer 1 is taken as the audio renderer; the override's groupIndex is the track group
        // the player selected.
        return s.getParameters().getSelectionOverride(1, s.getCurrentMappedTrackInfo().getTrackGroups(1)).groupIndex;
    }

    /** Exo and New (cls's new one, or with null the same one) count the source's audio tracks, and switch only between two or more. */
    void audioTracks(String cls, String... languages) throws Exception {
        String src = tracks(languages.length + ".mp4", languages);
        // With cls null, the player already open plays the new source.
        if (cls != null) open(cls, src); else play(src);
        call("enableExtraTrack", true);
        assertEquals(languages.length + "", call("getAudioTrackLength"));
        // Asked twice to check the count stays the same on repeated calls.
        assertEquals(languages.length + "", call("getAudioTrackLength"));
        for (int i = 0; i < languages.length; i++) assertEquals(languages[i], call("getAudioTrackLanguage", i));
        // Selecting index 1 is expected to succeed only when there are two or more tracks.
        assertEquals((languages.length > 1) + "", call("selectAudioTrackByIdx", 1));
    }

    @Test
    public void videoPlayerExoSwitchesAudioTracks() throws Exception {
        audioTracks("VideoPlayerExo", "chi", "eng");
        assertEquals(1, selected());
        // The same Exo player, now with a one-track source.
        audioTracks(null, "chi");
    }

    @Test
    public void videoPlayerNewSwitchesAudioTracksButNotFromOne() throws Exception {
        audioTracks("VideoPlayerNew", "chi", "eng");
        assertEquals(1, selected());
        audioTracks(null, "chi");
        // A new player opened with a single track must also refuse to switch.
        audioTracks("VideoPlayerNew", "chi");
    }

    @Test
    public void videoPlayer3SwitchesAudioTracks() throws Exception {
        open("VideoPlayer3", tracks("two.mp4", "chi", "eng"));
        // getAudioTrack is expected to give the track count, 2.
        assertEquals("2", call("getAudioTrack"));
        call("setAudioTrackByIdx", 1);
        assertEquals(1, selected());
    }

    @Test
    public void videoPlayerNewTellsSourceKindsApartAndCachesAbove2048MB() throws Exception {
        // A plain file path, an HLS playlist and an http MP4 must each report their own duration:
        // 3000, 2500, then the MP4 again.
        open("VideoPlayerNew", dir.getRoot() + "/a.mp4");
        assertEquals("3000", call("getDuration"));
        play(base + "a.m3u8");
        assertEquals("2500", call("getDuration"));
        // After setCacheSize 4096, the next http play is expected to write all 52 bytes into
        // exocache/media.
        call("setCacheSize", 4096);
        play(base + "a.mp4");
        assertEquals(52, new File(activity.getCacheDir(), "exocache/media").listFiles()[0].length());
    }

    static long playerThreads() {
        // Counts live threads named myHandlerThread, to check that destroy leaves none extra
        // behind.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("myHandlerThread")).count();
    }

    @Test
    public void videoPlayerOldPlaysAPlaylistOnMediaPlayer() throws Exception {
        long threads = playerThreads();
        create("VideoPlayerOld");
        String a = media("a", new MediaInfo(3000, 0)), b = media("b", new MediaInfo(2000, 0)), none = media("c", null);
        // This player's view is expected under abs_layout, not the root view used by the others.
        root = ((WaeActivity) activity).abs_layout;
        views = root.getChildCount();
        call("setLocation", 640, 360, 100, 50);
        assertEquals(views + 1, root.getChildCount());
        // Lines are a duration in seconds, a comma and a URL; 3 and 2 give a total of 5000 ms.
        call("setDataSource", "3," + a + "\n2," + b);
        call("start");
        assertEquals("\"" + a + "\",3000,0", await("Prepared"));
        assertEquals("5000", call("getDuration"));
        call("pause");
        call("seekTo", 2500);
        await("SeekCompletion");
        assertEquals("2500", call("getCurrentPosition"));
        call("start");
        idle(500);
        // Each entry sends its own Completion: a after its 3 s, then b after 2 more.
        assertEquals("\"" + a + "\"", await("Completion"));
        idle(2000);
        assertEquals("\"" + b + "\"", await("Completion"));
        call("setDataSource", none);
        assertEquals("\"" + none + "\"", await("Error"));
        call("showPlayerStatusInfo", "Paused", 0);
        assertEquals("Paused", ((TextView) root.findViewWithTag("Notice_info_TV")).getText().toString());
        call("release"); // a view made within a second of it is kept, and the next release removes it
        call("setLocation", 640, 360, 100, 50);
        // More than a second after the view was made, so this release removes it.
        idle(1100);
        call("release");
        assertEquals(views, root.getChildCount());
        iwae.destroy(id);
        idle(0);
        assertEquals(views, root.getChildCount());
        // destroy must also end the player's handler thread.
        assertEquals(threads, playerThreads());
    }

    @Test
    public void videoPlayerOldSplitsPlaylistsAtEitherNewline() throws Exception {
        create("VideoPlayerOld");
        // Input and expected getPlayList pairs. Seconds become milliseconds, entries without a
        // duration get 0, and both a literal backslash-n and a real newline split entries. An
        // entry whose text before the comma is not a number is kept whole with duration 0.
        String[] lists = {"3,a\\n2.5,b", "3000,a\n2500,b\n", "3,a\n2,b", "3000,a\n2000,b\n", "a\\nb", "0,a\n0,b\n", "a\nb", "0,a\n0,b\n",
                "http://h/a?x=1,2", "0,http://h/a?x=1,2\n"};
        for (int i = 0; i < lists.length; i += 2) {
            call("setDataSource", lists[i]);
            assertEquals(lists[i + 1], call("getPlayList"));
        }
    }
}
