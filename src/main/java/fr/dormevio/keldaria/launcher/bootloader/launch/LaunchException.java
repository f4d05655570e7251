/*
 * Checked exception carrying a launch failure's message and cause.
 */
package fr.dormevio.keldaria.launcher.bootloader.launch;

public class LaunchException extends Exception
{

    public LaunchException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
