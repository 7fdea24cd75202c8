/*
 * Runs the Bluetooth layer as a state machine that ticks every 50 ms on its own Timer. It checks
 * that the adapter is on and turns it on if needed, then starts the phone's GATT server. After
 * that it cycles between a ready state, scan windows and pauses, and breaks out to connect pending
 * beacons or to send queued writes. Each tick handles only the current state, and stateElapsedMs
 * advances only when a branch falls through without returning. remainingScanMs, set from outside,
 * limits how long the scan cycle keeps going.
 */
package cn.dalbenor.lib.bluetooth;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.DalbenorLib;
import cn.dalbenor.lib.util.PermissionHelper;
import cn.dalbenor.lib.util.ThreadHelper;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

// 分层蓝牙控制：蓝牙状态，扫描，连接，发送数据
// 它不负责真正的扫描、连接和发送数据。只是定时切换状态而已。
class ScanStateTask extends TimerTask {
    enum TimerAction {
        CheckBluetoothOnOff,   // → 若关闭进入【打开蓝牙】，否则进入就绪状态
        TurnOnBluetooth,   // → 打开蓝牙
        AddServiceToMobileGatt, // → 添加服务到手机Gatt
        BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask,   // → 连接或启动扫描/持续读RSSI
        Scan_ReadRssi, // → 扫描并读RSSI
        ScanInterval_ReadRssi, // → 时效到 → [扫描]
        Connect,   // → 执行连接
        SendData;
    }

    BeaconScanner controller;
    /**
     * Period of the timer and the step added to both clocks; the modulo checks below fire only on
     * common multiples, e.g. readRssiEvery of 120 fires at 0, 600 and 1200 ms.
     */
    final long tickMs = 50;
    TimerAction state;
    long   stateElapsedMs;
    long  totalElapsedMs;
    boolean busy = false;
    long  remainingScanMs;           // -1代表不限时
    long  scanWindowMs = 3000;           // 扫描一次要多久？
    long  scanIntervalMs = 3000;         // 每次扫描间要休息多久？
    int readRssiEvery=-1;                // 每隔多少毫秒读一次已连接Beacon的RSSI，<=0 不读
    Timer timer;

    ScanStateTask() {
        remainingScanMs = 0;
    }

    /**
     * Entering a different state always zeroes the clock; the flag also zeroes it when staying in
     * the same state, which startScan uses to restart a scan window.
     */
    void setState(TimerAction state, boolean bResetStateElapsedMs) {
        if (this.state != state) {
            this.state = state;
            stateElapsedMs = 0; // reset
        }

        if (bResetStateElapsedMs == true) {
            stateElapsedMs = 0; // reset
        }
    }

