/*
 * Checks that VideoHelper.generateVideoImage returns a 320x240 frame, the video's size, for a
 * video ffmpeg writes into a temporary folder, and throws CommonBusinessException for a missing
 * file. The 60 s timeout fails the test if the call does not return.
 */
package ch.daldano.common.media;

import static org.junit.Assert.assertEquals;

import ch.daldano.common.exceptions.CommonBusinessException;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void imageFromVideo() throws Exception {
        // a 4 s video from ffmpeg's own test source, with a comment long enough that ffmpeg's
        // messages overflow a pipe
        StringBuilder comment = new StringBuilder();
        // 3000 lines of 7 to 10 characters make a comment of just under 29 kB.
        for (int i = 0; i < 3000; i++) {
            comment.append("line ").append(i).append('\n');
        }
        File video = new File(folder.getRoot(), "video.mkv");
        Process p = new ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=25",
                "-metadata", "comment=" + comment, "-y", video.getPath()).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "ffmpeg.log")).start();
        // ffmpeg's own output goes to a log file, so this process cannot block on a full pipe;
        // exit code 0 means the video was written.
        assertEquals(0, p.waitFor());

        BufferedImage image = VideoHelper.generateVideoImage(video.getPath(), folder.newFolder("work").getPath());
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
    }

    @Test(expected = CommonBusinessException.class)
    public void missingVideo() throws Exception {
        VideoHelper.generateVideoImage(new File(folder.getRoot(), "none.mpg").getPath(), folder.getRoot().getPath());
    }
}
