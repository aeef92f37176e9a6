/*
 * Process-wide cache of drawables keyed by integer id. It holds weak references to each drawable's
 * constant state, so an entry disappears once nothing uses that drawable. loadDrawable splits an
 * id by thousands: ids in the 2000s build selectors from four sub-ids, the 3000s build gradients,
 * and the 4000s build rounded rectangles, each from DrawableConfig rows at the id's remainder. Any
 * other id, or a build that yields null, is decoded from the packed data.bin resource. The
 * singleton keeps the Context from its first getInstance call until clear() drops it.
 */
package customer.cx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import customer.util.ThemeDrawables;
import customer.util.UpLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class DrawableCache {
	private HashMap<Integer, WeakReference<Drawable.ConstantState>> cache = new HashMap<Integer, WeakReference<Drawable.ConstantState>>();
	private Context context = null;
	
	private static DrawableCache instance = null;
	private DrawableCache(Context context){
		this.context = context;
	}
	
	/**
	 * A Context passed while an instance already exists is ignored.
	 */
	public static DrawableCache getInstance(Context context){
		if(instance == null){
			instance = new DrawableCache(context);
		}
		
		return instance;
	}
	
	/**
	 * Passing -1 for both sizes keeps the image at its natural size.
	 */
	public final Drawable getDrawable(int id){
		return loadDrawable(id, -1, -1);
	}
	
	/**
	 * Each hit returns a fresh Drawable from the shared constant state. A width or height of -1
	 * means "derive from aspect ratio", and both -1 means unscaled.
	 */
	public final Drawable loadDrawable(int id, int width, int height){
		// 若id錯誤
		if(id < 0){
			return null;
		}
		
		// 若已快取
		WeakReference<Drawable.ConstantState> ref = cache.get(id);
		if(ref != null){
			Drawable.ConstantState cs = null;
			cs = ref.get();
			if(cs != null){
				return cs.newDrawable();
			}
			// The referent was collected, so the stale key is dropped before rebuilding.
			cache.remove(id);
		}
		
		// 若未快取，重新取出
		Drawable drawable = null;
		// Example: 3005 gives type 3000 and index 5, while 1234 gives type 1000, which no case
		// matches.
		int type = id / 1000 * 1000;
		int index = id - type;
		switch(type){
		case 2000: // selector
			// The four sub-ids are loaded recursively with the same size hints and passed to
			// createStateDrawable in row order.
			int[] subDrawableIds = DrawableConfig.sublayerIds[index];
			drawable = ThemeDrawables.createStateDrawable(loadDrawable(subDrawableIds[0], width, height), 
					loadDrawable(subDrawableIds[1], width, height),
					loadDrawable(subDrawableIds[2], width, height),
					loadDrawable(subDrawableIds[3], width, height));
			break;	
		case 3000: // gradient
			int patternType = DrawableConfig.patternTypes[index];
			int[] patternId = DrawableConfig.patternIds[index];
			float[] stops = DrawableConfig.gradientStops[index];
			float[] colors = DrawableConfig.gradientColors[index];
			
			drawable = ThemeDrawables.createGradientDrawable(patternType,
					patternId,
					stops,
					colors[0],colors[1],colors[2],colors[3]);
			break;
		case 4000: // round-corner-rectangle
			int colorId = DrawableConfig.gradientIds[index];
			int colorType = DrawableConfig.gradientTypes[index];
			float cornerSize = DrawableConfig.gradientSizes[index];
			
			drawable = ThemeDrawables.createRoundRectDrawable(colorId, colorType,
					cornerSize);
			break;
		default:
			break;
		}
		if(drawable == null)
		{
			// The header of data.bin holds 8 bytes per id from 1000: an int absolute offset and an
			// int size of that image's data.
			InputStream is = DrawableUtils.class.getClassLoader().getResourceAsStream("res/drawable/data.bin");
			DataInputStream dis = new DataInputStream(is);
			int rawOffset, rawSize;
			long skipped;
			try {

				int bytesToSkip = (id - 1000) * 8;
				
				// skip may consume fewer bytes than asked, so the remainder is retried.
				while(bytesToSkip > (skipped = dis.skip(bytesToSkip)))
				{
					bytesToSkip -= skipped;
				}
				
				rawOffset = dis.readInt();
				rawSize = dis.readInt();
				// The header entry has already been consumed. Example: for id 1003, 24 + 8 = 32
				// bytes are read, so offset minus 32 remains.
				bytesToSkip = rawOffset - ((id - 1000) * 8 + 8);
				
				while(bytesToSkip > (skipped = dis.skip(bytesToSkip)))
				{
					bytesToSkip -= skipped;
				}
				dis.mark(rawSize);
				Bitmap bitmap = BitmapFactory.decodeStream(dis);
				Rect dummyTopLeftBottomRight = new Rect();//left,top,right,bottom
				if(bitmap.getNinePatchChunk()==null)				//Nine patch已經被摧毀，以Bitmapdrawable載入
				{
					// The source bitmap is recycled only when createScaledBitmap returned a
					// different object.
					if(-1!=height && -1!=width){
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
						if(scaled != bitmap){
							bitmap.recycle();
						}
						drawable = new BitmapDrawable(context.getResources(), scaled);
					}
					else if(-1!=height && -1==width){
						// Example: a 200x100 image with height 50 gets width 100.
						width = (int) (((float)bitmap.getWidth()/bitmap.getHeight())*height);
						UpLog.debug("",""+width+""+height);
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
						if(scaled != bitmap){
							bitmap.recycle();
						}
						drawable = new BitmapDrawable(context.getResources(), scaled);
					}
					else if(-1!=width && -1==height){
						// Example: a 200x100 image with width 100 gets height 50.
						height =  (int) (((float)bitmap.getHeight()/(float)bitmap.getWidth())*width);
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
						if(scaled != bitmap){
							bitmap.recycle();
						}
						drawable = new BitmapDrawable(context.getResources(), scaled);
					}
					else{
						drawable = new BitmapDrawable(context.getResources(), bitmap);
					}
					
				}
				else
					drawable = new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), dummyTopLeftBottomRight,null);
				dis.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// On a read failure nothing is cached and null is returned.
				drawable = null;
			}
		}
		
		if(drawable != null){
			// Only the constant state is cached; the caller keeps this first instance.
			cache.put(id, new WeakReference<Drawable.ConstantState>(drawable.getConstantState()));
		}
		
		return drawable;
	}
	
	/**
	 * Recycles bitmaps behind still-live cached drawables, so drawables handed out earlier that
	 * share them must not be drawn afterwards.
	 */
	public final void clear(){
		//清除Bitmap
		Drawable drawable;
		Drawable.ConstantState cs = null;
		for(WeakReference<Drawable.ConstantState> wr : cache.values()){
			cs = wr.get();
			if(cs!=null)
			{
				drawable = cs.newDrawable();
				if(drawable instanceof BitmapDrawable)
				{
					((BitmapDrawable)drawable).getBitmap().recycle();
				}
			}
		}
		
		cache.clear();
		
		// The next getInstance builds a new empty cache with the Context supplied then.
		instance = null;
	}
	
	
}
