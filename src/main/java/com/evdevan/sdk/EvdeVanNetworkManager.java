/*
 * Provides one shared object that binds to EvdeVanNetService and passes SDK requests on to it.
 * init binds the service through the application context. When the system reports the connection,
 * it stores the service instance, hands over the message listener set earlier, and sends the
 * caller's callback a success response with code 100. Each request method then checks whether a
 * service instance is held: if so it delegates with the caller's callback, and if not it reports
 * error -100 at once, while state queries return false or null. onDestroy unbinds and drops the
 * instance, so requests reach the service only between a completed init and onDestroy. Two local
 * helpers build a message serial number from the GMT clock and a six-digit verification code that
 * is reused for a short time.
 */
package com.evdevan.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evdevan.sdk.bean.ResponseData;
import com.evdevan.sdk.interfaces.IMessageReceiveListener;
import com.evdevan.sdk.interfaces.IResponseDataCallBack;
import com.evdevan.sdk.service.EvdeVanNetService;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Holds no request logic of its own; apart from the serial-number and verification-code helpers,
 * each public method is a guard around one EvdeVanNetService call.
 */
public class EvdeVanNetworkManager {
    //通过单例模式获取实例来使用方法
    private static volatile EvdeVanNetworkManager singleton = null;
    /**
     * Application context taken in init, so the singleton does not keep a reference to whatever
     * Activity or Service called init; the same context binds and later unbinds the service.
     */
    private Context mContext;
    /**
     * Kept so onDestroy can unbind with the same connection object that init passed to
     * bindService.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Null until onServiceConnected runs and again after onDestroy; every request method branches
     * on this field to choose between delegating and reporting -100.
     */
    private EvdeVanNetService mNetService;
    /**
     * Only held here until the service connects, at which point it is passed to the service;
     * changing it later does not reach an already connected service.
     */
    private IMessageReceiveListener mMessageReceiveListener;
    /**
     * mRandomTime and mVerifyCode are kept only by getRandomCode and are tied together.
     * mVerifyCode is replaced only when mRandomTime is set anew.
     */
    private int mRandomTime = 0;
    private String mVerifyCode;

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from each creating one. The field is
     * volatile so a thread that reads it non-null also sees a fully constructed object.
     */
    public static EvdeVanNetworkManager getInstance(){
        if (singleton == null){
            synchronized (EvdeVanNetworkManager.class){
                if (singleton == null){
                    singleton = new EvdeVanNetworkManager();
                }
            }
        }
        return singleton;
    }

    /**
     * 设置信息监听器，需要在init之前调用，若想取消监听需调用unsetMessageReceiveListener方法，如
     * 不需要请不用调用
     * @param messageReceiveListener 监听器
     */
    public void setMessageReceiveListener(IMessageReceiveListener messageReceiveListener){
        // Only stores the listener; the service receives it in onServiceConnected, so a listener
        // set after the connection has been made stays unused until init binds again.
        mMessageReceiveListener = messageReceiveListener;
    }

    /**
     * 移除信息监听器
     */
    public void unsetMessageReceiveListener(){
        // Unlike the request methods, this dereferences mNetService without a null check, so it
        // needs the service to be connected and not yet destroyed.
        mNetService.unsetMessageReceiveListener();
    }

