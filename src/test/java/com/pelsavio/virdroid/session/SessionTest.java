package com.pelsavio.virdroid.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.stubserver.StubServer;
import com.pelsavio.virdroid.service.UniaService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path dir = Files.createTempDirectory("stub");
        server = StubServer.start(Paths.get("stubs/server/accounts.json"), dir.resolve("ks.p12"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void refusedTokenReportsDisconnectType1() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final List<Intent> got = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        f.addAction("com.pelsavio.virdroid.service.START_CONNECT");
        f.addAction("com.pelsavio.virdroid.service.DISCONNECT");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
        Intent i = new Intent(app, UniaService.class).setAction("com.pelsavio.virdroid.action.CONNECT_UNIA");
        i.putExtra("host", "127.0.0.1").putExtra("port", server.vmPort()).putExtra("toke", "bad");
        ServiceController<UniaService> c = Robolectric.buildService(UniaService.class, i);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, UniaService.class), c.get().onBind(i));
        c.create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (got.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, got.size());
        assertEquals(1, got.get(1).getIntExtra("disconnect_type", -9));
    }
}
