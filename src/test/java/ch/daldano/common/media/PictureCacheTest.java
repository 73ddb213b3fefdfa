/*
 * Checks PictureCache's resizing to the named sizes thumb, profile and small, and its cache keyed
 * by an int id and a size name. A 640x480 picture, red on its left half and blue on its right,
 * shrinks to 80x60, 160x120 and 320x240 and keeps each half's color. Cached images come back as
 * the same object, and cleanCacheForId removes every size stored for that id.
 */
package ch.daldano.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ch.daldano.common.service.WebRegistry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PictureCacheTest {

    @Test
    public void resizesAndCachesPerId() throws Exception {
        // left half red, right half blue
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 320, 480);
        g.setColor(Color.BLUE);
        g.fillRect(320, 0, 320, 480);
        g.dispose();

        PictureCache cache = new PictureCache(new WebRegistry(null));
        BufferedImage thumb = cache.resizeImage(picture, "thumb");
        assertEquals(80, thumb.getWidth());
        assertEquals(60, thumb.getHeight());
        // At 80 pixels wide each half is 40, so x=10 lies in the red half and x=70 in the blue
        // one.
        assertEquals(Color.RED.getRGB(), thumb.getRGB(10, 30));
        assertEquals(Color.BLUE.getRGB(), thumb.getRGB(70, 30));
        BufferedImage profile = cache.resizeImage(picture, "profile");
        assertEquals(160, profile.getWidth());
        assertEquals(120, profile.getHeight());
        BufferedImage small = cache.resizeImage(picture, "small");
        assertEquals(320, small.getWidth());
        assertEquals(240, small.getHeight());

        cache.storeImageInCache(thumb, 7, "thumb");
        cache.storeImageInCache(small, 7, "small");
        // assertSame: the cache returns the stored object itself.
        assertSame(thumb, cache.getImageFromCache(7, "thumb"));
        // Another id has nothing under the same size name.
        assertNull(cache.getImageFromCache(8, "thumb"));
        cache.cleanCacheForId(7);
        assertNull(cache.getImageFromCache(7, "thumb"));
        assertNull(cache.getImageFromCache(7, "small"));
    }
}
