/*
 * Drives EvdeVanNetworkManager end to end under Robolectric against a gateway started once per
 * JVM. Each test resets the manager singleton, wires the real service into Robolectric's
 * bindService, runs init and logs in as a fresh watch serial. Calls are turned into blocking
 * results through call, ok and count, and unsolicited messages are collected in queues read by
 * next. Some tests open a second endpoint as a phone session to exercise binding and relayed
 * messages.
 */
package com.evdevan.sdk;

import static com.evdevan.sdk.service.EvdeVanNetService.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.evdevan.sdk.bean.ResponseData;
import com.evdevan.sdk.interfaces.IResponseDataCallBack;
import com.evdevan.sdk.service.EvdeVanNetService;

import dx.client.api.DefaultEndpointListener;
import dx.client.api.EndpointFactory;
import dx.client.api.IEndpoint;
import dx.client.tool.CliCfg;
import dx.client.tool.EpCLITest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The SDK's jobs through EvdeVanNetworkManager.getInstance(), as an app calls it, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class EvdeVanNetworkManagerTest {
    /**
     * Static, so the gateway started in setUp is shared by all tests in the JVM.
     */
    private static String cfg;
    /**
     * Incremented per login, so every test logs in with a new watch serial and gets a new device.
     * The phone uses the same number.
     */
    private static int serials;
    /**
     * messages collects what the watch's listener receives, and phone collects everything the
     * phone endpoint receives, both filled from endpoint threads.
     */
    private final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>(), phone = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<EvdeVanNetService> controller;
    private EvdeVanNetworkManager manager;
    private String eid, gid, phoneEid, phoneSid;
    private IEndpoint phoneEndpoint;

    /**
     * A request invocation that receives the callback to complete. It may throw so that test
     * lambdas can do setup work inline.
     */
    interface Call {
        void with(IResponseDataCallBack<ResponseData> callBack) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        // Only the first test starts the gateway, and the result is kept statically for later
        // tests.
        if (cfg == null) {
            cfg = EpCLITest.startGateway();
        }
        // each test starts as an app does, before any init
        Field singleton = EvdeVanNetworkManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Setting the private static field to null makes getInstance below build a fresh manager.
        singleton.set(null, null);
        manager = EvdeVanNetworkManager.getInstance();
        // Registered before init, so no relayed message is missed once the session exists.
        manager.setMessageReceiveListener(messages::add);
    }

    /** init, with Android's part of binding done here, then a login as a new watch. */
    private void initAndLogin() throws Exception {
        // create() runs onCreate, which starts the service's background connect.
        controller = Robolectric.buildService(EvdeVanNetService.class).create();
        // Without this, Robolectric's bindService would not deliver this service's binder to the
        // manager's connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EvdeVanNetService.class), controller.get().onBind(null));
        assertEquals(100, call(callBack -> {
            manager.init(app, callBack);
            // The service connection callback is posted to the main looper and only runs when the
            // looper is idled. Here 100 is the code the test expects from a successful init.
            shadowOf(Looper.getMainLooper()).idle();
        }).getResponseCode());
        // Polls up to 500 times 10 ms, or 5 seconds, for the WebSocket to open before logging in.
        for (int i = 0; i < 500 && !manager.isWebSocketOK(); i++) {
            Thread.sleep(10);
        }
        // The pre-increment gives a new serial such as "watch1", then "watch2" in the next test.
        ok(callBack -> manager.login("user", "watch" + ++serials, callBack));
        eid = manager.getWatchEid();
        gid = manager.getWatchGid();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Runs the manager's teardown before destroying the service, which closes the
            // service's endpoint.
            manager.onDestroy();
            controller.destroy();
        }
        if (phoneEndpoint != null) {
            phoneEndpoint.close();
        }
    }

    /**
     * Bridges the callback API to a blocking value. onError is folded into a ResponseData carrying
     * the error code and an "error" field, so assertions can inspect either outcome.
     */
    private static ResponseData call(Call call) throws Exception {
        CompletableFuture<ResponseData> result = new CompletableFuture<>();
        call.with(new IResponseDataCallBack<ResponseData>() {
            @Override
            public void onSuccess(ResponseData data) {
                result.complete(data);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                ResponseData data = new ResponseData();
                data.setResponseCode(errorCode);
                data.setResponseData(new JSONObject().appendField("error", errorMessage));
                result.complete(data);
            }
        });
        // A callback that never fires fails the test after 5 seconds with a TimeoutException.
        return result.get(5, SECONDS);
    }

    private static JSONObject ok(Call call) throws Exception {
        ResponseData data = call(call);
        // Uses the PL text as the assertion message, so a failure shows what the gateway returned.
        assertEquals(data.getResponseData().toJSONString(), 1, data.getResponseCode());
        return data.getResponseData();
    }

    private static int count(Call call) throws Exception {
        // Assumes the reply PL has a numeric "count", which several store-type replies return.
        return ((Number) ok(call).get("count")).intValue();
    }

    /** The next message of that CID in the queue. */
    private static JSONObject next(BlockingQueue<JSONObject> queue, int cid) throws Exception {
        // Messages of other CIDs are consumed and dropped. Each poll waits up to 5 seconds, so the
        // search ends only when the queue stays empty that long.
        for (JSONObject message = queue.poll(5, SECONDS); message != null; message = queue.poll(5, SECONDS)) {
            if (((Number) message.get("CID")).intValue() == cid) {
                return message;
            }
        }
        throw new AssertionError("no message " + cid);
    }

    private static JSONObject pl(JSONObject message) {
        return (JSONObject) message.get("PL");
    }

    /** A second session, the phone's, asks the watch to bind; the watch's app answers yes. */
    private void bind() throws Exception {
        // The phone uses the same endpoint kind and address as the service, but it is a separate
        // session with its own listener.
        phoneEndpoint = EndpointFactory.INSTANCE.getEndpoint(5);
        phoneEndpoint.registerEndpointListener(new DefaultEndpointListener() {
            @Override
            public void onReceive(String message, int port) {
                phone.add((JSONObject) JSONValue.parse(message));
            }
        });
        phoneEndpoint.open(CliCfg.ws);
        // A raw LOGIN with SN 1 and no SID, using serial "phone" plus the current counter so it is
        // unique per test.
        phoneEndpoint.send("{\"CID\":" + LOGIN + ",\"SN\":1,\"PL\":{\"serial\":\"phone" + serials + "\"}}");
        JSONObject login = next(phone, LOGIN);
        phoneSid = (String) login.get("SID");
        phoneEid = (String) pl(login).get("EID");
        // The bind request uses SN 5000, the number the watch's answer must reuse below.
        phoneEndpoint.send("{\"CID\":" + BIND_REQUEST + ",\"SN\":5000,\"SID\":\"" + phoneSid + "\",\"PL\":{\"to\":[\"" + eid + "\"]}}");
        // The gateway relays the request to the watch. The watch has no callback for it, so it
        // arrives through the listener with the sender's EID.
        JSONObject request = next(messages, BIND_REQUEST);
        assertEquals(phoneEid, request.get("EID"));
        // The relayed request and its SN go back in the answer, so the phone sees BIND_RESULT
        // under SN 5000.
        ok(callBack -> manager.sendBindResult(1, 5000, phoneEid, request, callBack));
    }

    @Test
    public void callBeforeInitReportsMinus100() throws Exception {
        // Without init, the manager fails the call with -100 and sends nothing.
        assertEquals(-100, call(callBack -> manager.login("user", "watch", callBack)).getResponseCode());
        assertFalse(manager.isLoginOK());
    }

    @Test
    public void initBindsTheServiceAndOnDestroyUnbindsIt() throws Exception {
        initAndLogin();
        // After init, no connection has been unbound yet. Exactly one is unbound by onDestroy.
        assertEquals(0, shadowOf(app).getUnboundServiceConnections().size());
        manager.onDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void loginKeepsTheSessionAndKnowsTheDeviceBySerial() throws Exception {
        initAndLogin();
        String sid = manager.getSID();
        assertTrue(manager.isWebSocketOK() && manager.isLoginOK() && !manager.isBinded());
        assertTrue(eid.startsWith("E") && gid.startsWith("G"));
        // Logging in again with the same serial keeps the device's EID but opens a new session,
        // which gets a new SID.
        ok(callBack -> manager.login("user", "watch" + serials, callBack));
        assertEquals(eid, manager.getWatchEid());
        assertNotEquals(sid, manager.getSID());
    }

    @Test
    public void deviceInfoShowsTheAttributesSet() throws Exception {
        initAndLogin();
        ok(callBack -> manager.setDeviceAttribute(new JSONObject().appendField("name", "Tom"), callBack));
        assertEquals("Tom", ((JSONObject) ok(callBack -> manager.getDeviceInfo(eid, callBack)).get("attr")).get("name"));
        // The DEVICE_INFO reply for the watch's own EID is cached by receive, so the getter
        // reflects the new name.
        assertTrue(manager.getWatchInfo().contains("Tom"));
    }

    @Test
    public void groupInfoListsTheMembers() throws Exception {
        initAndLogin();
        JSONObject group = ok(callBack -> manager.getGroupInfo(callBack));
        // A fresh watch's group holds only itself.
        assertEquals(List.of(eid), group.get("members"));
        // The cached text equals the PL serialized, because receive stores exactly
        // pl.toJSONString().
        assertEquals(group.toJSONString(), manager.getGroupInfo());
        assertEquals(group, ok(callBack -> manager.getGroupInfoByGid(eid, gid, callBack)));
    }

    @Test
    public void contactsWholeAndSinceLastTS() throws Exception {
        initAndLogin();
        JSONArray first = (JSONArray) ok(callBack -> manager.getContacts(eid, new JSONArray().appendElement("Mom"), null, callBack)).get("contacts");
        // The first contact's TS becomes the lower bound for the next sync.
        String lastTS = ((JSONObject) first.get(0)).get("TS").toString();
        JSONArray since = (JSONArray) ok(callBack -> manager.getContacts(eid, new JSONArray().appendElement("Dad"), lastTS, callBack)).get("contacts");
        // Only the contact added after lastTS is returned, while the unfiltered call further down
        // sees both.
        assertEquals(1, since.size());
        assertEquals("Dad", ((JSONObject) since.get(0)).get("contact"));
        assertEquals(2, ((JSONArray) ok(callBack -> manager.getContacts(eid, callBack)).get("contacts")).size());
    }

    @Test
    public void mapValuesOfTheWatchAndOfItsGroup() throws Exception {
        initAndLogin();
        ok(callBack -> manager.setMapValue(eid, gid, "steps", "100", callBack));
        ok(callBack -> manager.setMapMSetValue(gid, new String[] {"steps", "mode"}, new String[] {"1", "quiet"}, callBack));
        assertEquals("100", ok(callBack -> manager.getMapValue(eid, "steps", callBack)).get("steps"));
        String[] keys = {"steps", "mode"};
        // The test expects the watch's own "steps" of "100" to win over the group's "1", while
        // "mode" comes from the group.
        assertEquals(new JSONObject().appendField("steps", "100").appendField("mode", "quiet"), ok(callBack -> manager.getMultiMapValue(eid, keys, callBack)));
        // One hour, or 3600000 ms, past now, so nothing stored counts as updated after it.
        String later = "" + (System.currentTimeMillis() + 3600000);
        assertTrue(ok(callBack -> manager.getMultiMapValue(eid, later, keys, callBack)).isEmpty());
    }

    @Test
    public void headImageIsSetAndRead() throws Exception {
        initAndLogin();
        ok(callBack -> manager.setHeadImage(eid, "aW1hZ2U=", callBack));
        assertEquals("aW1hZ2U=", ok(callBack -> manager.getHeadImage(eid, callBack)).get("head"));
        // The combined reply carries both the EID and the head image.
        JSONObject device = ok(callBack -> manager.getDeviceInfoAndHeadImage(eid, callBack));
        assertEquals("aW1hZ2U=", device.get("head"));
        assertEquals(eid, device.get("EID"));
    }

    @Test
    public void bindRequestAnsweredBindsThePhone() throws Exception {
        initAndLogin();
        bind();
        assertTrue(manager.isBinded());
        // After binding, the group lists the watch first and then the phone.
        assertEquals(List.of(eid, phoneEid), ok(callBack -> manager.getGroupInfo(callBack)).get("members"));
        JSONObject result = next(phone, BIND_RESULT);
        assertEquals(5000, result.get("SN"));
        assertEquals(1, pl(result).get("RC"));
        String[] codes = new String[2];
        // Both calls send a code to the group. The test expects the same six-digit code to be
        // reused.
        ok(callBack -> codes[0] = manager.sendVerifyCode(callBack));
        ok(callBack -> codes[1] = manager.sendVerifyCode(callBack));
        assertTrue(codes[0].matches("\\d{6}"));
        assertEquals(codes[0], codes[1]);
        // The phone receives one VERIFY_CODE message per call, in order.
        assertEquals(codes[0], pl(next(phone, VERIFY_CODE)).get("code"));
        assertEquals(codes[0], pl(next(phone, VERIFY_CODE)).get("code"));
        // a code left from 23:59:59 GMT the day before (000000 stands out: no code made is below 764040)
        Field time = EvdeVanNetworkManager.class.getDeclaredField("mRandomTime"), code = EvdeVanNetworkManager.class.getDeclaredField("mVerifyCode");
        time.setAccessible(true);
        code.setAccessible(true);
        // Writing the private fields directly gives the next call a stale code, which it must
        // replace with a new one.
        time.set(manager, 235959);
        code.set(manager, "000000");
        ok(callBack -> codes[1] = manager.sendVerifyCode(callBack));
        assertNotEquals("000000", codes[1]);
        assertEquals(codes[1], pl(next(phone, VERIFY_CODE)).get("code"));
    }

    @Test
    public void mediaFilesAreSentAndListed() throws Exception {
        initAndLogin();
        File image = File.createTempFile("image", ".jpg"), video = File.createTempFile("video", ".mp4");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        Files.write(video.toPath(), new byte[] {4, 5});
        // The reply count is 1 after the image and 2 after the video, since both land in the same
        // list.
        assertEquals(1, count(callBack -> manager.uploadImage(eid, gid, image.getPath(), callBack)));
        assertEquals(2, count(callBack -> manager.uploadVideo(eid, gid, video.getPath(), image.getPath(), callBack)));
        JSONArray list = (JSONArray) ok(callBack -> manager.getDownloadList(eid, gid, "0", new JSONArray(), callBack)).get("list");
        // The list returns the files as Base64: {1, 2, 3} gives "AQID" and {4, 5} gives "BAU=".
        assertEquals("AQID", ((JSONObject) list.get(0)).get("image"));
        assertEquals("BAU=", ((JSONObject) list.get(1)).get("video"));
        // A missing file fails before sending, with -1 from the read error path.
        assertEquals(-1, call(callBack -> manager.uploadImage(eid, gid, "/no/such/file", callBack)).getResponseCode());
    }

    @Test
    public void reportsAreKept() throws Exception {
        initAndLogin();
        JSONArray points = new JSONArray().appendElement(new JSONObject().appendField("lat", 22.5));
        assertEquals(1, count(callBack -> manager.uploadTraceData(points, callBack)));
        // Each upload of the same kind adds to its count, so the second trace upload reports 2.
        assertEquals(2, count(callBack -> manager.uploadTraceData(points, callBack)));
        assertEquals(1, count(callBack -> manager.uploadLocation(points, callBack)));
        assertEquals(1, count(callBack -> manager.uploadCurrentLocation(points, callBack)));
        assertEquals(1, count(callBack -> manager.uploadCallLog(eid, gid, points, callBack)));
        assertEquals(1, count(callBack -> manager.sendScanBluetoothAddress(new String[] {"00:11:22:33:44:55"}, callBack)));
        assertEquals(1, count(callBack -> manager.getEFenceStatus(new String[] {"f1"}, new String[] {"in"}, callBack)));
        assertEquals(1, count(callBack -> manager.uploadNotice(eid, gid, "sos", "help", callBack)));
        // The count rises to 2 whether the SN comes from the service's counter or from getMsgSN.
        assertEquals(2, count(callBack -> manager.uploadNotice(eid, gid, manager.getMsgSN(), "sos", "help", callBack)));
        ok(callBack -> manager.setDeviceSimChange(eid, gid, "8986", "13800000000", "4600", callBack));
        // A SIM change is stored as device attributes, so iccid shows up in DEVICE_INFO's attr.
        assertEquals("8986", ((JSONObject) ok(callBack -> manager.getDeviceInfo(eid, callBack)).get("attr")).get("iccid"));
        // Here "relayed" counts the sessions the notice reached, which is 1 before any phone is
        // bound.
        assertEquals(1, ok(callBack -> manager.sendDeviceNotice("{\"text\":\"low battery\"}", gid, callBack)).get("relayed"));
    }

    @Test
    public void queriesAnswerFromWhatWasStored() throws Exception {
        initAndLogin();
        JSONArray points = new JSONArray().appendElement(new JSONObject().appendField("lat", 22.5));
        ok(callBack -> manager.uploadTraceData(points, callBack));
        assertEquals(1, ok(callBack -> manager.getTrackStatus(eid, gid, callBack)).get("count"));
        ok(callBack -> manager.setMapValue(eid, gid, "steps", "9", callBack));
        ok(callBack -> manager.setMapValue(eid, gid, "pet", "3", callBack));
        JSONArray steps = (JSONArray) ok(callBack -> manager.queryStepsRank(callBack)).get("rank");
        // Checks that the rank is sorted by numeric value, highest first.
        for (int i = 1; i < steps.size(); i++) {
            assertTrue(Double.parseDouble((String) ((JSONObject) steps.get(i - 1)).get("value")) >= Double.parseDouble((String) ((JSONObject) steps.get(i)).get("value")));
        }
        assertTrue(steps.contains(new JSONObject().appendField("EID", eid).appendField("value", "9")));
        assertTrue(ok(callBack -> manager.getPetRank(callBack)).get("rank").toString().contains(eid));
        assertEquals("Beijing, sunny, 5C", ok(callBack -> manager.getWeatherInfo(eid, "460,0,9520,3721", callBack)).get("weather"));
        // An unknown cell location is answered with a negative RC and reaches onError.
        assertTrue(call(callBack -> manager.getWeatherInfo(eid, "0,0,0,0", callBack)).getResponseCode() < 0);
        ok(callBack -> manager.sendDeviceNotice("first", gid, callBack));
        ok(callBack -> manager.sendDeviceNotice("second", gid, callBack));
        // With no endkey and size 1, only the newest notice comes back.
        List<?> last = (List<?>) ok(callBack -> manager.getOfflineMessage(eid, gid, null, 1, callBack)).get("messages");
        assertEquals("second", pl((JSONObject) last.get(0)).get("notice"));
        // Passing that message's TS as endkey pages to the older ones.
        String endkey = ((JSONObject) last.get(0)).get("TS").toString();
        List<?> before = (List<?>) ok(callBack -> manager.getOfflineMessage(eid, gid, endkey, 5, callBack)).get("messages");
        assertEquals("first", pl((JSONObject) before.get(0)).get("notice"));
        assertEquals(1, count(callBack -> manager.sendDownloadMsgOperation(new JSONObject().appendField("op", "delete"), callBack)));
    }

    @Test
    public void messagesReachTheAddressedSessionUnderTheirMsgSN() throws Exception {
        initAndLogin();
        bind();
        // Each SN is taken from the manager, and the two later messages use sn + 1 and sn + 2 so
        // every message has a distinct SN.
        int sn = manager.getMsgSN();
        JSONObject data = new JSONObject().appendField("text", "hi");
        ok(callBack -> manager.sendE2EMessage(new String[] {phoneEid}, sn, data, callBack));
        JSONObject e2e = next(phone, E2E_MESSAGE);
        // The relayed message keeps the watch's SN.
        assertEquals(sn, e2e.get("SN"));
        assertEquals(data, pl(e2e).get("data"));
        ok(callBack -> manager.sendE2EMessage(new String[] {phoneEid}, sn + 1, -3, data, callBack));
        assertEquals(-3, pl(next(phone, E2E_MESSAGE)).get("RC"));
        ok(callBack -> manager.sendByteMessage(gid, eid, sn + 2, (byte) 1, (byte) 5, new byte[] {7, 8}, callBack));
        // The bytes {7, 8} travel as Base64 "Bwg=".
        assertEquals("Bwg=", pl(next(phone, BYTE_MESSAGE)).get("content"));
        ok(callBack -> manager.sendJsonMessage("{\"a\":1}", callBack));
        assertEquals("{\"a\":1}", pl(next(phone, JSON_MESSAGE)).get("json"));
        // The phone addresses the watch under SN 6000, for which the watch has no pending
        // callback.
        String fromPhone = "{\"CID\":" + E2E_MESSAGE + ",\"SN\":6000,\"SID\":\"" + phoneSid + "\",\"PL\":{\"to\":[\"" + eid + "\"]}}";
        phoneEndpoint.send(fromPhone);
        assertEquals(phoneEid, next(messages, E2E_MESSAGE).get("EID"));
        manager.unsetMessageReceiveListener();
        phoneEndpoint.send(fromPhone);
        // Once the listener is unset, a relayed message is dropped. One second without arrivals
        // counts as proof.
        assertNull(messages.poll(1, SECONDS));
    }
}
