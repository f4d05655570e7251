package fr.dormevio.keldaria.launcher.bootloader.launch.external;

import fr.dormevio.keldaria.launcher.bootloader.launch.LaunchException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExternalLauncher
{

    private ExternalLaunchProfile profile;

    public ExternalLauncher(ExternalLaunchProfile profile)
    {
        this.profile = profile;
    }

    public ExternalLaunchProfile getProfile()
    {
        return this.profile;
    }

    /*
     * Lance la classe principale du profil dans un nouveau processus du JRE donné, qui survit au bootloader.
     */
    public void launch(File jreDir) throws LaunchException
    {
        File java = new File(jreDir, "bin/java");
        // zip4j ne conserve pas les droits Unix à l'extraction
        if(!System.getProperty("os.name").toLowerCase().contains("win"))
        {
            java.setExecutable(true);
        }
        List<String> command = new ArrayList<>();
        command.add(java.getAbsolutePath());
        command.add("-cp");
        command.add(this.profile.getClasspath());
        command.add(this.profile.getMainClass());
        command.addAll(this.profile.getArgs());
        try
        {
            new ProcessBuilder(command).inheritIO().start();
        }
        catch (IOException e)
        {
            throw new LaunchException(e.getMessage(), e);
        }
    }

}