    /**
     * Runs only when the state clock is a multiple of readRssiEvery, and reads the stable
     * connected beacons one at a time with 200 ms pauses, so n beacons hold the tick thread for
     * about n*200 ms. On Android 12 and later without BLUETOOTH_CONNECT, it requests the
     * permission and ends this round's loop.
     */
    void readRssiOfConnected(){
        if(readRssiEvery<=0){return;}

        this.busy = true;
        if (stateElapsedMs % readRssiEvery == 0) {
            ArrayList<Beacon> items = this.controller.beacons.getStableConnected();
            for (Beacon one : items) {
                if(one!=null && one._gatt!=null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission(android.Manifest.permission.BLUETOOTH_CONNECT, 0);
                        break;
                    }
                    one._gatt.readRemoteRssi();

                    // 每读一个歇200ms
                    ThreadHelper.sleep(200);
                }
            }
        }
        this.busy = false;

    }

    @Override
    public void run() {

        // When the library key differs from the expected literal, each tick posts a main-thread
        // task that cancels the shared timer 30 minutes later, which ends all further ticks.
        if (!Objects.equals(DalbenorLib.getKEY(), "YOUR-LICENSE-KEY")){
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run() {
                    timer.cancel();
                }}, 30 * 60 * 1000);
        }

        if (this.busy == true) return;

        if (state == TimerAction.CheckBluetoothOnOff) {
            // The clock is 0 on entry, so the first tick checks at once; with an adapter present
            // that tick always leaves this state, and only a null adapter keeps it here, logging
            // every 20 s.
            if (stateElapsedMs % 20000 == 0) { // 每过X秒，检查一下蓝牙开关

                if (this.controller.bluetoothAdapter != null) {
                    if (this.controller.bluetoothAdapter.isEnabled()) {
                        // 蓝牙已开，进入就绪状态
                        setState(TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
                    } else {
                        // 打开蓝牙
                        setState(TimerAction.TurnOnBluetooth, false);
                    }
                } else {
                    Log.d("DalbenorLib", "【异常】_bt._adapter是NULL");
                }
                return;
            }

        } else if (state == TimerAction.TurnOnBluetooth) {
            // enable() is requested once on entry; the adapter is then polled every 500 ms, and
            // the machine stays in this state until it reports enabled.
            if (stateElapsedMs == 0) {
                if (this.controller.bluetoothAdapter != null) {
                    this.controller.bluetoothAdapter.enable();

                    Log.d("DalbenorLib", "蓝牙没开，现在打开它。。。\n");
                }
            }

            // 每过X毫秒，检查一下蓝牙是否已打开
            if (stateElapsedMs % 500 == 0) {
                if (this.controller.bluetoothAdapter != null) {
                    if (this.controller.bluetoothAdapter.isEnabled()) {
                        Log.d("DalbenorLib", "蓝牙已打开，即将添加服务到手机Gatt");
                        setState(TimerAction.AddServiceToMobileGatt, false);
                        return;
                    }

                }

            }

        } else if (state == TimerAction.AddServiceToMobileGatt) { // 增加服务到Gatt
            // The server start is tried once, and the machine moves to ready whether it succeeded
            // or failed.
            if (stateElapsedMs == 0) {
                if (this.controller.startGattServer())
                    Log.d("DalbenorLib", "手机添加服务到gatt。。。成功。。。");
                else
                    Log.d("DalbenorLib", "手机添加服务到gatt。。。失败 ！！！");

                setState(TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
                return;
            }

        } else if (state == TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask) {
            if (stateElapsedMs == 0) {
                this.controller.stopScan(); // 连接与发送前应确保停止扫描
            }

            // Priority order: sending to an already connected target first, then connecting, then
            // reading RSSI and scanning.
            if (this.controller.writeQueue.hasStatus(BeaconConnectStatus.Connected) == true) {
                // 发送数据
                setState(TimerAction.SendData, false);
                return;
            } else if (this.controller.beacons.getNeedConnect().isEmpty() == false) {
                // 连接beacon
                setState(TimerAction.Connect, false);
                return;
            } else {

                // Bluetooth is everything fine ，
                readRssiOfConnected();

                // 有待重连的Beacon时追加扫描时间，预留10轮扫描
                if (this.controller.beacons.getPendingConnect().isEmpty() == false || this.controller.writeQueue.hasStatus(BeaconConnectStatus.Disconnected) == true) {
                    // With both periods at 3000 ms, this passes 60000 ms to addScanTime on every
                    // ready tick where a reconnect, or a write to a disconnected target, is
                    // waiting.
                    this.controller.addScanTime((scanWindowMs + scanIntervalMs) * 10);
                }

                // -1 means unlimited; with 0 the machine idles in ready, and its clock keeps
                // ticking so the RSSI reads continue.
                if (this.remainingScanMs > 0 || this.remainingScanMs == -1) {
                    setState(TimerAction.Scan_ReadRssi, false); // 启用扫描
                    return;
                }
            }

        } else if (state == TimerAction.Scan_ReadRssi) {

            if (this.controller.writeQueue.hasStatus(BeaconConnectStatus.Connected) == true) {
                setState(TimerAction.SendData, false);
                return;
            }

            // Bluetooth is everything fine ，
            readRssiOfConnected();

            // 扫描新 beacon
            if (this.remainingScanMs == 0) {
                setState(TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
                return;
            } else {
                // Scanning starts on the first tick of the window.
                if (stateElapsedMs == 0) {
                    Log.d("DalbenorLib", "状态 -> 扫描");
                    this.controller.startScan();
                } else {
                    // When a window ends, remaining time drops by a whole window plus interval and
                    // is floored at 0; e.g. 10000 ms with 3000+3000 leaves 4000, then 0 after the
                    // next window.
                    if (stateElapsedMs >= scanWindowMs) { // 到时间
                        if (remainingScanMs != -1) {  // -1代表不限时
                            remainingScanMs -= (scanWindowMs + scanIntervalMs);
                            if (remainingScanMs < 0) remainingScanMs = 0;
                        }
                        // With a zero interval the state and its clock stay as they are, so every
                        // later tick past the window subtracts again until remaining reaches 0, or
                        // keeps scanning when it is -1.
                        if (this.scanIntervalMs > 0) {
                            setState(TimerAction.ScanInterval_ReadRssi, false);  // 启用扫描间隔
                        }
                        return;
                    }
                }
            }
        } else if (state == TimerAction.ScanInterval_ReadRssi) {
            if (this.controller.writeQueue.hasStatus(BeaconConnectStatus.Connected) == true) {
                setState(TimerAction.SendData, false);
                return;
            }

            // Bluetooth is everything fine ，
            readRssiOfConnected();

            // The scan is stopped on entry; once scanIntervalMs has passed, returning to
            // Scan_ReadRssi starts a new scan on that state's first tick.
            if (stateElapsedMs == 0) {
                Log.d("DalbenorLib", "状态 -> 扫描间隔");
                this.controller.stopScan();
            } else if (stateElapsedMs >= scanIntervalMs) {
                // 到时间
                setState(TimerAction.Scan_ReadRssi, false);  // 重新扫描
                return;
            }
        } else if (state == TimerAction.Connect) {
            if (stateElapsedMs == 0) {
                this.controller.stopScan(); // 连接前应先停止扫描
            }

            // Tries every pending beacon in one tick, pausing 200 ms after each connect that is
            // accepted, then returns to ready. It works from getPendingConnect, not from the
            // getNeedConnect list that led here.
            this.busy = true;

            ArrayList<Beacon> items = this.controller.beacons.getPendingConnect();
            for (Beacon one : items) {
                if(this.controller.connectBeacon(one._mac)){
                    Log.d("DalbenorLib", "连接Beacon："+one._mac+", 休眠200ms，再连接下一个");
                    ThreadHelper.sleep(200);// 连一个就歇200ms
                }
            }

            // 回到就绪状态
            setState(TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);

            this.busy = false;
            return;

        } else if (state == TimerAction.SendData) {
            if (stateElapsedMs == 0) {
                this.controller.stopScan(); // 发送前应确保停止扫描
            }

            // 发数据
            int retried = -1;
            // Each write whose address is connected is sent; on success the entry is removed and
            // index steps back so the item shifted into this slot is not skipped. Writes to
            // unconnected addresses stay queued.
            for (int index = 0; index < this.controller.writeQueue.size(); index++) {
                PendingWrite one = this.controller.writeQueue.get(index);
                if(one!=null && BT.isBeaconConnected(one.address)) {
                    if (this.controller.sendBytesToBeacon(one.address, one.data)) {
                        // 将成功发送的指令移除
                        this.controller.writeQueue.removeAt(index);
                        index--;

                        Log.d("DalbenorLib", "发送数据（成功）："+one.address+ ConvertEx.bytes_to_hexString(one.data,false,null));

                        ThreadHelper.sleep(200);
                    } else {
                        Log.d("DalbenorLib", "发送数据（失败）："+one.address+ ConvertEx.bytes_to_hexString(one.data,false,null));
                        // 立即重试这一条, once; if that fails too it stays queued for the next round.
                        if (retried != index) {
                            retried = index;
                            index--;
                        }
                    }
                }
            }

            // 回到就绪状态
            setState(TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
            return;
        }

        this.stateElapsedMs += tickMs;
        this.totalElapsedMs += tickMs;
    }

    /**
     * Restarts scanning with a fresh window, even when a scan is already running.
     */
    public void startScan() {
        setState(TimerAction.Scan_ReadRssi, true);
    }

    /**
     * Setting 0 while scanning or pausing sends the machine straight to ready, whose first tick
     * stops the scan.
     */
    public void setRemainingScanMs(long scanTime_ms) {
        remainingScanMs = scanTime_ms;
        if(remainingScanMs ==0){
            if(state == TimerAction.Scan_ReadRssi || state == TimerAction.ScanInterval_ReadRssi ){
                setState(TimerAction.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
            }
        }
    }

    /**
     * Begins at the adapter check; the timer is created only once, so a later call only replaces
     * the controller and resets the state.
     */
    public void start(BeaconScanner controller) {
        this.controller = controller;
        state = TimerAction.CheckBluetoothOnOff;

        if (timer == null) {
            timer = new Timer();
            timer.schedule(this, 0, tickMs);
        }
    }
}
