import java.io.IOException;

public final class ConfigLauncher
{

    public static final void launchConfigLoad(AuHolder auholder, int level, String sgParam)
    {
        Clock clock = new Clock(auholder);
        int j1 = level;
        String s1 = sgParam;

        Clock clock1 = clock;
        // Key 42 receives the level as text and key 43 the optional parameter before loading.
        clock1.properties.put(clock1.keyNames[42], "" + j1);
        if(s1 != null)
        {
            clock1.properties.put(clock1.keyNames[43], s1);
        }
        try
        {
            clock1.load();
        }
        catch(IOException ioexception)
        {
            clock1.reportError(1, clock1.MODULE_MAIN, 5, "读取配置文件失败");
            // On a load failure the worker thread is never started.
            return;
        }
        String s = "配置文件参数：serviceId(" + (String)clock1.properties.get(clock1.keyNames[6])
                + ")\r\nsgparam: (" + (String)clock1.properties.get(clock1.keyNames[43]) + ")";
        clock1.worker = new Thread(clock1);
        clock1.worker.start();
    }
}
