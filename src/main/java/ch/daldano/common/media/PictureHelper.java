/*
 * Turns AWT images, which may still be loading, into BufferedImages. Each conversion first blocks
 * on a MediaTracker until the pixels are there, then draws the image scaled into a new RGB buffer.
 * toBufferedImage is a resize to the image's own size.
 */
package ch.daldano.common.media;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

/**
 * Picture helpers: loading, conversion and resizing of AWT images.
 */
public class PictureHelper {

    private static final Logger logger = Logger.getLogger(PictureHelper.class);

    /**
     * Empty component, only there because MediaTracker needs one; shared by every tracker.
     */
    private static final Component OBSERVER = new Component() {
        private static final long serialVersionUID = 1L;
    };

    /**
     * Blocks until the asynchronously loaded image has all its pixels.
     */
    public static void waitTilImageFullyLoaded(Image image) {
        MediaTracker tracker = new MediaTracker(OBSERVER);
        tracker.addImage(image, 0);
        try {
            // On an interrupt, the warning is logged and the flag restored, and the method returns
            // with the image possibly incomplete.
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            logger.warn("Interrupted while loading image", e);
            Thread.currentThread().interrupt();
        }
    }

    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            // Returned as is, not copied, and keeping its own image type.
            return (BufferedImage) image;
        }
        // Needed before reading the size, since getWidth and getHeight give -1 while it is
        // unknown.
        waitTilImageFullyLoaded(image);
        return resizeImage(image, image.getWidth(null), image.getHeight(null));
    }

    /**
     * Scales the image to the given width and height.
     */
    public static BufferedImage resizeImage(Image image, int width, int height) {
        waitTilImageFullyLoaded(image);
        // Width and height must be positive. Having no alpha, the buffer leaves any transparent
        // pixels at its initial black.
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return result;
    }
}
