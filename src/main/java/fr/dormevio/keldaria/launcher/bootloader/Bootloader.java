/*
 * Downloads the description JSON, lets Gson fill a Bootloader instance with the launcher and JRE
 * links and MD5 sums, then brings a local launcher.jar and jre.zip up to date and starts the
 * launcher in a separate JVM from the extracted JRE. main reads the description, start creates the
 * directory and the loading screen, update checks or re-downloads both files and extracts the zip,
 * and launch spawns the child process and exits. Download, checksum and launch failures go through
 * crash, which shows a dialog and ends the process, so no later step runs after one of them.
 * LAUNCHER_DIR is shared by every step and fixed once when the class loads.
 */
package fr.dormevio.keldaria.launcher.bootloader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.dormevio.keldaria.launcher.bootloader.launch.LaunchException;
import fr.dormevio.keldaria.launcher.bootloader.launch.ResourceAccessor;
import fr.dormevio.keldaria.launcher.bootloader.launch.external.ClasspathConstructor;
import fr.dormevio.keldaria.launcher.bootloader.launch.external.ExternalLaunchProfile;
import fr.dormevio.keldaria.launcher.bootloader.launch.external.ExternalLauncher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class Bootloader
{

    /**
     * Used only in main to turn the description JSON into the instance whose fields update reads;
     * keys must match the field names downloadLink, md5, jreLink and jreMd5, and a key absent from
     * the JSON leaves its field null.
     */
    private final static transient Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static File LAUNCHER_DIR;
    /**
     * Picks the data directory by substring of the lower-cased OS name: "win" uses
     * %APPDATA%\.Keldaria, "mac" uses ~/Library/Application Support/keldaria, and anything else
     * uses ~/keldaria; on Linux with user.home /home/u this gives /home/u/keldaria.
     */
    static
    {
        String os = System.getProperty("os.name").toLowerCase();
        if(os.contains("win"))
        {
            LAUNCHER_DIR = new File(System.getenv("APPDATA"), ".Keldaria");
        }
        else if(os.contains("mac"))
        {
            LAUNCHER_DIR = new File(System.getProperty("user.home") + "/Library/Application Support/", "keldaria");
        }
        else
        {
            LAUNCHER_DIR = new File(System.getProperty("user.home"), "keldaria");
        }
    }

    // Filled from the remote bootloader description
    /*
     * Lien de téléchargement et empreinte MD5 du launcher, lus depuis le JSON distant.
     */
    private String downloadLink;

    /**
     * Expected hex MD5 of launcher.jar, compared case-insensitively both with an existing file and
     * with a fresh download.
     */
    private String md5;

    /**
     * Download URL and expected MD5 of jre.zip, handled like downloadLink and md5 but stored
     * inside the jre directory.
     */
    private String jreLink;
    private String jreMd5;

    /**
     * Borderless, transparent 400x400 window with a spinning arc over the logo, shown while update
     * runs; start keeps no reference to it, so it stays open until launch or crash calls
     * System.exit.
     */
    public static class LoadingScreen extends JPanel
    {

        private JFrame frame;

        /**
         * Creation time of the window; paintComponent derives the arc's rotation from the time
         * elapsed since then.
         */
        private long start = System.currentTimeMillis();
        private boolean fancy = true;

        private BufferedImage image;

        public LoadingScreen()
        {

            this.frame = new JFrame("Chargement du launcher...");
            this.frame.setLayout(null);
            this.frame.setContentPane(this);
            // The frame is undecorated and has no title bar, so dragging through WindowMover is
            // what lets the user move it.
            WindowMover windowMover = new WindowMover(this.frame);
            this.frame.addMouseMotionListener(windowMover);
            this.frame.addMouseListener(windowMover);
            image = ResourceAccessor.getImage("logo.png");
            this.frame.setIconImage(image);
            if (this.fancy)
            {
                frame.setSize(400, 400);
                frame.setUndecorated(true);
                // Java refuses a translucent background on a decorated frame, so setUndecorated
                // must come first; together they leave only what paintComponent draws visible.
                frame.setBackground(new Color(0, 0, 0, 0));
            }
            else
            {
                frame.setSize(400, 100);
            }
            frame.setLocationRelativeTo(null);
            this.setLayout(null);
            this.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            if (!fancy)
            {
                JProgressBar bar = new JProgressBar();
                bar.setBounds(5, 5, 350, 30);
                bar.setIndeterminate(true);
                this.add(bar);
            }

            // Shown last, after size, position and content are set, so the window appears centered
            // with its final layout.
            this.frame.setVisible(true);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (!fancy)
            {
                return;
            }

            Graphics2D d2 = (Graphics2D) g;

            // Both circles are centered on the panel: with a 400x400 panel the ring of diameter
            // 250 starts at 200 - 125 = 75 and the shadow disk of 325 at 200 - 162 = 38 on each
            // axis.
            int circleRange = 250;
            int backgroundRange = 325;
            g.setColor(new Color(0, 0, 0, 100));
            d2.fillArc(this.getWidth() / 2 - backgroundRange / 2,this.getHeight() / 2 - backgroundRange / 2,
                    backgroundRange,backgroundRange,0, 360);
            d2.setStroke(new BasicStroke(8.0f));
            g.setColor(new Color(1, 1, 1, 150));
            g.drawArc(this.getWidth() / 2 - circleRange / 2,this.getHeight() / 2 - circleRange / 2,
                    circleRange,circleRange,0, 360);

            g.setColor(Color.decode("#D6A43A"));
            d2.setStroke(new BasicStroke(12.0f));
            // The cast applies to the negated elapsed time before the division, so after 1000 ms
            // the angle is -1000 / 20 = -50; negative angles turn clockwise, so the 90 degree arc
            // advances 50 degrees per second.
            int startAngle = (int) -(System.currentTimeMillis() - start) / 20;
            g.drawArc(this.getWidth() / 2 - circleRange / 2,this.getHeight() / 2 - circleRange / 2,
                    circleRange,circleRange,startAngle, 90);

            // The logo keeps a 30-pixel margin: in a 400x400 panel it is drawn 340x340 from (30,
            // 30), on top of both rings.
            g.drawImage(image, 30,30, this.getWidth() - 60, this.getHeight() - 60, this);
            // Asking for a new paint from inside paintComponent keeps the animation running
            // without a timer.
            repaint();
        }

    }

    /**
     * Drags a JFrame from any point: on press it records where inside the window the pointer was,
     * and on drag places the window so that this point stays under the screen pointer.
     */
    public static class WindowMover extends MouseAdapter
    {

        private Point click;
        private JFrame window;

        public WindowMover(JFrame window)
        {
            this.window = window;
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            // click stays null until the first press, so a drag with no recorded press is ignored.
            if (click != null)
            {
                Point draggedPoint = MouseInfo.getPointerInfo().getLocation();
                // Example: pressed at (10, 20) inside the window with the pointer now at (500,
                // 300) on screen, the window's corner moves to (490, 280).
                this.window.setLocation(new Point((int)draggedPoint.getX() - (int)this.click.getX(),
                        (int)draggedPoint.getY() - (int)this.click.getY()));
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            this.click = e.getPoint();
        }

    }

    /**
     * The directory must exist before update writes into it, and the loading screen is shown
     * before the downloads so the user sees activity while they run.
     */
    private void start()
    {
        LAUNCHER_DIR.mkdirs();
        new LoadingScreen();

        File launcherFile = new File(LAUNCHER_DIR, "launcher.jar");
        File jreDir = new File(LAUNCHER_DIR, "/jre/");

        this.update(launcherFile, jreDir);
        this.launch(launcherFile, jreDir);
    }

    /*
     * Télécharge le launcher si absent ou si son MD5 ne correspond pas.
     */
    private void update(File launcherFile, File jreDir)
    {
        // A missing, unreadable or differently hashed launcher.jar all leave launcherGood false
        // and lead to a new download.
        boolean launcherGood = false;
        if(launcherFile.exists())
        {
            try (InputStream in = new FileInputStream(launcherFile))
            {
                String localMd5 = DigestUtils.md5Hex(in);
                if(this.md5.equalsIgnoreCase(localMd5))
                {
                    launcherGood = true;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if(!launcherGood)
        {
            try
            {
                FileUtils.copyURLToFile(new URL(this.downloadLink), launcherFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Bootloader.crash("Impossible de mettre à jour le launcher!", "Impossible de télécharger la dernière version du launcher!");
            }
            // The download is checked against the same MD5; a mismatch deletes the file before
            // crashing, so the next start downloads it again instead of launching it.
            if(!this.matchesMd5(launcherFile, this.md5))
            {
                launcherFile.delete();
                crash("Impossible de mettre à jour le launcher !", "Le launcher téléchargé ne correspond pas à l'empreinte attendue !");
            }
        }


        // The JRE archive follows the same check, download and verify steps as the launcher, but
        // is kept as jre/jre.zip next to its extracted contents.
        if(!jreDir.exists()) jreDir.mkdirs();
        File jreZip = new File(jreDir,"jre.zip");
        boolean isJreGood = false;
        if(jreZip.exists())
        {
            try (InputStream in = new FileInputStream(jreZip))
            {
                String localMd5 = DigestUtils.md5Hex(in);
                if(this.jreMd5.equalsIgnoreCase(localMd5))
                {
                    isJreGood = true;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if(!isJreGood)
        {
            try
            {
                FileUtils.copyURLToFile(new URL(this.jreLink), jreZip);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Bootloader.crash("Impossible de mettre à jour le launcher!", "Impossible de télécharger la dernière version du launcher!");
            }
            if(!this.matchesMd5(jreZip, this.jreMd5))
            {
                jreZip.delete();
                crash("Impossible de mettre à jour le launcher !", "Le JRE téléchargé ne correspond pas à l'empreinte attendue !");
            }
        }
        // Extraction runs on every start, even when the archive was already valid, and a failure
        // is only logged, so the launch is still attempted with whatever jre/ already holds.
        try
        {
            ZipFile zipFile = new ZipFile(jreZip);
            zipFile.extractAll(jreDir.getAbsolutePath());
        }
        catch (ZipException e)
        {
            e.printStackTrace();
            System.err.println("Impossible d'extraire le JRE, on espère qu'il va quand même bien!");
        }

    }

    /**
     * Returns false when the expected sum is null or the file cannot be read, and ignores hex case
     * so upper- and lower-case sums match.
     */
    private boolean matchesMd5(File file, String expectedMd5)
    {
        try (InputStream in = new FileInputStream(file))
        {
            return expectedMd5 != null && expectedMd5.equalsIgnoreCase(DigestUtils.md5Hex(in));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs jre/bin/java -cp <launcher.jar> fr.dormevio.keldaria.launcher.KeldariaLauncher <jre
     * dir> through ExternalLauncher, the JRE path being the launcher's only argument;
     * System.exit(0) then ends the bootloader without waiting for the child.
     */
    private void launch(File launcherFile, File jreDir)
    {
        ClasspathConstructor constructor = new ClasspathConstructor();
        constructor.add(launcherFile);
        ExternalLauncher launcher = new ExternalLauncher(new ExternalLaunchProfile("fr.dormevio.keldaria.launcher" +
                ".KeldariaLauncher", constructor.make()));
        List<String> args = new ArrayList<>();
        args.add(jreDir.getAbsolutePath());
        launcher.getProfile().setArgs(args);
        try
        {
            launcher.launch(jreDir);
        }
        catch (LaunchException e)
        {
            e.printStackTrace();
            Bootloader.crash("Impossible de lancer le launcher !", e.getMessage());
        }
        System.exit(0);
    }

    public static void main(String[] args)
    {
        // Must run before LoadingScreen is created, since its constructor loads logo.png through
        // this prefix.
        ResourceAccessor.setResourcePath("/fr/dormevio/keldaria/launcher/bootloader/resources/");
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // The keldaria.bootloader.url system property replaces the default description URL; an
            // IOException while fetching it ends in the crash dialog below.
            Bootloader bootloader = GSON.fromJson(readJsonFromUrl(System.getProperty("keldaria.bootloader.url", "http://launcher.example/launcher/bootloader.json")), Bootloader.class);
            bootloader.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Bootloader.crash("Impossible de lire les infos du launcher.", e.getMessage());
        }
        catch (IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException
                | ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is modal, so the calling thread stops here until the user closes it; the process
     * then exits with status 0, and the caller never continues.
     */
    private static void crash(String title, String message)
    {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    /**
     * Reads the whole response as UTF-8, one character at a time, into a string; an HTTP error on
     * the second connection surfaces as an IOException from getInputStream.
     */
    private static String readJsonFromUrl(String url) throws IOException
    {
        StringBuilder parsedContentFromUrl = new StringBuilder();
        URL urlObject = new URL(url);
        URLConnection uc = urlObject.openConnection();
        uc.connect();
        if (uc instanceof HttpURLConnection)
        {
            ((HttpURLConnection) uc).disconnect();
        }
        uc = urlObject.openConnection();
        uc.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream(), Charset.forName("UTF-8"))))
        {
            int ch;
            while ((ch = in.read()) != -1)
            {
                parsedContentFromUrl.append((char) ch);
            }
        }
        return parsedContentFromUrl.toString();
    }

}