    /**
     * 初始化服务
     * @param context 上下文
     * @param responseDataCallBack 结果回调
     */
    public void init(Context context, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        // This runs before the try block, so a null context throws NullPointerException to the
        // caller and responseDataCallBack is never called.
        mContext = context.getApplicationContext();
        Intent it = new Intent(mContext, EvdeVanNetService.class);
        try{
            // Android delivers these callbacks on the main thread after bindService returns, so
            // success reaches the caller asynchronously and never from inside init itself.
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // This cast assumes the binder comes from EvdeVanNetService in the same
                    // process.
                    mNetService = ((EvdeVanNetService.NetServiceBinder) service).getService();
                    // Hands over the listener stored by setMessageReceiveListener, which is why
                    // that setter has to be called before init for messages to arrive.
                    mNetService.setMessageReceiveListener(mMessageReceiveListener);
                    ResponseData data = new ResponseData();
                    // 100 is the success code for initialisation; failures go through onError with
                    // -100 instead of a ResponseData.
                    data.setResponseCode(100);
                    JSONObject responseData = new JSONObject();
                    responseData.put("Info","服务初始化成功");
                    data.setResponseData(responseData);
                    responseDataCallBack.onSuccess(data);
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // BIND_AUTO_CREATE creates the service if it is not running. Success is not reported
            // here but only in onServiceConnected; the catch only covers exceptions thrown
            // synchronously by this call.
            mContext.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e){
            e.printStackTrace();
            // Uses the same -100 code and text that the request methods report when no service is
            // bound.
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 销毁服务
     */
    public void onDestroy(){
        // This needs a prior init, because mServiceConnection and mContext are only set there.
        // Clearing mNetService makes later calls report -100 until init binds again.
        mContext.unbindService(mServiceConnection);
        mNetService = null;
    }

    /**
     * SDK登录
     * @param username 用户名
     * @param machineSerialNo 设备序列号
     * @param responseDataCallBack 结果回调
     */
    public void login(String username, String machineSerialNo, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        // Pattern shared by all request methods below: delegate only while a service instance is
        // held, otherwise fail through the callback at once so that the caller always gets an
        // answer.
        if (mNetService != null){
            mNetService.login(username,machineSerialNo,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取手表信息
     * @param deviceEid 手表账号
     * @param responseDataCallBack 结果回调
     */
    public void getDeviceInfo(String deviceEid, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getDeviceInfo(deviceEid,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * Callback-based lookup; the parameterless getGroupInfo further down returns a String
     * synchronously instead.
     */
    public void getGroupInfo(final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getGroupInfo(responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取家庭圈信息
     * @param gid 家庭圈ID
     * @param responseDataCallBack 结果回调
     */
    public void getGroupInfoByGid(String eid, String gid, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getGroupInfoByGid(eid,gid,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取手表联系人信息
     * @param deviceEid 手表账号
     * @param responseDataCallBack 结果回调
     */
    public void getContacts(String deviceEid, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getContacts(deviceEid,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 增量获取手表联系人信息
     * @param deviceEid 手表账号
     * @param responseDataCallBack 结果回调
     */
    public void getContacts(String deviceEid, JSONArray syncArray, String lastTS, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        // Incremental variant: syncArray and lastTS are passed to the service unchanged and the
        // full-list overload above is not involved.
        if (mNetService != null){
            mNetService.getContacts(deviceEid,syncArray, lastTS, responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 设置手表键值数据
     * @param deviceEid 手表EID
     * @param deviceGid 手表所属家庭圈GID
     * @param mapType 数据键
     * @param mapValue 数据值
     * @param responseDataCallBack 结果回调
     */
    public void setMapValue(String deviceEid, String deviceGid,String mapType,String mapValue,
                            final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.setMapValue(deviceEid,deviceGid,mapType,mapValue,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 设置多个键值数据
     * @param deviceGid 手表所属家庭圈GID
     * @param mapTypes 数据键数组
     * @param mapValues 数据值数组
     * @param responseDataCallBack 结果回调
     */
    public void setMapMSetValue(String deviceGid,String[] mapTypes,String[] mapValues,
                                final IResponseDataCallBack<ResponseData> responseDataCallBack){
        // mapTypes and mapValues go to the service as given; nothing here checks that the two
        // arrays have the same length or are non-null.
        if (mNetService != null){
            mNetService.setMapMSetValue(deviceGid,mapTypes,mapValues,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取手表键值数据
     * @param deviceEid 手表EID
     * @param mapType 数据键
     * @param responseDataCallBack 结果回调
     */
    public void getMapValue(String deviceEid, String mapType, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getMapValue(deviceEid,mapType,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取多个手表键值数据
     * @param deviceEid 手表EID
     * @param mapTypes 数据键
     * @param responseDataCallBack 结果回调
     */
    public void getMultiMapValue(String deviceEid, String[] mapTypes, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getMultiMapValue(deviceEid,mapTypes,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取多个手表键值数据
     * @param deviceEid 手表EID
     * @param mapTypes 数据键
     * @param responseDataCallBack 结果回调
     */
    public void getMultiMapValue(String deviceEid, String updateTime,String[] mapTypes, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        // Same as the overload above plus updateTime, which is passed through as a string without
        // parsing.
        if (mNetService != null){
            mNetService.getMultiMapValue(deviceEid,updateTime,mapTypes,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取用户头像
     * @param eid 用户账号
     * @param responseDataCallBack 结果回调
     */
    public void getHeadImage(String eid, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getHeadImage(eid,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 设置用户头像
     * @param eid 用户账号
     * @param headImageData 图片数据
     * @param responseDataCallBack 结果回调
     */
    public void setHeadImage(String eid,String headImageData, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.setHeadImage(eid,headImageData,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 发送绑定结果
     * @param resultCode 响应码
     * @param sn 请求消息中的SN
     * @param targetEid 目标EID
     * @param requestJson 请求消息
     * @param responseDataCallBack 结果回调
     */
    public void sendBindResult(int resultCode, int sn, String targetEid, JSONObject requestJson, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.sendBindResult(resultCode,sn,targetEid,requestJson,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 设置手表信息
     * @param deviceAttributeData 属性数据
     * @param responseDataCallBack 结果回调
     */
    public void setDeviceAttribute(JSONObject deviceAttributeData,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.setDeviceAttribute(deviceAttributeData,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 发送验证码给手表
     * @param responseDataCallBack 结果回调
     */
    public String sendVerifyCode(final IResponseDataCallBack<ResponseData> responseDataCallBack){
        // The code is generated before the service check, so a call with no bound service still
        // starts or reuses the current code window and returns it, even though the callback
        // reports -100.
        String verifyCode = getRandomCode();
        if (mNetService != null){
            mNetService.sendVerifyCode(verifyCode,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
        // Returns the code the service was asked to send, letting the caller compare it with what
        // the user later types in.
        return verifyCode;
    }

    /**
     * Takes a file path rather than image data and hands it to the service's uploadImageFile.
     */
    public void uploadImage(String eid, String gid, String imageFilePath, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadImageFile(eid,gid,imageFilePath,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * Passes both the video path and a separate preview image path to uploadVideoFile.
     */
    public void uploadVideo(String eid, String gid, String videoFilePath, String previewFilePath, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadVideoFile(eid,gid,videoFilePath,previewFilePath,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void sendDeviceNotice(String noticeJsonStr, String gid, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.sendDeviceNotice(noticeJsonStr,gid,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void getDeviceInfoAndHeadImage(String deviceEid, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getDeviceInfoAndHeadImage(deviceEid,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 设置手表SIM卡信息
     * @param eid 用户账号EID
     * @param gid 手表GID
     * @param iccid 手表SIM卡ICCID
     * @param simNo 手表SIM卡号码
     * @param imsi 手表SIM卡IMSI
     * @param responseDataCallBack 结果回调
     */
    public void setDeviceSimChange(String eid,String gid,String iccid,String simNo,String imsi, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.setDeviceSimChange(eid,gid,iccid,simNo,imsi,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 发送扫描到的蓝牙地址
     * @param scanResultList 蓝牙地址列表
     * @param responseDataCallBack 结果回调
     */
    public void sendScanBluetoothAddress(String[] scanResultList, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.sendScanBluetoothAddress(scanResultList, responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取手表轨迹跟踪状态
     * @param eid 用户EID
     * @param gid 手表GID
     * @param responseDataCallBack 结果回调
     */
    public void getTrackStatus(String eid,String gid, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getTrackStatus(eid,gid,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * efids and values are forwarded without any length or null checks here.
     */
    public void getEFenceStatus(String[] efids, String[] values, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getEFenceStatus(efids,values,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void uploadTraceData(JSONArray traceDataArray, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadTraceData(traceDataArray,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取步数排行榜
     * @param responseDataCallBack 结果回调
     */
    public void queryStepsRank(final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.queryStepsRank(responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 上传通知
     * @param eid 用户EID
     * @param gid 手表GID
     * @param type 消息类型
     * @param content 消息内容
     * @param responseDataCallBack 结果回调
     */
    public void uploadNotice(String eid,String gid,String type,String content, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadNotice(eid,gid,type,content, responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * Overload that lets the caller choose the serial number sn instead of leaving it to the
     * service.
     */
    public void uploadNotice(String eid, String gid, int sn, String type, String content,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadNotice(eid, gid, sn, type, content, responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void getWeatherInfo(String eid, String bts, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getWeatherInfo(eid,bts,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * endkey and size are forwarded unchanged; paging behaviour is decided by the service.
     */
    public void getOfflineMessage(String eid,String gid,String endkey,int size,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getOfflineMessage(eid,gid,endkey,size, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void getPetRank(final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getPetRank(responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取下载列表
     * @param eid 用户EID
     * @param gid 手表GID
     * @param lastTS 上次同步时间戳
     * @param dbl 数据列表
     * @param responseDataCallBack 结果回调
     */
    public void getDownloadList(String eid,String gid,String lastTS,JSONArray dbl,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.getDownloadList(eid,gid,lastTS,dbl,responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void sendDownloadMsgOperation(JSONObject msgInfo,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.sendDownloadMsgOperation(msgInfo, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void uploadLocation(JSONArray locationData,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadLocation(locationData, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void uploadCurrentLocation(JSONArray locationData,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadCurrentLocation(locationData, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void sendE2EMessage(String[] eids, int sn, JSONObject dataJson, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.sendE2EMessage(eids,sn,dataJson, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void sendE2EMessage(String[] eids, int sn, int rc, JSONObject dataJson, final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.sendE2EMessage(eids,sn,rc,dataJson, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * type and duration are Java bytes, so they range from -128 to 127; for example, a caller
     * casting a duration of 200 to byte passes -56.
     */
    public void sendByteMessage(String gid, String eid, int sn, byte type, byte duration, byte[] content,
                                final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.sendByteMessage(gid, eid, sn, type, duration, content, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    public void uploadCallLog(String eid,String gid,JSONArray callLogArray,
                              final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            mNetService.uploadCallLog(eid, gid, callLogArray, responseDataCallBack);
        } else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 判断WebSocket是否连接
     * @return 结果
     */
    public boolean isWebSocketOK(){
        // False here means either no service is bound or the service reports no connection; the
        // two cases cannot be told apart from the result.
        if (mNetService != null){
            return mNetService.isWebSocketOK();
        } else {
            return false;
        }
    }

    /**
     * 判断是否登录
     * @return 结果
     */
    public boolean isLoginOK(){
        // As with isWebSocketOK, an unbound service reads as not logged in.
        if (mNetService != null){
            return mNetService.isLoginOK();
        } else {
            return false;
        }
    }

    /**
     * 通过GMT时间获取sn值，外部调用此方法获取发送的msgSN值
     *
     * @return msgSN （安卓端为int型）
     */
    public int getMsgSN() {
        // The timestamp has 17 digits, far beyond int's ten-digit maximum of 2147483647, so
        // Long.valueOf parses it as a long and intValue keeps only the low 32 bits; the result can
        // be negative, and calls within the same millisecond give the same value.
        return Long.valueOf(getTimeStampGMT()).intValue();
    }

    /** 获取当前GMT时间的时间戳,从而实现获取sn值 */
    private static String getTimeStampGMT() {
        Date d = new Date();
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads.
        DateFormat m = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        // Formatting in GMT keeps the value independent of the device's time zone.
        m.setTimeZone(TimeZone.getTimeZone("GMT"));
        return m.format(d);
    }

    /** 生成验证码，短时间内重复调用返回同一个验证码 */
    private String getRandomCode() {
        Date d = new Date();
        DateFormat m = new SimpleDateFormat("HHmmss", Locale.getDefault());
        m.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The HHmmss text is parsed as one integer, so 09:15:30 GMT becomes "091530" and then
        // 91530; the leading zero is dropped, which still compares correctly with mRandomTime.
        int nowTime = Integer.parseInt(m.format(d));
        // The first call always makes a code, even before 00:06:00 GMT, when nowTime is 600 or less.
        // After midnight GMT nowTime is below mRandomTime, so the last day's code is replaced too.
        if (mVerifyCode == null || nowTime - mRandomTime > 600 || nowTime < mRandomTime){
            // Set only when a new code is made, so repeated calls inside the window do not move
            // its start forward.
            mRandomTime = nowTime;
            // SecureRandom is used so the six digits are drawn from a cryptographic generator and
            // not from a seeded java.util.Random.
            Random random = new SecureRandom();
            // nextInt(nowTime + 1) returns a value in [0, nowTime], so the result lies in
            // [999999 - nowTime, 999999]. nowTime is at most 235959, so the lowest possible code is
            // 764040 and the string always has six digits. For example, nowTime 123000 with a draw
            // of 5000 gives 994999. The modulo never changes the value.
            int num = (999999 - random.nextInt(nowTime + 1))%1000000;
            // String concatenation gives the plain decimal form with no padding; the range shown
            // above already guarantees six digits.
            mVerifyCode = num + "";
        }
        // Between replacements, every caller gets this same stored string.
        return mVerifyCode;
    }

    /**
     * 发送json字符串给手表端
     * @param jsonStr 待发送的json字符串
     * @param responseDataCallBack 结果回调
     */
    public void sendJsonMessage(String jsonStr,final IResponseDataCallBack<ResponseData> responseDataCallBack){
        if (mNetService != null){
            // The JSON text is passed as a string and not parsed here, so malformed JSON is only
            // noticed, if at all, by the service.
            mNetService.sendJsonMessage(jsonStr,responseDataCallBack);
        }else {
            responseDataCallBack.onError(-100,"服务初始化失败");
        }
    }

    /**
     * 获取手表EID
     * @return 手表EID
     */
    public String getWatchEid(){
        // Returns null when no service is bound, so callers must handle null as well as whatever
        // the service returns.
        if (mNetService != null){
            return mNetService.getWatchEid();
        }
        return null;
    }


    /**
     * 获取手表GID
     * @return 手表GID
     */
    public String getWatchGid(){
        // Same null fallback as getWatchEid.
        if (mNetService != null){
            return mNetService.getWatchGid();
        }
        return null;
    }

    /**
     * 手表是否已绑定
     * @return 绑定结果，true绑定，false未绑定
     */
    public boolean isBinded(){
        // An unbound service reads as not bound, with no separate error.
        if (mNetService != null){
            return mNetService.isBinded();
        }else {
            return false;
        }
    }

    /**
     * 获取SID
     * @return SID
     */
    public String getSID(){
        // Null when no service is held, and also right after onDestroy.
        if (mNetService != null){
            return mNetService.getSID();
        }
        return null;
    }

    /**
     * 获取手表信息
     * @return 手表信息
     */
    public String getWatchInfo(){
        // Returns the service's watch information as a string, or null when unbound; nothing here
        // parses it.
        if (mNetService != null){
            return mNetService.getWatchInfo();
        }
        return null;
    }

    /**
     * 获取家庭圈信息
     * @return 家庭圈信息
     */
    public String getGroupInfo(){
        // Synchronous overload of the callback-based getGroupInfo above; it yields null instead of
        // an error while no service is bound.
        if (mNetService != null){
            return mNetService.getGroupInfo();
        }
        return null;
    }
}
