/*
 * Holds the main class, classpath string and arguments for a child JVM; ExternalLauncher places
 * them in that order after the java path. Arguments start as an empty list, and setArgs replaces
 * the list itself.
 */
package fr.dormevio.keldaria.launcher.bootloader.launch.external;

import java.util.ArrayList;
import java.util.List;

public class ExternalLaunchProfile
{

    private String mainClass;
    private String classpath;
    private List<String> args = new ArrayList<>();

    public ExternalLaunchProfile(String mainClass, String classpath)
    {
        this.mainClass = mainClass;
        this.classpath = classpath;
    }

    public String getMainClass()
    {
        return this.mainClass;
    }

    public String getClasspath()
    {
        return this.classpath;
    }

    public List<String> getArgs()
    {
        return this.args;
    }

    public void setArgs(List<String> args)
    {
        this.args = args;
    }

}
