/*
 * Connects a game to the UDP game searcher and feeds it body-skeleton data taken from camera
 * frames. Start builds one searcher whose five receive handlers turn incoming messages into
 * listener callbacks, and registers for activity lifecycle events. When an activity whose class
 * name contains "Unity" resumes with camera, storage and audio permissions granted, initSDK
 * unpacks the resources if needed and initialises the detector, which starts a polling thread.
 * That thread reads RGBA frames from NativeDetectSkeleton, writes the detected points into the
 * shared nativeSkeletonInfo, hands them to NativeBefSkeleton and sends them as JSON once the
 * searcher has a processer. StartSearch broadcasts discovery to the WiFi subnet, a hotspot segment
 * and a broadcast address, and StopSearch serialises the providers found so far.
 */
package com.dormetix.skeleton;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.labcv.effectsdk.BefSkeletonInfo;
import com.bytedance.labcv.effectsdk.BytedEffectConstants.PixlFormat;
import com.bytedance.labcv.effectsdk.BytedEffectConstants.Rotation;
import com.bytedance.labcv.effectsdk.SkeletonDetect;
import com.dormetix.utils.PermissionActivity;
import com.google.gson.Gson;
import com.fentaria.udp_searcher.ImiConst;
import com.fentaria.udp_searcher.ImiLog;
import com.fentaria.udp_searcher.ImiMessageCreator;
import com.fentaria.udp_searcher.ImiUDPGameSearcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One object fills three roles: it receives activity lifecycle callbacks, and Start passes it to
 * the searcher as both the connect handler and the error handler.
 */
public class ImiUDPGameSearcherHelper implements Application.ActivityLifecycleCallbacks, ImiUDPGameSearcher.ImiUDPGameConnectHandler, ImiUDPGameSearcher.ImiUDPGameErrorHandler
{
    /**
     * Created lazily in Start and set back to null by Stop; each method that uses it checks for
     * null first, so calls made before Start or after Stop do nothing.
     */
    public ImiUDPGameSearcher searcher = null;
    /**
     * May be null; every callback checks it before forwarding.
     */
    public OnImiUDPGameMessageListener onMessage;
    /**
     * Set on each Start call; Stop, Start and sendUIToastMsg cast it to Activity, so it has to be
     * one.
     */
    public Context context;
    /**
     * One Gson instance serialises the joints, the provider list and the IP lists.
     */
    public Gson gson = new Gson();

    /**
     * Volatile so that the double-checked locking in Instance() publishes a fully constructed
     * helper to other threads.
     */
    private static volatile ImiUDPGameSearcherHelper instance = null;
    public static ImiUDPGameSearcherHelper Instance()
    {
        // The unlocked check skips the lock once the helper exists; the second check inside the
        // lock keeps two racing threads from each building one.
        if(instance == null)
        {
            synchronized(ImiUDPGameSearcherHelper.class)
            {
                if(instance == null)
                {
                    instance = new ImiUDPGameSearcherHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so callers can still build helpers that Instance() does not
     * track; the skeleton buffer is allocated once here and reused for every frame.
     */
    public ImiUDPGameSearcherHelper(){
        nativeSkeletonInfo = new NativeBefSkeletonInfo();
    }

    /**
     * Null until initSkeleton runs, and DetectSkeleton ignores frames while it stays null.
     */
    public SkeletonDetect mSkeletonDetector;

    /**
     * A single buffer that DetectSkeleton overwrites for each frame; Gson serialises its fields as
     * the joints message.
     */
    public NativeBefSkeletonInfo nativeSkeletonInfo;

    /**
     * Last rotation reported through SendRotation. It starts at 0, so a first frame with rotation
     * 0 produces no callback.
     */
    public int rotation;
    /**
     * Filled by initVersion; it is used to decide whether the unpacked resources belong to this
     * app version.
     */
    public int mVersionCode;

    /**
     * Set as soon as initSDK has begun its work, even while the unzip task is still running, so
     * later resumes do not start a second unzip or detector.
     */
    public boolean isInitSDK;
    /**
     * Loop flag for the detection thread; Quit sets it, and so does the thread itself when it
     * ends.
     */
    public boolean done;

    /**
     * The model and license paths come from ResourceHelper. A nonzero init result shows a toast
     * and starts no thread, and a zero result starts polling. It is called directly from initSDK,
     * or from UnzipTask once the resources have been unpacked.
     */
    public void initSkeleton(){
        mSkeletonDetector = new SkeletonDetect();
        String modelPath = ResourceHelper.getSkeletonModelPath();
        int ret = mSkeletonDetector.init(context, modelPath, ResourceHelper.getLicensePath(LICENSE_NAME));
        if (ret != 0){
            sendUIToastMsg(context, "Skeleton Initialization failed");
        } else {
            Log.i("MyLog", "Skeleton Initialization sccessed");
            startDetectSkeleton();
        }
    }

    /**
     * The background thread polls the native frame source about every 10 ms until done is set. Any
     * exception ends the loop for good; detection starts again only if startDetectSkeleton is
     * called again.
     */
    public void startDetectSkeleton(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!done) {
                        ByteBuffer buffer = NativeDetectSkeleton.getData();
                        // A zero-capacity buffer means no frame is available; detection is skipped
                        // but the sleep still runs.
                        if (buffer.capacity() > 0) {
                            int width = NativeDetectSkeleton.getWidth();
                            int height = NativeDetectSkeleton.getHeight();
                            // This local shadows the rotation field; the native code in the range
                            // 0 to 3 is passed on unchanged.
                            int rotation = NativeDetectSkeleton.getRotation();
                            DetectSkeleton(buffer, width, height, rotation);
                        }
                        // The pause runs whether or not a frame was processed, which paces the
                        // loop.
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    Log.e("MyLog", "getData err " + e.toString());
                    e.printStackTrace();
                } finally {
                    Log.i("MyLog", "getData finish");
                    // Runs on normal exit and on exceptions, so done also records that the thread
                    // has stopped.
                    done = true;
                }
            }
        }).start();
    }

