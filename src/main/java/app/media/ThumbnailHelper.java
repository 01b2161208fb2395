/*
 * Turns local media into small JPEG thumbnails saved to disk. For images, decodeAndSave reads the
 * bounds first, picks a power-of-two sample size with calcSampleSize and decodes the image. For
 * videos, saveVideoFrame takes the first frame from getVideoFrame and scales it down. Both hand
 * the bitmap to compressAndSave, which lowers the JPEG quality and may shrink the bitmap toward a
 * 5 KB budget before writing. The save path comes from uniqueFilePath, which avoids overwriting
 * existing files; getParentDir and getFileName split the source path for it.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public abstract class ThumbnailHelper {

	//压缩图片的宽度和高度
    private static final int THUMBNAIL_TARGET_WIDTH = 352;
	private static final int THUMBNAIL_TARGET_HEIGHT = 288;
    /**
     * Checked once, when the class loads; creating or deleting the marker file later has no effect
     * until the process restarts.
     */
    public static final boolean debugEnabled = new File("/data/system/rms_debug").exists();
    
    /**
     * Every RmsLog method does nothing unless debugEnabled was true at class load.
     */
    public abstract static class RmsLog {
        public static void logVerbose(String msg) {
            if (debugEnabled)
                Log.v("RmsSyncer", msg);
        }
        public static void logError(String msg) {
            if (debugEnabled)
                Log.e("RmsSyncer", msg);
        }
        public static void logException(Throwable throwable) {
            if (debugEnabled)
            	Log.e("RmsSyncer", throwable.getMessage(), throwable);
        }
        public static void logWarn(String msg) {
            if (debugEnabled)
                Log.w("RmsSyncer", msg);
        }
    }
	
    //从本地媒体文件中解码压缩Bitmap和保存Bitmap
    public static String decodeAndSave(Context context, String stagePath, String srcPath)
    {
		//文件不存在则返回 null.
		if (TextUtils.isEmpty(stagePath))
		{
			return null;
		}
		
		File file = new File(stagePath);
		if (!file.exists())
		{
			return null;
		}
		
		Uri uri = Uri.fromFile(file);
		InputStream is = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		//仅解析bitmap的输出尺寸，避免加载到内存，节约内存
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in. For an
		// undecodable file they are not positive, so calcSampleSize falls back to 1.
		BitmapFactory.decodeFile(stagePath, opts);
		//计算采样尺寸大小，缩小尺寸，节约内存
		int inSampleSize = calcSampleSize(Math.max(opts.outWidth, opts.outHeight), Math.min(opts.outWidth, opts.outHeight),
				THUMBNAIL_TARGET_WIDTH, THUMBNAIL_TARGET_HEIGHT);
		opts.inSampleSize = inSampleSize;
		//解析bitmap得到bitmap输出
		opts.inJustDecodeBounds = false;
		
		String savePath = null;
		Bitmap bitmap = null;
		try { 
				is = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is, null, opts);
                if (bitmap != null) {
                    // The image is decoded from stagePath but saved under srcPath's directory and
                    // file name. The path is returned only if compressAndSave reports success.
                    savePath = uniqueFilePath(getParentDir(srcPath), getFileName(srcPath));
                    //压缩图片并保存到本地
                    if (!compressAndSave(bitmap, savePath)) {
                    	savePath = null;
                    }
                } else {
                	RmsLog.logError("decodeBmpFromFile return null");
                }
        } catch (OutOfMemoryError tr) {
        	savePath = null;
        	RmsLog.logException(tr);
        } catch (FileNotFoundException e) {
        	RmsLog.logException(e);
        } finally {
        		// Recycling here is only done once compressAndSave has returned, because it still
        		// uses the bitmap until then.
        		if (bitmap != null && bitmap.isRecycled() == false)
                    bitmap.recycle();
                if (is != null) {
                	try {
						is.close();
					} catch (IOException e) {
						RmsLog.logException(e);
					}            
                }

        }
		return savePath;
    }
	
    //计算缩小图片尺寸
    private static int calcSampleSize(int longthSize, int shortSize,
			int targetLongsSize, int targetShortSize) {
		// The result is always a power of two and 1 when any size is not positive; the loop stops
		// once both quotients are within their targets.
		int result = 1;
		if (longthSize > 0 && shortSize > 0 && targetLongsSize > 0
				&& targetShortSize > 0) {
			while (longthSize / result > targetLongsSize
					|| shortSize / result > targetShortSize) {
				result *= 2;
			}
		}

		return result;
	}
	
    //保存压缩了的图片
    public static boolean compressAndSave(Bitmap thumbnail, String filePath)
    {
			// Works in up to three in-memory passes before the file write: a probe at quality 95,
			// an optional downscale and a quality re-estimate. Only the final quality and bitmap
			// reach disk.
			final int THUMBNAIL_MAX_SIZE = 1024 * 5;
			final int THUMBNAIL_INIT_COMPRESS_RATIO = 60;
			final int quality = THUMBNAIL_INIT_COMPRESS_RATIO;
			int next_quality = quality;
			int size = 0;
			// 获取大小
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			try {
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, temp);
				size = temp.size();
				// Example: a 6000-byte probe gives 486400/6000=81, which is at least 60, so
				// quality 81 is used. A 10000-byte probe gives 48, so quality stays at 60.
				if (size > THUMBNAIL_MAX_SIZE) {
					int s = 486400 / size;
					if (s >= THUMBNAIL_INIT_COMPRESS_RATIO) {
						next_quality = s;
					}
				} else {
					// 未超过上限时保持高质量
					next_quality = 95;
				}
			} catch (OutOfMemoryError tr) {
				RmsLog.logException(tr);
			} finally {
				try {
					temp.close();
				} catch (IOException e) {
					RmsLog.logException(e);
				}
			}
			Bitmap bitmap = thumbnail;
			// 如果首次压缩后的大小大于最大值，继续这个压缩
			if (size > THUMBNAIL_MAX_SIZE) {
				temp = new ByteArrayOutputStream();
				try {
					// 按压缩后的大小比例缩小图片
					thumbnail.compress(Bitmap.CompressFormat.JPEG, next_quality, temp);
					int compressedSize = temp.size();
					if (compressedSize > THUMBNAIL_MAX_SIZE) {
						// Byte size tracks pixel area, so each side is scaled by the square root
						// of the overshoot. A 20480-byte result gives sqrt(5120/20480)=0.5, which
						// halves both sides.
						float scale = (float) Math.sqrt((float) THUMBNAIL_MAX_SIZE
								/ compressedSize);
						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						bitmap = Bitmap.createBitmap(thumbnail, 0, 0,
								thumbnail.getWidth(), thumbnail.getHeight(), matrix,
								true);
					}
				} catch (OutOfMemoryError tr) {
					RmsLog.logException(tr);
				} finally {
					try {
						temp.close();
					} catch (IOException e) {
						RmsLog.logException(e);
					}
				}

			}

			// 再对新生成的图片进行压缩
			if (size > THUMBNAIL_MAX_SIZE) {
				temp = new ByteArrayOutputStream();
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, next_quality, temp);
					size = temp.size();
					if (size > THUMBNAIL_MAX_SIZE) {
						next_quality = (int) (next_quality * ((float)THUMBNAIL_MAX_SIZE / (float)size));
					}
				} catch (OutOfMemoryError tr) {
					// On OOM the scaled copy is dropped and the original is written instead.
					if (bitmap != thumbnail) {
						bitmap.recycle();
						bitmap = thumbnail;
					}
					RmsLog.logException(tr);
				} finally {
					try {
						temp.close();
					} catch (IOException e) {
						RmsLog.logException(e);
					}
				}
			}
			// Missing parent directories are created before the stream opens; mkdirs and
			// createNewFile results are not checked.
			FileOutputStream outStream = null;
			try {
				String path = getParentDir(filePath);
				File fileDir = new File(path);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				File file = new File(filePath);
				if (!file.exists()) {
					file.createNewFile();
				}
				outStream = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, next_quality, outStream);
			} catch (IOException ioe) {
				RmsLog.logException(ioe);
				// False is returned only when an IOException is thrown; an OutOfMemoryError in the
				// earlier passes still leads to a write.
				return false;
			} finally {
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e) {
					RmsLog.logException(e);
				}
				// Only a scaled copy made here is recycled; the caller still owns thumbnail.
				if (bitmap != thumbnail) {
					bitmap.recycle();
				}
			}
			return true;
    }
    
    //从一个视频文件中获取第一帧内容
    public static Bitmap getVideoFrame(String dataPath)
    {
    	Bitmap bitmap = null;
    	// Returns the frame at time 0, or null if setDataSource or frame extraction throws a
    	// RuntimeException. The retriever is released on every path.
    	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try 
        {
        	retriever.setDataSource(dataPath);
        	bitmap = retriever.getFrameAtTime(0);
        } 
        catch (RuntimeException ex) 
        {
            return null;
        } 
        finally 
        {
            try 
            {
                retriever.release();
            } 
            catch (RuntimeException ex) 
            {
            } 
            catch (IOException e) 
            {
            }
        }
        
        return bitmap;
    }
    
    /**
     * Returns the chosen path without checking compressAndSave's result. If the frame has a zero
     * edge, nothing is written and srcPath comes back unchanged.
     */
    public static String saveVideoFrame(String dataPath, String srcPath) {
		Bitmap bitmap = getVideoFrame(dataPath);
		String filePath = srcPath;
		if (bitmap == null) {
			RmsLog.logError("get viedo first frame bitmap from video return null");
			return null;
		}
		int longestEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
		int shortestEdge = Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (shortestEdge > 0) {
			filePath = ThumbnailHelper.uniqueFilePath(getParentDir(srcPath), getFileName(srcPath));

			// Example: 1920x1080 gives min(352/1920, 288/1080)=0.183, so the frame becomes about
			// 352x198 before compression.
			if (shortestEdge > THUMBNAIL_TARGET_WIDTH) {
				float scale = Math.min((float) THUMBNAIL_TARGET_WIDTH
						/ longestEdge, (float) THUMBNAIL_TARGET_HEIGHT
						/ shortestEdge);
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap targetBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (targetBitmap != null) {
					ThumbnailHelper.compressAndSave(targetBitmap, filePath);
				} else {
					ThumbnailHelper.compressAndSave(bitmap, filePath);
				}
				if (targetBitmap != null && targetBitmap.isRecycled() == false) {
					targetBitmap.recycle();
				}
			} else {
				ThumbnailHelper.compressAndSave(bitmap, filePath);
			}
		}
		if (bitmap != null && bitmap.isRecycled() == false) {
			bitmap.recycle();
		}
		return filePath;
	}
    
    //保存文件目录
    public static String getParentDir(String filePath) {
		// Returns null for null or empty input and the whole string when it has no slash. For
		// example, "a/b/c.jpg" gives "a/b".
		String parentFilePath = null;
		if (!TextUtils.isEmpty(filePath)) {
			int index = filePath.lastIndexOf("/");
			if (index != -1) {
				parentFilePath = filePath.substring(0, index);
			} else {
				parentFilePath = filePath;
			}
		}
		return parentFilePath;
	}

    //保存文件名
    public static String getFileName(String filePath) {
		String fileName = null;
		if (!TextUtils.isEmpty(filePath)) {
			int index = filePath.lastIndexOf("/");
			if (index != -1) {
				// The returned name keeps its leading slash, so "a/b/c.jpg" gives "/c.jpg".
				fileName = filePath.substring(index);
			} else {
				fileName = filePath;
			}
		}
		return fileName;
	}
    
    //文件绝对目录
    public static String uniqueFilePath(String filePath, String fileName)
    {
        // Tries the name as given, then a counter from 1 to 20 inserted before the extension, then
        // a millisecond timestamp, then a random UUID. For example, "x.jpg" becomes "x1.jpg" when
        // "x.jpg" exists. The existence checks do not reserve the name.
        if (!filePath.endsWith("/"))
            filePath += "/";
        String target = filePath + fileName;
        File file = new File(target);
        if (!file.exists()) {
        	return target;
        }
        
        String postfix = "";
        String prefix = "";
        // With an empty name, the candidates become just the counter, timestamp or UUID appended
        // to the directory.
        if (TextUtils.isEmpty(fileName)) {
        	fileName = "";
        } else {
        	int index = fileName.lastIndexOf(".");
            if (index != -1) {
            	postfix = fileName.substring(index);
            	prefix = fileName.substring(0, index);
            } else {
            	prefix = fileName;
            }
        }

        for(int n = 1; n <= 20; n++)
        {
            target = filePath + prefix + n + postfix;
            file = new File(target);
            if (!file.exists())
            	return target;
        }
        
        target = filePath + prefix + "_" + System.currentTimeMillis() + postfix;
        file = new File(target);
        if (!file.exists())
        	return target;
        
        return filePath + prefix + "_" + UUID.randomUUID().toString() + postfix;
    }
}
