/*
 * Keeps resized images in memory, keyed first by image id and then by a size string, and scales
 * images to one of three fixed sizes. Storing or reading for an id goes through one helper that
 * creates that id's inner map when absent, so even a read for an unseen id leaves an empty map
 * behind. Resizing does not touch the cache, so callers resize and then store. Removing an id
 * drops all of its sizes at once.
 */
package ch.daldano.common.media;

import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.service.Registry;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PictureCache {

    // Thumbnails are 80x60
    public static final int THUMB_SIZE[] = new int[]{80,60};

    // profiles are 160x120
    public static final int PROFILE_SIZE[] = new int[]{160,120};

    // smalls are 320x240
    public static final int SMALL_SIZE[] = new int[]{320,240};


    /** Cached images, by image id and then by size */
    private final Map<Long, Map<String, BufferedImage>> imageCacheBySizeAndId = new ConcurrentHashMap<>();

    @SuppressWarnings("unused")
	public PictureCache(Registry serviceManager) throws CommonBusinessException {
    }

    public void storeImageInCache(BufferedImage image, long imageId, String size) {
    	Map<String, BufferedImage> cacheForImage = getCacheForImage(imageId);
    	cacheForImage.put(size, image);
    }

    public BufferedImage getImageFromCache(long imageId, String size) {
    	Map<String, BufferedImage> cacheForImage = getCacheForImage(imageId);
    	return cacheForImage.get(size);
    }

    /**
     * Both maps are concurrent, so a missing inner map is created without a lock and registered
     * with putIfAbsent.
     */
    private Map<String, BufferedImage> getCacheForImage(long imageId) {
    	Map<String, BufferedImage> cacheForImage = imageCacheBySizeAndId.get(new Long(imageId));
    	if (cacheForImage == null) {
    		cacheForImage = new ConcurrentHashMap<>();
    		// Another thread may have put its map for this id first: that one is kept and used.
    		Map<String, BufferedImage> previous = imageCacheBySizeAndId.putIfAbsent(new Long(imageId), cacheForImage);
    		if (previous != null) {
    			cacheForImage = previous;
    		}
    	}
    	return cacheForImage;
    }

    public BufferedImage resizeImage(Image image, String size) {
        BufferedImage result = null;

        // A null size is treated as a thumbnail, and any other unknown string, such as "large",
        // gets 320x240.
        if ((size == null) || size.equals("thumb")) {
            result = PictureHelper.resizeImage(image, THUMB_SIZE[0], THUMB_SIZE[1]);

        } else if (size.equals("profile")) {
            result = PictureHelper.resizeImage(image, PROFILE_SIZE[0], PROFILE_SIZE[1]);

        } else {
            result = PictureHelper.resizeImage(image, SMALL_SIZE[0], SMALL_SIZE[1]);
        }

        return result;
    }

    public void cleanCacheForId(long imageId) {
    	imageCacheBySizeAndId.remove(imageId);
    }

}