    /**
     * The searcher and its handlers are built only on the first call. Each later call still
     * replaces the context and the listener, re-registers the lifecycle callbacks and reopens
     * PermissionActivity.
     */
    public void Start(Context _context, OnImiUDPGameMessageListener msgListener)throws Exception
    {
        if(searcher == null)
        {
            searcher = new ImiUDPGameSearcher();
            // Each handler returns false when the data is not its kind of message and true once it
            // has forwarded it to the listener.
            List<ImiUDPGameSearcher.ImiUDPGameReceiveHandler> handlers = new ArrayList<>();
            handlers.add(new ImiUDPGamePlayerInfoHandler());
            handlers.add(new ImiUDPGameCalorieHandler());
            handlers.add(new ImiUDPGameEnterHandler());
            handlers.add(new ImiUDPGameExitHandler());
            handlers.add(new ImiUDPStrengthenEffectHandler());
            searcher.start(handlers, this, this);
        }

        context = _context;
        onMessage = msgListener;
        // registered once however often Start is called; Stop unregisters it
        ((Activity) _context).getApplication().unregisterActivityLifecycleCallbacks(this);
        ((Activity) _context).getApplication().registerActivityLifecycleCallbacks(this);
        // Launched on every Start; whether the permissions were granted is checked later in
        // onActivityResumed.
        _context.startActivity(new Intent(context, PermissionActivity.class));
        Log.i("MyLog", "Start");
    }

    /**
     * Runs at most once per helper. If the resources are not ready for this version code they are
     * unzipped in the background and the detector starts when that finishes; otherwise the
     * detector starts at once.
     */
    public void initSDK(){
        if (isInitSDK){
            return;
        }
        // Must come before isResourceReady, which reads mVersionCode.
        initVersion(context);
        ResourceHelper.init(context);
        if (!ResourceHelper.isResourceReady(context, mVersionCode)) {
            new UnzipTask(context).execute("resource.zip");
        } else {
            initSkeleton();
        }
        isInitSDK = true;
    }

    /**
     * Stops the searcher and unregisters the callbacks first, then sets done so the detection loop
     * would exit, then ends the process.
     */
    public void Quit()
    {
        Stop();
        done = true;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        Log.i("MyLog", "Quit");
    }

