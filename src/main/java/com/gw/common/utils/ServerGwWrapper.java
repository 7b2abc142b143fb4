/*
 * Boots a server process by loading a properties file, setting up logging, looking up this
 * server's ServerInfo from its serverKey and registering it with the cluster manager. The listener
 * built by the class-based Start runs or closes a Spring application context when start or stop is
 * called, and an AtomicBoolean keeps either from acting twice in a row.
 */
package com.gw.common.utils;

import com.app.common.cluster.ClusterManager;
import com.app.common.cluster.IClusterServerListener;
import com.app.common.cluster.ServerInfo;
import com.app.common.logger.AsyncSlf4jLoggerFactory;
import com.app.common.utils.IdUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.BasicConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class ServerGwWrapper
{
	public static void Start(String serverName, String configFile, IClusterServerListener serverSpec) throws Exception
	{
		// Gives log4j a console setup before the properties file, and with it the asynchronous
		// logger setup, is read.
		BasicConfigurator.configure();
		PropertiesConfiguration pc = new PropertiesConfiguration(configFile);
		AsyncSlf4jLoggerFactory.initialize(pc);

		String serverKey = pc.getString("serverKey");
		String clusterName = "ZK";
		ServerInfo serverInfo = ConfigUtils.getServerInfo(serverKey);
		// A key such as SERVER.gw becomes the name gw; replace removes every occurrence, not just
		// a leading one.
		Consts.Name = serverKey.replace("SERVER.", "");
		ClusterManager.addServerListener(clusterName, serverSpec);
		ClusterManager.startServer(clusterName, serverInfo);
	}
	public static void Start(final Class<?> serverName, String configFile, final String... args) throws Exception
	{
		Start(serverName.getSimpleName(), configFile, new IClusterServerListener()
		{
			Logger logger = LoggerFactory.getLogger(this.getClass());
			AtomicBoolean serverStatus = new AtomicBoolean(false);
			ConfigurableApplicationContext cc = null;
			
			private void shutdownHook(final ServerInfo serverInfo)
			{
				Runtime.getRuntime().addShutdownHook(new Thread()
				{
					@Override
					public void run()
					{
						quit(serverInfo);
					}
				});
			}
			public void quit(ServerInfo serverInfo)
			{
				logger.info("Received quit notify....");
				try
				{
					stop(serverInfo);
				}
				catch (Exception e)
				{
					logger.error("stop error for server", e);
				}
				logger.info("Quit");
			}
			@Override
			public void stop(ServerInfo serverInfo)
			{
				try
				{
					if(serverStatus.get())
					{
						logger.info(serverInfo.getHost() + ":" + serverInfo.getPort() + ":" + serverInfo.getName() + ":stop");
						if(this.cc!=null) this.cc.close();
						serverStatus.compareAndSet(true, false);
					}
				}
				catch (Exception e)
				{
					logger.error("stop", e);
				}
			}
			@Override
			public void start(ServerInfo serverInfo)
			{
				try
				{
					if(!serverStatus.get())
					{
						if(serverInfo != null)
						{
							Consts.Host = serverInfo.getHost();
							Consts.ServerInfo = serverInfo.toString();
							// The remainder of the hash by 31 lies in -30..30, so the worker id
							// lies in 0..30, and Math.abs never receives Integer.MIN_VALUE here.
							int workerId = Math.abs((Consts.ServerInfo + serverInfo.getSeqName()).hashCode() % 31);
							IdUtil.setWorkerId(workerId);
						}
						// The hook calls quit, which stops the context on JVM exit; each start
						// that passes the guard again after a stop adds one more hook.
						shutdownHook(serverInfo);

						cc = SpringApplication.run(serverName, args);
						
						logger.info(serverInfo.getHost() + ":" + serverInfo.getPort() + ":" + serverInfo.getName() + ":start");
						// The flag is set only after the context is up, so a failed run leaves it
						// false and the next start call tries again.
						serverStatus.compareAndSet(false, true);
					}
				}
				catch (Exception e)
				{
					logger.error("start", e);
				}
			}
		});
	}
}
