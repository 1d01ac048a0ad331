/*
 * Renders a registration poster as a 600x800 bitmap and saves it under the username.
 * createRegisterPoster draws a caption image, then ten lines of account text laid out top to
 * bottom, tracking the baseline in y. It then places a QR code of the website line level with the
 * registration-time line. createQrBitmap turns ZXing's QR matrix into black and white pixels. The
 * finished bitmap goes to LocalDataWriter at a path built from the storage path and the username.
 */
package com.renrolix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class RegisterPosterUtils {
    public RegisterPosterUtils() {
    }

    /**
     * Returns null for a null or empty url or when encoding throws. Otherwise it returns a width x
     * height ARGB_8888 bitmap.
     */
    public static Bitmap createQrBitmap(String url, int width, int height) {
        Bitmap bitmap;
        try {
            if (url != null && !"".equals(url) && url.length() >= 1) {
                Hashtable hints = new Hashtable<>();
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);
                // The loop reads only the top-left width x height cells of the matrix, one per
                // pixel. Pixel (column j, row i) lands at index i*width + j, which matches the
                // stride of width passed to setPixels.
                int[] pixels = new int[width * height];

                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        if (matrix.get(j, i)) {
                            pixels[i * width + j] = Color.BLACK;
                        } else {
                            pixels[i * width + j] = Color.WHITE;
                        }
                    }
                }

                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } else {
                bitmap = null;
            }
        } catch (WriterException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    public static void createRegisterPoster(Context context, String username, String password) {
        int canvasWidth = 600;
        int canvasHeight = 800;
        int imageStartTopY = 100;
        String website = "http://www.sampleco.example";
        String captionEn = "yx3x_title_3xyx";

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(System.currentTimeMillis());
        ArrayList texts = new ArrayList();
        texts.add("恭喜您注册成功");
        texts.add("请妥善保管您的账号信息，您的账号如下：");
        texts.add("账号：" + username);
        texts.add("密码：" + password);
        texts.add("现帐号为游客帐号，为避免帐号丢失等安全问题,");
        texts.add("建议您完善升级帐号。");
        texts.add("注册时间：" + date);
        texts.add("官方网站地址：");
        texts.add(website);
        texts.add("右边为官网二维码：");
        Bitmap captionImg = BitmapFactory.decodeResource(context.getResources(), ResourceLookup.getResourceId(context, "mipmap", captionEn));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(25.0F);
        Rect bounds = new Rect();
        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The caption goes at (5,5) while the paint is still white. The paint turns black only
        // afterwards, for the text.
        canvas.drawBitmap(captionImg, 5.0F, 5.0F, paint);
        paint.setColor(Color.BLACK);

        int height;
        int width;
        int x;
        int y = 0;
        // top of the QR code: level with the registration time line
        int qrTop = 0;
        String text;
        for(int line = 0; line < texts.size(); ++line) {
            text = texts.get(line) + "";
            if(line == 0) {
                paint.getTextBounds(text, 0, text.length(), bounds);
                width = bounds.width();
                x = (canvasWidth - width) / 2;
                y = captionImg.getHeight() + imageStartTopY + 5;
                canvas.drawText(text, (float)x, (float)y, paint);
            } else if(line == 1) {
                y += bounds.height() + 20;
                paint.getTextBounds(text, 0, text.length(), bounds);
                width = bounds.width();
                x = (canvasWidth - width) / 2;
                canvas.drawText(text, (float)x, (float)y, paint);
            } else if(line == 2) {
                paint.setColor(Color.RED);
                y += bounds.height() + 50;
                paint.getTextBounds(text, 0, text.length(), bounds);
                width = bounds.width();
                x = (canvasWidth - width) / 2;
                canvas.drawText(text, (float)x, (float)y, paint);
            } else if(line == 3) {
                y += bounds.height() + 20;
                paint.getTextBounds(text, 0, text.length(), bounds);
                width = bounds.width();
                x = (canvasWidth - width) / 2;
                canvas.drawText(text, (float)x, (float)y, paint);
            } else if(line == 4) {
                paint.setColor(Color.BLACK);
                y += bounds.height() + 50;
                paint.getTextBounds(text, 0, text.length(), bounds);
                width = bounds.width();
                x = (canvasWidth - width) / 2;
                canvas.drawText(text, (float)x, (float)y, paint);
            } else if(line == 5) {
                y += bounds.height() + 20;
                paint.getTextBounds(text, 0, text.length(), bounds);
                width = bounds.width();
                x = (canvasWidth - width) / 2;
                canvas.drawText(text, (float)x, (float)y, paint);
            } else if(line == 6) {
                y += bounds.height() + 50;
                qrTop = y;
                paint.getTextBounds(text, 0, text.length(), bounds);
                width = bounds.width();
                x = (canvasWidth - width) / 2;
                canvas.drawText(text, (float)x, (float)y, paint);
            } else if(line == 7) {
                y += bounds.height() + 80;
                paint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, 30.0F, (float)y, paint);
            } else if(line == 8) {
                y += bounds.height() + 20;
                paint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, 30.0F, (float)y, paint);
            } else if(line == 9) {
                y += bounds.height() + 20;
                paint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, 30.0F, (float)y, paint);
            }
        }

        // The QR code is 290 px square at x = 320, with its top at qrTop, the baseline of the
        // registration-time line.
        height = 290;
        width = 290;
        x = 320;
        y = qrTop;
        // Index 8 of texts is the website line, so the QR code encodes that address.
        Bitmap websiteQr = createQrBitmap(texts.get(8) + "", width, height);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(websiteQr, (float)x, (float)y, paint);
        canvas.save();
        text = "/sampleco/";

        // The path is the storage path, then "/sampleco/", then the username and ".jpg". A second
        // poster for the same username therefore targets the same path.
        LocalDataWriter.saveAccountImage(context, bitmap, LocalDataWriter.getStoragePath() + text + username + ".jpg");
    }
}
