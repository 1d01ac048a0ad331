/*
 * Single instance that stores the Activity in a static field; the static checks use that field.
 * getInstance must run before them, otherwise on API 23 and above they return false, and every
 * LocalFileOperate call then fails. Only the Activity passed on the first call is kept. The usual
 * flow is requestRequiredPermissions, which asks with code 100901, then the host forwarding
 * onRequestPermissionsResult here, which dispatches to handlePermissionResult and AccountManager.
 * pendingInit links checkRequiredPermissions to that result: it is set when a required permission
 * is missing and cleared when all of them are granted.
 */
package com.renrolix.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager
{
  public static final String[] REQUIRED_PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET };
  public static final String[] STORAGE_PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE };
  private static Activity activity;
  private static PermissionManager instance;
  /**
   * Set by checkRequiredPermissions when a required permission is missing; handlePermissionResult
   * clears it and re-runs AccountManager init once all are granted.
   */
  private static boolean pendingInit = false;

  /**
   * Writes the static field, so the Activity is shared by all static methods.
   */
  private PermissionManager(Activity gameActivity)
  {
    activity = gameActivity;
  }

  /**
   * Double-checked creation: later calls return the first instance and ignore their argument.
   */
  public static PermissionManager getInstance(Activity gameActivity)
  {
    if (instance == null)
    {
      synchronized (PermissionManager.class)
      {
        if (instance == null)
          instance = new PermissionManager(gameActivity);
      }
    }
    return instance;
  }

  /**
   * Counts as granted only when every result is PERMISSION_GRANTED and the number of
   * results matches the number of permissions requested. Otherwise the settings dialog is shown.
   */
  private void handlePermissionResult(String[] permissions, int[] grantResults)
  {
    int permissionCount = permissions.length;
    int resultCount = grantResults.length;
    if ((permissionCount == 0) || (resultCount == 0))
      return;
    // For example, four permissions with three granted leaves granted at 3, which is not 4, so the
    // settings dialog is shown.
    int granted = 0;
    for (int i = 0; i < resultCount; i++)
    {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
        ++granted;
      SdkLogger.error("Yx3xPermissionManager", "权限：" + permissions[i] + "-->" + grantResults[i]);
    }

    if (granted == permissionCount)
    {
      AccountManager.getInstance().onPermissionsGranted();
      // resumes the start-up that was held back by a missing required permission
      if (pendingInit)
      {
        pendingInit = false;
        AccountManager.getInstance().init();
      }
      return;
    }
    showTipDialog("批量权限", "不授予权限，应用无法正常运行。是否开启该权限？(步骤：应用信息->权限->'勾选'所有权限)");
  }

  /**
   * Below API 23 permissions are granted at install, so the check always passes there.
   */
  public static boolean checkStoragePermission()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    if (activity == null)
      return false;
    for (int i = 0; STORAGE_PERMISSIONS != null && i < STORAGE_PERMISSIONS.length; i++)
    {
      if (activity.checkSelfPermission(STORAGE_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
        return false;
    }
    return true;
  }

  public static boolean checkOverlayPermission()
  {
    boolean result = true;
    // The check applies only above API 23, so on API 23 and below it returns true.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
    {
      if (activity == null)
        result = false;
      else if (!Settings.canDrawOverlays(activity))
      {
        result = false;
      }
    }
    return result;
  }

  /**
   * Stops at the first missing permission and sets pendingInit as a side effect.
   */
  public static boolean checkRequiredPermissions()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    if (activity == null)
      return false;
    for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++)
    {
      if (activity.checkSelfPermission(REQUIRED_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
      {
        pendingInit = true;
        return false;
      }
    }
    return true;
  }

  /**
   * The title argument is not used. Cancel finishes the Activity, and Settings opens this app's
   * details page in a new task.
   */
  private void showTipDialog(String title, String message)
  {
    new AlertDialog.Builder(activity).setTitle("使用警告").setMessage(message).setCancelable(false).setNegativeButton("取消", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        PermissionManager.activity.finish();
      }
    }).setPositiveButton("设置", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        try
        {
          Uri uri = Uri.parse("package:" + PermissionManager.activity.getPackageName());
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          PermissionManager.activity.startActivity(intent);
        }
        catch (Exception e)
        {
          ToastHelper.show(PermissionManager.activity, "跳转失败");
        }
        dialog.dismiss();
      }
    }).create().show();
  }

  /**
   * An empty result array, as when a request is interrupted, returns false. Otherwise it returns
   * true only for the four known request codes.
   */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (grantResults.length == 0)
      return false;
    switch (requestCode)
    {
    case 100901:
      handlePermissionResult(permissions, grantResults);
      break;
    case 100902:
      // Only the first result is checked for these single-permission codes.
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
      {
        showTipDialog("手机信息", "手机信息权限被禁止，将导应用部分功能失效，影响游戏体验。是否开启该权限？(步骤：应用信息->权限->'勾选'手机信息)");
        break;
      }
      SdkLogger.error("成功取得手机信息权限");
      break;
    case 100903:
    case 100904:
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
      {
        showTipDialog("文件读写", "文件读写权限被禁止，将导应用部分功能失效，影响游戏体验。是否开启该权限？(步骤：应用信息->权限->'勾选'读写权限)");
        break;
      }
      SdkLogger.error("成功取得文件读写权限");
      break;
    default:
      return false;
    }
    return true;
  }

  /**
   * Returns true when there is nothing to ask: below API 23, for an empty or null array, or when
   * all are already granted. Otherwise it requests only the missing permissions and returns false;
   * the outcome arrives later through onRequestPermissionsResult with the same requestCode.
   */
  public boolean requestPermissions(String[] permissions, int requestCode)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    if ((permissions == null) || (permissions.length == 0))
      return true;
    List<String> denied = new ArrayList<>();
    for (int i = 0; i < permissions.length; i++)
    {
      if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
        denied.add(permissions[i]);
    }
    int size = denied.size();
    if (size == 0)
      return true;
    activity.requestPermissions(denied.toArray(new String[size]), requestCode);
    return false;
  }

  public boolean requestRequiredPermissions()
  {
    // Code 100901 routes the answer to handlePermissionResult.
    return requestPermissions(REQUIRED_PERMISSIONS, 100901);
  }
}
