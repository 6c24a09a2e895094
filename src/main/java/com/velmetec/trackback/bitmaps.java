/*
 * Builds map-marker bitmaps and stores images in the app's private file storage. getMarkerFromVoid
 * and getBitmapMarker both scale a marker template to 85 by 114 units times a density factor.
 * getMarkerFromVoid then writes a name on it as centered text, one line per word. getBitmapMarker
 * instead paints a circle cut from a picture into the marker's upper part. scaleDown, roundBitmap
 * and transform each reshape a single bitmap, and the load and save pairs read and write PNG files
 * by file name. Every method is static and no state is shared between calls.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;


public class bitmaps {

    //given a marker picture and the associate void name, this returns
    //the modified marker
    //it places the name on the picture, one word per line, and shrinks
    //the text according to the length of each word
    public static Bitmap getMarkerFromVoid(String name, Context dpContext, Bitmap marker, double voidSize, double zoom){
        final float SCALE = dpContext.getResources().getDisplayMetrics().density;
        // Dividing density by 1.5 makes a density of 1.5 the base factor of 1; a density of 3.0
        // gives 2.0, so the template becomes 170 by 228 pixels.
        double magicNumber = (SCALE/1.5);
        // Above zoom 6 both the marker and the text grow by 1.3; a factor of 2.0 becomes 2.6,
        // giving a 221 by 296 pixel marker.
        if(zoom > 6) {
            magicNumber = magicNumber *1.3;
            voidSize = voidSize * 1.3;
        }
        double width = 85 * magicNumber;
        double height = 114 * magicNumber;
        Log.e("DEBUG", "DENSITY "+ Double.toString(magicNumber));
        Log.e("DEBUG", "DENSITY width: " + Double.toString(width) +"height: "+ Double.toString(height));
        // Math.round(double) returns a long, and passing that long to Math.round again picks the
        // float overload, which yields the int that createScaledBitmap needs; filter false scales
        // by nearest neighbour.
        Bitmap bitmap = Bitmap.createScaledBitmap(marker,
                Math.round(Math.round(width)),
                Math.round(Math.round(height)),false);
        Canvas canvas = new Canvas(bitmap);
        // Text is drawn with its baseline at centerY / 1.35, above the middle; a 228 pixel tall
        // marker gives centerY 114 and a baseline near 84.4.
        int centerY = canvas.getHeight() / 2;
        int centerX = canvas.getWidth() / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Names of five characters or fewer keep this base size of 12 times voidSize; the int cast
        // drops any fraction before the float setter gets it.
        paint.setTextSize((int) (12 * voidSize));
        paint.setTextAlign(Paint.Align.CENTER);

        // A single space anywhere in the name switches drawing to one line per word.
        boolean parseName = false;
        char[] nameArray = name.toCharArray();
        for(char c: nameArray){
            if(c == ' ') {
                parseName = true;
            }
        }

        if(parseName){
            //if string has empty chars in it, move name down and break up lines
            //at empty char
            String[] nameParsed = name.split(" ");
            //if there is more than one word
            int lengthTick = 0;
            for(int i = 0; i < nameParsed.length; i++){

                // Splitting on one space yields empty strings where spaces repeat or lead, and
                // this check skips them so they take no line.
                if(nameParsed[i] != null  && !nameParsed[i].trim().isEmpty() ){

                    if(!nameParsed[i].equals("  ")) {

                        int sz = nameParsed[i].length();
                        // The size is reset for each word so that a long word's smaller size does
                        // not carry over to a shorter word after it.
                        paint.setTextSize((int) (12 * voidSize));

                        //*** THIS NUMBER IS WHAT DETERMINES SIZE ***
                        int lengthTickNumber = 6;

                        // Length to size table, in multiples of voidSize: 6 gives 10, 7 gives 9, 8
                        // gives 8, 9 or 10 give 7, 11 or 12 give 6, and longer gives 5; a 7 letter
                        // word with voidSize 2 is drawn at 18.
                        if (sz == lengthTickNumber) {
                            paint.setTextSize((int) (10 * voidSize));
                        }
                        if (sz == lengthTickNumber + 1) {
                            paint.setTextSize((int) (9 * voidSize));
                        }
                        if (sz == lengthTickNumber + 2) {
                            paint.setTextSize((int) (8 * voidSize));
                        }
                        if (sz == lengthTickNumber + 3 || sz == lengthTickNumber + 4) {
                            paint.setTextSize((int) (7 * voidSize));
                        }
                        if (sz == lengthTickNumber + 5 || sz == lengthTickNumber + 6) {
                            paint.setTextSize((int) (6 * voidSize));
                        }
                        if (sz > lengthTickNumber + 6) {
                            paint.setTextSize((int) (5 * voidSize));
                        }


                        // Each drawn word moves the next one down by a fixed 17 pixels at zoom
                        // above 6, otherwise 14, so a third word sits 28 pixels below the first;
                        // this offset is not scaled by density.
                        canvas.drawText(nameParsed[i], centerX, ((centerY) / 1.35f) + lengthTick, paint);
                        if(zoom > 6) {
                            lengthTick = 17+ lengthTick;
                        }else {
                            lengthTick = 14 + lengthTick;
                        }
                    }


                }

            }

        }else{

            // Without spaces the whole name is sized by the same length table and drawn as one
            // line.
            int sz = name.length();


            //*** THIS NUMBER IS WHAT DETERMINES SIZE ***
            int lengthTickNumber = 6;
            if(sz == lengthTickNumber) {
                paint.setTextSize((int)(10 * voidSize));
            }
            if(sz == lengthTickNumber+1) {
                paint.setTextSize((int)(9 * voidSize));
            }
            if(sz == lengthTickNumber+2) {
                paint.setTextSize((int)(8 * voidSize));
            }
            if(sz == lengthTickNumber+3 || sz == lengthTickNumber+4) {
                paint.setTextSize((int)(7 * voidSize));
            }
            if(sz == lengthTickNumber+5 || sz == lengthTickNumber+6) {
                paint.setTextSize((int)(6 * voidSize));
            }
            if(sz > lengthTickNumber+6) {
                paint.setTextSize((int)(5 * voidSize));
            }
            canvas.drawText(name, centerX, ((centerY) / 1.35f), paint);

        }


        return bitmap;
    }

    //scales down a bitmap according to height and also retains
    //ratio for the width
    public static Bitmap scaleDown(Bitmap bitmap,int height ){
        // A null bitmap gives null. The bitmap is only ever shrunk: when the requested height is
        // not smaller than the current one, the same object is returned.
        if(bitmap != null) {
            if (height < bitmap.getHeight()){
                // The ratio applies to both sides so the aspect holds; a 400 by 300 bitmap scaled
                // to height 150 gets ratio 0.5 and becomes 200 by 150.
                float magicNumberForHeight = (float)height / (float)bitmap.getHeight();
                //calculated derived width
                double newWidth = bitmap.getWidth() * magicNumberForHeight;
                double newHeight = bitmap.getHeight() * magicNumberForHeight;

                // Scaling is skipped when the computed height is zero or infinite, and the input
                // is then returned unchanged.
                if(!Double.isInfinite(newHeight) && newHeight != 0) {
                    Log.e("DEBUG","newHeight "+ newHeight+""+"newWidth"+newWidth);
                    Log.e("DEBUG","orig h " + bitmap.getHeight()+""+"orig w"+bitmap.getWidth());

                    //filter true smooths the scaled result
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(Math.round(newWidth)), Math.round(Math.round(newHeight)), true );
                }


            }
            return bitmap;
        }else{
            return null;
        }




    }

    /**
     * Scales the picture to a height of 75, then multiplies by the density factor; a 300 by 200
     * picture gets ratio 0.375, becoming 112.5 by 75, and at factor 2 it becomes 225 by 150. The
     * marker template is scaled as in getMarkerFromVoid but without the zoom enlargement.
     */
    public static Bitmap getBitmapMarker(Context dpcontext, Bitmap bitmap, String name, Bitmap markerIconBitmap, double zoom){
        final float SCALE = dpcontext.getResources().getDisplayMetrics().density;
        double magicNumber = (SCALE/1.5);
        Log.e("DEBUG BITMAP","Bitmap for: " + name);
        Log.e("DEBUG BITMAP","source width, height: " + bitmap.getWidth() + ", "+ bitmap.getHeight());
        float magicHeight = 75;
        float magicNumberHeight = (magicHeight / (float)bitmap.getHeight());
        double newWidth = bitmap.getWidth() * magicNumberHeight;
        double newHeight = bitmap.getHeight() * magicNumberHeight;
        Log.e("DEBUG BITMAP","magicNumber: " + magicNumberHeight);
        Log.e("DEBUG BITMAP","new width, height: " + newWidth + ", "+ newHeight);
        Log.e("DEBUG BITMAP","density: " + magicNumber);
        double width = 85 * magicNumber;
        double height = 114 * magicNumber;
        Bitmap markerBitmap = Bitmap.createScaledBitmap(markerIconBitmap,
                Math.round(Math.round(width)),
                Math.round(Math.round(height)),false);
        Canvas canvas = new Canvas(markerBitmap);
        int centerY = canvas.getHeight() / 2;
        int centerX = canvas.getWidth() / 2;

        //draw profile

        double profileWidth = newWidth * magicNumber;
        double profileHeight = newHeight * magicNumber;

        //SCALE BITMAP
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,Math.round(Math.round(profileWidth)), Math.round(Math.round(profileHeight)), false );

        Paint paint = new Paint();
        // The shader maps the scaled picture from the canvas origin in force when drawing; CLAMP
        // repeats edge pixels wherever the circle reaches past the picture.
        Shader bitmapShader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
        //smooth out edges
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Log.e("DEBUG BITMAP", "centerX: "+ centerX);
        Log.e("DEBUG BITMAP", "canvas.getWidth(): "+ canvas.getWidth());
        // Saving and restoring around the draw confines the translation to this one circle.
        int count = canvas.save();
        //shift the profile circle into the marker head
        int translateXMagicNumber = centerX/4;
        canvas.translate(Math.round(translateXMagicNumber),5);
        canvas.drawCircle(canvas.getWidth() / 2  - Math.round(translateXMagicNumber), ((centerY) / 1.35f)-5, Math.round( 30*magicNumber), paint);
        canvas.restoreToCount(count);

        return markerBitmap;
    }

    //converts bitmap Rectangle to circle
    public static Bitmap roundBitmap(Context c, Bitmap bitmap){
        Bitmap roundedBitmap = null;
        if(bitmap != null && !bitmap.isRecycled()) {
            int radius = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
            float r = radius / 2.0f;
            roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            Canvas canvas = new Canvas(roundedBitmap);
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, r, paint);
        }
        return roundedBitmap;
    }



    //loading profile pic from storage
    public static Bitmap loadBitmap(Context context, String picName){
        Log.i("storage bitmap", "loadBitmap invoked");
        Bitmap b = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
        }
        catch (FileNotFoundException e) {
            Log.d("DEBUG","file not found");
        }finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.d("DEBUG","file not found - cant close fis");
                }
            }
        }
        return b;
    }

    //loading marker from storage
    public static Bitmap loadMarker(Context context, String picName){
        Log.i("storage bitmap", "loadMarker invoked");
        Bitmap b = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);

        }
        catch (FileNotFoundException e) {
            Log.d("DEBUG","marker file not found");

        }finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.d("DEBUG","marker file not found - cant close fis");
                }
            }
        }
        return b;
    }

    //save profile pic to local storage
    public static void saveBitmap(Context context, Bitmap  imageEncoded, String picName){
        Log.i("storage bitmap", "saveBitmap invoked");
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            imageEncoded.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (FileNotFoundException e) {
            Log.d("Constraints", "file not found");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works like saveBitmap and differs only in its log message.
     */
    public static void saveMarker(Context context, Bitmap  imageEncoded, String picName){
        Log.i("storage bitmap", "saveMarker invoked");
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            imageEncoded.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (FileNotFoundException e) {
            Log.d("Constraints", "file not found");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The output keeps the input's size. A 300 by 200 input gives a 200 pixel square cropped at x
     * 50, y 0. It draws a thin white ring of radius 100 at (100, 100) and that square as a radius
     * 95 circle, then paints the full original inset by 15 pixels on every side, spanning 15 to
     * 285 by 15 to 185, with square corners.
     */
    public static  Bitmap transform(Bitmap b) {
        //crops the centered square of the bitmap
        int squareSize = Math.min(b.getWidth(), b.getHeight());
        int x = (b.getWidth() - squareSize) / 2;
        int y = (b.getHeight() - squareSize) / 2;
        Bitmap bitmapRound = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapRound);
        Bitmap squaredBitmap = Bitmap.createBitmap(b, x, y, squareSize, squareSize);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float rCircle = squareSize/2.0f;

        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(rCircle, rCircle, rCircle, borderPaint);
        canvas.drawCircle(rCircle, rCircle, rCircle-5, paint);
        Paint paintRect = new Paint();
        paintRect.setAntiAlias(true);
        paintRect.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(/*left*/15, /*top*/15, b.getWidth()-15, b.getHeight()-15);
        canvas.drawRoundRect(rect, 0.0f /*rx*/, 0.0f /*ry*/, paintRect);

        return bitmapRound;
    }
}