    /**
     * Clearing the static reference makes the next Instance() build a new helper; this object
     * keeps its context, listener and detector, but no longer hears activity resumes.
     */
    public void Stop()
    {
        // Nulling the searcher makes later searcher calls no-ops, and the next Start builds a
        // fresh one.
        if(searcher != null)
        {
            searcher.stop();
            searcher = null;
        }
        if(context != null)
        {
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        if(instance != null)
        {
            instance = null;
        }
        Log.i("MyLog", "Stop");
    }
    /**
     * At most one wake lock is held at a time, from AcquireWakeLock until ReleaseWakeLock.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Only the first call creates and acquires the lock, and repeat calls before a release do
     * nothing, so a single ReleaseWakeLock balances them all. The lock is tagged with the class's
     * canonical name.
     */
    public void AcquireWakeLock(Context ctx)
    {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    public void ReleaseWakeLock()
    {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Returns a code for the first missing permission, checked in a fixed order: camera 1,
     * external storage 2, audio 3, or 0 when all are granted. For example, camera granted and
     * storage denied gives 2 whatever the audio state. Below API 23 it always returns 0, since
     * permissions there are granted at install.
     */
    public int CheckPermissions(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android6.0需要动态获取权限
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                return 1;
            }
            else if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                return 2;
            }
            else if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                return 3;
            }
            return 0;
        } else {
            return 0;
        }
    }

    public void StartRecord()
    {}

    public void StopRecord()
    {}

    public void PauseCameraView()
    {}

    public void ResumeCameraView()
    {}

    /**
     * Reports whether the WiFi radio is on, not whether it has a connection; see IsWifiConnected.
     */
    public boolean IsWifiEnabled(Context context)
    {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Asks ConnectivityManager for the TYPE_WIFI network and returns its connected state.
     */
    public boolean IsWifiConnected(Context context)
    {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).isConnected();
    }

    public void OpenWifiActivity(Context context)
    {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * The addresses are computed and logged even without a searcher; only the send is skipped. The
     * list holds every address of the WiFi subnet including this device, then 256 hotspot
     * addresses, then the broadcast address, all handed to the searcher in that order.
     */
    public void StartSearch(Context context) throws Exception
    {
        String localIP = getIp(context);
        String mask = getMask(context);
        ImiLog.logi("ip "+localIP);
        ImiLog.logi("mask "+mask);

        if(searcher != null)
        {
            List<String> broadcastIPs = new ArrayList<>();
            //广播本地网段
            List<String> localAreaIPs = getLocalAreaIpList(localIP, mask, true);
            if(localAreaIPs != null && localAreaIPs.size() > 0)
            {
                ImiLog.logi("localAreaIpList count "+localAreaIPs.size());
                broadcastIPs.addAll(localAreaIPs);
            }
            //广播移动热点网段
            List<String> mobileAreaIPs = new ArrayList<>();
            // Appends 0 through 255 to the hotspot prefix, giving 256 addresses.
            for(int i = 0; i <= 255; i++)
            {
                mobileAreaIPs.add(ImiConst.HOTSPOT_SEGMENT + i);
            }
            broadcastIPs.addAll(mobileAreaIPs);
            //广播地址
            broadcastIPs.add(ImiConst.BROADCAST_ADDRESS);
            searcher.sendBroadCast(broadcastIPs, 10);
        }
    }

    /**
     * Builds no address list and uses the searcher's own overload of sendBroadCast instead.
     */
    public void StartSearch255Only(Context context) throws Exception
    {
        if(searcher != null)
        {
            searcher.sendBroadCast(10);
        }
    }

    /**
     * Stops nothing. It only serialises the providers found so far, and returns "[]" when there is
     * no searcher. The list is copied under the searcher's lock, as its receiver adds to it.
     */
    public String StopSearch()
    {
        List<ImiUDPGameSearcher.GameProvider> searchedGames = new ArrayList<>();
        if(searcher != null)
        {
            synchronized (searcher)
            {
                searchedGames = new ArrayList<>(searcher.providers);
            }
            // Logs the name and IP of each provider in the copied list.
            for(int i = 0; i < searchedGames.size(); i++)
            {
                ImiLog.logi("searched game : " + searchedGames.get(i).gameName + " ip : " + searchedGames.get(i).gameProviderIP);
            }
        }
        return gson.toJson(searchedGames);
    }

    /**
     * Passes the index straight to the searcher and does nothing without one.
     */
    public void ConnectProvider(int index)
    {
        if(searcher != null)
        {
            searcher.connect(index);
        }
    }

    public void DisconnectProvider()
    {
        if(searcher != null)
        {
            searcher.disconnect();
        }
    }

    /**
     * The message is always built, and it is dropped when there is no searcher or the searcher has
     * no processer.
     */
    public void SendJoints(String joints)
    {
        String msg = ImiMessageCreator.buildFromJoints(joints);
        if(searcher != null && searcher.processer != null)
        {
            searcher.processer.send(msg);
        }
    }

    /**
     * Notifies only on a change. The listener gets the new value as its argument before the field
     * is updated.
     */
    public void SendRotation(int rotation){
        if (this.rotation != rotation){
            if (onMessage != null){
                onMessage.onRotation(rotation);
            }
            this.rotation = rotation;
        }
    }

    public String getIp(Context ctx)
    {
        WifiManager wifiManager;
        WifiInfo info;
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        info = wifiManager.getConnectionInfo();
        int ipAddress = info.getIpAddress();
        // >> binds tighter than &, so the last term is (ipAddress >> 24) & 0xff; the mask removes
        // the sign-extended bits when the top octet is above 127.
        String ip = (ipAddress & 0xff)
                + "."
                + ((ipAddress >> 8) & 0xff)
                + "."
                + ((ipAddress >> 16) & 0xff)
                + "."
                + (ipAddress >> 24 & 0xff);
        return ip;
    }

    /**
     * Uses the same low-byte-first layout as getIp; for example, a netmask of 0x00FFFFFF gives
     * 255.255.255.0.
     */
    public String getMask(Context ctx) throws IOException
    {
        WifiManager wifiManager;
        DhcpInfo info;
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        info = wifiManager.getDhcpInfo();
        int netMask = info.netmask;
        String address = (netMask & 0xff)
                + "."
                + ((netMask >> 8) & 0xff)
                + "."
                + ((netMask >> 16) & 0xff)
                + "."
                + (netMask >> 24 & 0xff);
        return address;
    }

    /**
     * Gson turns the list into a JSON array of strings, and an invalid ip or mask gives "[]".
     */
    public String getLocalAreaIpListJson(String ip, String mask)
    {
        List<String> localAreaIpList = getLocalAreaIpList(ip, mask);
        return gson.toJson(localAreaIpList);
    }

    public String getLocalAreaIpListJson(String ip, String mask, boolean includeLocalIp)
    {
        List<String> localAreaIpList = getLocalAreaIpList(ip, mask, includeLocalIp);
        return gson.toJson(localAreaIpList);
    }

    public String getLocalAreaIpListJson(String ip, String mask, boolean includeLocalIp, boolean ignoreFF)
    {
        List<String> localAreaIpList = getLocalAreaIpList(ip, mask, includeLocalIp, ignoreFF);
        return gson.toJson(localAreaIpList);
    }

    /**
     * Excludes the reference address and keeps the network and broadcast addresses.
     */
    public List<String> getLocalAreaIpList(String ip, String mask) {
        return getLocalAreaIpList(ip, mask, false);
    }

    /**
     * Keeps the network and broadcast addresses; includeLocalIp decides whether the reference
     * address appears.
     */
    public List<String> getLocalAreaIpList(String ip, String mask, boolean includeLocalIp)
    {
        return getLocalAreaIpList(ip, mask, includeLocalIp, false);
    }

    /**
     * 生成局域网网段内的所有IP地址。
     *
     * @param ip               参照ip,一般为当前手机所归属的局域网中的IP
     * @param mask             子网掩码
     * @param includeLocalIp   是否包含参照ip
     * @param ignoreFF         是否忽略网段的首尾两个IP地址
     * @return List<String> IP列表
     */
    public List<String> getLocalAreaIpList(String ip, String mask, boolean includeLocalIp, boolean ignoreFF)
    {
        if(isIp(ip)&&isMask(mask)){
            String[] maskStr=getIpBinary(mask);
            String[] ipStr=getIpBinary(ip);
            byte[] maskBin=toBinary(maskStr);
            byte[] ipBin=toBinary(ipStr);
            //计算网段IP数 2^zeroNumber
            int zeroNumber=0;
            for(int i=0;i<maskBin.length;i++){
                zeroNumber+=maskBin[i];
            }
            zeroNumber=32-zeroNumber;
            int ipTotal=(1<<zeroNumber);
            //与操作
            byte[] andBinary=new byte[32];
            for(int i=0;i<32;i++){
                andBinary[i]=(byte)(maskBin[i]&ipBin[i]);
            }
            List<String> ipList=new ArrayList<>(ipTotal);
            StringBuilder sb=new StringBuilder();
            for (int i = 0; i < ipTotal; i++) {
                int temp=0;
                for(int j=0;j<32;j++){
                    // Each bit is shifted by its place within its octet, so j%8 == 0 is the top
                    // bit (<<7). After bits 7, 15, 23 and 31 the finished octet is appended and
                    // temp is reset.
                    temp+=andBinary[j]<<(7-j%8);
                    if(j!=0&&(j+1)%8==0){
                        if(sb.length()==0){
                            sb.append(temp);
                        }
                        else {
                            sb.append(".");
                            sb.append(temp);
                        }
                        temp=0;
                    }
                }

                // The increment comes after formatting, so entry i is the network address plus i.
                binaryArrayPlus(andBinary,1);
                String ipTemp=sb.toString();
                sb.delete(0,sb.length());
                // With ignoreFF, the first and last addresses (network and broadcast) are dropped;
                // for the /24 example that leaves 254 candidates.
                if(!ignoreFF || !(i==0 || i==ipTotal-1))
                {
                    //如果ip地址和当前设备的ip一致，是否添加入ipList
                    if (includeLocalIp || !ipTemp.equals(ip)) {
                        ipList.add(ipTemp);
                    }
                }
            }
            return ipList;
        }
        else{
            // Invalid input logs both check results and returns an empty list, never null.
            ImiLog.logi("isIp : "+ isIp(ip)+" isMask : "+isMask(mask));
            return new ArrayList<>();
        }
    }

    /**
     * Adds addNumber in place to a big-endian bit array, most significant bit at index 0, by
     * applying +1 with carry addNumber times.
     */
    public void binaryArrayPlus(byte[] binary, int addNumber){
        binaryArrayPlus(binary,binary.length-1,addNumber);
    }

    private void binaryArrayPlus(byte[] binaryArray, int index, int addNumber){
        if(index<0){
            binaryArray[0]=0;
            return;
        }
        binaryArray[index]+=1;
        addNumber--;
        if(binaryArray[index]>1){
            binaryArrayPlus(binaryArray,index-1,1);
            binaryArray[index]=0;
        }
        // Each remaining unit of addNumber repeats the +1 at the same index, one recursion level
        // per unit.
        if(addNumber>0){
            binaryArrayPlus(binaryArray,index,addNumber);
        }
    }

    /**
     * Four dot-separated octets from 0 to 255. Leading zeros such as 010 are accepted through
     * [0-1]?\d{1,2}.
     */
    private final String IPV4 = "^((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}$";
    private final String IP_MASK= "^((128|192)|2(24|4[08]|5[245]))(\\.(0|(128|192)|2((24)|(4[08])|(5[245])))){3}$";
    public boolean isIp(String ip){
        if(ip == null){
            return false;
        }
        return Pattern.compile(IPV4).matcher(ip).matches();
    }

    public boolean isMask(String mask){
        if(mask == null){
            return false;
        }
        return Pattern.compile(IP_MASK).matcher(mask).matches();
    }

    /**
     * Splits on dots and left-pads each octet to 8 binary digits, for example 10 to 1010 to
     * 00001010. It reads exactly four parts, so callers check the input with isIp first.
     */
    public String[] getIpBinary(String ip){
        String[] binaryStr=ip.split("\\.");
        for(int i=0;i<4;i++){
            binaryStr[i]=Integer.toBinaryString(Integer.parseInt(binaryStr[i]));
            if(binaryStr[i].length()<8){
                StringBuilder zeros=new StringBuilder();
                for(int j=0;j<8-binaryStr[i].length();j++)
                {
                    zeros.append("0");
                }
                binaryStr[i]=zeros.toString()+binaryStr[i];
            }
        }
        return binaryStr;
    }

    /**
     * The width is taken from the first string. Four 8-character strings give 32 entries, and
     * entry 0 is the top bit of the first octet.
     */
    public byte[] toBinary(String[] ips){
        int ipLength=ips[0].length();
        byte[] binaryValue =new byte[ips.length*ipLength];
        for(int i=0;i<ips.length;i++){
            for(int j=0;j<ipLength;j++){
                binaryValue[ipLength*i+j]= (ips[i].charAt(j)=='1'? (byte) 0x01:0x00);
            }
        }
        return binaryValue;
    }

    /**
     * -1 makes the first Draw call always write a file.
     */
    private long lastDrawTime = -1;

    /**
     * Converts the RGBA buffer to a bitmap and writes it as a PNG into the external cache
     * directory, named by the current time in milliseconds. It writes only when more than 2 ms
     * have passed since the previous write finished.
     */
    public void Draw(byte[] buffer, int width, int height){
        long now = System.currentTimeMillis();
        if (now - lastDrawTime > 2.0f){
            Bitmap bitmap = decodeBytes2ToBitmap(buffer, width, height);
            try {
                String pngPath = context.getExternalCacheDir() + "/" + System.currentTimeMillis() + ".png";
                OutputStream fout = new FileOutputStream(pngPath);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                } finally {
                    fout.close();
                }
            } catch (Exception e) {
                Log.e("MyLog", e.toString());
            }
            // Taken after the write, so the gap is measured from the end of the previous write.
            lastDrawTime = System.currentTimeMillis();
        }
    }

    /**
     * Does nothing until the detector exists. Rotation codes 0 to 3 map to 0, 90, 180 and 270
     * degrees clockwise, and any other code keeps 0 degrees. The stride width * 4 matches four
     * bytes per RGBA8888 pixel.
     */
    public void DetectSkeleton(ByteBuffer in, int width, int height, int rotation){
        Rotation detectRotation = Rotation.CLOCKWISE_ROTATE_0;
        if (mSkeletonDetector != null) {

            switch (rotation) {
                case 0:
                    detectRotation = Rotation.CLOCKWISE_ROTATE_0;
                    break;
                case 1:
                    detectRotation = Rotation.CLOCKWISE_ROTATE_90;
                    break;
                case 2:
                    detectRotation = Rotation.CLOCKWISE_ROTATE_180;
                    break;
                case 3:
                    detectRotation = Rotation.CLOCKWISE_ROTATE_270;
                    break;
            }
            BefSkeletonInfo skeletonInfo = mSkeletonDetector.detectSkeleton(in, PixlFormat.RGBA8888, width, height, width * 4, detectRotation);

            // The points are cleared and num is reset for each frame, so an older frame's extra
            // skeletons do not linger; a frame with no detection is still forwarded with num 0.
            Arrays.fill(nativeSkeletonInfo.pointsArray, 0.0f);
            nativeSkeletonInfo.width = width;
            nativeSkeletonInfo.height = height;
            nativeSkeletonInfo.rotation = rotation;
            nativeSkeletonInfo.num = 0;
            if (skeletonInfo != null) {
                if (skeletonInfo.getSkeletonNum() > 0) {
                    BefSkeletonInfo.Skeleton[] skeletonList = skeletonInfo.getSkeletons();
                    int index = 0;
                    for (BefSkeletonInfo.Skeleton skeleton : skeletonList) {
                        int pointIndex = 0;
                        // Each skeleton takes 14 keypoints of x and y, which is 28 floats, and
                        // skeleton k starts at k * 28. For example, skeleton 1, keypoint 3 puts x
                        // at 34 and y at 35.
                        for (int i = 0; i < 14; i++) {
                            nativeSkeletonInfo.pointsArray[index * 14 * 2 + pointIndex] = skeleton.getKeypoints()[i].getX();
                            nativeSkeletonInfo.pointsArray[index * 14 * 2 + pointIndex + 1] = skeleton.getKeypoints()[i].getY();
                            pointIndex += 2;
                        }
                        index++;
                    }
                    nativeSkeletonInfo.num = index;
                }
            }
            // The native side receives the points before the same data is serialised and sent.
            NativeBefSkeleton.setSkeleton(nativeSkeletonInfo.width, nativeSkeletonInfo.height, nativeSkeletonInfo.rotation, nativeSkeletonInfo.num, nativeSkeletonInfo.pointsArray);
            String joints = gson.toJson(nativeSkeletonInfo);
            SendJoints(joints);
            SendRotation(rotation);
        }
    }

    /**
     * Changes the detector's point objects in place. For each point it mirrors x, then flips y
     * when rotate180 is set, then swaps x and y. For example, width 720 and point (100, 50) with
     * mirror and swap give (620, 50) and then (50, 620).
     */
    public void TransformSkeleton(BefSkeletonInfo skeletonInfo, int width, int height, boolean swapWidthHeight, boolean mirror, boolean rotate180) {
        BefSkeletonInfo.Skeleton[] skeletons = skeletonInfo.getSkeletons();
        for (int j=0;j<skeletons.length;j++) {
            BefSkeletonInfo.SkeletonPoint[] points = skeletons[j].getKeypoints();
            for (int i = 0; i < points.length; i++) {
                BefSkeletonInfo.SkeletonPoint p = points[i];
                if (mirror) {
                    p.setX(width - p.getX());
                }
                if (rotate180) {
                    p.setY(height - p.getY());
                }
                if (swapWidthHeight) {
                    float rawX = p.getX();
                    p.setX(p.getY());
                    p.setY(rawX);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    /**
     * Reacts only to activities whose local class name contains "Unity". On API 23 and above
     * initSDK runs only when all three permissions are granted. onPermissionRequested fires on
     * every such resume, granted or not.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        boolean isUnity = activity.getLocalClassName().contains("Unity");
        if (isUnity == false){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                initSDK();
            }
        }
        else {
            initSDK();
        }
        if (onMessage != null){
            onMessage.onPermissionRequested();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void onConnect() {
        // Forwards the searcher's connect event to the listener, if one is set.
        if(onMessage != null)
        {
            onMessage.onConnect();
        }
    }

    @Override
    public void onDisconnect(){
        // The searcher is asked to disconnect before the listener hears about it; onNotconnect and
        // onError follow the same order.
        DisconnectProvider();
        if(onMessage != null)
        {
            onMessage.onDisconnect();
        }
    }

    @Override
    public void onNotconnect(String ip)
    {
        DisconnectProvider();
        if(onMessage != null)
        {
            onMessage.onNotconnect(ip);
        }
    }

    @Override
    public void onError(int code, String message)
    {
        DisconnectProvider();
        if(onMessage != null)
        {
            onMessage.onError(code, message);
        }
    }

    /**
     * If the package lookup fails, mVersionCode keeps its previous value, which is 0 on a fresh
     * helper.
     */
    private void initVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            mVersionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * What the Unity game hears from the helper; it hands its own implementation to Start.
     */
    public interface OnImiUDPGameMessageListener
    {
        void onConnect();

        void onDisconnect();

        void onNotconnect(String ip);

        void onError(int code, String message);

        /**
         * Receives the native rotation code from 0 to 3, and only when it differs from the last
         * one sent.
         */
        void onRotation(int rotation);

        void onPermissionRequested();

        /**
         * loaded is true only when the parsed player-info value is 1.
         */
        void onPlayerInfo(boolean loaded);

        void onCalorie(int calorie);

        void onEnterGame();

        void onExitGame();

        /**
         * strengthen is true only when the parsed value is 1.
         */
        void onStrengthenEffect(boolean strengthen);
    }

    /**
     * The parser returns -1 for data that is not a player-info message; any other value counts as
     * handled.
     */
    class ImiUDPGamePlayerInfoHandler implements ImiUDPGameSearcher.ImiUDPGameReceiveHandler
    {
        @Override
        public boolean onHandle(String ip, int port, String data)
        {
            int playerInfo = ImiMessageCreator.parseToPlayerInfo(data);
            if(playerInfo == -1)
            {
                return false;
            }
            if(onMessage != null)
            {
                onMessage.onPlayerInfo(playerInfo == 1);
            }
            return true;
        }
    }

    class ImiUDPGameCalorieHandler implements ImiUDPGameSearcher.ImiUDPGameReceiveHandler
    {
        @Override
        public boolean onHandle(String ip, int port, String data)
        {
            // -1 marks data that is not a calorie message, so a calorie of -1 can never reach the
            // listener.
            int calorie = ImiMessageCreator.parseToCalorie(data);
            if(calorie == -1)
            {
                return false;
            }
            if(onMessage != null)
            {
                onMessage.onCalorie(calorie);
            }
            return true;
        }
    }

    class ImiUDPGameEnterHandler implements ImiUDPGameSearcher.ImiUDPGameReceiveHandler
    {
        @Override
        public boolean onHandle(String ip, int port, String data)
        {
            // A false result from the parser leaves the message to the other handlers in the list.
            if(!ImiMessageCreator.parseToEnterGame(data))
            {
                return false;
            }
            if(onMessage != null)
            {
                onMessage.onEnterGame();
            }
            return true;
        }
    }

    class ImiUDPGameExitHandler implements ImiUDPGameSearcher.ImiUDPGameReceiveHandler
    {
        @Override
        public boolean onHandle(String ip, int port, String data)
        {
            // Like the enter handler, but for the exit-game message.
            if(!ImiMessageCreator.parseToExitGame(data))
            {
                return false;
            }
            if(onMessage != null)
            {
                onMessage.onExitGame();
            }
            return true;
        }
    }

    class ImiUDPStrengthenEffectHandler implements ImiUDPGameSearcher.ImiUDPGameReceiveHandler
    {
        @Override
        public boolean onHandle(String ip, int port, String data)
        {
            // -1 marks data that is not this message; 1 means on and any other value means off.
            int strengthen = ImiMessageCreator.parseToStrengthenEffect(data);
            if(strengthen == -1)
            {
                return false;
            }
            if(onMessage != null)
            {
                onMessage.onStrengthenEffect(strengthen == 1);
            }
            return true;
        }
    }

    /**
     * Resolved to a full path through ResourceHelper.getLicensePath when the detector is
     * initialised.
     */
    public static final String LICENSE_NAME = "haixin_19700101_20991231_com.dormetix.kuwan_haixin_v3.6.1.licbag";

    /**
     * Unzips the named asset into files/assets in the background. onPostExecute then runs on the
     * main thread, records the result against the version code and calls initSkeleton whatever the
     * result was.
     */
    class UnzipTask extends AsyncTask<String, Void, Boolean> {

        private Context mContext;

        public UnzipTask(Context c) {
            mContext = c;
        }

        @Override
        protected Boolean doInBackground(String... assetNames) {
            // Only the first asset name is used.
            String assetName = assetNames[0];

            String unzipPath = mContext.getFilesDir().getAbsolutePath()+"/assets";
            File unzipDir = new File(unzipPath);
            return FileUtils.unzipAssetFile(mContext, assetName, unzipDir);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // 设置资源是否已经解压成功
            ResourceHelper.setResourceReady(mContext, result, mVersionCode);
            // initSkeleton starts its own thread for the polling loop, so the UI thread returns
            // quickly.
            initSkeleton();
        }
    }

    /**
     * Toasts are posted to the UI thread, so this can be called from any thread; context must be
     * an Activity.
     */
    private void sendUIToastMsg(final Context context, final String msg) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The buffer must hold width * height * 4 bytes. Byte 0 of each pixel goes to bits 0–7 and
     * byte 3 to bits 24–31 of the int; for example, bytes 10, 20, 30, 255 give 0xFF1E140A.
     */
    public int[] bytes2Colors(byte[] bytes, int width, int height) {
        int[] colors = new int[width * height];

        for (int h = 0; h < height; h++)
        {
            for (int w = 0; w < width; w++)
            {
                int index = h * width + w;
                int a = (bytes[index * 4 + 0] & 0xff) << 0;
                int b = (bytes[index * 4 + 1] & 0xff) << 8;
                int g = (bytes[index * 4 + 2] & 0xff) << 16;
                int r = (bytes[index * 4 + 3] & 0xff) << 24;
                colors[index] = (r | g | b | a);
            }
        }
        return colors;
    }

    public Bitmap decodeBytes2ToBitmap(byte[] bytes, int width, int height)
    {
        int[] colors = bytes2Colors(bytes, width, height);
        if (colors == null)
        {
            return null;
        }
        // The stride is width ints, because the colors array has no row padding.
        return Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Tries three ways to open a gallery and returns at the first one that starts without an
     * exception. If all three fail, it throws one Exception that carries all three error messages.
     */
    public void OpenGallery(Context context) throws Exception
    {
        // 方式1：启动包名含gallery或photo的应用
        String error1;
        try
        {
            Intent intent = new Intent(Intent.ACTION_MAIN,null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveinfoList = context.getPackageManager()
                    .queryIntentActivities(intent,0);

            List<ResolveInfo> galleryInfoList = new ArrayList<>();
            for(int ii=0;ii<resolveinfoList.size();ii++)
            {
                // A plain substring test on the package name; the first match in the launcher
                // query's order is the one launched.
                if(resolveinfoList.get(ii).activityInfo.packageName.contains("gallery") || resolveinfoList.get(ii).activityInfo.packageName.contains("photo"))
                {
                    galleryInfoList.add(resolveinfoList.get(ii));
                }
            }
            if(galleryInfoList.size() > 0)
            {
                Intent localIntent = context.getPackageManager().getLaunchIntentForPackage(galleryInfoList.get(0).activityInfo.packageName);
                context.startActivity(localIntent);
            }
            else
            {
                // Thrown so that the catch records error1 and the method falls through to the
                // second way.
                throw new ActivityNotFoundException("no gallery or photo app");
            }
            error1 = null;
        }
        catch (Exception e)
        {
            error1 = e.toString();
        }
        if(error1 == null)
        {
            Log.i("MyLog", "open grallery mode 1 success");
            return;
        }

        // 方式2：以视频目录类型打开
        String error2;
        try
        {
            Intent intent = new Intent();
            intent.setType("vnd.android.cursor.dir/video");
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            error2 = null;
        }
        catch (Exception e)
        {
            error2 = e.toString();
        }
        if(error2 == null)
        {
            Log.i("MyLog", "open grallery mode 2 success");
            return;
        }

        // 方式3：启动系统相册类别
        String error3 = null;
        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_GALLERY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            error3 = e.toString();
        }
        if(error3 == null)
        {
            Log.i("MyLog", "open grallery mode 3 success");
            return;
        }

        String error = "open grallery error : mode 1 : "+error1+" mode 2 : "+error2+" mode 3 : "+error3;
        Log.e("MyLog", error);
        throw new Exception(error);
    }

    /**
     * Creating one starts the whole sequence: it connects in the constructor, scans the path once
     * connected, and disconnects when the scan completes.
     */
    class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient
    {
        private MediaScannerConnection mediaScanner;
        private Context context;
        private String path;

        public MyMediaScannerConnectionClient(Context context, String path)
        {
            this.context = context;
            this.path = path;
            //创建扫描对象
            mediaScanner = new MediaScannerConnection(context, this);
            //连接服务
            mediaScanner.connect();
        }
        //连接媒体扫描服务成功后回调
        public void onMediaScannerConnected()
        {
            //扫描指定文件，并执行 onScanCompleted 回调函数
            mediaScanner.scanFile(path, null);
        }
        //扫描完成后回调
        public void onScanCompleted(String path, Uri uri)
        {
            //扫描完成，断开连接
            mediaScanner.disconnect();
        }
    }

    /**
     * Uses two routes: a scanner client is always created, and the ACTION_MEDIA_SCANNER_SCAN_FILE
     * broadcast is sent only when the file exists.
     */
    public void ScanGallery(Context context, String path)
    {
        new MyMediaScannerConnectionClient(context, path);
        File file = new File(path);
        if(file.exists()){
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }

}
