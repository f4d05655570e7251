package fr.dormevio.keldaria.launcher.bootloader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.dormevio.keldaria.launcher.bootloader.launch.LaunchException;
import fr.dormevio.keldaria.launcher.bootloader.launch.external.ClasspathConstructor;
import fr.dormevio.keldaria.launcher.bootloader.launch.external.ExternalLaunchProfile;
import fr.dormevio.keldaria.launcher.bootloader.launch.external.ExternalLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class Bootloader
{

    private static final transient Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static File LAUNCHER_DIR;

    /*
     * Lien de téléchargement et empreinte MD5 du launcher, lus depuis le JSON distant.
     */
    private String downloadLink,
            md5;

    static
    {

        final String os = System.getProperty("os.name").toLowerCase();
        if(os.contains("win"))
        {
            LAUNCHER_DIR = new File(System.getenv("APPDATA"), ".Keldaria");
        }
        else if(os.contains("mac"))
        {
            LAUNCHER_DIR = new File(System.getProperty("user.home") + "/Library/Application Support/", ".Keldaria");
        }
        else
        {
            LAUNCHER_DIR = new File(System.getProperty("user.home"), ".Keldaria");
        }
    }


    private void doStuff()
    {
        LAUNCHER_DIR.mkdirs();
        File launcherFile = new File(LAUNCHER_DIR, "launcher.jar");
        this.update(launcherFile);
        this.launch(launcherFile);
    }

    /*
     * Télécharge le launcher si absent ou si son MD5 ne correspond pas.
     */
    private void update(File launcherFile)
    {
        if(launcherFile.exists())
        {
            try
            {
                String localMd5 = DigestUtils.md5Hex(new FileInputStream(launcherFile));
                if(this.md5.equalsIgnoreCase(localMd5))
                {
                    return;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        try
        {
            FileUtils.copyURLToFile(new URL(this.downloadLink), launcherFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            crash("Impossible de mettre à jour le launcher !", "Impossible de télécharger la dernière version du launcher !");;
        }
        if(!this.matchesMd5(launcherFile))
        {
            launcherFile.delete();
            crash("Impossible de mettre à jour le launcher !", "Le launcher téléchargé ne correspond pas à l'empreinte attendue !");
        }
    }

    private boolean matchesMd5(File file)
    {
        try (InputStream in = new FileInputStream(file))
        {
            return this.md5 != null && this.md5.equalsIgnoreCase(DigestUtils.md5Hex(in));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void launch(File launcherFile)
    {
        ClasspathConstructor constructor = new ClasspathConstructor();
        constructor.add(launcherFile);
        ExternalLauncher launcher = new ExternalLauncher(new ExternalLaunchProfile("fr.dormevio.keldaria.launcher.KeldariaLauncher", constructor.make()));
        try
        {
            launcher.launch();
        }
        catch (LaunchException e)
        {
            e.printStackTrace();
            crash("Impossible de lancer le launcher !", e.getMessage());;
        }
    }

    public static void main(String[] args)
    {
        try
        {
            Bootloader bootloader = GSON.fromJson(readJsonFromUrl("http://bootloader-host.example/launcher/bootloader.json"), Bootloader.class);
            bootloader.doStuff();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            crash("Impossible de lire les infos du launcher.", e.getMessage());
        }
    }

    private static void crash(String title, String message)
    {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }


    private static String readJsonFromUrl(String url) throws IOException
    {
        StringBuilder parsedContentFromUrl = new StringBuilder();
        URL urlObject = new URL(url);
        URLConnection uc;
        uc = urlObject.openConnection();
        uc.connect();
        uc = urlObject.openConnection();

        uc.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
        uc.getInputStream();
        InputStream is = uc.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8"))); int ch; while ((ch = in.read()) != -1) { parsedContentFromUrl.append((char) ch); } return parsedContentFromUrl.toString();
    }
}
