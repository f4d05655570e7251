/*
 * Loads images from the classpath under a prefix that main sets, so getImage("logo.png") reads
 * "/fr/dormevio/keldaria/launcher/bootloader/resources/logo.png"; a read failure prints the trace
 * and returns null.
 */
package fr.dormevio.keldaria.launcher.bootloader.launch;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ResourceAccessor
{

    /**
     * Must end with "/" because names are appended to it directly.
     */
    private static String resourcePath = "/";

    public static void setResourcePath(String path)
    {
        resourcePath = path;
    }

    public static BufferedImage getImage(String name)
    {
        try (InputStream in = ResourceAccessor.class.getResourceAsStream(resourcePath + name))
        {
            return ImageIO.read(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
