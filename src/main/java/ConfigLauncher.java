/*
 * Puts the level and, when given, sgParam into a new Clock's property table and loads its
 * configuration. On success it runs the Clock on its own worker thread; a failed load reports an
 * error and returns without starting it.
 */
import java.io.IOException;

public final class ConfigLauncher
{

    public static final void launchConfigLoad(AuHolder holder, int level, String sgParam)
    {
        Clock clock = new Clock(holder);
        clock.properties.put(clock.keyNames[42], "" + level);
        if(sgParam != null)
        {
            clock.properties.put(clock.keyNames[43], sgParam);
        }
        try
        {
            clock.load();
        }
        catch(IOException ioexception)
        {
            clock.reportError(1, Clock.MODULE_MAIN, 5, "读取配置文件失败");
            return;
        }
        String s = "配置文件参数：serviceId(" + clock.properties.get(clock.keyNames[6])
                + ")\r\nsgparam: (" + clock.properties.get(clock.keyNames[43]) + ")";
        clock.worker = new Thread(clock);
        clock.worker.start();
    }
}
