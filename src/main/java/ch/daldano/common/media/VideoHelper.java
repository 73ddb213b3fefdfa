/*
 * Extracts one still frame from a video by running the external ffmpeg program and returns it as
 * an image. The frame is taken 3 seconds in, with audio dropped, and written as a JPEG with a
 * random name under the working directory. That file is then loaded through the AWT toolkit,
 * waited on until fully loaded, deleted and converted. A missing video, a failure to start ffmpeg
 * or a nonzero exit ends in a CommonBusinessException.
 */
package ch.daldano.common.media;

import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.exceptions.ExceptionFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class VideoHelper {

    private static final Logger logger = Logger.getLogger(VideoHelper.class);

    public static BufferedImage generateVideoImage(String videoPath, String workingDirectory) throws CommonBusinessException {

        if (!new File(videoPath).exists()) {
            throw ExceptionFactory.getException(CommonBusinessException.class, "File " + videoPath + " doesn't exist");
        }

        File workingDirFile = new File(workingDirectory);
        // Missing parent directories are created too, and an existing directory is left as it is.
        workingDirFile.mkdirs();

        List<String> ffmpegCommand = new ArrayList<>();

        // ffmpeg -i video.mpeg -an -ss 00:00:03 -r 1 -vframes 1 -y video%d.jpg
        ffmpegCommand.add("ffmpeg");
        ffmpegCommand.add("-i");
        ffmpegCommand.add(videoPath);
        ffmpegCommand.add("-an");
        ffmpegCommand.add("-ss");
        ffmpegCommand.add("00:00:03");
        ffmpegCommand.add("-r");
        ffmpegCommand.add("1");
        ffmpegCommand.add("-vframes");
        ffmpegCommand.add("1");
        ffmpegCommand.add("-y");
        
        // A new random name on each call keeps concurrent extractions in one directory from
        // writing over each other's frame.
        String commonPart = workingDirectory + "/" + UUID.randomUUID().toString();
        
        String ffmpegDestFileName = commonPart + "%d.jpg";
        // ffmpeg replaces %d with the frame number, starting at 1, so the single frame is written
        // to the name ending in 1.jpg.
        String destFileName = commonPart + "1.jpg";

        ffmpegCommand.add(ffmpegDestFileName);

        try {

            // ffmpeg writes its messages to the error stream, which is merged into the output.
            Process p = new ProcessBuilder(ffmpegCommand).directory(workingDirFile).redirectErrorStream(true).start();
            BufferedReader input = new BufferedReader (new InputStreamReader(p.getInputStream()));
            String line = null;

            // The output is drained before waitFor so the process cannot block on a full pipe. It
            // is kept for the error message.
            StringBuilder errorBuilder = new StringBuilder();
            while ((line = input.readLine()) != null) {
                logger.debug(line);
                errorBuilder.append(line);
            }
            input.close();

            p.waitFor();
            int retCode = p.exitValue();
            if (retCode != 0) {
                logger.error(errorBuilder.toString());
                throw ExceptionFactory.getException(CommonBusinessException.class, errorBuilder.toString());
            }
        } catch (Exception e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(CommonBusinessException.class, e.getMessage(), e);
        }

        
        Image image = Toolkit.getDefaultToolkit().getImage(destFileName);

        // Toolkit images load asynchronously, so the file must be fully read before it is deleted
        // on the next step.
        PictureHelper.waitTilImageFullyLoaded(image);
        
        new File(destFileName).delete();

        return PictureHelper.toBufferedImage(image);
    }

}
