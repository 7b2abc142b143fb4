/*
 * Hands startup to ServerGwWrapper.Start with this class and its properties file, and gives Spring
 * two beans that work only through what they are handed: a ContentHandler named "example.*" that
 * adds one entry to the caller's map and returns that same map, and a Timer that publishes on
 * "example.tick" through the injected GwServerResource.
 */
package example;

import com.gw.common.utils.ContentHandler;
import com.gw.common.utils.GwServerResource;
import com.gw.common.utils.Message;
import com.gw.common.utils.ServerGwWrapper;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;

/**
 * Example server: ServerGwWrapper.Start registers SERVER.AMQIIIServerAdapter of
 * control/ATSConfig.ini on ZooKeeper and, once the cluster starts it, runs this Spring Boot app.
 * Its one handler answers the topics "example.*"; "example.tick" is published every second.
 */
@SpringBootApplication(scanBasePackages = "com.gw.common.utils")
@PropertySource("file:example/example.properties")
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		ServerGwWrapper.Start(ExampleServer.class, "example/example.properties", args);
	}

	@Bean("example.*")
	ContentHandler exampleHandler() {
		return new ContentHandler() {
			@Override
			public Map<String, Object> handle(String topic, Message message, String content, Map<String, Object> map,
					boolean fromList) {
				// The reply is the caller's map with "reply" added, e.g. content "world" gives
				// "hello world"; entries already in the map are kept.
				map.put("reply", "hello " + content);
				return map;
			}

			@Override
			public Map<String, Object> snapshot(String topic, Message message, Map<String, Object> map, boolean fromList) {
				// The snapshot only records which topic was asked for.
				map.put("snapshot", topic);
				return map;
			}
		};
	}

	/**
	 * cancel runs when the context closes, so ticking stops with the app; the thread is also a
	 * daemon and does not hold the JVM open.
	 */
	@Bean(destroyMethod = "cancel")
	Timer ticker(GwServerResource resource) {
		Timer timer = new Timer("ticker", true);
		// First publish after 1000 ms, then every 1000 ms; the time field is the text of
		// Date.toString.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				resource.publishMessage("example.tick", "{\"time\":\"" + new Date() + "\"}");
			}
		}, 1000, 1000);
		return timer;
	}
}
