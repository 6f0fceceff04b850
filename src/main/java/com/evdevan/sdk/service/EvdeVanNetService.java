/*
 * Runs the SDK's network session as a bound Android service. onCreate opens the endpoint on a
 * background thread, and each public request method builds a payload and passes it to send.
 * Replies arrive through receive on the endpoint's own thread. send registers the caller's
 * callback in mCallBacks under the request's SN before writing, and receive removes it by the
 * reply's SN, so a reply completes each callback at most once. receive also caches session state
 * from login, bind and info replies. The getters expose that state, and methods such as
 * setDeviceAttribute and getGroupInfo use it as their target, so login must succeed first.
 */
package com.evdevan.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evdevan.sdk.bean.ResponseData;
import com.evdevan.sdk.interfaces.IMessageReceiveListener;
import com.evdevan.sdk.interfaces.IResponseDataCallBack;

import dx.client.api.DefaultEndpointListener;
import dx.client.api.EndpointFactory;
import dx.client.api.IEndpoint;
import dx.client.tool.CliCfg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Holds a WebSocket endpoint (protocol 5) to the gateway at CliCfg.ws and sends every call of
 * EvdeVanNetworkManager over it as one request {CID, SN, SID, PL}. A reply reaches the callback
 * that waits on its SN; a message that no request waits on goes to the IMessageReceiveListener.
 */
public class EvdeVanNetService extends Service {
    /** The CID of each request kind; the gateway answers with the same CID and SN. */
    public static final int LOGIN = 1, DEVICE_INFO = 2, DEVICE_INFO_AND_HEAD_IMAGE = 3, SET_DEVICE_ATTRIBUTE = 4,
            DEVICE_SIM_CHANGE = 5, GROUP_INFO = 6, CONTACTS = 7, SET_MAP_VALUE = 8, GET_MAP_VALUE = 9,
            SET_HEAD_IMAGE = 10, GET_HEAD_IMAGE = 11, VERIFY_CODE = 12, BIND_REQUEST = 13, BIND_RESULT = 14,
            UPLOAD_IMAGE = 15, UPLOAD_VIDEO = 16, TRACE_DATA = 17, LOCATION = 18, CURRENT_LOCATION = 19,
            CALL_LOG = 20, SCAN_BLUETOOTH_ADDRESS = 21, EFENCE_STATUS = 22, NOTICE = 23, DOWNLOAD_MSG_OPERATION = 24,
            TRACK_STATUS = 25, STEPS_RANK = 26, PET_RANK = 27, WEATHER_INFO = 28, OFFLINE_MESSAGE = 29,
            DOWNLOAD_LIST = 30, DEVICE_NOTICE = 31, E2E_MESSAGE = 32, BYTE_MESSAGE = 33, JSON_MESSAGE = 34;

    /**
     * Pending callbacks keyed by SN. Writes come from caller threads in send and removals from the
     * endpoint thread in receive, hence the concurrent map.
     */
    private final Map<Integer, IResponseDataCallBack<ResponseData>> mCallBacks = new ConcurrentHashMap<>();
    /**
     * The SN counter starts at 0, so the first SN drawn by incrementAndGet is 1. Methods that take
     * a caller's SN bypass it.
     */
    private final AtomicInteger mSN = new AtomicInteger();
    /**
     * Assigned on the connect thread and read by callers, so it is volatile. It stays null until
     * EndpointFactory returns.
     */
    private volatile IEndpoint mEndpoint;
    private volatile IMessageReceiveListener mMessageReceiveListener;
    /**
     * The endpoint listener sets mWebSocketOK, and receive sets mLoginOK and mBinded. All are read
     * from other threads through the is* getters.
     */
    private volatile boolean mWebSocketOK, mLoginOK, mBinded;
    /**
     * Filled only by successful replies in receive and null before them. mSID goes out in every
     * request's SID field.
     */
    private volatile String mSID, mWatchEid, mWatchGid, mWatchInfo, mGroupInfo;

