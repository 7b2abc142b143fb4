package example;

import com.gw.common.utils.GwClientResource;
import com.gw.common.utils.GwClientWrapper;

import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example client: finds the example server through ZooKeeper, makes a request and takes the
 * "example.tick" subscription with its snapshot, printing what comes back for five seconds.
 */
public class ExampleClient {

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("example/log4j.properties");
		String key = "SERVER.AMQIIIServerAdapter";
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(GwClientResource.class)) {
			GwClientWrapper client = context.getBean(GwClientResource.class).getGwClientWrapper();
			client.init(key);
			// Waits up to 300 × 100 ms = 30 s for the key to come online, then sends the request
			// whether or not it did.
			for (int i = 0; i < 300 && !client.getOnlineStatus().isOnline(key); i++) {
				Thread.sleep(100);
			}
			System.out.println("request example.hello -> " + client.requestSync(key, "example.hello", "world", 5000));
			client.subscribeWithImage(key, "example.tick", "AMQIIIServerAdapter", null,
					(topic, message) -> System.out.println("subscription " + topic + " -> " + message));
			Thread.sleep(5000);
		}
		// Ends the JVM even if threads started by the client are still running after the context
		// has closed.
		System.exit(0);
	}
}
