/*
 * Collects absolute file paths and joins them with the platform path separator, ":" on Unix and
 * ";" on Windows, into one -cp value.
 */
package fr.dormevio.keldaria.launcher.bootloader.launch.external;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClasspathConstructor
{

    private List<String> paths = new ArrayList<>();

    public void add(File file)
    {
        this.paths.add(file.getAbsolutePath());
    }

    public String make()
    {
        return String.join(File.pathSeparator, this.paths);
    }

}