    public class NetServiceBinder extends Binder {
        public EvdeVanNetService getService() {
            return EvdeVanNetService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service instance.
        return new NetServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The endpoint connects off the main thread; isWebSocketOK tells when it is open.
        new Thread(() -> {
            try {
                // Protocol 5 is the value this service and the test's phone session both pass to
                // get a WebSocket endpoint.
                mEndpoint = EndpointFactory.INSTANCE.getEndpoint(5);
                // The listener must be registered before open, because the endpoint reports onOpen
                // and received messages to whatever listener it holds.
                mEndpoint.registerEndpointListener(new DefaultEndpointListener() {
                    @Override
                    public void onOpen(int status, String message, int port) {
                        mWebSocketOK = true;
                    }

                    @Override
                    public void onClose(int statusCode, String reason, int port) {
                        mWebSocketOK = false;
                    }

                    @Override
                    public void onReceive(String message, int port) {
                        // Each text frame is parsed as one JSON object. A frame that is not a JSON
                        // object fails the cast inside the endpoint's callback.
                        receive((JSONObject) JSONValue.parse(message));
                    }
                });
                // This blocks the background thread until the endpoint connects or fails. A
                // failure is only printed, so isWebSocketOK stays false.
                mEndpoint.open(CliCfg.ws);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        try {
            // If the connect thread has not yet assigned mEndpoint, this throws a
            // NullPointerException, which the catch below absorbs.
            mEndpoint.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void receive(JSONObject message) {
        // Removing the entry instead of reading it means a second reply with the same SN falls
        // through to the listener branch.
        IResponseDataCallBack<ResponseData> callBack = mCallBacks.remove(((Number) message.get("SN")).intValue());
        if (callBack == null) {
            // The volatile field is read once into a local, so an unset between the null check and
            // the call cannot make the call see null.
            IMessageReceiveListener listener = mMessageReceiveListener;
            if (listener != null) {
                listener.onReceiveMessage(message);
            }
            return;
        }
        // RC 1 means success. Any other value, including the negative codes seen by the test, goes
        // to onError with the PL text as the message.
        int rc = ((Number) message.get("RC")).intValue();
        JSONObject pl = (JSONObject) message.get("PL");
        if (rc != 1) {
            callBack.onError(rc, pl.toJSONString());
            return;
        }
        // Only these CIDs update cached state. Every other successful CID goes straight to the
        // callback below.
        switch (((Number) message.get("CID")).intValue()) {
            case LOGIN:
                mSID = (String) pl.get("SID");
                mWatchEid = (String) pl.get("EID");
                mWatchGid = (String) pl.get("GID");
                mLoginOK = true;
                // the login reply carries the bind state too
            case BIND_RESULT:
                // This yields true only when PL holds the Boolean true. A missing key or any other
                // value clears mBinded.
                mBinded = Boolean.TRUE.equals(pl.get("bind"));
                break;
            case DEVICE_INFO:
            case DEVICE_INFO_AND_HEAD_IMAGE:
                // The cache keeps only the logged-in watch's own info. A reply about another EID
                // still reaches the callback but is not stored.
                if (pl.get("EID").equals(mWatchEid)) {
                    mWatchInfo = pl.toJSONString();
                }
                break;
            case GROUP_INFO:
                // The same rule applies to groups: only a reply for mWatchGid replaces mGroupInfo.
                if (pl.get("GID").equals(mWatchGid)) {
                    mGroupInfo = pl.toJSONString();
                }
                break;
        }
        // Cached replies get here too, so the callback always receives the full PL after the cache
        // is updated.
        ResponseData data = new ResponseData();
        data.setResponseCode(rc);
        data.setResponseData(pl);
        callBack.onSuccess(data);
    }

    /**
     * Pairs are read as alternating key and value. For example, pl("EID", "E1", "GID", "G1") gives
     * {"EID":"E1","GID":"G1"}. A null value such as an unset SID is put in as it is.
     */
    private static JSONObject pl(Object... keysAndValues) {
        JSONObject pl = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            pl.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return pl;
    }

    private void send(int cid, JSONObject pl, IResponseDataCallBack<ResponseData> callBack) {
        // Every request built without a caller SN draws a fresh one here, so those SNs never
        // repeat within a service instance.
        send(cid, mSN.incrementAndGet(), pl, callBack);
    }

    private void send(int cid, int sn, JSONObject pl, IResponseDataCallBack<ResponseData> callBack) {
        // The callback is registered before sending, because the reply can reach receive on the
        // endpoint thread before send returns. put replaces any callback already waiting under the
        // same SN.
        mCallBacks.put(sn, callBack);
        try {
            // The request envelope carries CID, SN, the current SID (null before login) and the
            // payload. If mEndpoint is still null, the resulting exception lands in the catch.
            mEndpoint.send(pl("CID", cid, "SN", sn, "SID", mSID, "PL", pl).toJSONString());
        } catch (Exception e) {
            // Unregistering before onError means a failed send reports exactly once and a late
            // reply cannot reach this callback.
            mCallBacks.remove(sn);
            callBack.onError(-1, e.toString());
        }
    }

    private static String read(String filePath) throws IOException {
        // The whole file is read into memory and sent as Base64. For example, the bytes {1, 2, 3}
        // become "AQID".
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(filePath)));
    }

    public void login(String username, String machineSerialNo, IResponseDataCallBack<ResponseData> callBack) {
        // The LOGIN reply is what fills mSID, mWatchEid, mWatchGid and mLoginOK in receive.
        send(LOGIN, pl("username", username, "serial", machineSerialNo), callBack);
    }

    public void getDeviceInfo(String deviceEid, IResponseDataCallBack<ResponseData> callBack) {
        send(DEVICE_INFO, pl("EID", deviceEid), callBack);
    }

    public void getDeviceInfoAndHeadImage(String deviceEid, IResponseDataCallBack<ResponseData> callBack) {
        send(DEVICE_INFO_AND_HEAD_IMAGE, pl("EID", deviceEid), callBack);
    }

    public void setDeviceAttribute(JSONObject deviceAttributeData, IResponseDataCallBack<ResponseData> callBack) {
        // The target is the logged-in watch's EID, so this needs a prior successful login.
        send(SET_DEVICE_ATTRIBUTE, pl("EID", mWatchEid, "attr", deviceAttributeData), callBack);
    }

    public void setDeviceSimChange(String eid, String gid, String iccid, String simNo, String imsi,
                                   IResponseDataCallBack<ResponseData> callBack) {
        // The SIM identifiers are nested as a second object under "attr".
        send(DEVICE_SIM_CHANGE, pl("EID", eid, "GID", gid, "attr", pl("iccid", iccid, "simNo", simNo, "imsi", imsi)), callBack);
    }

    public void getGroupInfo(IResponseDataCallBack<ResponseData> callBack) {
        // The target is the logged-in watch's group. Because the reply's GID matches mWatchGid,
        // receive also refreshes mGroupInfo.
        send(GROUP_INFO, pl("GID", mWatchGid), callBack);
    }

    public void getGroupInfoByGid(String eid, String gid, IResponseDataCallBack<ResponseData> callBack) {
        send(GROUP_INFO, pl("EID", eid, "GID", gid), callBack);
    }

    public void getContacts(String deviceEid, IResponseDataCallBack<ResponseData> callBack) {
        send(CONTACTS, pl("EID", deviceEid), callBack);
    }

    public void getContacts(String deviceEid, JSONArray syncArray, String lastTS, IResponseDataCallBack<ResponseData> callBack) {
        send(CONTACTS, pl("EID", deviceEid, "sync", syncArray, "lastTS", lastTS), callBack);
    }

    public void setMapValue(String deviceEid, String deviceGid, String mapType, String mapValue,
                            IResponseDataCallBack<ResponseData> callBack) {
        // The single key and value are wrapped in one-element arrays, giving the same keys/values
        // shape as setMapMSetValue.
        send(SET_MAP_VALUE, pl("EID", deviceEid, "GID", deviceGid, "keys", new String[]{mapType}, "values", new String[]{mapValue}), callBack);
    }

    public void setMapMSetValue(String deviceGid, String[] mapTypes, String[] mapValues, IResponseDataCallBack<ResponseData> callBack) {
        send(SET_MAP_VALUE, pl("GID", deviceGid, "keys", mapTypes, "values", mapValues), callBack);
    }

    public void getMapValue(String deviceEid, String mapType, IResponseDataCallBack<ResponseData> callBack) {
        // Both single-key and multi-key reads go through the three-argument form with a null
        // updateTime.
        getMultiMapValue(deviceEid, null, new String[]{mapType}, callBack);
    }

    public void getMultiMapValue(String deviceEid, String[] mapTypes, IResponseDataCallBack<ResponseData> callBack) {
        getMultiMapValue(deviceEid, null, mapTypes, callBack);
    }

    public void getMultiMapValue(String deviceEid, String updateTime, String[] mapTypes, IResponseDataCallBack<ResponseData> callBack) {
        send(GET_MAP_VALUE, pl("EID", deviceEid, "updateTime", updateTime, "keys", mapTypes), callBack);
    }

    public void getHeadImage(String eid, IResponseDataCallBack<ResponseData> callBack) {
        send(GET_HEAD_IMAGE, pl("EID", eid), callBack);
    }

    public void setHeadImage(String eid, String headImageData, IResponseDataCallBack<ResponseData> callBack) {
        send(SET_HEAD_IMAGE, pl("EID", eid, "head", headImageData), callBack);
    }

    public void sendVerifyCode(String verifyCode, IResponseDataCallBack<ResponseData> callBack) {
        // The code is addressed to the watch's own group, so it reaches every member session bound
        // to it.
        send(VERIFY_CODE, pl("to", new String[]{mWatchGid}, "code", verifyCode), callBack);
    }

    /** Sent under the SN of the bind request that it answers. */
    public void sendBindResult(int resultCode, int sn, String targetEid, JSONObject requestJson,
                               IResponseDataCallBack<ResponseData> callBack) {
        // Reusing the bind request's SN lets the requesting side match this result to its request.
        // This callback is also registered under that caller-chosen SN.
        send(BIND_RESULT, sn, pl("to", new String[]{targetEid}, "RC", resultCode, "request", requestJson), callBack);
    }

    public void uploadImageFile(String eid, String gid, String imageFilePath, IResponseDataCallBack<ResponseData> callBack) {
        try {
            // The file is read before send, so a read failure registers no callback and is
            // reported as -1, like a failed write.
            send(UPLOAD_IMAGE, pl("EID", eid, "GID", gid, "image", read(imageFilePath)), callBack);
        } catch (IOException e) {
            callBack.onError(-1, e.toString());
        }
    }

    public void uploadVideoFile(String eid, String gid, String videoFilePath, String previewFilePath,
                                IResponseDataCallBack<ResponseData> callBack) {
        try {
            // Both files are read before anything is sent. If either read fails, no request goes
            // out and the error is reported once.
            send(UPLOAD_VIDEO, pl("EID", eid, "GID", gid, "video", read(videoFilePath), "preview", read(previewFilePath)), callBack);
        } catch (IOException e) {
            callBack.onError(-1, e.toString());
        }
    }

    public void uploadTraceData(JSONArray traceDataArray, IResponseDataCallBack<ResponseData> callBack) {
        send(TRACE_DATA, pl("trace", traceDataArray), callBack);
    }

    public void uploadLocation(JSONArray locationData, IResponseDataCallBack<ResponseData> callBack) {
        send(LOCATION, pl("locations", locationData), callBack);
    }

    public void uploadCurrentLocation(JSONArray locationData, IResponseDataCallBack<ResponseData> callBack) {
        send(CURRENT_LOCATION, pl("locations", locationData), callBack);
    }

    public void uploadCallLog(String eid, String gid, JSONArray callLogArray, IResponseDataCallBack<ResponseData> callBack) {
        send(CALL_LOG, pl("EID", eid, "GID", gid, "calls", callLogArray), callBack);
    }

    public void sendScanBluetoothAddress(String[] scanResultList, IResponseDataCallBack<ResponseData> callBack) {
        send(SCAN_BLUETOOTH_ADDRESS, pl("addresses", scanResultList), callBack);
    }

    public void getEFenceStatus(String[] efids, String[] values, IResponseDataCallBack<ResponseData> callBack) {
        send(EFENCE_STATUS, pl("efids", efids, "values", values), callBack);
    }

    public void uploadNotice(String eid, String gid, String type, String content, IResponseDataCallBack<ResponseData> callBack) {
        // The SN comes from the shared counter, so it cannot clash with SNs that send assigns
        // itself.
        uploadNotice(eid, gid, mSN.incrementAndGet(), type, content, callBack);
    }

    public void uploadNotice(String eid, String gid, int sn, String type, String content, IResponseDataCallBack<ResponseData> callBack) {
        // A caller-chosen SN shares the callback map with counter SNs.
        send(NOTICE, sn, pl("EID", eid, "GID", gid, "type", type, "content", content), callBack);
    }

    public void sendDownloadMsgOperation(JSONObject msgInfo, IResponseDataCallBack<ResponseData> callBack) {
        send(DOWNLOAD_MSG_OPERATION, pl("msg", msgInfo), callBack);
    }

    public void getTrackStatus(String eid, String gid, IResponseDataCallBack<ResponseData> callBack) {
        send(TRACK_STATUS, pl("EID", eid, "GID", gid), callBack);
    }

    public void queryStepsRank(IResponseDataCallBack<ResponseData> callBack) {
        send(STEPS_RANK, pl("key", "steps"), callBack);
    }

    public void getPetRank(IResponseDataCallBack<ResponseData> callBack) {
        send(PET_RANK, pl("key", "pet"), callBack);
    }

    public void getWeatherInfo(String eid, String bts, IResponseDataCallBack<ResponseData> callBack) {
        send(WEATHER_INFO, pl("EID", eid, "bts", bts), callBack);
    }

    public void getOfflineMessage(String eid, String gid, String endkey, int size, IResponseDataCallBack<ResponseData> callBack) {
        send(OFFLINE_MESSAGE, pl("EID", eid, "GID", gid, "endkey", endkey, "size", size), callBack);
    }

    public void getDownloadList(String eid, String gid, String lastTS, JSONArray dbl, IResponseDataCallBack<ResponseData> callBack) {
        send(DOWNLOAD_LIST, pl("EID", eid, "GID", gid, "lastTS", lastTS, "dbl", dbl), callBack);
    }

    public void sendDeviceNotice(String noticeJsonStr, String gid, IResponseDataCallBack<ResponseData> callBack) {
        send(DEVICE_NOTICE, pl("to", new String[]{gid}, "notice", noticeJsonStr), callBack);
    }

    public void sendE2EMessage(String[] eids, int sn, JSONObject dataJson, IResponseDataCallBack<ResponseData> callBack) {
        // Sent under the caller's SN, which the test shows reaching the recipient unchanged.
        send(E2E_MESSAGE, sn, pl("to", eids, "data", dataJson), callBack);
    }

    public void sendE2EMessage(String[] eids, int sn, int rc, JSONObject dataJson, IResponseDataCallBack<ResponseData> callBack) {
        // This variant adds an RC field inside the payload. That RC is message content and is
        // separate from the reply's RC.
        send(E2E_MESSAGE, sn, pl("to", eids, "RC", rc, "data", dataJson), callBack);
    }

    public void sendByteMessage(String gid, String eid, int sn, byte type, byte duration, byte[] content,
                                IResponseDataCallBack<ResponseData> callBack) {
        // Addressed to both the group and the EID. The raw bytes travel as Base64, so {7, 8}
        // becomes "Bwg=".
        send(BYTE_MESSAGE, sn, pl("to", new String[]{gid, eid}, "type", type, "duration", duration,
                "content", Base64.getEncoder().encodeToString(content)), callBack);
    }

    public void sendJsonMessage(String jsonStr, IResponseDataCallBack<ResponseData> callBack) {
        send(JSON_MESSAGE, pl("to", new String[]{mWatchGid}, "json", jsonStr), callBack);
    }

    public void setMessageReceiveListener(IMessageReceiveListener messageReceiveListener) {
        // Replaces any earlier listener. Only one listener receives unsolicited messages at a
        // time.
        mMessageReceiveListener = messageReceiveListener;
    }

    public void unsetMessageReceiveListener() {
        mMessageReceiveListener = null;
    }

    public boolean isWebSocketOK() {
        // Set by the endpoint's onOpen and cleared by its onClose.
        return mWebSocketOK;
    }

    public boolean isLoginOK() {
        // Set only by a successful LOGIN reply and never cleared here, even after the socket
        // closes.
        return mLoginOK;
    }

    public boolean isBinded() {
        // Updated by every successful LOGIN or BIND_RESULT reply, so a later reply without "bind":
        // true clears it.
        return mBinded;
    }

    public String getSID() {
        return mSID;
    }

    public String getWatchEid() {
        return mWatchEid;
    }

    public String getWatchGid() {
        return mWatchGid;
    }

    public String getWatchInfo() {
        return mWatchInfo;
    }

    public String getGroupInfo() {
        return mGroupInfo;
    }
}
