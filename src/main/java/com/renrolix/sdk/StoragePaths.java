/*
 * Path constants for the SDK's local files, all nested under ROOT_DIR on external storage. The
 * account directory holds the head images and two lookup files, and the operation-log directory
 * holds one log file. The constants are computed once, at class initialization, and the
 * "{{packageName}}" segment stays as literal text here.
 */
package com.renrolix.sdk;

/**
 * 存储路径常量类
 *
 */

public class StoragePaths {

    /**
     * 游戏数据根目录,
     */
    public static final String ROOT_DIR = LocalFileOperate.getExternalStoragePath() + "/gamevendor.example/{{packageName}}";

    /**
     * 用户账号信息
     */
    public static final String ACCOUNT_DIR = ROOT_DIR +"/DIR_ACCOUNT";
    /**
     * 用户头像
     */
    public static final String HEAD_IMG_DIR = ACCOUNT_DIR + "/HEAD_IMG";
    /**
     * 各账号头像对应的地址
     */
    public static final String ACCOUNT_TO_URL_FILE = ACCOUNT_DIR + "/ACCOUNT_TO_URL.lf";
    /**
     * url和本地缓存路径对照表
     */
    public static final String URL_TO_PATH_FILE = ACCOUNT_DIR + "/URL_TO_PATH.lf";


    /**
     * 游戏操作log
     */

    public static final String OPERATE_LOG_DIR = ROOT_DIR +"/DIR_OPERATE_LOG";
    public static final String OPERATE_LOG_FILE = OPERATE_LOG_DIR + "/OPERATE_LOG.lf";
}
