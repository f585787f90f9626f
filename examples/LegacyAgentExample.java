/*
 * Runs one pass of the legacy agent calls against a policy server named by the configuration file
 * given as the only argument. getConfig fills an InitDef that init connects with. The RealmDef
 * filled by isProtected and the SessionDef filled by login are then handed on to authorize and
 * logout, so the later calls depend on the earlier ones having filled them. unInit closes the
 * connection last.
 */
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 Connects the legacy agent API from an agent configuration file, asks whether a resource is
 protected, logs user1 in, authorizes the session, logs out and prints each result.
 Usage: LegacyAgentExample agentConfigFile
 */
public class LegacyAgentExample
{

public static void main(String[] args)
{
    // Without the configuration file path there is nothing to connect to, so the run stops with
    // status 1 before any agent object is made.
    if (args.length < 1)
    {
        System.err.println("usage: LegacyAgentExample <agent config file>");
        System.exit(1);
    }
    // A fixed resource, user, password and client address drive every call below. Change them here
    // to try another resource or account.
    String resource = "/protected/index.html";
    String user = "user1";
    String password = "pass1";
    String clientIp = "127.0.0.1";

    AgentAPI agentApi = new AgentAPI();
    InitDef initDef = new InitDef();
    // The null second argument leaves the agent name to the file. The name printed next is
    // whatever getConfig put into the InitDef.
    int rc = agentApi.getConfig(initDef, null, args[0]);
    System.out.println("getConfig: " + rc + " (agent " + initDef.getAgentName() + ")");
    // Only getConfig and init stop the run on a bad answer. Every later result is printed and the
    // run goes on, so a NO from login still reaches authorize.
    if (rc != AgentAPI.SUCCESS)
        System.exit(1);
    rc = agentApi.init(initDef);
    System.out.println("init: " + rc);
    if (rc != AgentAPI.SUCCESS)
        System.exit(1);

    // The same resource context is reused by isProtected, login and authorize, so all three ask
    // about one resource and the GET action.
    ResourceContextDef rcd = new ResourceContextDef(null, "www", resource, "GET");
    RealmDef rd = new RealmDef();
    // rd starts empty and is filled with the realm's name and oid on YES. login and authorize read
    // that realm from it.
    rc = agentApi.isProtected(clientIp, rcd, rd);
    System.out.println("isProtected " + resource + ": " + rc + " (realm " + rd.name + ", oid " + rd.oid + ")");

    SessionDef sd = new SessionDef();
    AttributeList attributes = new AttributeList();
    // On success sd receives the new session's id and timeouts and attributes receives the user's
    // attributes. On failure sd.reason holds the server's reason.
    rc = agentApi.login(clientIp, rcd, rd, new UserCredentials(user, password), sd, attributes);
    System.out.println("login " + user + ": " + rc + " (session " + sd.id + ", reason " + sd.reason + ")");
    print(attributes);

    AttributeList ruleAttributes = new AttributeList();
    // The transaction id is passed as null. The session in sd from login is what gets authorized,
    // and the rule's attributes land in a fresh list so they print apart from the login ones.
    rc = agentApi.authorize(clientIp, null, rcd, rd, sd, ruleAttributes);
    System.out.println("authorize GET: " + rc);
    print(ruleAttributes);

    // Ends the session that sd describes, so authorize must come first to run against a live
    // session.
    rc = agentApi.logout(clientIp, sd);
    System.out.println("logout: " + rc);

    // Closes the connection opened by init. Nothing after this may use agentApi.
    rc = agentApi.unInit();
    System.out.println("unInit: " + rc);
}

/**
 * Prints one indented line per attribute: its id, then "oid=" only when an oid is set, then the
 * value when one is set.
 */
private static void print(AttributeList attributes)
{
    for (int i = 0; i < attributes.getAttributeCount(); i++)
    {
        Attribute attribute = attributes.getAttributeAt(i);
        System.out.println("    " + attribute.id + " " + (attribute.oid != null ? attribute.oid + "=" : "")
                + (attribute.value != null ? new String(attribute.value) : ""));
    }
}

}
