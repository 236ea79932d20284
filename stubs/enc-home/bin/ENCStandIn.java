/*
 * Stand-in for the ENC server (a Tomcat/OSGi network management server that cannot be had here),
 * run by ENC.bat. It does what the ENC Console watches: http://localhost/midas answers 200 while it
 * runs, and the MBean midas_jmx:type=OSGiStartProgress,name=OSGiStartProgress, served over JMX at
 * rmi://localhost:1099/midasConnectorServer1, reports its modules starting one by one.
 */
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import com.sun.net.httpserver.HttpServer;

public class ENCStandIn {

    private static final String[] MODULES = {
        "com.springsource.org.apache.catalina", "org.springframework.osgi.catalina.start.osgi",
        "com.zyxel.midas.protocol", "com.zyxel.midas.HibernateModule", "com.zyxel.midas.web", "com.zyxel.midas.core"};

    public interface OSGiStartProgressMBean {
        String calcStartProgress();
    }

    public static class OSGiStartProgress implements OSGiStartProgressMBean {
        private final long begin = System.currentTimeMillis();

        /** The modules started so far, then '@' and the share of all that have started. */
        public String calcStartProgress() {
            int started = (int) Math.min(MODULES.length, (System.currentTimeMillis() - begin) / 600);
            return String.join(";", Arrays.copyOf(MODULES, started)) + "@" + (double) started / MODULES.length;
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/midas", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();

        // The MBean is registered before the connector opens, as the console asks for it at once.
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        mbeans.registerMBean(new OSGiStartProgress(), new ObjectName("midas_jmx:type=OSGiStartProgress,name=OSGiStartProgress"));
        LocateRegistry.createRegistry(1099);
        JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:1099/midasConnectorServer1"), null, mbeans).start();
    }
}
