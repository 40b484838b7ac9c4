/*
 * Keeps the connection record of each client device: its identity, approval status, success and
 * error counters with their timestamps, and a transmit handler. A static cache loaded from a
 * ClientDataSource by initialize backs the static search, count, add and delete helpers, so
 * initialize must run before any of them and before save. lastAction is the usual entry point
 * after a network exchange: it stores the last message, updates counters and timestamps, and
 * reports a client going down or coming back by comparing the last success and error times.
 * getInternalOthers and setExternalOthers move the device name and version fields to and from a
 * JSON string.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.network.WorkerTxHandler;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.ClientDataSource;

import java.util.List;

import org.json.JSONObject;

public class ClientInfo {

    public boolean isCompress(){
        return true;
    }

    static String TAG = "NetClientInfo";
    /**
     * Shared by every instance; set by initialize and used by save, delete and deleteAll.
     */
    static ClientDataSource dataSource;
    /**
     * In-memory copy of the stored clients, filled from the data source in initialize and kept in
     * step by add, delete and deleteAll.
     */
    static List<ClientInfo> lClients;

    public interface STATUS{
        int REJECT = 0;
        int GRANT = 1;
        int PENDING = 2;
    }

    long id = 0;
    String address;
    String deviceId;
    String deviceName;
    String userId;

    /**
     * New clients start pending until a grant or reject status is set.
     */
    int status = STATUS.PENDING;
    long timeJoin = 0;
    int countError = 0;
    long timeLastError = 0;
    int countSuccess = 0;
    long timeLastSuccess = 0;

    boolean active = false;
    long timeLastConnect=0;
    String lastMsg;

    int pingCount=0;
    int txCount=0;
    int rxCount = 0;

    /**
     * -1 marks a level or version not yet reported; setExternalOthers also falls back to -1 when a
     * key is missing.
     */
    int batteryLevel = -1;
    int menuVer = -1;
    int appVer;

    WorkerTxHandler handler = null;

    public WorkerTxHandler getTxHandler(){
        return handler;
    }

    public void setTxHandler(WorkerTxHandler h){
        handler = h;
    }

    public void setLastMsg(String msg){
        lastMsg = msg;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getMenuVer() {
        return menuVer;
    }

    public void setMenuVer(int menuVer) {
        this.menuVer = menuVer;
    }

    public int getAppVer() {
        return appVer;
    }

    public void setAppVer(int appVer) {
        this.appVer = appVer;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public boolean getActive(){
        return active;
    }

    /**
     * Only activation stamps the connect time, so getLastConnect keeps the time of the latest
     * activation after the client goes inactive.
     */
    public void setActive(boolean b){
        active = b;
        if(active)
            timeLastConnect = System.currentTimeMillis();
    }

    /**
     * Connected means a handler is attached and the latest success is newer than the latest error;
     * with both times at 0, as on a new record, the result is false.
     */
    public boolean isConnected(){
        if(getTxHandler() == null)
            return false;

        return timeLastSuccess>timeLastError;
    }

    public void incTxCount(){
        txCount++;
    }

    public int getTxCount(){
        return txCount;
    }

    public void incRxCount(){
        rxCount++;
    }

    public int getRxCount(){
        return rxCount;
    }

    public void incPingCount(){
        pingCount++;
    }

    public int getPingCount(){
        return pingCount;
    }

    public long getLastConnect(){
        return timeLastConnect;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Null is mapped to an empty string so callers can compare or concatenate without a null
     * check.
     */
    public String getUserId() {
        if(userId == null)
            return "";

        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimeJoin() {
        return timeJoin;
    }

    public void setTimeJoin(long timeJoin) {
        this.timeJoin = timeJoin;
    }

    public int getCountError() {
        return countError;
    }

    public void setErrorCount(int countError) {
        this.countError = countError;
    }

    public void setTimeLastError(long timeLastError) {
        this.timeLastError = timeLastError;
    }

    /**
     * The error time stamped here is what lastAction and isConnected compare against.
     */
    public void incCountError(){
        this.countError++;
        this.timeLastError = System.currentTimeMillis();
    }

    public long getTimeLastError() {
        return timeLastError;
    }

    public int getCountSuccess() {
        return countSuccess;
    }

    public void setSuccesssCount(int countSuccess) {
        this.countSuccess = countSuccess;
    }

    public void setTimeLastSuccess(long timeLastSuccess) {
        this.timeLastSuccess = timeLastSuccess;
    }

    public void incCountSuccess(){
        this.countSuccess++;
        this.timeLastSuccess = System.currentTimeMillis();
    }

    public long getTimeLastSuccess() {
        return timeLastSuccess;
    }

    public void save(){
        dataSource.save(this);
    }

    /**
     * The down and back checks read the timestamps before incCountSuccess or incCountError stamps
     * the current time, so they compare against the previous outcome.
     */
    public void lastAction(TYPE type, boolean success, String msg){
        setLastMsg(msg);

        if(success){
            long time = getTimeLastSuccess();
            // A success whose previous success is older than the last error is a recovery: for
            // example last success at 1000 and last error at 2000 announces "is back". On a fresh
            // record both times are 0, so the first success announces nothing.
            if(time < getTimeLastError()){
                if(handler != null)
                    handler.message(getAddress() + " is back.");
                else
                    DishManager.eventInfo(TAG, getAddress() + " is back.");

                // Observers are told only on recovery, not on every success; CONNECT and
                // DISCONNECT change no counter below.
                if(DishManager.getInstance() != null)
                    DishManager.getInstance().notifyNetworkObserver(null);
            }
            incCountSuccess();

            if(type == TYPE.TX)
                incTxCount();
            else if(type == TYPE.RX)
                incRxCount();
            else if(type == TYPE.PING)
                incPingCount();
        }
        else {
            long time = getTimeLastError();
            // Only a change from working to failing is reported normally; repeated failures, and a
            // first failure on a fresh record where both times are 0, are reported only when debug
            // is on.
            if(time < getTimeLastSuccess()){
                if(handler != null)
                    handler.warning(getAddress() + " is down:"+msg);
                else
                    DishManager.eventWarning(TAG, getAddress() + " is down:"+msg);
            }
            else if(PrefManager.isDebug()){
                if(handler != null)
                    handler.warning(getAddress() + " is down:"+msg);
                else
                    DishManager.eventWarning(TAG, getAddress() + " is down:"+msg);
            }
            incCountError();
        }
    }

    /**
     * Removes the record from storage first, then drops the first cached entry with the same id;
     * the break stops the index loop once the list has shrunk.
     */
    public void delete(){
        dataSource.delete(this);
        if(lClients != null) {
            for (int i = 0; i < lClients.size(); i++) {
                ClientInfo info = lClients.get(i);

                if (info.getId() == getId()) {
                    Log.d(TAG, "delete device id:" + info.getDeviceId());
                    lClients.remove(i);
                    break;
                }//if
            }//for
        }//lClients
    }//delete

    /**
     * Opens the source and replaces the cached list with what the source returns.
     */
    public static void initialize(ClientDataSource source){
        dataSource = source;
        dataSource.open();

        lClients = dataSource.list();
    }

    /**
     * Clears the cached list in place, so a list previously returned by list() is emptied too.
     */
    public static void destroy(){
        if(dataSource != null)
            dataSource.close();

        if(lClients != null)
            lClients.clear();
    }

    public static List<ClientInfo> list(){
        return lClients;
    }

    /**
     * Returns 0 when initialize has not filled the cache.
     */
    public static int getClientCount(int status){
        int count = 0;
        if(lClients != null){
            for (ClientInfo info:lClients) {
                if(info.getStatus() == status)
                    count++;
            }
        }

        return count;
    }

    /**
     * Matching is exact, via compareTo returning 0; the first match in cache order wins, and an
     * empty or null id returns null without scanning.
     */
    public static ClientInfo searchByDeviceId(String deviceId){
        if(TextUtils.isEmpty(deviceId))
            return null;

        for(ClientInfo info : lClients){
            if(info.getDeviceId().compareTo(deviceId) == 0)
                return info;
        }

        return null;
    }

    public static ClientInfo searchByAddress(String address){
        if(TextUtils.isEmpty(address))
            return null;

        for(ClientInfo info : lClients){
            if(info.getAddress().compareTo(address) == 0)
                return info;
        }

        return null;
    }

    /**
     * The new record keeps the default pending status and is saved before it is added to the
     * cache.
     */
    public static ClientInfo add(String deviceId, String address){
        ClientInfo info = new ClientInfo();
        info.setAddress(address);
        info.setDeviceId(deviceId);
        info.save();
        lClients.add(info);
        return info;
    }

    /**
     * Each client's transmit handler is torn down before its stored record is removed, then the
     * whole cache is cleared.
     */
    public static void deleteAll(){
        for (ClientInfo info:lClients) {
            if(info.getTxHandler() != null)
                info.getTxHandler().destory();

            info.dataSource.delete(info);
        }

        lClients.clear();
    }

    public enum TYPE{
        TX,
        RX,
        PING,
        CONNECT,
        DISCONNECT
    }

    /**
     * The keys written here are the ones setExternalOthers reads, so the two methods round-trip
     * device name, app version and menu version; a null device name is left out.
     */
    public String getInternalOthers(){
        try{
            JSONObject json = new JSONObject();
            if(deviceName != null)
                json.put("_device_name", deviceName);

            json.put("app_ver", appVer);
            json.put("ver_code", menuVer);

            return json.toString();
        }
        catch (Exception ex){
            Log.d(TAG, "getOthers encountered "+ex.getClass().getName()+":"+ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * An empty or null string leaves the fields untouched; otherwise keys absent from the JSON
     * reset the device name to null and the versions to -1, and a parse failure is logged with the
     * fields unchanged.
     */
    public void setExternalOthers(String json){
        try{
            if(!TextUtils.isEmpty(json)){
                JSONObject o = new JSONObject(json);

                deviceName = o.optString("_device_name", null);

                appVer = o.optInt("app_ver", -1);
                menuVer = o.optInt("ver_code", -1);
            }
        }
        catch (Exception ex){
            Log.d(TAG, "setOthers encountered "+ex.getClass().getName()+":"+ex.getMessage(), ex);
        }
    }
}
