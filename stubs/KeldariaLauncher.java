// Stand-in for the game launcher that the bootloader downloads and starts: it only says it started,
// on which runtime and with which arguments, then exits. Built into launcher.jar by stubs/serve.
package fr.dormevio.keldaria.launcher;

public class KeldariaLauncher
{

    public static void main(String[] args)
    {
        System.out.println("KeldariaLauncher (stand-in) started");
        System.out.println("java.home = " + System.getProperty("java.home"));
        System.out.println("args = " + String.join(" ", args));
    }

}
