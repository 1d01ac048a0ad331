/*
 * Queues file writes for one shared worker. Static methods create the single instance if needed,
 * add to a pending list or map under that collection's lock, and call start. The worker drains
 * every queue in turn until none has work, then waits five seconds and checks again, ending after
 * two such idle rounds. It clears the operation log, writes the newest log list, saves bitmaps as
 * JPEG, and writes the URL-to-path and account maps. A call made while the thread is alive is
 * handled by the running loop, because start resets the round count.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDataWriter extends BackgroundTask {
    private static final String tag = LocalDataWriter.class.getSimpleName();

    private static LocalDataWriter instance = null;
    /**
     * Set by clearLogQueue to ask the worker to delete the operation log file, and volatile so the
     * worker thread sees the change; saveOperationLog cancels a pending clear.
     */
    private volatile boolean clearRequested = false;
    /**
     * Lists of log lines waiting to be written; only the newest list is written and the others are
     * discarded.
     */
    private List<List<String>> logQueue;

    private Map<String, Bitmap> pendingImages;
    /**
     * File names in arrival order, each the key of its bitmap in pendingImages; both collections
     * are changed together under the pendingImages lock.
     */
    private List<String> pendingImagePaths;

    /**
     * Entries for the URL-to-path file; each flush passes writeMap only the entries gathered since
     * the previous flush.
     */
    private Map<String, String> pendingAvatarPaths;

    //账号升级，修改历史账号列表信息
    private Map<String, String> pendingRenames;
    /**
     * Name-to-email pairs from createAccount, merged into the stored account map by flushAccounts.
     */
    private Map<String, String> pendingNewAccounts;

    //保存历史账号列表的信息
    private Map<String, String> pendingSavedAccounts;
    /**
     * Replaced on each saveAccountImage call and used for the media-scan broadcast after a bitmap
     * is saved, so only the latest context is kept.
     */
    private Context context;

    /**
     * Counts the idle rounds of run; start sets it back to 0 so a running worker keeps going for
     * two more rounds.
     */
    private int runCount = 0;

    public LocalDataWriter() {
        this.logQueue = new ArrayList<List<String>>();

        this.pendingImages = new HashMap<String, Bitmap>();
        this.pendingImagePaths = new ArrayList<String>();

        this.pendingAvatarPaths = new HashMap<String, String>();

        this.pendingRenames = new HashMap<String, String>();

        this.pendingNewAccounts = new HashMap<String, String>();

        this.pendingSavedAccounts = new HashMap<String, String>();
    }

    /**
     * Queues image to be saved as JPEG at filename and keeps context for the later media scan. The
     * worker does the write, so the file may not exist yet when this returns.
     */
    public static synchronized LocalDataWriter saveAccountImage(Context context, Bitmap image, String filename) {
        if(instance == null) {
            instance = new LocalDataWriter();
        }

        instance.context = context;

        synchronized (instance.pendingImages){
            instance.pendingImages.put(filename, image);
            instance.pendingImagePaths.add(filename);
        }
        SdkLogger.debug(tag,"-------账号信息保存启动");

        instance.start();

        return instance;
    }

    /**
     * Queues moving oldName's entry in the account file to newName, applied later by
     * flushUpgrades.
     */
    public static synchronized LocalDataWriter upgradeAccount(String oldName, String newName) {

        if(instance == null) {
            instance = new LocalDataWriter();
        }

        synchronized (instance.pendingRenames) {
            instance.pendingRenames.put(oldName, newName);
        }

        SdkLogger.debug(tag,"-------账号升级，修改历史账号列表信息启动");

        instance.start();

        return instance;
    }

    /**
     * Queues logs as the new contents of the operation log and cancels a pending clear; if several
     * lists queue up before a flush, only the last is written.
     */
    public static synchronized LocalDataWriter saveOperationLog(List<String> logs) {
        if(instance == null) {
            instance = new LocalDataWriter();
        }
        synchronized (instance.logQueue) {
            instance.clearRequested = false;
            instance.logQueue.add(logs);
        }

        SdkLogger.debug(tag,"-------操作日志保存启动");
        instance.start();
        return instance;
    }

    /**
     * Adds avatarPaths to the pending map; a key given again before the flush keeps its latest
     * value.
     */
    public static synchronized LocalDataWriter saveAvatarPaths(Map<String, String> avatarPaths) {
        if (instance == null) {
            instance = new LocalDataWriter();
        }

        synchronized (instance.pendingAvatarPaths) {
           instance.pendingAvatarPaths.putAll(avatarPaths);
        }

        SdkLogger.debug(tag,"-------历史账号列表信息保存启动");
        instance.start();
        return instance;
    }

    public static String getStoragePath() {
        return LocalFileOperate.getExternalStoragePath();
    }

    public static List<String> loadOperationLog(String filename) {
        return LocalFileOperate.readLines(filename);
    }

    /**
     * Queues name with email for merging into the account file; a repeated name before the flush
     * keeps the latest email.
     */
    public static synchronized LocalDataWriter createAccount(String name, String email) {
        if(instance == null) {
            instance = new LocalDataWriter();
        }

        synchronized (instance.pendingNewAccounts) {
            instance.pendingNewAccounts.put(name, email);
        }
        SdkLogger.debug(tag,"-------新建账号，修改历史账号列表信息启动");

        instance.start();

        return instance;
    }

    /**
     * Queues accounts for flushSavedAccounts, which writes them without first reading the account
     * file, unlike flushUpgrades and flushAccounts.
     */
    public static synchronized LocalDataWriter saveSavedAccounts(Map<String, String> accounts) {
        if (instance == null) {
            instance = new LocalDataWriter();
        }

        synchronized (instance.pendingSavedAccounts) {
            instance.pendingSavedAccounts.putAll(accounts);
        }

        SdkLogger.debug(tag,"-------保存历史账号列表信息启动");
        instance.start();
        return instance;
    }

    public static Map<String, String> loadAccountMap(String filename) {
        return LocalFileOperate.readMap(filename);
    }

    /**
     * Drops queued log lists and flags the log file for deletion under the logQueue lock, so a
     * concurrent saveOperationLog cannot run between the clear and the flag.
     */
    public static synchronized void clearLogQueue() {
        if(instance == null) {
            instance = new LocalDataWriter();
        }
        synchronized (instance.logQueue) {
            instance.logQueue.clear();
            instance.clearRequested = true;
        }

        instance.start();
    }

    /**
     * Compresses bitmap to JPEG at quality 100 in memory, writes the bytes to filename and, if
     * that succeeded, broadcasts a media-scanner request for the file. An exception thrown before
     * the write succeeds leaves the result false.
     */
    private static boolean saveBitmap(Context context, Bitmap bitmap, String filename) {
        boolean saved = false;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] data = stream.toByteArray();

            saved = LocalFileOperate.saveBytes(data, filename);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(saved) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(filename));
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
            }
        } catch (Exception e) {
        }
        return saved;
    }

    public static boolean fileExists(String filename) {
        return LocalFileOperate.fileExists(filename);
    }

    /**
     * The flag is reset before deleting, so one clear request deletes the file once.
     */
    private void flushIfRequested() {
        if(clearRequested) {
            clearRequested = false;
            deleteFile(StoragePaths.OPERATE_LOG_FILE);
        }
    }

    public static boolean deleteFile(String filename) {
        return LocalFileOperate.deleteFile(filename);
    }

    public static File getFile(String filename) {
        return LocalFileOperate.createFile(filename);
    }

    /**
     * The emptiness check is repeated inside the lock because clearLogQueue can empty the queue
     * between the first check and the lock.
     */
    private void flushLogs() {
        if(logQueue.size() > 0) {
            List<String> list;
            synchronized (logQueue) {
                if (logQueue.isEmpty()) {
                    return;
                }
                list = logQueue.get(logQueue.size() - 1);
                logQueue.clear();
            }
            LocalFileOperate.createFile(StoragePaths.OPERATE_LOG_FILE);
            LocalFileOperate.writeLines(StoragePaths.OPERATE_LOG_FILE, list, false);
        }
    }

    /**
     * Takes each file name in arrival order with its bitmap under the lock, then encodes and
     * writes outside the lock, so callers can keep queuing during the slow work.
     */
    private void flushImages() {
        Bitmap image;
        String filename;
        while(pendingImagePaths.size() > 0) {
            synchronized (instance.pendingImages) {
                filename = pendingImagePaths.remove(0);
                image = pendingImages.remove(filename);
            }
            saveBitmap(context, image, filename);
        }
    }

    /**
     * Copies and clears the pending map under its lock, then writes the copy, so entries added
     * during the write wait for the next pass.
     */
    private void flushAvatarPaths() {
       if(pendingAvatarPaths.size() > 0) {
           Map<String, String> map = new HashMap<String, String>();
           synchronized (pendingAvatarPaths)
           {
                //从pendingAvatarPaths获取到map中
                map.putAll(pendingAvatarPaths);
                pendingAvatarPaths.clear();
           }
           LocalFileOperate.createFile(StoragePaths.URL_TO_PATH_FILE);
           LocalFileOperate.writeMap(StoragePaths.URL_TO_PATH_FILE, map);
       }
    }

    /**
     * Loads the account file, moves each old name's value under its new name and writes the map
     * back; for example, file {a=x} with rename a to b gives {b=x}. If the file is empty or
     * unreadable, the renames are discarded and an empty map is written.
     */
    private void flushUpgrades() {
        if(pendingRenames.size() > 0) {
            Map<String, String> map = new HashMap<String, String>();
            synchronized (pendingRenames) {
                map.putAll(pendingRenames);
                pendingRenames.clear();
            }

            Map<String, String> tempMap = LocalFileOperate.readMap(StoragePaths.ACCOUNT_TO_URL_FILE);

            if (tempMap == null) {
                tempMap = new HashMap<String, String>();
            }

            if(tempMap.size() > 0) {
                for(String key : map.keySet()) {
                    // 删除原KEY上所有数据, 添加到新KEY下
                    tempMap.put(map.get(key), tempMap.remove(key));
                }
            }
            LocalFileOperate.createFile(StoragePaths.ACCOUNT_TO_URL_FILE);
            LocalFileOperate.writeMap(StoragePaths.ACCOUNT_TO_URL_FILE, tempMap);
        }
    }

    /**
     * Reads the account file, merges in the queued pairs, with queued values winning for the same
     * name, and writes the result back.
     */
    private void flushAccounts() {
        if(pendingNewAccounts.size() > 0){
            Map<String, String> tempMap = LocalFileOperate.readMap(StoragePaths.ACCOUNT_TO_URL_FILE);
            if (tempMap == null) {
                tempMap = new HashMap<String, String>();
            }
            synchronized (instance.pendingNewAccounts) {
                tempMap.putAll(pendingNewAccounts);
                pendingNewAccounts.clear();
            }

            LocalFileOperate.createFile(StoragePaths.ACCOUNT_TO_URL_FILE);
            LocalFileOperate.writeMap(StoragePaths.ACCOUNT_TO_URL_FILE, tempMap);

        }
    }

    /**
     * Writes only the queued pairs, copied out and cleared under the lock.
     */
    private void flushSavedAccounts() {

        if(pendingSavedAccounts.size() >0) {

            Map<String, String> tempSaveMap = new HashMap<String, String>();

            synchronized (instance.pendingSavedAccounts){
                tempSaveMap.putAll(instance.pendingSavedAccounts);
                instance.pendingSavedAccounts.clear();
            }

            LocalFileOperate.createFile(StoragePaths.ACCOUNT_TO_URL_FILE);
            LocalFileOperate.writeMap(StoragePaths.ACCOUNT_TO_URL_FILE, tempSaveMap);
        }
    }

    /**
     * Start of the current busy stretch in run, used to detect a drain loop that keeps running for
     * more than 5 seconds.
     */
    private Long lastCheckTime = -1L;
    @Override
    public boolean start() {
        runCount = 0;
        return super.start();
    }

    /**
     * Drains until every queue is empty and no clear is pending, then sleeps 5 seconds and checks
     * again. After the second idle round the thread ends, and the next start creates a new one. An
     * exception during a pass ends that drain and is swallowed.
     */
    @Override
    public void run() {
        while (runCount < 2) {
            runCount++;
            try {
                lastCheckTime = System.currentTimeMillis();
                while (clearRequested || logQueue.size() > 0 || pendingImagePaths.size() > 0 || pendingAvatarPaths.size() > 0
                        || pendingRenames.size() > 0 || pendingNewAccounts.size() > 0 || pendingSavedAccounts.size() > 0) {
                    flushIfRequested();
                    flushLogs();
                    flushImages();
                    flushAvatarPaths();
                    flushUpgrades();
                    flushAccounts();
                    flushSavedAccounts();
                    // If draining has lasted over 5 seconds without the queues emptying, it logs,
                    // pauses 1 second and restarts the 5-second window.
                    long span = System.currentTimeMillis() - lastCheckTime;
                    if (span > 5000) {
                        lastCheckTime = System.currentTimeMillis();
                        Log.e(tag, "-------单线程文件操作过度:");
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {

                        }
                    }
                }
            } catch (Exception e) {
            }
            SdkLogger.debug(tag,"-------单线程文件操作自检 check:" + runCount);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }
}
