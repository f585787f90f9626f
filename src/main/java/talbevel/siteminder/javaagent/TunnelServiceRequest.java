/*
 * Carries a call to a service on the policy server: which service and function to run, a parameter
 * string and optional raw bytes.
 */
package talbevel.siteminder.javaagent;

/**
 * A request for a service registered on the policy server.
 */
public class TunnelServiceRequest
{
    public String serviceName;
    public String functionName;
    public String parameters;
    public byte[] data;

    public TunnelServiceRequest()
    {
    }

    public TunnelServiceRequest(String serviceName, String functionName, String parameters, byte[] data)
    {
        this.serviceName = serviceName;
        this.functionName = functionName;
        this.parameters = parameters;
        this.data = data;
    }
}
