/*
 * File helpers for external storage. Each entry point first requires
 * PermissionManager.checkStoragePermission and returns null or false when it fails. Before use,
 * each path has its "{{packageName}}" placeholder replaced with Yx3xApplication.packageName. Maps
 * are kept as plain text lines of the form "key,value": writeMap and writeMapWithAppend turn them
 * into lines for writeLines, and readMap parses them back. saveBytes relies on createFile to make
 * the parent directories and replace a directory with a file, and createFile in turn uses
 * deleteFile for that.
 */
package com.renrolix.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalFileOperate
{
  public static List<String> readLines(String path)
  {
    if (!PermissionManager.checkStoragePermission())
      return null;
    // The braces are escaped because replaceAll takes a regex. For example,
    // "/sdcard/{{packageName}}/a.txt" becomes "/sdcard/<packageName>/a.txt".
    path = path.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(path));
      List<String> lines = new ArrayList<>();
      // a line reading "quit" ends the file
      for (String line = reader.readLine(); (line != null) && (!line.equals("quit")); line = reader.readLine())
        lines.add(line);
      return lines;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // A missing or unreadable file yields null rather than an empty list, so callers can tell it
      // apart from an empty file.
      return null;
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static final boolean isExternalStorageAvailable()
  {
    // Storage counts as usable when it is mounted, or when it is built in and not removable,
    // whatever its mount state.
    return (PermissionManager.checkStoragePermission())
        && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !Environment.isExternalStorageRemovable());
  }

  /**
   * Every line, the last one included, is followed by "\r\n". Because writing starts at the end,
   * the list [a, b, c] produces "c", "b", "a" in the file, and the caller's list is left empty
   * afterwards.
   */
  public static boolean writeLines(String path, List<String> lines, boolean append)
  {
    if (!PermissionManager.checkStoragePermission())
      return false;
    path = path.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
    FileOutputStream stream = null;
    Writer writer = null;
    try
    {
      // With append false the file is truncated; with append true new lines go after the existing
      // content.
      stream = new FileOutputStream(path, append);
      writer = new OutputStreamWriter(stream, "UTF-8");
      // writes from the last element backwards and empties the list
      while (lines.size() > 0)
      {
        int i = lines.size();
        writer.write(lines.get(i - 1));
        lines.remove(i - 1);
        writer.write("\r\n");
      }
      writer.flush();
      stream.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    finally
    {
      try
      {
        if (stream != null)
          stream.close();
        if (writer != null)
          writer.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return true;
  }

  public static boolean writeMap(String path, Map<String, String> map)
  {
    return writeMapWithAppend(path, map, false);
  }

  /**
   * The order of lines follows the map's keySet iteration. A null value is written as "key,null".
   * A null map throws inside the try and yields false.
   */
  public static boolean writeMapWithAppend(String path, Map<String, String> map, boolean append)
  {
    if (!PermissionManager.checkStoragePermission())
      return false;
    try
    {
      Iterator<String> iterator = map.keySet().iterator();
      List<String> lines = new ArrayList<>();
      while (iterator.hasNext())
      {
        String key = iterator.next();
        lines.add(key + "," + map.get(key));
      }
      return writeLines(path, lines, append);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  public static final boolean saveBytes(byte[] bytes, String path)
  {
    if (!PermissionManager.checkStoragePermission())
      return false;
    path = path.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
    // createFile applies the storage check and the placeholder replacement again; the path it
    // receives here is already resolved. The file is created before bytes is checked for null, so
    // a null array still leaves an empty file behind.
    File file = createFile(path);
    if ((file == null) || (bytes == null))
      return false;
    boolean saved = false;
    BufferedOutputStream stream = null;
    try
    {
      // This opens the file in overwrite mode, so any previous contents are replaced.
      stream = new BufferedOutputStream(new FileOutputStream(file));
      stream.write(bytes);
      stream.flush();
      Log.d("LocalFileOperate", "saveFile：保存成功-" + path);
      saved = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.e("LocalFileOperate", "saveFile：保存失败-" + path);
    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    return saved;
  }

  public static final String getExternalStoragePath()
  {
    // The permission check here also runs inside isExternalStorageAvailable; the result is null
    // unless both pass.
    if ((PermissionManager.checkStoragePermission()) && (isExternalStorageAvailable()))
      return Environment.getExternalStorageDirectory().getPath();
    return null;
  }

  public static Map<String, String> readMap(String path)
  {
    if (!PermissionManager.checkStoragePermission())
      return null;
    path = path.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(path));
      Map<String, String> map = new HashMap<>();
      for (String line = reader.readLine(); (line != null) && (!line.equals("quit")); line = reader.readLine())
      {
        // Only lines with exactly one comma are kept, so a value that itself contains a comma is
        // dropped. If a key repeats, the later line wins.
        String[] parts = line.split(",");
        if (parts.length != 2)
          continue;
        map.put(parts[0], parts[1]);
      }
      return map;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns false when permission is missing, and also when replacing the placeholder throws, for
   * instance on a null path.
   */
  public static boolean fileExists(String path)
  {
    boolean exists = false;
    if (PermissionManager.checkStoragePermission())
    {
      try
      {
        path = path.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
        if (new File(path).exists())
          exists = true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return exists;
  }

  /**
   * Returns true whenever the path existed, even if some deletions failed. A missing path or
   * missing permission returns false.
   */
  public static boolean deleteFile(String path)
  {
    boolean deleted = false;
    if (!PermissionManager.checkStoragePermission())
      return false;
    path = path.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
    File file = new File(path);
    if (file.exists())
    {
      if (file.isFile())
      {
        // The result of delete is ignored.
        file.delete();
      }
      else if (file.isDirectory())
      {
        // collects the directory tree breadth-first, deleting files on the way,
        // then removes the directories from the deepest one up
        List<File> dirs = new ArrayList<>();
        dirs.add(file);
        int i = 0;
        do
        {
          // listFiles gives null for an unreadable directory, which is then left as it is.
          File[] files = dirs.get(i).listFiles();
          i += 1;
          for (int j = 0; files != null && j < files.length; j++)
          {
            if (files[j].isFile())
              files[j].delete();
            else if (files[j].isDirectory())
              dirs.add(files[j]);
          }
          // Directories are removed only after every directory has been listed. For example, root
          // with A and B, where A holds A1, gives dirs [root, A, B, A1]; when i reaches 4 they are
          // deleted as A1, B, A, root, so each directory is already empty when its turn comes.
          if (i == dirs.size())
          {
            while (dirs.size() > 0)
            {
              i -= 1;
              dirs.get(i).delete();
              dirs.remove(i);
            }
          }
        }
        while (dirs.size() > 0);
      }
      deleted = true;
    }
    return deleted;
  }

  /**
   * Returns the existing file unchanged, creates a new empty file, or replaces an existing
   * directory with an empty file. It returns null when permission is missing or creation fails.
   */
  public static final File createFile(String path)
  {
    if (!PermissionManager.checkStoragePermission())
      return null;
    path = path.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
    File file = new File(path);
    if (!file.exists())
    {
      // Creates each parent prefix one level at a time. For "/a/b/c.txt" the prefixes are "/",
      // "//a" and "//a/b"; File collapses the doubled slash to "/a" and "/a/b". mkdir failures are
      // not checked here, but they surface when createNewFile fails.
      String[] parts = path.split("/");
      String dirPath = "";
      for (int i = 0; i < parts.length - 1; i++)
      {
        dirPath = dirPath + "/" + parts[i];
        File dir = new File(dirPath);
        if (!dir.exists())
          dir.mkdir();
      }
      try
      {
        return !file.createNewFile() ? null : file;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return null;
      }
    }
    // A directory in the way is deleted recursively so that a regular file can take its place.
    if (file.isDirectory())
    {
      deleteFile(path);
      try
      {
        if (!file.createNewFile())
          return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return null;
      }
    }
    return file;
  }
}
