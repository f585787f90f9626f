package talbevel.siteminder.javaagent;

/**
 * A management command (1 key update, 4 agent instance) and its data; doManagement writes the
 * server's echo back into it.
 */
public class ManagementContextDef
{
    public int command;
    public String data;

    public ManagementContextDef()
    {
    }

    public ManagementContextDef(int command, String data)
    {
        this.command = command;
        this.data = data;
    }
}
