/*
 * A View that plays an animated GIF through android.graphics.Movie. The movie can come from a raw
 * resource, an asset, an InputStream or a URL; each path replaces the movie field that onDraw
 * reads. onDraw picks the frame from the time elapsed since its first frame, draws it either
 * scaled to the size given by setSize or centred in that size, then invalidates itself so drawing
 * repeats. Without a call to setSize both width and height stay zero.
 */
package com.sm3.myCom.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** 
 * 使用Movie类实现gif动画效果
 */
public class myGifView extends View {

	private Movie movie;
    //动画开始时间    
    private long startTime;
    private boolean needCanvasScale;    //画布是否允许按比例缩放  
    private int viewWidth;  //视图宽度  
    private int viewHeight; //视图高度  
    private  int backgroundColor = Color.TRANSPARENT; // 背景颜色  
    private Context context;
    
	public myGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	/**
	 * Copies the whole stream into memory in 1 KB chunks; an IOException ends the copy and the
	 * bytes read so far are returned.
	 */
	private byte[] readStream(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        try {
            while ((len = inputStream.read(buffer)) >= 0) {
                output.write(buffer, 0, len);
            }
        } catch (IOException e) {
        }
        return output.toByteArray();
    }

	/**
	 * flag 1 means str is a raw resource id written as decimal text; any other flag treats str as
	 * an asset path. A failed parse or open is printed and keeps the previous movie.
	 */
	public void loadMovie(int flag, String str)
	{
		InputStream is;
        try {
            if (flag == 1) {
                is = context.getResources()
                        .openRawResource(Integer.parseInt(str));
            } else {
                is = context.getAssets().open(str);
            }
            movie = Movie.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void setSize(int w, int h) {  
        viewWidth = w;  
        viewHeight = h;  
    }  

	protected void onDraw(Canvas canvas)
	{
		if (movie == null) {
            return; // 如果未设置资源，这不进行图片的绘制  
        }
		long curTime = android.os.SystemClock.uptimeMillis();
        // Set once on the first drawn frame, so the animation clock starts when the view first
        // draws rather than when a movie loads.
        if (startTime == 0) {
            startTime = curTime;
        }
        int dur = movie.duration();//获取总时长
        // A zero duration is treated as one second so the modulo below never divides by zero.
        if(dur == 0) {
            dur = 1000;
        }
        // Example: 2500 ms elapsed with a 1000 ms movie gives frame time 500, so playback loops.
        int relTime = (int)((curTime - startTime) % dur);//获取当前时刻进度
        movie.setTime(relTime);//设置要显示的帧  
        int width = movie.width();
        int height = movie.height(); 
        Paint p = new Paint();  
        p.setAntiAlias(true);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, p);
        //画布按比例缩放  
        if (needCanvasScale) {  
            // Example: a 300 px wide view and a 100 px wide movie give a horizontal scale of 3.0.
            float scaleWidth  = viewWidth  / (movie.width()  * 1.0f);  
            float scaleHeight = viewHeight / (movie.height() * 1.0f);  
            canvas.scale(scaleWidth, scaleHeight);
            canvas.drawColor(backgroundColor);
            movie.draw(canvas, 0, 0); 
        } else {  
            int x = 0, y = 0;  
            int dx, dy;
            // Example: a 200 px view and a 100 px movie give x = 50; a movie larger than the view
            // gets a negative offset and overhangs both sides evenly.
            dx = viewWidth - width;
            dy = viewHeight - height;
            x = dx / 2;
            y = dy / 2;
            canvas.drawColor(backgroundColor);
            movie.draw(canvas, x, y);
        }
        // Without this the frame would not advance until something else redraws the view.
        this.invalidate();//实现重绘，否则动画不会播放  

	}
	public void setBackgroundColor(int c)  
	{  
	    backgroundColor = c;  
	}
	
	public void setImage(InputStream inputStream) {
		// A null stream leaves the current movie unchanged.
		if (inputStream == null) {
            return;
        }
        byte[] bytes = readStream(inputStream);
        try {
            movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void setImageFromURL(String url)  
	{  
	    try {
			// Connects and decodes on the calling thread; an IOException is printed and the
			// previous movie stays.
			java.net.URL mUrl = new URL(url);
			URLConnection conn = mUrl.openConnection();
			InputStream inputStream = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			bis.mark(conn.getContentLength());
			movie = Movie.decodeStream(bis);
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void setIsNeedCanvasScale(boolean flag) {
        needCanvasScale = flag;
	}
}
