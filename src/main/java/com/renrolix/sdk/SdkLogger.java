/*
 * Filters messages by logLevel and sends them to two independent outputs. Logcat is used when
 * debugEnabled is set, and an append-only daily file on external storage when fileLogEnabled is
 * set. Each one-argument overload supplies the default tag and delegates to its two-argument form.
 * That form checks the level, then calls Log and writeLog. Both flags start false, so by default
 * messages pass the level check but reach neither output.
 */
package com.renrolix.sdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SdkLogger {
    private static boolean debugEnabled = false;
    private static boolean fileLogEnabled = false;
    private static String tag = "YX3X_SDK";
    private static String logFileSuffix = "_vsg_sdk_log.txt";
    private static String logDirPath = "/VSG_SDK/log/";
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static int logLevel = 4; // 4 logs debug, info and error; 3 info and error; 1 error only

    public static void debug(String message) {
        debug(tag, message);
    }

    public static void debug(String logTag, String message) {
        if(logLevel >= 4) {
            if(debugEnabled) {
                Log.d(logTag, message);
            }

            // The file write is attempted whether or not debugEnabled is set, because writeLog
            // checks fileLogEnabled itself.
            writeLog("Debug", logTag, message);
        }
    }

    /**
     * Opens the current day's file in append mode for each call. It writes one line of the form
     * "time    level    tag    content", separated by four spaces, then closes the file. The file
     * name is the yyyy-MM-dd date followed by logFileSuffix.
     */
    private static void writeLog(String level, String tag, String content) {

        if(!fileLogEnabled) {
            return;
        } else if (!ensureLogDir()) {
            return ;
        }

        Date date = new Date();
        String date_text = dateFormat.format(date);
        String log_content = dateTimeFormat.format(date)  + "    " + level + "    " + tag + "    " + content;

        String logSdPath = new File(LocalFileOperate.getExternalStoragePath(), logDirPath).getAbsolutePath();
        File logFile = new File(logSdPath, date_text + logFileSuffix);
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(logFile, true);
            BufferedWriter bufWriter = new BufferedWriter(fileWriter);
            bufWriter.write(log_content);
            bufWriter.newLine();
            bufWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever an external storage path is available, even if mkdirs fails. An empty
     * path counts as no SD card, and the file write is then skipped.
     */
    private static boolean ensureLogDir() {
        boolean hasSdCard = false;
        String sdcardPath = LocalFileOperate.getExternalStoragePath();
        if (!sdcardPath.equals("")) {
            hasSdCard = true;
            File logDirFile = new File(sdcardPath, logDirPath);
            if(!logDirFile.exists() || !logDirFile.isDirectory()) {
                Log.d(tag, "创建Log目录");
                try{
                    logDirFile.mkdirs();
                } catch (Exception e) {
                    Log.d("_tag", e.toString());
                }
            }
        } else {
            Log.d(tag, "SD卡不存在");
        }
        return hasSdCard;
    }

    public static void info(String message) {
        info(tag, message);
    }

    /**
     * Info is kept at logLevel 3 or above, so the default level of 4 includes it.
     */
    public static void info(String logTag, String message) {
        if(logLevel >= 3) {
            if(debugEnabled) {
                Log.i(logTag, message);
            }

            writeLog("Info", logTag, message);
        }
    }

    public static void error(String message) {
        error(tag, message);
    }

    /**
     * Errors pass at any logLevel of 1 or more, so only 0 or below silences them.
     */
    public static void error(String logTag, String message) {
        if(logLevel >= 1) {
            if(debugEnabled) {
                Log.e(logTag, message);
            }

            writeLog("Error", logTag, message);
        }
    }
}
