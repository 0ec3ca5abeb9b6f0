/*
 * Holds one image entry parsed from the settings document, along with the static resize routine.
 * resize loads an image, flattens it to RGB, sharpens it with a 3x3 convolution and scales it to
 * fixed dimensions chosen by orientation. It then writes the result as JPEG and deletes the
 * source.
 */
package dd.cardtools.launcher;

import dd.cardtools.XNode;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

public final class ImageInfo {
  private static final Logger logger = Logger.getLogger(ImageInfo.class.getName());

  /**
   * The weights sum to 1.0 (8 x -0.08 + 1.64), so flat areas keep their brightness while edges are
   * boosted.
   */
  private static final float[] SHARPEN3x3 = {
    -0.08f, -0.08f, -0.08f,
    -0.08f, 1.64f, -0.08f,
    -0.08f, -0.08f, -0.08f,};
  
  private final String name;
  private final String directory;
  private final String url;
  private final String destination;
  private final int smaller;
  private final int larger;

  public ImageInfo(XNode n) {
    name = n.getAttribute("name");
    directory = n.getAttribute("directory");
    url = n.getAttribute("url");
    destination = n.getAttribute("destination");
    // Non-numeric values make the constructor throw NumberFormatException.
    smaller = Integer.parseInt(n.getAttribute("smaller"));
    larger = Integer.parseInt(n.getAttribute("larger"));
  }

  public String getName() {
    return name;
  }

  public String getDirectory() {
    return directory;
  }

  public String getUrl() {
    return url;
  }

  public String getDestination() {
    return destination;
  }

  public int getSmaller() {
    return smaller;
  }

  public int getLarger() {
    return larger;
  }
  
  /**
   * Returns true only when the JPEG was written and src was deleted. Any exception, including the
   * one from a null image that ImageIO cannot read, is logged and yields false.
   */
  public static boolean resize(File src, File dst, int smaller, int larger) {
    try {
      BufferedImage source = ImageIO.read(src);
      int w = source.getWidth();
      int h = source.getHeight();
      // Copying onto a TYPE_INT_RGB image drops any alpha channel and gives the convolution a
      // fixed pixel format.
      BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      g.drawImage(source, 0, 0, null);
      g.dispose();
      BufferedImage sharpened = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Kernel kernel = new Kernel(3, 3, SHARPEN3x3);
      // EDGE_NO_OP copies the one-pixel border unfiltered, because the kernel has no full
      // neighbourhood there.
      ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
      cop.filter(rgb, sharpened);

      // A portrait source gets smaller as its width; square and landscape sources get larger as
      // their width. Example: 600x800 with smaller 300 and larger 420 gives 300x420, so the aspect
      // ratio is not preserved.
      if (w < h) {
        w = smaller;
        h = larger;
      } else {
        w = larger;
        h = smaller;
      }
      BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      g = output.createGraphics();
      g.drawImage(sharpened.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
      g.dispose();

      Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpg");
      if (!it.hasNext()) {
        return false;
      }
      ImageWriter iw = it.next();
      ImageWriteParam iwp = iw.getDefaultWriteParam();
      iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      float[] values = iwp.getCompressionQualityValues();
      // Explicit mode must be set before setCompressionQuality; the last entry of the writer's
      // quality list is used.
      iwp.setCompressionQuality(values[values.length - 1]);

      try (FileImageOutputStream os = new FileImageOutputStream(dst)) {
        iw.setOutput(os);
        iw.write(null, new IIOImage(output, null, null), iwp);
      } finally {
        iw.dispose();
      }
      
      return src.delete();
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception during resize", ex);
      return false;
    }
  }
}
