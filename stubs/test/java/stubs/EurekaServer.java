/*
 * Stand-in for a Eureka server: answers the registry fetches of eureka-client's DiscoveryClient (the full
 * registry at apps/, and a delta at apps/delta that says nothing changed) from the instances registered
 * with it, encoded by eureka-client's own JSON codec.
 */
package stubs;

import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInfo;
import com.netflix.discovery.converters.wrappers.CodecWrappers;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;

import java.io.IOException;

public class EurekaServer extends LoopbackHttpServer
{
    private final Applications applications = new Applications();

    public EurekaServer() throws IOException
    {
        super("application/json");
    }

    /**
     * The URL to set as the client's eureka.serviceUrl.default
     */
    public String getServiceUrl()
    {
        return "http://localhost:" + getPort() + "/eureka/";
    }

    /**
     * Registers an instance of the application, as the application's nodes would
     */
    public synchronized void register(String appName, String hostName, int port)
    {
        Application     application = applications.getRegisteredApplications(appName);
        if ( application == null )
        {
            application = new Application(appName);
            applications.addApplication(application);
        }
        application.addInstance
        (
            InstanceInfo.Builder.newBuilder()
                .setAppName(appName)
                .setHostName(hostName)
                .setPort(port)
                .setStatus(InstanceInfo.InstanceStatus.UP)
                .setDataCenterInfo(new MyDataCenterInfo(DataCenterInfo.Name.MyOwn))
                .build()
        );
        applications.setAppsHashCode(applications.getReconcileHashCode());
    }

    @Override
    protected synchronized String answer(String path) throws IOException
    {
        Applications    answer;
        if ( path.endsWith("/apps/") )
        {
            answer = applications;
        }
        else if ( path.endsWith("/apps/delta") )
        {
            // Unlike a real Eureka server, whose delta lists recently changed instances, this
            // delta is always empty. Only its hash code follows the registry.
            answer = new Applications();
            answer.setAppsHashCode(applications.getAppsHashCode());
        }
        else
        {
            return null;
        }
        return CodecWrappers.getEncoder(CodecWrappers.JacksonJson.class).encode(answer);
    }
}
